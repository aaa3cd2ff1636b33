package unnamed;

/**
 * The look of a widget as scripts change it: its margins and colour, kept on the widget itself,
 * and the index of the Theme font its text is drawn with.
 */
public class WidgetStyle {
    private final Component owner;
    /** Font index a script chose; 0 is the default font. */
    public int font;

    public WidgetStyle(Component owner) {
        this.owner = owner;
    }

    public void setMargins(int left, int top, int right, int bottom) {
        this.owner.marginLeft = left;
        this.owner.marginTop = top;
        this.owner.marginRight = right;
        this.owner.marginBottom = bottom;
    }

    /**
     * The colour as 0xRRGGBB; the widget keeps its alpha.
     */
    public void setColor(int rgb) {
        this.owner.setArgb(rgb);
    }

    /**
     * The colour as 0xRRGGBB, read back from the widget's packed (ABGR) colour.
     */
    public int getColor() {
        int packed = this.owner.getPackedColor();
        return (packed & 0xff) << 16 | (packed & 0xff00) | (packed >> 16 & 0xff);
    }

    public void setFont(int font) {
        this.font = font;
    }
}
