/*
 * A ScrollingText sized by the given columns and rows whose draw is empty; it holds the
 * InventoryScreen that created it.
 */
package unnamed;

class EmptyItemPanel extends ScrollingText {
    final InventoryScreen owner;

    public EmptyItemPanel(InventoryScreen owner, int cols, int rows, Placement placement) {
        super(cols, rows, placement);
        this.owner = owner;
    }

    @Override
    protected void draw(Graphics graphics) {
    }
}
