/*
 * Paints the quest list background: five horizontal separators at scaled 14-unit spacing in a
 * fixed line colour, then a sage fill over the component, both using the component's alpha and
 * skipped when its width or height is zero.
 */
package unnamed;

public class QuestListRenderer extends Placement {

    public QuestListRenderer() {
        bounds = new int[]{TextUtil.scaleX(1), TextUtil.scaleX(1), TextUtil.scaleX(10), TextUtil.scaleX(10)};
    }

    @Override
    public void prepare() {
    }

    @Override
    public void paint(Component component, Graphics g) {
        int width = component.getWidth();
        int height = component.getHeight();
        int alpha = component.getAlpha();

        if (width > 0 && height > 0) {
            g.translate(component.posX, component.posY);
            g.setColor(Graphics.rgb(89, 101, 79, alpha));
            for (int i = 1; i <= 5; i++) {
                int y = TextUtil.scaleX(i * 14 - 1);
                g.drawLine(0, y, width - TextUtil.scaleX(1), y);
            }

            g.setColor(Theme.getSageWithAlpha(alpha));
            g.fillRect(0, TextUtil.scaleX(-1), width - TextUtil.scaleX(1), height);
            g.translate(0, 0);
        }
    }
}
