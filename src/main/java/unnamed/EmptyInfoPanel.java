/*
 * A ListStyle whose draw does nothing; it only keeps a reference to the InventoryScreen that
 * created it.
 */
package unnamed;

class EmptyInfoPanel extends ListStyle {

    final InventoryScreen owner;

    public EmptyInfoPanel(InventoryScreen owner, Placement placement) {
        super(placement);
        this.owner = owner;
    }

    @Override
    protected void draw(Graphics graphics) {
    }
}
