package unnamed;

/**
 * A component drawn through the frame API: it has a position (relative to its parent
 * container) for Widget2 drawing, and draws itself in onFrame. Elements start enabled, and active
 * unless they are containers, which are hidden until shown. A disabled element is neither drawn
 * nor hit. Its listeners hear of its events.
 */
public abstract class Element extends NotifyingComponent {
    private final Vec32 position = new Vec32();

    public Element() {
        enabled = true;
        active = !(this instanceof ComponentContainer);
    }

    /**
     * Draws the element for one frame.
     */
    public abstract void onFrame(Widget2 g);

    public void draw(Widget2 g) {
        onFrame(g);
    }

    @Override
    protected void draw(Graphics g) {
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

    public void setPosition(float x, float y, float z) {
        setLocation(x, y, z);
    }

    public void moveTo(float x, float y, float z) {
        setLocation(x, y, z);
    }

    public void setPosition(Vec32 p) {
        setLocation(p.x, p.y, p.z);
    }

    /**
     * The position on screen: this position plus that of every container above it.
     */
    public Vec32 getScreenPosition() {
        Vec32 p = new Vec32(position);
        if (parent != null) {
            Vec32 q = parent.getScreenPosition();
            p.x += q.x;
            p.y += q.y;
            p.z += q.z;
        }
        return p;
    }
}
