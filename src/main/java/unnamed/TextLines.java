/*
 * Stores up to maxLines text lines in one fixed char array, one slot of lineWidth chars per line.
 * Each line's length, flag bits, int tag and prefix length sit in parallel arrays indexed by line.
 * addLine appends a line, first shifting every slot up by one when the store is full, and cuts the
 * text to fit lineWidth display units. Readers select lines by flag mask, count wrapped rows, and
 * draw runs of chars in the colour for a line's flag.
 */
package unnamed;

public class TextLines {

    public static final int COLOR_WHITE   = Graphics.rgb(255, 255, 255);
    public static final int COLOR_YELLOW  = Graphics.rgb(255, 212, 0);
    public static final int COLOR_CYAN    = Graphics.rgb(0, 183, 239);
    public static final int COLOR_GREEN   = Graphics.rgb(143, 196, 31);
    public static final int COLOR_PINK    = Graphics.rgb(245, 78, 150);
    public static final int COLOR_ORANGE  = Graphics.rgb(244, 152, 0);
    public static final int COLOR_GRAY    = Graphics.rgb(255, 255, 255);
    public static final int COLOR_LIGHT   = Graphics.rgb(255, 255, 255);
    public static final int COLOR_DEFAULT = Theme.RED;

    private char[] chars;
    private byte[] lineLengths;
    private short[] flags;
    private int[] tags;
    private int lineWidth;
    private int maxLines;
    private int lineCount;
    private byte[] prefixLengths;

    public TextLines(int lineWidth, int maxLines) {
        this.lineWidth = lineWidth;
        this.maxLines = maxLines;
        this.chars = new char[lineWidth * maxLines];
        this.lineLengths = new byte[maxLines];
        this.flags = new short[maxLines];
        this.tags = new int[maxLines];
        this.prefixLengths = new byte[maxLines];
        this.lineCount = 0;
    }

    /**
     * Only the exact listed single values map to a colour, so a flag with several bits set falls
     * through to Theme.WHITE.
     */
    public static int colorForFlag(int flag) {
        int col;
        switch(flag) {
        case 1:
            col = TextLines.COLOR_WHITE;
            break;
        case 2:
            col = COLOR_YELLOW;
            break;
        case 4:
            col = COLOR_CYAN;
            break;
        case 8:
            col = COLOR_GREEN;
            break;
        case 16:
            col = COLOR_PINK;
            break;
        case 32:
            col = COLOR_ORANGE;
            break;
        case 128:
            col = COLOR_GRAY;
            break;
        case 256:
            col = COLOR_LIGHT;
            break;
        case 512:
            col = TextLines.COLOR_DEFAULT;
            break;
        case 1024:
            col = COLOR_ORANGE;
            break;
        default:
            col = Theme.WHITE;
        }

        return col;
    }

    public char charAt(int line, int column) {
        return this.chars[this.lineWidth * line + column];
    }

    public int getLineCount() {
        return this.lineCount;
    }

    public int getLineLength(int line) {
        // Lines at or past lineCount read as empty.
        return line >= this.lineCount ? 0 : this.lineLengths[line];
    }

    public void drawLines(int x, int y, int offset, int length, Graphics g) {
        // offset divided by lineWidth gives the stored line, so the colour matches only when the
        // run starts inside that line's slot.
        int clr = this.getLineColor(offset / this.lineWidth);
        g.setColor(clr);
        g.drawChars(this.chars, x, y, offset, length);
    }

    public void drawLinesColored(int x, int y, int offset, int length, Graphics g, int color) {
        g.setColor(color);
        g.drawChars(this.chars, x, y, offset, length);
    }

