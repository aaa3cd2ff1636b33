/*
 * Menu panel that reacts to EffectSlot input while ViewHandler is fullscreen. In each
 * renderContent call, a slot starting inside the panel takes hold of it through hoverId. While
 * held, a sustained slot resizes the visible rows and a delayed slot advances the world cursor. A
 * slot starting elsewhere may move the panel to the opposite side. While a slot holds the panel,
 * handleInput skips the normal menu input, and UiSettings' scroll position then fixes the side
 * before the menu is drawn.
 */
package unnamed;

public class FlagPanel extends Menu {
    /**
     * Set once a drag resized the panel during the current hold, so that the delayed slot then
     * does not advance the cursor.
     */
    private boolean moved;
    /**
     * Key of the slot holding the panel, or -1 when none does.
     */
    private int hoverId = -1;

    public FlagPanel(int width, int height, Placement placement, Font font) {
        super(width, height, placement, font);
    }

    @Override
    public void setWrapWidth(int wrapWidth) {
        super.setWrapWidth(wrapWidth);

        if (GameLoop.instance.getLogger().isActive()) {
            // While the logger is active, the width is rebuilt from the scaled content width plus
            // the right and bottom margins.
            this.width = TextUtil.scaleY(this.contentWidth) + this.marginRight + this.marginBottom;
        }
    }

    @Override
    protected void handleInput() {
        if (this.hoverId < 0) {
            super.handleInput();
        }
    }

    @Override
    protected void renderContent(Graphics graphics) {
        if (ViewHandler.instance.fullscreen) {
            int[] qb = this.getDimensions();

            if (qb != null) {
                int[] rect = new int[4];
                // Copies the four bounds so the offset below leaves the array from getDimensions
                // unchanged; adding posX and posY puts them in screen coordinates.
                System.arraycopy(qb, 0, rect, 0, rect.length);
                rect[0] = rect[0] + this.posX;
                rect[1] = rect[1] + this.posY;

                // Releases the hold once its slot can no longer be found.
                if (this.hoverId >= 0) {
                    if (EffectSlot.find(this.hoverId) == null) {
                        this.hoverId = -1;
                        this.enabled = false;
                        this.deselect();
                    }
                }

                for (int i = 0; i < EffectSlot.getSlots().length; i++) {
                    EffectSlot slot = EffectSlot.getSlots()[i];

                    if (slot.active) {
                        if (slot.instant && !WorldScreen.instance.isActive()) {
                            // Only a slot starting inside the panel while nothing holds it takes
                            // hold; the burst effect covers the panel's bounds.
                            if (this.hoverId < 0 && TextUtil.containsPoint(slot.prevStartX, slot.prevStartY, rect)) {
                                this.hoverId = slot.key;

                                this.moved = false;
                                this.enabled = true;
                                this.select();

                                BurstRenderer.addBurst(rect[0], rect[1], rect[2], rect[3]);

                            } else if (UiSettings.instance.isSupported()) {
                                // move the panel to the side away from the touch
                                if (UiSettings.instance.scrollPosition != 0 || slot.group != 0) {
                                } else if (slot.prevStartX < (Screen2.getWidth() - Theme.headerHeight) / 2) {
                                    // Applies only when scrollPosition and the slot's group are
                                    // both 0. Example: with a 480-wide screen and a 40 header the
                                    // midpoint is 220, so a touch at x = 100 puts the panel at the
                                    // right edge and one at x = 300 at the left.
                                    this.relX = Screen2.getWidth() - Theme.headerHeight - this.width - 1 - this.anchorX;
                                } else {
                                    this.relX = 1 - this.anchorX;
                                }
                            }
                        }

                        if (this.hoverId == slot.key) {
                            if (slot.delayed) {
                                // A delayed point inside the panel advances the cursor only if the
                                // hold did not resize it.
                                if (TextUtil.containsPoint(slot.delayedStartX, slot.delayedStartY, rect)) {
                                    if (!this.moved) {
                                        WorldScreen.instance.advanceCursorAction();
                                    }
                                }
                            } else if (slot.sustained) {
                                // dragging changes the number of visible rows
                                int ratio = (this.posY + (this.height - rect[3] / 2) - this.marginTop - slot.sustainedStartY) / (this.font.getLineHeight() + this.spacing);

                                // Example: posY 100, height 200, rect[3] 40, marginTop 10, start y
                                // 150, line height 16 and spacing 4 give (100 + 200 - 20 - 10 -
                                // 150) / 20 = 6 rows; results are clamped to 1 through 15.
                                if (ratio <= 0) {
                                    ratio = 1;
                                }
                                if (ratio > 15) {
                                    ratio = 15;
                                }

                                // Only a changed row count triggers a relayout, resets posY to
                                // anchorY and marks the hold as moved.
                                if (ratio != this.visibleRows) {
                                    UiSettings.instance.layoutStyle = ratio;
                                    UiSettings.instance.applyLayout(this);

                                    this.posY = this.anchorY;
                                    this.moved = true;
                                }

                            }

                        }

                    }
                }
            }
        }

        // A nonzero scrollPosition fixes the side every frame: the right edge for 2 while hidden,
        // the left edge otherwise. The touch-based move above runs only when scrollPosition is 0.
        if (UiSettings.instance.isSupported() && UiSettings.instance.scrollPosition != 0) {
            if (UiSettings.instance.scrollPosition == 2 && this.hidden) {
                this.relX = Screen2.getWidth() - Theme.headerHeight - this.width - 1 - this.anchorX;
            } else {
                this.relX = 1 - this.anchorX;
            }

        }

        super.renderContent(graphics);
    }

}
