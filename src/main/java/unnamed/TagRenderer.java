/*
 * Draws only a scrollbar track as a Placement. drawAt fills a column of scaled width 5 at the
 * parent's right edge, moved left by rightInset and spanning between the marginLeft and marginTop
 * insets. It then outlines the column and draws the scrollbar one unit inside; prepare and paint
 * do nothing.
 */
package unnamed;

public class TagRenderer extends Placement {
    /**
     * Distance in pixels between the track and the parent's right edge.
     */
    public int rightInset;

    @Override
    public void prepare() {
    }

    @Override
    public void drawAt(int current, int total, int note, Component parent, Graphics g) {
        int w = TextUtil.scaleX(5);
        int h = parent.getHeight() - parent.marginLeft - parent.marginTop;
        int x = parent.posX + parent.getWidth() - w - rightInset;
        int y = parent.posY + parent.marginLeft;
        if (h > 0) {
            g.setColor(Graphics.argb(44, 69, 57, 255));
            g.fillRect(x, y, w, h);
            g.setColor(Theme.LIGHT_OLIVE);
            g.drawRect(x, y, w - TextUtil.scaleX(1), h - TextUtil.scaleX(1));
            TextUtil.drawScrollbar(current, total, note,
                    TextUtil.scaleX(1) + x, TextUtil.scaleX(1) + y,
                    w - TextUtil.scaleX(2), h - TextUtil.scaleX(2), g);
        }
    }

    @Override
    public void paint(Component component, Graphics g) {
    }
}