    /**
     * With a prefix, the stored text is the prefix, a ':' char, then the text. Returns true when
     * the oldest line was dropped to make room.
     */
    public boolean addLine(String text, int flag, String prefix, int tag) {
        char[] textChars;

        if (prefix != null) {
            char[] preChar = prefix.toCharArray();
            char[] textChar = text.toCharArray();
            textChars = new char[preChar.length + 1 + textChar.length];
            System.arraycopy(preChar, 0, textChars, 0, preChar.length);
            textChars[preChar.length] = 58;
            System.arraycopy(textChar, 0, textChars, preChar.length + 1, textChar.length);
        } else {
            textChars = text.toCharArray();
        }

        // When full, drop the oldest line
        boolean shifted = false;
        if (this.lineCount >= this.maxLines) {
            // Moving every slot up by one frees the last slot, which the lowered lineCount now
            // points at.
            System.arraycopy(this.chars, this.lineWidth, this.chars, 0, this.chars.length - this.lineWidth);
            System.arraycopy(this.lineLengths, 1, this.lineLengths, 0, this.lineLengths.length - 1);
            System.arraycopy(this.flags, 1, this.flags, 0, this.flags.length - 1);
            System.arraycopy(this.tags, 1, this.tags, 0, this.tags.length - 1);
            System.arraycopy(this.prefixLengths, 1, this.prefixLengths, 0, this.prefixLengths.length - 1);
            --this.lineCount;
            shifted = true;
        }

        int width = 0;
        int length = 0;

        // Chars are kept while their summed charKind width stays within lineWidth, and a surrogate
        // pair adds one extra unit and two chars. Example: with lineWidth 4, five chars of width 1
        // keep the first four, and the rest is dropped.
        for(int index = 0; index < textChars.length; ++index) {
            char ch = textChars[index];
            int extra = 0;
            if (TextUtil.isHighSurrogate(ch) && index + 1 < textChars.length && TextUtil.isLowSurrogate(textChars[index + 1])) {
                ++index;
                extra = 1;
            }

            width += TextUtil.charKind(ch) + extra;
            if (width > this.lineWidth) {
                break;
            }

            length += extra + 1;
        }

        System.arraycopy(textChars, 0, this.chars, this.lineCount * this.lineWidth, length);
        this.lineLengths[this.lineCount] = (byte)length;
        this.flags[this.lineCount] = (short)flag;
        this.tags[this.lineCount] = tag;
        if (prefix != null) {
            this.prefixLengths[this.lineCount] = (byte)prefix.length();
        } else {
            // -1 marks a line without prefix, so getBodyText skips no separator.
            this.prefixLengths[this.lineCount] = -1;
        }

        ++this.lineCount;
        return shifted;
    }

    public int getWidth() {
        return this.lineWidth;
    }

    public int getTag(int line) {
        return this.tags[line];
    }

    /**
     * Counts the rows that matching lines take when wrapped at maxWidth units, one per line plus
     * one per break, so an empty matching line still counts as one row. Example: maxWidth 3 and a
     * five-char line of width-1 chars give two rows.
     */
    public int countWrappedLines(int maxWidth, int mask) {
        int rows = 0;

        for(int line = 0; line < this.lineCount; ++line) {
            if ((this.flags[line] & mask) != 0) {
                int width = 0;

                for(int column = 0; column < this.lineLengths[line]; ++column) {
                    char text = this.chars[this.lineWidth * line + column];
                    int charWidth = TextUtil.charKind(text);
                    if (width + charWidth > maxWidth) {
                        ++rows;
                        width = 0;
                    }

                    width += charWidth;
                }

                ++rows;
            }
        }

        return rows;
    }

    public String getPrefixText(int line) {
        // A line without a prefix stores -1, which the max turns into an empty string.
        return new String(this.chars, this.lineWidth * line, Math.max(0, (int)this.prefixLengths[line]));
    }

    /**
     * Skips the prefix plus one more char for the ':' separator that addLine inserts, when the
     * line has a prefix. The skip never passes the stored line length.
     */
    public String getBodyText(int line) {
        // Example: a prefix length of 3 gives start 4, and -1 gives start 0.
        int start = this.prefixLengths[line] + 1;
        start = Math.min(start, (int)this.lineLengths[line]);
        return new String(this.chars, this.lineWidth * line + start, (int)this.lineLengths[line] - start);
    }

    public int getFlags(int line) {
        return this.flags[line];
    }

    public int getLineColor(int line) {
        int clr = colorForFlag(this.flags[line]);
        return clr;
    }

    public boolean hasStyleBits(int line) {
        // 0x380 covers flag bits 128, 256 and 512.
        return (this.getFlags(line) & 0x380) != 0;
    }
}
