/*
 * Gives a UnitInfoPanel2 its owning InventoryScreen and makes draw do nothing.
 */
package unnamed;

class OwnerAdapter extends UnitInfoPanel2 {
    final InventoryScreen owner;

    OwnerAdapter(InventoryScreen owner) {
        this.owner = owner;
    }

    @Override
    protected void draw(Graphics graphics) {

    }

}
