/*
 * Holds an optional text label and its colour for a screen widget, and keeps a preferred width
 * wide enough for that label but never below the minimum set at construction. getDimensions
 * returns badge bounds only when the icon is enabled and the renderer is a MailListRenderer, and
 * returns null in every other case.
 */
package unnamed;

public abstract class LabeledWidget extends BaseScreen {
    private static final int minWidth = TextUtil.scaleX(5) + 60;
    protected String label = null;
    protected int labelColor = Theme.WHITE;
    public boolean hasIcon = true;
    public int preferredWidth;
    public int padding;

    public LabeledWidget() {
        this.preferredWidth = minWidth;
        this.padding = TextUtil.scaleX(3);
    }

    public void setLabel(String text, int color) {
        this.label = text;
        this.labelColor = color;
        if (text == null) {
            this.preferredWidth = minWidth;
        } else if (Theme.defaultFont.stringWidth(text) + TextUtil.scaleX(5) > this.preferredWidth) {
            this.preferredWidth = Theme.defaultFont.stringWidth(text) + TextUtil.scaleX(5);
        }

    }

    public String getLabel() {
        return this.label;
    }

    public int[] getDimensions() {
        int[] bounds = null;
        if (this.hasIcon && this.renderer != null && this.renderer instanceof MailListRenderer) {
            bounds = ((MailListRenderer)this.renderer).getBadgeBounds();
        }

        return bounds;
    }

    public int getLabelColor() {
        return this.labelColor;
    }
}
