/*
 * Pairs a button array and a StatusWindow with their owning InventoryScreen.
 */
package unnamed;

class LayoutHolder {
    public ButtonWidget[] items;
    public StatusWindow handler;

    final InventoryScreen owner;

    LayoutHolder(InventoryScreen owner) {
        this.owner = owner;
    }

}
