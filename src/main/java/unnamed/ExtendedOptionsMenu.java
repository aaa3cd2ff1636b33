/*
 * Adjusts the base options menu through its two hooks. It reshapes label sections 2 and 3
 * depending on whether the platform reports itself as released. It also appends rows 7, 8, 10 and
 * 11 to the settings panel's row order.
 */
package unnamed;

public class ExtendedOptionsMenu extends OptionsMenu {
    public ExtendedOptionsMenu(GameLoop gameLoop, UiSettings settings, WorldScreen worldScreen, ScrollBar scrollBar, int menuLayout) {
        super(gameLoop, settings, worldScreen, scrollBar, menuLayout);
    }

    @Override
    protected void countItems() {
        super.countItems();
        // On an unreleased platform each of the two sections keeps only its first three entries.
        // Otherwise each loses just its last entry, so a five-entry section keeps four.
        if (!PlatformBridge.current().isReleased()) {
            for (int i = 0; i < 2; ++i) {
                String[] newSection = new String[3];
                System.arraycopy(this.menuLabels[i + 2], 0, newSection, 0, 3);
                this.menuLabels[i + 2] = newSection;
            }
        } else {
            for (int i = 0; i < 2; ++i) {
                String[] newSection = new String[this.menuLabels[i + 2].length - 1];
                System.arraycopy(this.menuLabels[i + 2], 0, newSection, 0, newSection.length);
                this.menuLabels[i + 2] = newSection;
            }
        }
    }

    @Override
    protected int fillIndices(int[] array) {
        // The base rows come first. With all four extras the count reaches 12, which leaves the
        // last slot of the 13-slot array for the reset row that the caller appends.
        int n = super.fillIndices(array);
        if (UiSettings.instance.isSupported()) {
            array[n++] = 7;
        }
        array[n++] = 8;
        array[n++] = 10;
        array[n++] = 11;
        return n;
    }

}
