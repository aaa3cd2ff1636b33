/*
 * Hosts a Widget as a Component, preparing the graphics and drawing the widget at its own position
 * each frame.
 */
package unnamed;

public class WidgetWrapper extends Component {
    private Widget widget;

    public WidgetWrapper(Widget widget) {
        this.widget = widget;
        this.active = true;
    }

    @Override
    protected void draw(Graphics g) {
        g.prepare();
        this.widget.onFrame(g);
    }
}
