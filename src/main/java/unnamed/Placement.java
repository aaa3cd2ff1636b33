/*
 * Abstract painting and layout strategy for a Component, holding four bounds that applyBounds
 * copies into the component's margins.
 */
package unnamed;

public abstract class Placement {

    protected int[] bounds;

    public abstract void paint(Component component, Graphics graphics);

    public abstract void prepare();

    /**
     * Allocates bounds on first use; the order is left, top, right, bottom.
     */
    public void setBounds(int i, int i2, int i3, int i4) {
        if (this.bounds == null) {
            this.bounds = new int[4];
        }
        this.bounds[0] = i;
        this.bounds[1] = i2;
        this.bounds[2] = i3;
        this.bounds[3] = i4;
    }

    /**
     * Sets the four bounds, as setBounds does.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        setBounds(left, top, right, bottom);
    }

    public void drawAt(int i, int i2, int i3, Component component, Graphics graphics) {

    }

    /**
     * Needs setBounds or setMargins first, since bounds starts out null.
     */
    public void applyBounds(Component component) {
        component.marginLeft = this.bounds[0];
        component.marginTop = this.bounds[1];
        component.marginRight = this.bounds[2];
        component.marginBottom = this.bounds[3];
    }

    /**
     * Returns the stored array itself, so edits to it change later applyBounds results.
     */
    public int[] getBounds() {
        return this.bounds;
    }
}
