/*
 * Draws integers as rows of digit glyphs cut from a shared sprite sheet, adds minus, plus or other
 * sign glyphs as asked, and also measures or pads such numbers. Each row of glyphTable is a style;
 * most public methods pick a row and pass it to drawNumberLayout, which turns an anchor mode into
 * a start point for drawDigits. drawDigits paints from the last digit leftward, so its start point
 * is the right edge and bottom of the number. The originX and originY fields go with each source
 * rectangle to TextUtil.drawScaledImage.
 */
package unnamed;

public class DigitRenderer {
    /**
     * Each row is {source x, source y, cell width, cell height}; a style's ten digits sit side by
     * side from source x, so digit d of row 0 starts at x 4 * d, and the column at cell width * 10
     * is where drawCounter, drawCounterPadded and createFrame read.
     */
    public static final int[][] glyphTable = { { 0, 0, 4, 6 }, { 0, 12, 4, 6 }, { 0, 18, 4, 6 }, { 0, 6, 4, 6 }, { 0, 24, 5, 7 }, { 0, 31, 5, 7 } };
    private static int originX = 60;
    private static int originY = 38;

    /**
     * Unscaled width: for 123 with gap 4 and align 1 this gives 2 * 1 + 4 * 3 = 14.
     */
    public static int measureWidth(int value, int gap, int align) {
        int digits = countDigits(value);
        return (digits - 1) * align + gap * digits;
    }

    public static int drawNumberSpaced(int value, int x, int y, int align, int gap, int width, boolean omitLeadingZero, Graphics g) {
        int[] config = glyphTable[align];
        // gap becomes the digit spacing, width becomes drawNumberLayout's anchor mode, and
        // omitLeadingZero is passed on as drawDigits' plus flag.
        return drawNumberLayout(value, UiImages.buttonBase, x, y, config[0], config[1], config[2], config[3], originX, originY, gap, width, omitLeadingZero, g);
    }

    public static int drawNumberDefault(int value, int x, int y, int align, int width, Graphics g) {
        int[] config = glyphTable[align];
        return drawNumberLayout(value, UiImages.buttonBase, x, y, config[0], config[1], config[2], config[3], originX, originY, 1, width, false, g);
    }

    public static int drawNumberFlagged(int value, int x, int y, int align, int width, boolean omitLeadingZero, Graphics g) {
        int[] config = glyphTable[align];
        return drawNumberLayout(value, UiImages.buttonBase, x, y, config[0], config[1], config[2], config[3], originX, originY, 1, width, omitLeadingZero, g);
    }

    public static int drawDelta(int value, int align, int x, int y, int width, boolean showSign, boolean flipSign, boolean omitLeadingZero, Graphics g) {
        // The sign of align picks the style row (positive row 2, negative row 1, zero row 0), and
        // the number drawn is value + align, so value 10 with align -3 shows 7 in row 1.
        int align2 = 0;
        if (align > 0) {
            align2 = 2;
        } else if (align < 0) {
            align2 = 1;
        }
        int[] config2 = DigitRenderer.glyphTable[align2];
        // width is the anchor mode; with 1, x,y is the right edge and bottom of the digits, and
        // drawn leaves out the sign glyph.
        int drawn = drawNumberLayout(value + align, UiImages.buttonBase, x, y, config2[0], config2[1], config2[2], config2[3], originX, originY, 1, width, false, g);

        // Sign glyph
        if (showSign && align != 0) {
            int signX = x;
            if (omitLeadingZero) {
                // With omitLeadingZero the sign sits a scaled 2 to the right of x, past the last
                // digit.
                signX += TextUtil.scaleX(2);
            } else {
                // Otherwise the sign goes a scaled 6 left of the digits' left edge, and 6 more
                // when flipSign is set and the total is negative, clearing the minus that
                // drawDigits draws itself.
                signX -= TextUtil.scaleX(6) + drawn;
                if (flipSign && value + align < 0) {
                    signX -= 6;
                }
            }
            int signY = y - TextUtil.scaleX(6);
            // Column 45 is the plus glyph and 50 the minus glyph that drawDigits also uses;
            // flipSign overrides both with column 55.
            int signRow;
            if (flipSign) {
                signRow = 55;
            } else if (align > 0) {
                signRow = 45;
            } else {
                signRow = 50;
            }
            // The glyph is one source pixel wider than a digit cell and comes from the style's own
            // source row.
            TextUtil.drawScaledImage(g, UiImages.buttonBase, signX, signY, TextUtil.scaleX(config2[2] + 1), TextUtil.scaleX(config2[3]), signRow, config2[1], config2[2] + 1, config2[3], originX, originY);
        }
        return drawn;
    }

