/*
 * Lays out one row of choices, Strings or Components, after an optional label and tracks which one
 * the cursor is on. draw places each choice left to right with gap between them and records every
 * cell's x and width in cellBounds. handleInput uses those cells for fullscreen tap hit tests, so
 * taps only work after a draw. Cursor moves come from horizontal input or taps, wrap at both ends,
 * play a sound and send event 2; a confirm sends event 1 with the cursor.
 */
package unnamed;

public class OptionRow extends NotifyingComponent {

    public boolean active2;
    private int cursor;
    private int labelColor;

    private String label;

    private Object[] options;
    private int gap;
    private int offset;
    /**
     * For each option, the drawn x and width; all zero until the first draw, and recreated by
     * setOptions.
     */
    private int[][] cellBounds;
    /**
     * When set, each String option is drawn in its own color and the cursor option gets a white
     * marker on top.
     */
    private int[] itemColors;

    public OptionRow(String label, int labelColor, int labelWidth, Object[] options, int rowWidth) {
        this(label, labelWidth, options, rowWidth);
        this.labelColor = labelColor;
    }

    /**
     * labelWidth is the label width in line heights, and a negative labelWidth measures the label
     * text instead. A negative rowWidth sizes the row to the summed option widths, and a positive
     * rowWidth fixes the row width and spreads the spare room as gaps.
     */
    public OptionRow(String label, int labelWidth, Object[] options, int rowWidth) {
        this.label = null;
        this.labelColor = Theme.WHITE;
        this.itemColors = null;

        this.label = label;
        this.options = options;
        int totalWidth = 0;
        for (int i = 0; i < options.length; i++) {
            int w, h;
            if (options[i] instanceof Component) {
                Component component = (Component) options[i];
                // Component options are made active so they render as part of the row.
                component.active = true;
                w = component.getWidth();
                h = component.getHeight();
                if (rowWidth <= 0) {
                    this.width += w;
                }
            } else {
                String text = options[i].toString();
                w = Theme.defaultFont.stringWidth(text);
                h = Theme.defaultFont.getHeight();
            }
            totalWidth += w;
            // Row height ends as the tallest option: a 12-pixel font with one 20-pixel component
            // gives a row 20 high.
            if (height < h) {
                height = h;
            }
        }
        // A zero rowWidth leaves only the label offset as width, with gap 0.
        if (rowWidth < 0) {
            this.width = totalWidth;
        } else {
            this.width = rowWidth;
        }
        if (rowWidth > 0) {
            int length = options.length;
            // Spare room is shared between the length-1 spaces: rowWidth 200 with options 40, 50
            // and 30 wide gives gap (200-120)/2 = 40, and a single option keeps gap 0.
            if (length >= 2) {
                this.gap = (this.width - totalWidth) / (length - 1);
            }
        }
        // Without a label the offset is always 0, whatever labelWidth is.
        int lineHeight = label != null ? labelWidth : 0;
        if (lineHeight >= 0) {
            this.offset = Theme.getLineHeight() * lineHeight;
        } else {
            this.offset = Theme.defaultFont.stringWidth(label);
        }
        // The row width includes the label area, so options start at posX + offset.
        this.width += this.offset;
        this.enabled = true;
        this.cellBounds = new int[options.length][2];
    }

    private void notifyChange() {
        notifyListeners(2, this.cursor);
    }

    /**
     * Listeners hear event 2 only for a real change, and index is not range checked.
     */
    public void setCursor(int index) {
        if (this.cursor != index) {
            this.cursor = index;
            notifyChange();
        } else {
            this.cursor = index;
        }
    }

    /**
     * Cursor, width and gap keep their old values; only the cell table is sized anew.
     */
    public void setOptions(Object[] options) {
        this.options = options;
        this.cellBounds = new int[options.length][2];
    }

