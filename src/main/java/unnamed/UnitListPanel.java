/*
 * Draws and handles unit widgets kept in a ChildList over an ordinary selection list. refreshItems
 * drops the units together with any pending press, and handleInput gives the units first chance at
 * input before the list's own handling.
 */
package unnamed;

public class UnitListPanel extends SelectionList {
    private ChildList units;
    /**
     * Position in units of the widget being pressed, or -1 when none is.
     */
    private int selectedIndex3;

    public UnitListPanel(int orientation, int columns, Placement background, int mode) {
        super(orientation, columns, background, mode);
        this.units = new ChildList();
        this.units.setCapacity(10);
        this.selectedIndex3 = -1;
    }

    @Override
    protected void refreshItems() {
        this.units.releaseAll();
        this.selectedIndex3 = -1;
        super.refreshItems();
    }

    public Widget getUnit(int id) {
        return units.findById(id);
    }

    public void setUnit(Widget unit, int index) {
        units.add(index, unit);
    }

    @Override
    protected void paint(Graphics g) {
        // The base list is skipped when isEnabled2 is true, but the units are drawn either way
        // with the fade alpha.
        if (!PlatformBridge.isEnabled2()) {
            super.paint(g);
        }
        int alpha = fadeValue(255);
        for (int i = 0; i < this.units.getCount(); i++) {
            ChildEntry entry = this.units.getEntry(i);
            entry.widget.setAlpha(alpha);
            entry.widget.draw(g);
        }
    }

    @Override
    public void handleInput() {
        if (consumeRepeat() || !this.inputEnabled) {
            return;
        }
        EffectSlot[] players = EffectSlot.getSlots();
        int i = 0;
        // Only the first effect slot is checked.
        while (i < 1) {
            EffectSlot player = players[i];
            // A pressed unit fires once the press has ended
            if (this.selectedIndex3 != -1) {
                ChildEntry entry = this.units.getEntry(this.selectedIndex3);
                // A result below 100 ends the press: event 1 fires with the entry's id and three
                // repeats are set for consumeRepeat.
                if (entry.widget.handleInput(player) < 100) {
                    fireEvent(1, entry.id);
                    this.pendingRepeats = 3;
                    this.selectedIndex3 = -1;
                }
                return;
            }
            for (int i2 = 0; i2 < this.units.getCount(); i2++) {
                ChildEntry entry = this.units.getEntry(i2);
                if (entry.widget.isEnabled()) {
                    int result = entry.widget.handleInput(player);
                    // Result 1 starts a press; any other nonzero result consumes the input without
                    // firing an event.
                    if (result != 0) {
                        if (result == 1) {
                            this.selectedIndex3 = i2;
                        }
                        return;
                    }
                }
            }
            i++;
        }
        // Reached only when no enabled unit reported input.
        super.handleInput();
    }
}