    public static int drawDeltaDefault(int value, int align, int x, int y, boolean width, boolean omitLeadingZero, boolean flipSign, Graphics g) {
        // The boolean named width becomes showSign, omitLeadingZero becomes flipSign and flipSign
        // becomes omitLeadingZero; the anchor mode is fixed at 1.
        return drawDelta(value, align, x, y, 1, width, omitLeadingZero, flipSign, g);
    }

    public static int drawNumberAt(int value, int x, int y, int align, Graphics g) {
        int[] config = glyphTable[align];
        return drawNumberLayout(value, UiImages.buttonBase, x, y, config[0], config[1], config[2], config[3], originX, originY, 1, 1, false, g);
    }

    /**
     * Anchor modes: 0 makes x,y the top-left, 6 centres horizontally with y as the top, 7 centres
     * horizontally with y as the bottom, and any other value keeps x,y as the right edge and
     * bottom. The width and height parameters reach drawDigits as its originX and originY.
     */
    public static int drawNumberLayout(int value, Bitmap2 surface, int x, int y, int srcX, int srcY, int srcW, int srcH, int width, int height, int spacing, int align, boolean flipSign, Graphics g) {
        int digitCount = countDigits(value);
        int renderWidth = TextUtil.scaleX(srcW);
        int renderHeight = TextUtil.scaleX(srcH);
        // For three digits at spacing 1 this is 3 * renderWidth + 2; the returned width excludes
        // any sign glyph.
        int totalWidth = renderWidth * digitCount + (digitCount - 1) * spacing;
        int cursorX = 0;
        int cursorY = 0;

        if (align == 0) {
            cursorY = renderHeight;
            cursorX = totalWidth;
        } else if (align == 6) {
            cursorX = totalWidth / 2;
            cursorY = renderHeight;
        } else if (align == 7) {
            cursorX = totalWidth / 2;
        }

        drawDigits(value, surface, x + cursorX, y + cursorY, renderWidth, renderHeight, srcX, srcY, srcW, srcH, width, height, spacing, flipSign, g);
        return totalWidth;
    }

    public static String padNumber(int value, int target) {
        // Pads with zeros up to target digits: 7 with target 3 gives "007", while 123 with target
        // 2 stays "123" because the loop never runs.
        String prefix = "";
        int digits = countDigits(value);
        for (int i = 0; i < target - digits; i++) {
            prefix = prefix + "0";
        }
        return prefix + value;
    }

    public static Border createFrame(int index) {
        int[] config = glyphTable[index];
        // Same source column as drawCounter, the first after the digit strip: 4 * 10 = 40 for
        // style 0.
        int rowY = config[2] * 10;
        return new Border(UiImages.buttonBase, 0, 0, config[2] + 1, config[3], rowY, config[1], config[2] + 1, config[3], originX, originY);
    }

    public static void drawTitle(int value, int x, int y, Graphics g) {
        int[] config = glyphTable[0];
        // Style 0, spacing 1, no plus, so x,y is the right edge and bottom of the number.
        drawDigits(value, UiImages.buttonBase, x, y, TextUtil.scaleX(config[2]), TextUtil.scaleX(config[3]), config[0], config[1], config[2], config[3], originX, originY, 1, false, g);
    }

    /** As drawTitle on the Graphics that a sprite widget is given as its render target. */
    public static void drawTitle(int value, int x, int y, Widget2 target) {
        drawTitle(value, x, y, (Graphics) target);
    }

    public static void drawIcon(int x, int y, Graphics g) {
        int width = TextUtil.scaleX(31);
        int height = TextUtil.scaleX(12);
        // x,y is the bottom-right corner of the full 31 by 12 image.
        TextUtil.drawScaledImage(g, UiImages.buttonPress, x - width, y - height, width, height, 0, 0, 31, 12, 31, 12);
    }