    @Override
    protected void draw(Graphics graphics) {
        if (this.label != null) {
            graphics.setColor(this.labelColor);
            // The label is centered vertically in the row height.
            graphics.drawString(this.label, this.posX, this.posY + Theme.defaultFont.getAscent() + ((this.height - Theme.defaultFont.getHeight()) / 2));
        }
        // In this state only the label is drawn and the choices are hidden.
        if (this.active2 && SaveData2.instance.ready && !ScreenshotTaker.instance.flag) {
            return;
        }
        int x = this.posX + this.offset;
        for (int i = 0; i < this.options.length; i++) {
            int right = 0;
            this.cellBounds[i][0] = x;
            if (this.itemColors != null) {
                graphics.setColor(this.itemColors[i]);
                String text = String.valueOf(this.options[i]);
                graphics.drawString(text, x, this.posY + Theme.defaultFont.getAscent() + ((this.height - Theme.defaultFont.getHeight()) / 2));
                if (i == this.cursor) {
                    graphics.setColor(Theme.WHITE);
                    graphics.drawString("□", x, this.posY + Theme.defaultFont.getAscent() + ((this.height - Theme.defaultFont.getHeight()) / 2));
                }
                right = Theme.defaultFont.stringWidth(text) + x;
                this.cellBounds[i][1] = Theme.defaultFont.stringWidth(text);
            } else if (this.options[i] instanceof Component) {
                Component component = (Component) this.options[i];
                component.posX = x;
                component.posY = this.posY + ((this.height - component.getHeight()) / 2);
                component.render(graphics);
                right = x + component.getWidth();
                this.cellBounds[i][1] = component.getWidth();
            } else {
                if (i == this.cursor) {
                    graphics.setColor(Theme.WHITE);
                } else {
                    graphics.setColor(Theme.GRAY);
                }
                String text = String.valueOf(this.options[i]);
                graphics.drawString(text, x, this.posY + Theme.defaultFont.getAscent() + ((this.height - Theme.defaultFont.getHeight()) / 2));
                right = Theme.defaultFont.stringWidth(text) + x;
                this.cellBounds[i][1] = Theme.defaultFont.stringWidth(text);
            }
            // The next cell starts gap pixels after this one ends.
            x = this.gap + right;
        }
    }

    @Override
    protected void handleInput() {
        int previous;
        if (this.options != null && this.options.length > 0) {
            previous = this.cursor;
            // The key step is applied first; a tap below replaces it, except a tap on the cell
            // already chosen, which leaves the key result.
            this.cursor = previous + InputState.instance.getHorizontal();
            // pointer hit test against the drawn option cells
            if (ViewHandler.instance.fullscreen && this.cellBounds != null) {
                label0:
                for (int cell = 0; cell < this.cellBounds.length; cell++) {
                    // Each hit area is widened by half the gap on both sides: a cell at x 100 and
                    // 30 wide with gap 20 spans 90 to 140.
                    int hitX = this.cellBounds[cell][0] - (this.gap / 2);
                    int hitWidth = this.gap + this.cellBounds[cell][1];
                    for (int j = 0; j < EffectSlot.getSlots().length; j++) {
                        EffectSlot effectSlot = EffectSlot.getSlots()[j];
                        if (hitX <= effectSlot.startX && effectSlot.startX <= hitX + hitWidth && this.posY <= effectSlot.startY && effectSlot.startY <= this.posY + this.height) {
                            if (cell != previous) {
                                this.cursor = cell;
                                BurstRenderer.addBurst(hitX, this.posY, hitWidth, this.height);
                            }
                            // The first cell hit by any slot wins and ends the search.
                            break label0;
                        }
                    }
                }
            }
            // Wraps rather than clamps: with 4 options, a cursor of -1 becomes 3.
            if (this.cursor < 0) {
                this.cursor = this.options.length - 1;
            } else if (this.cursor >= this.options.length) {
                this.cursor = 0;
            }
            if (this.cursor != previous) {
                SoundManager.instance.play("se_cursor2");
                notifyChange();
            }
            // Runs on every input call, so only the cursor's Component stays selected and active.
            for (int i = 0; i < this.options.length; i++) {
                if (this.options[i] instanceof Component) {
                    Component component = (Component) this.options[i];
                    if (i == this.cursor) {
                        component.select();
                        component.activate();
                    } else {
                        component.deselect();
                    }
                }
            }
        }
        // Event 1 goes out on confirm even when there are no options.
        if (InputState.instance.isConfirmed()) {
            notifyListeners(1, this.cursor);
        }
    }

    public int getCursor() {
        return this.cursor;
    }

    /**
     * Returns null when cursor is outside the options.
     */
    public Object getSelected() {
        if (this.cursor >= 0) {
            if (this.cursor < this.options.length) {
                return this.options[this.cursor];
            }
        }
        return null;
    }
}
