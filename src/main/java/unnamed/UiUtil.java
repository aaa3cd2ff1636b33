package unnamed;

/**
 * Drawing and text helpers of the UI kit. Coordinates and sizes are base units scaled to the
 * screen (see TextUtil) unless a method says otherwise.
 */
public class UiUtil {
    public static int scale(int units) {
        return TextUtil.scaleX(units);
    }

    /**
     * Scales an icon size, which is rounded for sharp icons.
     */
    public static int scaleIcon(int units) {
        return TextUtil.scaleSize(units);
    }

    /**
     * Turns a measured text width into screen pixels.
     */
    public static int scaleText(int width) {
        return TextUtil.scaleY(width);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        TextUtil.drawRect(g, x1, y1, x2, y2);
    }

    public static void drawText(Graphics g, String text, int x, int y) {
        TextUtil.drawText(g, text, x, y);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(scale(x), scale(y), scale(width), scale(height));
    }

    /**
     * Draws a cell of a sheet (see TextUtil.drawScaledImage) at a scaled place and size.
     */
    public static void drawSprite(Graphics g, Bitmap2 image, int x, int y, int width, int height, int cellX, int cellY, int cellWidth, int cellHeight, int columns, int rows) {
        TextUtil.drawScaledImageAt(g, image, x, y, width, height, cellX, cellY, cellWidth, cellHeight, columns, rows);
    }

    /**
     * As drawSprite with place and size already in pixels.
     */
    public static void drawSpriteRaw(Graphics g, Bitmap2 image, int x, int y, int width, int height, int cellX, int cellY, int cellWidth, int cellHeight, int columns, int rows) {
        TextUtil.drawScaledImage(g, image, x, y, width, height, cellX, cellY, cellWidth, cellHeight, columns, rows);
    }

    /**
     * Fills the whole image with the colour stops as a left to right gradient, through its
     * graphics.
     */
    public static void fillSprite(Bitmap2 image, Graphics g, int[] colors) {
        TextUtil.drawGradientStops(image, g, colors);
    }

    /**
     * True for languages that put a number before its word ("XX" placeholders go first).
     */
    public static boolean isNumberFirst() {
        return TextUtil.isJapaneseLocale();
    }

    public static String[] split(String text, String divider) {
        return TextUtil.splitString(text, divider);
    }

    /**
     * Reads a text table: one row per line, cells divided by "<br>".
     */
    public static String[][] loadTextTable(String path, ResourceLoader source) {
        return TextUtil.wrapTextRows(path, source);
    }

    /**
     * Shows the two help lines at the bottom of the screen.
     */
    public static void showHint(String first, String second) {
        HelpBar.instance.setLine(0, first);
        HelpBar.instance.setLine(1, second);
    }
}
