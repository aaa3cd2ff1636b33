/*
 * Paints a frame bar across the top of a component: a strip in the default colour, capped at both
 * ends by the same sprite region. The left cap is drawn with transform 1 and the right cap with
 * transform 0. When the component is a BaseScreen in a non-zero state, the drawn width is scaled
 * by a sine-driven percentage, so the bar opens in state 1 and closes in state 2. leftOffset keeps
 * the bar centred while it does this.
 */
package unnamed;

public class FrameRenderer extends Placement {
    // fields
    private Bitmap2 sprite;
    // methods
    public FrameRenderer() {
        this.bounds = new int[] { Dimens.scale(1), Dimens.scale(0), Dimens.scale(0xa), Dimens.scale(0xa) };
        this.sprite = UiImages.iconSets[2][0];
    }

    @Override
    public void prepare() {}

    @Override
    public void paint(Component component, Graphics graphics) {
        int componentWidth = component.getWidth();
        int edgeWidth = Dimens.scale(0x14);
        int leftOffset = 0;
        graphics.translate(component.posX, component.posY);
        if (component instanceof BaseScreen) {
            BaseScreen baseScreen = (BaseScreen) component;
            // grow or shrink the frame around its centre while opening or closing
            if (baseScreen.getState() != 0) {
                // scaledRate is 20 when elapsed is 0, because sin of 0 is 0, and it gains up to 80
                // more as elapsed approaches duration.
                int scaledRate = 20 + (int) (80F * MathUtil.sin(baseScreen.getElapsed() * 90 / baseScreen.getDuration()));
                if (baseScreen.getState() == 1)
                    componentWidth = ((componentWidth - edgeWidth) * scaledRate / 100) + edgeWidth;
                else if (baseScreen.getState() == 2)
                    componentWidth = ((componentWidth - edgeWidth) * (100 - scaledRate) / 100) + edgeWidth;
                // Example: width 200, edgeWidth 20 and scaledRate 20 give (180*20/100)+20 = 56, so
                // leftOffset is (200-56)/2 = 72.
                leftOffset = (component.getWidth() - componentWidth) / 2;
            } else
                leftOffset = 0;
        }
        // The fill starts Dimens.scale(6) in and is Dimens.scale(8) wider than the gap between the
        // caps, so it runs a little under each cap; it is skipped when the narrowed width leaves
        // nothing to fill.
        int contentWidth = componentWidth - edgeWidth + Dimens.scale(8);
        if (contentWidth > 0) {
            graphics.setColor(Display2.getDefaultColor());
            graphics.fillRect(leftOffset + Dimens.scale(6), 0, contentWidth, Dimens.scale(0xd));
        }
        graphics.setTransform(1);
        Dimens.drawScaledImage(graphics, this.sprite, leftOffset, 0, Dimens.scale(0xa), Dimens.scale(0xd), 0x25, 0x69, 0xa, 0xd, 0x53, 0x8a);
        graphics.setTransform(0);
        Dimens.drawScaledImage(graphics, this.sprite, leftOffset + componentWidth - Dimens.scale(0xa), 0, Dimens.scale(0xa), Dimens.scale(0xd), 0x25, 0x69, 0xa, 0xd, 0x53, 0x8a);
        graphics.translate(0, 0);
    }
}
