/*
 * Draws a fading HUD gauge: a bar whose drawn width grows with the fade alpha, a small icon, and
 * an optional label once the fade is complete. Both images come from icon set 1, and paint draws
 * nothing while GameLoop.hudVisible is false.
 */
package unnamed;

public class GaugeWidget extends ActionWidget {

    public GaugeWidget() {
        Bitmap2[] strip = UiImages.getIconSet(1);
        this.icons = new Bitmap2[2];
        this.icons[0] = strip[9];
        this.icons[1] = strip[10];
        // The bar keeps a fixed alpha of 153, while the icon's alpha follows the fade in paint.
        this.icons[0].setAlpha(153);
        this.width = TextUtil.scaleX(101);
        this.height = TextUtil.scaleX(23);
        this.drawEvenIfCovered = true;
        this.enabled = false;
        setDuration(300);
        setInsets(5, 0, 5, 0);
    }

    public String label = null;
    public boolean highlighted = false;
    private Bitmap2[] icons = null;

    @Override
    protected void paint(Graphics g) {
        if (GameLoop.hudVisible) {
            g.translate(this.posX, this.posY);
            int alpha = fadeValue(255);
            // The width scales with alpha: at alpha 128 the bar spans scaleX(101)*128/255, about
            // half; at 255 it spans the full width.
            TextUtil.drawScaledImage(g, this.icons[0], 0, TextUtil.scaleX(8), TextUtil.scaleX(101) * alpha / 255, TextUtil.scaleX(15), 0, 0, 101, 15, 101,
                    15);
            this.icons[1].setAlpha(alpha);
            TextUtil.drawScaledImage(g, this.icons[1], TextUtil.scaleX(2), 0, TextUtil.scaleX(12), TextUtil.scaleX(10), 0, 0, 12, 10, 12,
                    10);
            // The label appears only at full alpha; when highlighted, it also needs the save to be
            // not ready or the screenshot flag to be set.
            if (this.label != null && alpha == 255 && (!this.highlighted || !SaveData2.instance.ready || ScreenshotTaker.instance.flag)) {
                g.setColor(Theme.WHITE);
                g.drawString(this.label, TextUtil.scaleX(5), TextUtil.scaleX(10) + Theme.defaultFont.getHeight());
            }

            g.translate(0, 0);
        }
    }
}
