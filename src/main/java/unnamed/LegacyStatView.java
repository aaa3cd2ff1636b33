/*
 * Holds only a reference to the owning StatAllocAdvancedScreen, created for view mode 0.
 */
package unnamed;

class LegacyStatView {
    final StatAllocAdvancedScreen owner;

    LegacyStatView(StatAllocAdvancedScreen screen) {
        this.owner = screen;
    }
}
