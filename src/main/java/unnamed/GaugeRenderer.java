/*
 * Paints a panel background and a thin vertical gauge for a Component. paint fills the area from
 * ActionWidget.computeBounds with the theme colour at the component's alpha, then frames it with
 * 2-pixel teal strips. drawAt draws a dark 2-pixel track near the right edge and a lighter bar
 * marking fillLevel out of depth, starting at trackX. Both shift the Graphics origin to the
 * component's position and reset it to 0,0 afterward.
 */
package unnamed;

public class GaugeRenderer extends Placement {
    private int bodyColor;
    private int outlineColor;

    public GaugeRenderer() {
        this.bodyColor = Graphics.rgb(110, 174, 158);
        this.outlineColor = Graphics.rgb(44, 70, 91);
        this.bounds = new int[] { TextUtil.scaleX(5), TextUtil.scaleX(4), TextUtil.scaleX(12), TextUtil.scaleX(7) };
    }

    @Override
    public void prepare() {
    }

    @Override
    public void drawAt(int fillLevel, int depth, int trackX, Component component, Graphics g) {
        int stripX = component.getWidth() - 6;
        int stripY = component.marginLeft;
        int stripH = component.getHeight() - component.marginLeft - component.marginTop;
        g.translate(component.posX, component.posY);
        if (stripH > 0) {
            g.setColor(this.outlineColor);
            g.fillRect(stripX, stripY, 2, stripH);
            if (fillLevel > depth) {
                fillLevel = depth;
            }
            int targetY = trackX * stripH / depth;
            int fillH = stripH * fillLevel / depth;
            // Keeps a small non-zero level visible as one pixel when integer division rounds its
            // height to zero.
            if (fillLevel > 0 && fillH <= 0) {
                fillH = 1;
            }
            // Pins the bar to the bottom once its window reaches the end. With stripH 100, depth
            // 10, fillLevel 3 and trackX 8, targetY becomes 70 instead of 80.
            if (trackX >= depth - fillLevel) {
                targetY = stripH - fillH;
            }
            // A full level covers the whole track from the top; otherwise the drawn height shrinks
            // to fillH.
            if (fillLevel >= depth) {
                targetY = 0;
            } else {
                stripH = fillH;
            }
            if (stripH > 0) {
                g.setColor(this.bodyColor);
                g.fillRect(stripX, targetY + stripY, 2, stripH);
            }
            g.translate(0, 0);
        }
    }

    @Override
    public void paint(Component component, Graphics g) {
        int[] rect = new int[4];
        ActionWidget.computeBounds(rect, component);
        int rx = rect[0];
        int ry = rect[1];
        int rw = rect[2];
        int rh = rect[3];
        if (rw > 0 && rh > 0) {
            g.translate(component.posX, component.posY);
            int themeColor = Theme.getDefaultRaw();
            // Rebuilds the theme's RGB with the component's alpha as the fourth channel.
            g.setColor(Graphics.argb(themeColor >> 16 & 255, themeColor >> 8 & 255, themeColor & 255, component.getAlpha()));
            g.fillRect(rx, ry, rw, rh);
            g.setColor(Theme.TEAL);
            g.fillStrip(rx, ry, rw - 1, 2);
            g.fillStrip(rx, ry + rh - 3, rw - 1, 2);
            g.fillStrip(rx, ry, 2, rh - 1);
            g.fillStrip(rx + rw - 3, ry, 2, rh - 1);
            g.translate(0, 0);
        }
    }
}
