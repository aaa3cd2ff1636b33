/*
 * Lays out a row or a column of items, where each item is either a Component or any other object
 * drawn as its toString text in the default font. The constructor runs measure, which sums item
 * sizes along the main axis plus all gaps and keeps the largest size across it. draw then walks
 * the items again and places each one by a running offset and the alignment. Orientation 0 is
 * horizontal and any other value is vertical; alignment 0 pins to the top or left, 1 centres, and
 * any other value pins to the bottom or right.
 */
package unnamed;

public class LinearLayout2 extends Component {
    private int[] gaps = null;
    public Object[] items;
    private int orientation;
    private int alignment;

    /**
     * Defaults to horizontal orientation with centred alignment.
     */
    public LinearLayout2(Object[] items, int[] gaps) {
        this(items, gaps, 0, 1);
    }
   

    /**
     * The size is fixed here by measure, so items changed later keep the old width and height
     * until measure is called again.
     */
    public LinearLayout2(Object[] items, int[] gaps, int orientation, int alignment) {
        this.items = items;
        this.gaps = gaps;
        this.orientation = orientation;
        this.alignment = alignment;
        this.measure();
        this.active = true;
    }

    public Object getItem(int index) {
        return this.items[index];
    }

    /**
     * Places each item at the running offset, then positions and renders a Component or draws text
     * in white at its baseline. A null item takes no space, but the gap at its index is still
     * added.
     */
    @Override
    protected void draw(Graphics g) {
        if (this.renderer != null) {
            this.renderer.paint(this, g);
        }

        int offset = 0;

        for(int index = 0; index < this.items.length; ++index) {
            if (this.items[index] != null) {
                if (this.items[index] instanceof Component) {
                    Component currComp = (Component)this.items[index];
                    int x, y;
                    if (this.orientation == 0) {
                        x = this.posX + this.marginRight + offset;

                        if (this.alignment == 0) {
                            y = this.posY;
                        } else if (this.alignment == 1) {
                            // Example: a height of 20 and a child 12 high give y = posY + 4.
                            y = this.posY + (this.height - currComp.getHeight()) / 2;
                        } else {
                            y = this.posY + (this.height - currComp.getHeight());
                        }
                    } else {
                        y = this.posY + this.marginLeft + offset;

                        if (this.alignment == 0) {
                            x = this.posX;
                        } else if (this.alignment == 1) {
                            x = this.posX + (this.width - currComp.getWidth()) / 2;
                        } else {
                            x = this.posX + (this.width - currComp.getWidth());
                        }
                    }

                    currComp.setX(x);
                    currComp.setY(y);
                    currComp.render(g);
                    if (this.orientation == 0) {
                        // The offset grows by the item's size along the main axis, and its gap is
                        // added after that.
                        offset = currComp.getWidth() + offset;
                    } else {
                        offset = currComp.getHeight() + offset;
                    }
                } else {
                    String s = this.items[index].toString();
                   
                    int x, y;
                    int textWidth = Theme.defaultFont.stringWidth(s);
                    if (this.orientation == 0) {
                        x = this.posX + this.marginRight + offset;

                        if (this.alignment == 0) {
                            y = this.posY;
                        } else if (this.alignment == 1) {
                            y = this.posY + (this.height - Theme.defaultFont.getHeight()) / 2;
                        } else {
                            y = this.posY + (this.height - Theme.defaultFont.getHeight());
                        }
                    } else {
                        y = this.posY + this.marginLeft + offset;

                        if (this.alignment == 0) {
                            x = this.posX;
                        } else if (this.alignment == 1) {
                            x = this.posX + (this.width - TextUtil.scaleY(textWidth)) / 2;
                        } else {
                            x = this.posX + (this.width - textWidth);
                        }
                    }

                    g.setColor(Theme.WHITE);
                    g.drawString(s, x, y + Theme.defaultFont.getAscent());
                    if (this.orientation == 0) {
                        offset += textWidth;
                    } else {
                        offset = Theme.defaultFont.getHeight() + offset;
                    }
                }
            }

            // gaps[i] follows item i, so a gaps array shorter than items leaves the later items
            // with no gap.
            if (this.gaps != null && index < this.gaps.length) {
                offset += this.gaps[index];
            }
        }

    }

    /**
     * Activates every Component item on each input pass; text items take no input.
     */
    @Override
    protected void handleInput() {
        for(int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null && this.items[i] instanceof Component) {
                ((Component)this.items[i]).activate();
            }
        }

    }

    /**
     * Example, horizontal: Components 30 and 40 wide, and 10 and 16 high, with gaps {5}, give a
     * width of 75 and a height of 16, each plus margins. This method also marks every Component
     * item active.
     */
    public void measure() {
        this.width = 0;
        this.height = 0;

        for(int index = 0; index < this.items.length; ++index) {
            if (this.items[index] != null) {
                int crossSize;
                if (this.items[index] instanceof Component) {
                    Component currComp = (Component)this.items[index];
                    if (this.orientation == 0) {
                        this.width += currComp.getWidth();
                        crossSize = currComp.getHeight();
                    } else {
                        this.height += currComp.getHeight();
                        crossSize = currComp.getWidth();
                    }

                    currComp.active = true;
                } else {
                    String s = this.items[index].toString();
                    if (this.orientation == 0) {
                        this.width = Theme.defaultFont.stringWidth(s) + this.width;
                        crossSize = Theme.defaultFont.getHeight();
                    } else {
                        this.height += Theme.defaultFont.getHeight();
                        crossSize = Theme.defaultFont.stringWidth(s);
                    }
                }

                if (this.orientation == 0) {
                    if (this.height < crossSize) {
                        this.height = crossSize;
                    }
                } else if (this.width < crossSize) {
                    this.width = crossSize;
                }
            }
        }

        // Every gap entry is added here, including entries past the last item and entries next to
        // null items.
        if (this.gaps != null) {
            for(int i = 0; i < this.gaps.length; ++i) {
                if (this.orientation == 0) {
                    this.width += this.gaps[i];
                } else {
                    this.height += this.gaps[i];
                }
            }
        }

        this.width += this.marginRight + this.marginBottom;
        this.height += this.marginLeft + this.marginTop;
    }
}
