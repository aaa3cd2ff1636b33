/*
 * Draws a component's box by moving the origin to the component's position, filling its whole size
 * in the theme colour and then outlining it.
 */
package unnamed;

/**
 * Plain box behind a hint or text box: the theme colour with a one-pixel outline.
 */
public class MenuStyle extends Placement {
    public MenuStyle() {
        // Four values in base units, each scaled by TextUtil.scaleX so they grow with the screen.
        this.bounds = new int[]{TextUtil.scaleX(4), TextUtil.scaleX(3), TextUtil.scaleX(8), TextUtil.scaleX(6)};
    }

    /**
     * Nothing to load, since the box uses only theme colours.
     */
    @Override
    public void prepare() {
    }

    @Override
    public void paint(Component component, Graphics graphics) {
        int width = component.getWidth();
        int height = component.getHeight();
        // An empty or negative size draws nothing and leaves the origin unchanged.
        if (width > 0 && height > 0) {
            graphics.translate(component.posX, component.posY);
            graphics.setColor(Theme.getDefaultColor());
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(Theme.LIGHT_OLIVE);
            graphics.drawRect(0, 0, width - 1, height - 1);
            graphics.translate(0, 0);
        }
    }
}
