/*
 * Draws an animated counter from one 269x46 sprite sheet: a large top row holds the value and a
 * label image, and a small bottom row holds displayValue and a sign image. setValue resets
 * fadeTicks when the value changes. Each draw call then advances fadeTicks by frame time up to
 * 300, easing the large digits from a shifted, enlarged state and layering extra tinted, widened
 * copies of the label. Values of 100 or more swap the large digits for one fixed image.
 */
package unnamed;

public class CounterWidget extends BaseScreen {
    /**
     * Each size is a source rectangle size from the sheet passed through TextUtil.scaleX, matching
     * the source sizes given to drawScaledImage below, for example 22x23 per large digit.
     */
    private static final int digitWidth = TextUtil.scaleX(22);
    private static final int rowHeight = TextUtil.scaleX(23);
    private static final int labelWidth = TextUtil.scaleX(49);
    private static final int altLabelWidth = TextUtil.scaleX(54);
    private static final int smallDigitWidth = TextUtil.scaleX(12);
    private static final int sliderRowHeight = TextUtil.scaleX(23);
    private static final int signWidth = TextUtil.scaleX(31);

    private int currentValue;
    private int fadeTicks;
    private int displayValue;
    private Bitmap2 spriteSheet;

    public CounterWidget(Bitmap2 sprite) {
        spriteSheet = sprite;
        // Width is three large digits plus the label; height is the large row, a one-unit gap,
        // then the small row.
        width = digitWidth * 3 + labelWidth;
        height = rowHeight + 1 + sliderRowHeight;
        setDuration(300);
        setPadding(4, 8, 6, 0);
        active = true;
        drawEvenIfCovered = true;
        enabled = false;
    }

    @Override
    protected void draw(Graphics g) {
        g.translate(posX, posY);
        int alpha;
        // Only mode 2 fades the whole widget through getFadedAlpha; every other mode draws at full
        // alpha.
        if (getMode() == 2) {
            alpha = getFadedAlpha(255);
        } else {
            alpha = 255;
        }
        spriteSheet.setAlpha(alpha);
        // The sign sits at the right end of the bottom row, taken from source (120,23) at 31x23.
        TextUtil.drawScaledImage(g, spriteSheet, width - signWidth, rowHeight + 1,
                signWidth, sliderRowHeight, 120, 23, 31, 23, 269, 46);

        int val = displayValue;
        int sx = width - signWidth - smallDigitWidth;
        int dw = rowHeight + 1;
        // Small digits are drawn right to left, least significant first, each from source x
        // digit*12 on the sheet's second row. The loop stops once the remaining value is 0, so
        // there are no leading zeros and 0 draws one "0". At most three digits appear: 1234 draws
        // 4, 3 and 2 only.
        for (int i = 0; i < 3; i++) {
            TextUtil.drawScaledImage(g, spriteSheet, sx, dw,
                    smallDigitWidth, sliderRowHeight, val % 10 * 12, 23, 12, 23, 269, 46);
            val /= 10;
            if (val == 0) {
                break;
            }
            sx -= smallDigitWidth;
        }

        // fadeTicks*90/300 maps 0..300 ticks onto 0..90 with integer division (150 ticks gives
        // 45), and the eased value is scaled to 0..255.
        int fade = (int) (255.0F * MathUtil.ease(fadeTicks * 90 / 300));
        int slideOffset;
        int scale;
        if (getMode() != 1) {
            // At fade 0 the digits sit 32 units left and scale is 765 (three times size); at fade
            // 255 the offset is 0 and scale is 255 (normal size).
            slideOffset = (255 - fade) * 32 / 255;
            spriteSheet.setAlpha(fade * alpha / 255);
            scale = 255 + (255 - fade) * 2;
        } else {
            // Mode 1 skips the change animation and draws the digits in place at full size.
            spriteSheet.setAlpha(alpha);
            slideOffset = 0;
            scale = 255;
        }

        // The fade value above was taken before this increment, and fadeTicks may overshoot 300 by
        // up to one frame.
        if (fadeTicks < 300) {
            fadeTicks += GameLoop.frameMs;
        }
        // While the change animation runs, draw extra tinted copies for a burst effect.
        int loops = fadeTicks < 300 ? 5 : 1;
        // The cast requires g to be a TintedGraphics, or a ClassCastException is thrown.
        TintedGraphics tg = (TintedGraphics) g;
        for (int i = 0; i < loops; i++) {
            if (i > 0) {
                // Copies after the first are tinted with 255 - fade, so the tint weakens as the
                // animation finishes.
                tg.setTint(1, 255, 255 - fade);
            }
            spriteSheet.setAlpha(alpha);
            int extra = 0;
            if (i > 0) {
                // Each extra copy is wider in proportion to its index and the current scale; with
                // labelWidth 49, scale 765 and i 2, extra is 49*765*2/16/255 = 18.
                extra = labelWidth * scale * i / 16 / 255;
            }
            // Odd copies also shift left by extra so they spread both ways, while even copies only
            // grow to the right.
            TextUtil.drawScaledImage(g, spriteSheet, digitWidth * 3 - i % 2 * extra, 0,
                    labelWidth + extra, rowHeight, 220, 0, 49, 23, 269, 46);
            // The label pass uses full alpha, while the digits that follow use the faded alpha
            // unless the mode is 1.
            spriteSheet.setAlpha(getMode() != 1 ? fade * alpha / 255 : alpha);

            int numVal = currentValue;
            // The value is under 100 here, so at most two digits are drawn, right to left from the
            // third digit cell minus the slide offset.
            if (currentValue < 100) {
                int px = digitWidth * 2 - slideOffset;
                for (int d = 0; d < 3; d++) {
                    TextUtil.drawScaledImage(g, spriteSheet, px, 0,
                            digitWidth * scale / 255, rowHeight * scale / 255,
                            numVal % 10 * 22, 0, 22, 23, 269, 46);
                    numVal /= 10;
                    if (numVal == 0) {
                        break;
                    }
                    px -= digitWidth;
                }
            } else {
                // The fixed 54x23 image at source (153,23) is right-aligned to the end of the
                // three digit cells.
                int px = digitWidth * 3 - altLabelWidth - slideOffset;
                TextUtil.drawScaledImage(g, spriteSheet, px, 0,
                        altLabelWidth * scale / 255, rowHeight * scale / 255,
                        153, 23, 54, 23, 269, 46);
            }

            if (i > 0) {
                // Tint 0 is restored after each tinted copy so the next draw starts untinted.
                tg.setTint(0, 255, 0);
            }
        }
        g.translate(0, 0);
    }

    /**
     * Only a changed value restarts the animation; a call with the same value leaves displayValue
     * unchanged even if previous differs.
     */
    public void setValue(int value, int previous) {
        if (value != currentValue) {
            currentValue = value;
            displayValue = previous;
            fadeTicks = 0;
        }
    }
}
