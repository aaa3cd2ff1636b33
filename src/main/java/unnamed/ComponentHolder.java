/*
 * Groups arrays of buttons, part selectors and cursors with the InventoryScreen that owns them;
 * the constructor sets only the owner.
 */
package unnamed;

class ComponentHolder {
    public ButtonWidget[] items;
    public CharaEditPartSelector1[] labels;
    public CharaEditPartSelector2[] icons;
    public CharaEditPartSelector3[] images;
    public CharaEditCursor[] links;
    final InventoryScreen owner;

    ComponentHolder(InventoryScreen owner) {
        this.owner = owner;
    }

}
