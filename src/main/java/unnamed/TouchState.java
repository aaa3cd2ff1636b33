/*
 * Per-widget touch tracking: last position, pointerId 0 while tracked or -1 when idle or
 * cancelled, an active flag, and a 5-unit drag threshold that reset keeps.
 */
package unnamed;

public class TouchState {
    public Vec2 position;
    public int pointerId;
    public boolean active;
    final Widget widget;
    public float dragThreshold;

    public TouchState(Widget widget) {
        this.widget = widget;
        this.reset();
        this.dragThreshold = 5.0F;
    }

    public void reset() {
        this.position = new Vec2(0.0F, 0.0F);
        this.pointerId = -1;
        this.active = false;
    }
}
