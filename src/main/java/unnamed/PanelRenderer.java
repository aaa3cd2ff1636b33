/*
 * Draws a framed list panel as a Placement. paint stretches one column of a gradient sprite across
 * the top strip, draws the header line, and outlines the component. For a SelectionList it also
 * adds row separators, then draws the divider of the right-hand scrollbar column. drawAt fills
 * that column, whose width is the parent's marginBottom, below the marginLeft header, and draws
 * the scrollbar in it. prepare recycles the sprite and clears it, after which paint skips the
 * gradient.
 */
package unnamed;

public class PanelRenderer extends Placement {
    private final int[] barColors = {53, 89, 85, 27, 58, 85};
    private final int[] frameColors = {26, 58, 84};

    private Bitmap2 iconSprite;

    public PanelRenderer() {
        bounds = new int[]{
            TextUtil.scaleX(15), TextUtil.scaleX(1),
            TextUtil.scaleX(11), TextUtil.scaleX(4)
        };
        // The sprite has scaled height 13 and is built from the six barColors values; paint
        // samples only its first pixel column.
        iconSprite = TextUtil.createSprite(TextUtil.scaleX(13),
                barColors[0], barColors[1], barColors[2],
                barColors[3], barColors[4], barColors[5]);
    }

    @Override
    public void prepare() {
        // After this the field is null, which paint checks before drawing the gradient.
        iconSprite.recycle();
        iconSprite = null;
    }

    @Override
    public void drawAt(int current, int total, int note, Component parent, Graphics g) {
        // The track is inset one scaled unit from each side of the marginBottom-wide column.
        int x = parent.posX + parent.getWidth() - parent.marginBottom + TextUtil.scaleX(1);
        int y = parent.posY + parent.marginLeft;
        int w = parent.marginBottom - TextUtil.scaleX(2);
        int h = parent.getHeight() - parent.marginLeft - TextUtil.scaleX(1);
        // h is zero or negative when the parent is no taller than its header, and then nothing is
        // drawn.
        if (h > 0) {
            g.setColor(Graphics.rgb(frameColors[0], frameColors[1], frameColors[2]));
            g.fillRect(x, y, w, h);
            TextUtil.drawScrollbar(current, total, note, x, y, w, h, g);
        }
    }

    @Override
    public void paint(Component component, Graphics g) {
        int w = component.getWidth();
        int h = component.getHeight();
        int alpha = component.getAlpha();
        if (w > 0 && h > 0) {
            g.translate(component.posX, component.posY);
            // The one-wide source column is stretched from x one unit in to the right edge.
            if (iconSprite != null) {
                iconSprite.setAlpha(alpha);
                g.drawScaledImage(iconSprite,
                        TextUtil.scaleX(1), TextUtil.scaleX(1),
                        w - TextUtil.scaleX(1), iconSprite.getHeight(),
                        0, 0, 1, iconSprite.getHeight());
            }
            g.setColor(Theme.getSageWithAlpha(alpha));
            int lineY = component.marginLeft - TextUtil.scaleX(1);
            g.drawLine(0, lineY, w - TextUtil.scaleX(1), lineY);
            if (component instanceof SelectionList) {
                int step = ((SelectionList) component).getStride();
                // pageSize - 1 separators are spaced by the stride below the header line and stop
                // short of the scrollbar column.
                for (int i = 1; i < ((SelectionList) component).getPageSize(); i++) {
                    g.drawLine(0, i * step + lineY,
                            component.getWidth() - component.marginBottom, i * step + lineY);
                }
            }
            g.drawRect(0, 0, w - TextUtil.scaleX(1), h - TextUtil.scaleX(1));
            // This divider runs from the header down to the bottom edge at the scrollbar column's
            // left side.
            g.drawLine(w - component.marginBottom, component.marginLeft,
                    w - component.marginBottom, h - TextUtil.scaleX(1));
            g.translate(0, 0);
        }
    }
}
