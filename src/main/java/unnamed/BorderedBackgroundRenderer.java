/*
 * Paints a component as a filled box with a one-pixel outline and a scaled check icon at its left
 * edge, drawn relative to the component's position.
 */
package unnamed;

public class BorderedBackgroundRenderer extends Placement {
    private Bitmap2 icon;

    public BorderedBackgroundRenderer() {
        bounds = new int[]{TextUtil.scaleX(3), TextUtil.scaleX(2), TextUtil.scaleX(8), TextUtil.scaleX(0)};
        icon = UiImages.checkIcon;
    }

    @Override
    public void prepare() {
    }

    @Override
    public void paint(Component component, Graphics graphics) {
        int size = 17;
        int width = component.getWidth();
        int height = component.getHeight();
        // size is 17 unless the scaled height is larger. The icon's destination height is
        // height*height/size: a height of 10 gives 10/(17/10) = 5.
        if (TextUtil.scaleX(height) > TextUtil.scaleX(17)) {
            size = TextUtil.scaleX(height);
        }

        graphics.translate(component.posX, component.posY);
        graphics.setColor(Theme.getDefaultColor());
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Theme.LIGHT_OLIVE);
        graphics.drawRect(0, 0, width - TextUtil.scaleX(1), height - TextUtil.scaleX(1));
        icon.setAlpha(component.getAlpha());
        TextUtil.drawScaledImageAt(graphics, icon, 0, 0, 3, (int)((float)height / ((float)size / (float)height)), 0, 0, 3, TextUtil.scaleX(size), 3, TextUtil.scaleX(size));
        graphics.translate(0, 0);
    }
}
