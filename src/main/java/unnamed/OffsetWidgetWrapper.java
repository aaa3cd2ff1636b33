/*
 * Hosts a Widget as a Component and shifts it by the component's position, plus the parent's, only
 * during each input or draw call. The widget's own position is restored afterwards, so the shift
 * never builds up. Width and height come once from the widget's size at construction, truncated to
 * int.
 */
package unnamed;

public class OffsetWidgetWrapper extends Component {
    private Widget widget;

    public OffsetWidgetWrapper(Widget widget) {
        this.widget = widget;
        this.active = true;
        this.width = (int)this.widget.getSize().x;
        this.height = (int)this.widget.getSize().y;
    }

    private void applyOffset() {
        // Example: a widget at (10, 5) with posX 20 and parent posX 100 ends up at x = 130; z
        // passes through unchanged.
        Vec32 widgetPos = this.widget.getPosition();
        float ox = widgetPos.x;
        float oy = widgetPos.y;
        float oz = widgetPos.z;
        ox += this.posX;
        oy += this.posY;
        if (this.parent != null) {
            ox += (float)this.parent.posX;
            oy += (float)this.parent.posY;
        }

        this.widget.setPosition(ox, oy, oz);
    }

    public int handleInput(EffectSlot slot) {
        // The coordinates are copied into locals before applyOffset moves the widget, so the
        // restore below puts back the unshifted values.
        Vec32 widgetPos = this.widget.getPosition();
        float ox = widgetPos.x;
        float oy = widgetPos.y;
        float oz = widgetPos.z;
        this.applyOffset();
        int result = this.widget.handleInput(slot);
        this.widget.setPosition(ox, oy, oz);
        return result;
    }

    @Override
    protected void draw(Graphics g) {
        Vec32 widgetPos = this.widget.getPosition();
        float ox = widgetPos.x;
        float oy = widgetPos.y;
        float oz = widgetPos.z;
        this.applyOffset();
        g.prepare();
        this.widget.onFrame(g);
        this.widget.setPosition(ox, oy, oz);
    }

    @Override
    public void refresh() {
        if (this.widget != null) {
            this.widget.release();
            this.widget = null;
        }

        super.refresh();
    }
}
