package unnamed;

/**
 * Background of a modal list: the screen is dimmed and the list area filled with the theme
 * colour, without a frame.
 */
public class MinimalModalBackgroundRenderer extends Placement {
    public MinimalModalBackgroundRenderer() {
        // Read as left, top, right, bottom margins when set as a component's renderer.
        this.bounds = new int[]{TextUtil.scaleX(4), TextUtil.scaleX(4), TextUtil.scaleX(4), TextUtil.scaleX(4)};
    }

    @Override
    public void prepare() {
    }

    @Override
    public void paint(Component component, Graphics graphics) {
        // The dim follows the component's alpha, at half strength.
        graphics.setColor(Graphics.rgba(0, 0, 0, component.getAlpha() / 2));
        graphics.fillRect(0, 0, Display3.getWidth(), Display3.getHeight());
        graphics.setColor(Theme.getDefaultColor());
        graphics.fillRect(component.posX, component.posY, component.getWidth(), component.getHeight());
    }
}
