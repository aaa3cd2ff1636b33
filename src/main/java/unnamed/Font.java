package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A font: a type, whose size bits pick a pixel size, and the Android paint that measures and
 * draws its text. Widths and heights are in pixels of the surface drawn on.
 */
public class Font {
    /**
     * The type of the default font, as the system's default font uses it.
     */
    public static final int DEFAULT_TYPE = 0x71100400;
    protected final int type;
    protected final int size;
    protected final Paint paint;
    protected int ascent, descent, leading;

    public Font(int type, int size) {
        this.type = type;
        this.size = size;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.DEFAULT);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        ascent = -metrics.ascent;
        descent = metrics.descent;
        leading = metrics.leading;
        // Without font data the metrics come back empty; the size then stands for the em box,
        // split as typical fonts split it.
        if (ascent + descent <= 0) {
            ascent = size * 7 / 8;
            descent = size - ascent;
        }
    }

    /**
     * The default font, at the system's font size.
     */
    public static Font create() {
        return create(DEFAULT_TYPE, DojaSystem.instance.getFontSize());
    }

    public static Font create(int type, int size) {
        return new Font(type, size);
    }

    /**
     * A font of the type, its size picked by the size bits: 30, 24 or 16 pixels for 0x70000300,
     * 0x70000200 and 0x70000100, else 12. The largest match wins.
     */
    public static Font getFont(int type) {
        int size;
        if ((type & 0x70000300) == 0x70000300) {
            size = 30;
        } else if ((type & 0x70000200) == 0x70000200) {
            size = 24;
        } else if ((type & 0x70000100) == 0x70000100) {
            size = 16;
        } else {
            size = 12;
        }
        return create(type, size);
    }

    public Paint getPaint() {
        return paint;
    }

    public int getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public int getAscent() {
        return ascent;
    }

    public int ascent() {
        return ascent;
    }

    public int getDescent() {
        return descent;
    }

    public int descent() {
        return descent;
    }

    /**
     * The distance from the top of a line to its baseline.
     */
    public int getBaseline() {
        return ascent;
    }

    public int getHeight() {
        return ascent + descent;
    }

    public int height() {
        return getHeight();
    }

    public int getRaw() {
        return getHeight();
    }

    public int getFont() {
        return getHeight();
    }

    /**
     * The distance from one line to the next.
     */
    public int getLineHeight() {
        return ascent + descent + leading;
    }

    /**
     * The height of the text, one line per '\n'-separated part.
     */
    public int getTextHeight(String text) {
        int lines = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            lines++;
        }
        return getHeight() + (lines - 1) * getLineHeight();
    }

    /**
     * The advance of a full-width glyph, which fills the em box.
     */
    public int getGlyphWidth() {
        return size;
    }

    public int stringWidth(String text) {
        return (int) Math.ceil(paint.measureText(text));
    }

    public int getTextWidth(String text) {
        return stringWidth(text);
    }

    public int getWidth(String text) {
        return stringWidth(text);
    }

    public int measure(String text) {
        return stringWidth(text);
    }

    /**
     * The box of the text, from its left edge at 0 and the top of the line at 0.
     */
    public Rect2 getBounds(String text) {
        return new Rect2(0, 0, stringWidth(text), getHeight());
    }
}
