package unnamed;

/**
 * Bar across the top of a window holding a label, drawn over the window's frame.
 */
public class TitleBar {
    private final Component label;
    public final int height;
    private UiWindow window;

    public TitleBar(Component label, int height) {
        this.label = label;
        this.height = height;
    }

    public void attach(UiWindow window) {
        this.window = window;
    }

    /**
     * Draws the bar at the top of window, the label centred in it.
     */
    public void draw(UiWindow window, Graphics g) {
        int alpha = window.getAlpha();
        g.setColor(UiStyle.panelColor(alpha));
        g.fillRect(window.posX, window.posY, window.getWidth(), this.height);
        g.setColor(UiStyle.lineColor(alpha));
        g.drawLine(window.posX, window.posY + this.height - 1, window.posX + window.getWidth() - 1, window.posY + this.height - 1);
        this.label.posX = window.posX + (window.getWidth() - this.label.getWidth()) / 2;
        this.label.posY = window.posY + (this.height - this.label.getHeight()) / 2;
        this.label.setAlpha(alpha);
        this.label.active = true;
        this.label.render(g);
    }
}
