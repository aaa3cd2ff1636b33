/*
 * Draws the shop list's scroll bar. drawAt fills a thin track on the given component's right edge
 * in a fixed color at the component's alpha, and TextUtil.drawScrollbar draws the thumb; paint
 * outlines a component's bounds.
 */
package unnamed;

/** 商店窗口使用的滚动条样式，绘制滚动条槽和滑块。 */
public class ScrollBarRenderer extends Placement {

    private final int[] colors;

    public ScrollBarRenderer() {
        colors = new int[] { 26, 58, 84 };
        bounds = new int[] {
                TextUtil.scaleX(13),
                TextUtil.scaleX(1),
                TextUtil.scaleX(11),
                TextUtil.scaleX(5) };
    }

    @Override
    public void prepare() {
    }

    @Override
    public void drawAt(int t1, int t2, int num, Component tb, Graphics g) {
        int x = tb.posX + tb.getWidth() - TextUtil.scaleX(3);
        int y = tb.posY + TextUtil.scaleX(1);
        int h = tb.getHeight() - TextUtil.scaleX(2);
        int alpha = tb.getAlpha();
        // The track is inset 3 scaled units from the right and 1 from the top and bottom, so a
        // component under 2 scaled units tall gives h <= 0 and draws nothing.
        if (h > 0) {
            g.setColor(Graphics.rgba(colors[0], colors[1], colors[2], alpha));
            g.fillRect(x, y, TextUtil.scaleX(2), h);
            TextUtil.drawScrollbar(t1, t2, num, x, y, TextUtil.scaleX(2), h, g);
        }
    }

    @Override
    public void paint(Component c, Graphics g) {
        int width = c.getWidth();
        int height = c.getHeight();
        if (width > 0 && height > 0) {
            g.translate(c.posX, c.posY);
            g.drawRect(0, 0, width - TextUtil.scaleX(1), height - TextUtil.scaleX(1));
            g.translate(0, 0);
        }
    }
}
