package unnamed;

/**
 * DigitRenderer's digit drawing under the names the status panels call it by.
 */
public class NumberRenderer extends DigitRenderer {

    public static int drawNumber(int value, int x, int y, int align, int width, Graphics g) {
        return drawNumberDefault(value, x, y, align, width, g);
    }

    /**
     * Draws value + delta, colored by the sign of delta, and returns its width.
     */
    public static int drawRatio(int value, int delta, int x, int y, Graphics g) {
        return drawNumberPlain(value, delta, x, y, g);
    }

    public static int drawValue(int value, int delta, int x, int y, Graphics g) {
        return drawNumberPlain(value, delta, x, y, g);
    }

    /**
     * The slash, the cell after the ten digits.
     */
    public static void drawSlash(int x, int y, int align, Graphics g) {
        drawCounter(x, y, align, g);
    }
}
