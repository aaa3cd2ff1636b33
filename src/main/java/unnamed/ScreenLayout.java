/*
 * Holds the main-menu buttons and character panel, with a ChildList of capacity 10; addItem files
 * each widget under the id that handleCommand and updateCursorButton look for.
 */
package unnamed;

class ScreenLayout {

    public ButtonWidget[] buttons;
    public CharacterListPanel panel;
    public ChildList itemList;
    final InventoryScreen owner;

    public ScreenLayout(InventoryScreen owner) {
        this.owner = owner;
        this.itemList = new ChildList();
        this.itemList.setCapacity(10);
    }

    public void addItem(Widget widget, int id) {
        this.itemList.add(id, widget);
    }
}
