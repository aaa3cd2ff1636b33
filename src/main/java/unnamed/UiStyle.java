package unnamed;

/**
 * Font and colours of the UI kit, taken from the theme. The colour methods take the alpha to
 * draw with.
 */
public class UiStyle {
    public static final Font font = Theme.defaultFont;

    /**
     * Width of one half-width character.
     */
    public static int charWidth() {
        return Theme.getLineHeight();
    }

    private static int withAlpha(int color, int alpha) {
        return Graphics.argb(color >> 16 & 255, color >> 8 & 255, color & 255, alpha);
    }

    public static int textColor(int alpha) {
        return withAlpha(Theme.WHITE, alpha);
    }

    public static int lineColor(int alpha) {
        return withAlpha(Theme.LIGHT_OLIVE, alpha);
    }

    public static int accentColor(int alpha) {
        return withAlpha(Theme.HIGHLIGHT, alpha);
    }

    public static int panelColor(int alpha) {
        return withAlpha(Theme.getDefaultColor(), alpha);
    }
}
