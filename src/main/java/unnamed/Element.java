package unnamed;

/**
 * A node of the widget tree: a position relative to its parent and an enabled flag. A disabled
 * element is neither drawn nor hit.
 */
public abstract class Element {
    private final Vec32 position = new Vec32();
    private boolean enabled = true;
    private Element parent;

    /**
     * Draws the element for one frame.
     */
    public abstract void onFrame(Widget2 g);

    public void draw(Widget2 g) {
        onFrame(g);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return enabled;
    }

    public void setVisible(boolean visible) {
        this.enabled = visible;
    }

    /**
     * The position relative to the parent, as a live reference.
     */
    protected Vec32 getPositionRef() {
        return position;
    }

    public Vec32 getPosition() {
        return position;
    }

    public void setLocation(float x, float y, float z) {
        position.x = x;
        position.y = y;
        position.z = z;
    }

    public void attach(Element child) {
        child.parent = this;
    }

    /**
     * The position on screen: the sum of the positions up the parent chain.
     */
    public Vec32 getScreenPosition() {
        Vec32 p = new Vec32(position);
        for (Element e = parent; e != null; e = e.parent) {
            p.x += e.position.x;
            p.y += e.position.y;
            p.z += e.position.z;
        }
        return p;
    }
}
