/*
 * Paints the grid of a SelectionList: nine horizontal row separators, two doubled column dividers
 * and a right-edge line. When the list has items, it also paints a pair of cursor arrows beside
 * the selected row. The arrows pulse using scrollOffset, which grows by GameLoop.frameMs on each
 * paint that has items.
 */
package unnamed;

/** 商店列表的格子渲染器，绘制商品格和光标选中效果。 */
public class ShopGridRenderer extends Placement {

    // 光标动画计时
    private int scrollOffset;

    @Override
    public void prepare() {
    }

    @Override
    public void paint(Component component, Graphics g) {
        SelectionList list = (SelectionList) component;
        int width = component.getWidth();
        int height = component.getHeight();
        int alpha = component.getAlpha();
        g.translate(component.posX, component.posY);
        g.setColor(Theme.getSageWithAlpha(alpha));
        for (int i = 0; i < 9; i++) {
            g.drawLine(TextUtil.scaleX(0), TextUtil.scaleX(i * 15 + 12), list.getWidth() - list.marginBottom, TextUtil.scaleX(i * 15 + 12));
        }
        int centerLeft = TextUtil.scaleX(119);
        int centerRight = TextUtil.scaleX(156);
        g.drawLine(centerLeft, 0, centerLeft, component.getHeight() - TextUtil.scaleX(1));
        g.drawLine(TextUtil.scaleX(2) + centerLeft, 0, TextUtil.scaleX(2) + centerLeft, component.getHeight() - TextUtil.scaleX(1));
        g.drawLine(centerRight, 0, centerRight, component.getHeight() - TextUtil.scaleX(1));
        g.drawLine(TextUtil.scaleX(2) + centerRight, 0, TextUtil.scaleX(2) + centerRight, component.getHeight() - TextUtil.scaleX(1));
        g.setColor(Theme.getSageWithAlpha(alpha));
        g.drawLine(width - TextUtil.scaleX(4), 0, width - TextUtil.scaleX(4), height - TextUtil.scaleX(1));
        if (list.getItemCount() > 0) {
            // scrollOffset % 500 maps to 0..179 degrees, so pulse runs from 0 down to -3 and back.
            // For example, at 250 the angle is 250*180/500 = 90, sin is 1 and pulse is -3. The
            // left arrow moves left by it and the right arrow moves right, so the arrows spread
            // apart.
            int pulse = -(int) (3.0F * MathUtil.sinDeg(scrollOffset % 500 * 180 / 500));
            int textY = TextUtil.scaleX(list.getCursorOffset() * 15 + 15);
            Bitmap2 cursorImg = UiImages.iconSets[12][4];
            int leftX = centerLeft - TextUtil.scaleX(1);
            TextUtil.drawScaledImage(g, cursorImg, leftX + TextUtil.scaleX(pulse), textY, TextUtil.scaleX(5), TextUtil.scaleX(9), 0, 0, 5, 9, 10, 9);
            // The two calls draw the left and right 5-pixel halves of the same 10x9 cursor image.
            TextUtil.drawScaledImage(g, UiImages.iconSets[12][4], centerRight - TextUtil.scaleX(1) - TextUtil.scaleX(pulse), textY, TextUtil.scaleX(5), TextUtil.scaleX(9), 5, 0, 5, 9, 10, 9);
            scrollOffset += GameLoop.frameMs;
            // Resets the timer to 0 if adding frameMs wraps it negative.
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        g.translate(0, 0);
    }
}