    /**
     * The originX and originY parameters shadow the static fields of the same names.
     */
    private static void drawDigits(int number, Bitmap2 surface, int startX, int startY, int width, int height, int srcX, int srcY, int srcW, int srcH, int originX, int originY, int charSpacing, boolean addPlus, Graphics g) {
        int sign;
        if (number < 0) {
            sign = 1;
            number = -number;
        } else {
            sign = 0;
            // Zero gets neither a minus nor a plus, because addPlus is cleared here.
            if (number == 0) {
                addPlus = false;
            }
        }

        int curX = startX - width;
        int curY = startY - height;

        while (true) {
            // Lowest digit first: digit 7 in style 0 comes from source x 7 * 4 + 0 = 28. The loop
            // runs at least once, so 0 still draws one glyph.
            TextUtil.drawScaledImage(g, surface, curX, curY, width, height, number % 10 * srcW + srcX, srcY, srcW, srcH, originX, originY);
            number /= 10;

            if (number == 0) {
                break;
            }

            // Steps left by one scaled cell plus the spacing for the next higher digit.
            curX -= width + charSpacing;
        }

        if (sign != 0) {
            // The sign sits left of the highest digit by the spacing plus 5 unscaled pixels, one
            // pixel wider and one shorter than a digit.
            TextUtil.drawScaledImage(g, surface, curX - (charSpacing + 5), curY, width + 1, height - 1, 50, srcY, srcW + 1, srcH - 1, originX, originY);
        } else if (addPlus) {
            TextUtil.drawScaledImage(g, surface, curX - (charSpacing + 5), curY, width + 1, height - 1, 45, srcY, srcW + 1, srcH - 1, originX, originY);
        }
    }

    /**
     * Division truncates toward zero, so 0 counts as 1 digit and -123 as 3; the sign is not
     * counted.
     */
    public static int countDigits(int value) {
        int count = 1;
        while (true) {
            value /= 10;
            if (value == 0) {
                break;
            }
            count++;
        }
        return count;
    }

    public static int drawNumberAligned(int value, int align, int x, int y, Graphics g) {
        // Sign on, placed a scaled 2 right of x and read from column 55 whenever align is
        // non-zero.
        return drawDeltaDefault(value, align, x, y, true, true, true, g);
    }

    public static void drawCounter(int x, int y, int align, Graphics g) {
        int[] config = glyphTable[align];
        int srcX = config[2] * 10;
        TextUtil.drawScaledImage(g, UiImages.buttonBase, x, y, TextUtil.scaleX(config[2] + 1), TextUtil.scaleX(config[3]), srcX, config[1], config[2] + 1, config[3], originX, originY);
    }

    /** As drawCounter on the Graphics that a sprite widget is given as its render target. */
    public static void drawCounter(int x, int y, int align, Widget2 target) {
        drawCounter(x, y, align, (Graphics) target);
    }

    public static int drawNumberPlain(int value, int align, int x, int y, Graphics g) {
        // All three flags are false, so only the digits of value + align appear, with no separate
        // sign glyph.
        return drawDeltaDefault(value, align, x, y, false, false, false, g);
    }

    public static int drawStatValue(int value, int align, int x, int y, Graphics g) {
        return drawNumberPlain(value, align, x, y, g);
    }

    public static int drawDifference(int value, int align, int x, int y, Graphics g) {
        return drawNumberPlain(value, align, x, y, g);
    }

    public static void drawSlash(int x, int y, int align, Graphics g) {
        drawCounter(x, y, align, g);
    }

    public static int drawStyledNumber(int value, int x, int y, int align, Graphics g) {
        return drawNumberAt(value, x, y, align, g);
    }

    public static int drawPaddedNumber(int value, int x, int y, int align, int width, Graphics g) {
        return drawNumberDefault(value, x, y, align, width, g);
    }

    public static void drawNumber(int value, int x, int y, Graphics g) {
        drawTitle(value, x, y, g);
    }

    public static void drawCounterPadded(int x, int y, int align, int index, Graphics g) {
        int[] config = glyphTable[align];
        // Takes a glyph after the counter glyph: in style 0, index 0 gives 40 + 5 = 45 and index 1
        // gives 50, the plus and minus columns drawDigits uses.
        int srcX = config[2] * 10 + (config[2] + 1) * (index + 1);
        TextUtil.drawScaledImage(g, UiImages.buttonBase, x, y, TextUtil.scaleX(config[2] + 1), TextUtil.scaleX(config[3] - 1), srcX, config[1], config[2] + 1, config[3] - 1, originX, originY);
    }

    public static void drawPanelDigits(int value, int row, int x, int y, Graphics g) {
        // Reads 16 by 11 cells from a different sheet with no spacing; row sets the source y, so
        // row 1 starts at 11, and 176 and 22 fill the slots that elsewhere take originX and
        // originY.
        drawDigits(value, UiImages.buttonHover, x, y, TextUtil.scaleX(16), TextUtil.scaleX(11), 0, row * 11, 16, 11, 176, 22, 0, false, g);
    }
}
