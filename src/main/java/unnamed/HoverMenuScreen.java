/*
 * Adds touch selection to the filter-tab screen. In fullscreen view, the start point of each
 * instant effect slot is tested against the tab columns and strip height saved by the last draw,
 * and the slot selects the tab it falls in. The same point is tested against the left header box,
 * and a hit there is reported as a click. The inherited step-by-input applies only when no tab was
 * touched.
 */
package unnamed;

public class HoverMenuScreen extends MenuScreen {
    public HoverMenuScreen(Border border) {
        super(border);
    }

    @Override
    protected boolean handleHover() {
        boolean clicked = false;
        boolean handled = false;
        if (ViewHandler.instance.fullscreen) {
            for (int i = 0; i < EffectSlot.getSlots().length; ++i) {
                EffectSlot slot = EffectSlot.getSlots()[i];
                if (slot.instant) {
                    // Select the tab under the touch point
                    for (int row = 0; row < buttonMasks.length; ++row) {
                        // rowTops holds the x boundaries between tabs, filled in by drawScreen, so
                        // prevStartX is matched to a column; rowBounds[0] to rowBounds[3] is the
                        // strip's vertical extent.
                        if (this.rowTops[row] <= slot.prevStartX && slot.prevStartX <= this.rowTops[row + 1] &&
                                this.rowBounds[0] <= slot.prevStartY && slot.prevStartY <= this.rowBounds[3]) {
                            this.selectedIndex = row;
                            handled = true;
                            break;
                        }
                    }

                    // cursorBounds is the left header box (x, y, width, height) that the last
                    // drawScreen wrote.
                    if (TextUtil.containsPoint(slot.prevStartX, slot.prevStartY, this.cursorBounds)) {
                        clicked = true;
                    }
                }
            }
        }

        // Skipping the inherited step on a touch keeps a touch and a tab-step input from both
        // moving the selection in one frame.
        if (!handled) {
            super.handleHover();
        }

        return clicked;
    }
}
