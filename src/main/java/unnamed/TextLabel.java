/*
 * Text component that keeps its text as an array of lines, wrapped to its width or given directly,
 * and draws them with a chosen alignment, color and optional outline. When created with useSurface
 * on non-GL graphics, it renders the lines once into an offscreen bitmap with green keyed out and
 * re-renders after each text or color change. Otherwise it draws the lines every frame. refresh
 * releases that bitmap, after which the label draws directly.
 */
package unnamed;

public class TextLabel extends Component {

    public boolean highlighted;
    private boolean useSolid;
    private int solidColor;
    private boolean outlined;

    private String text = null;
    private String[] lines = null;
    private int textColor = -1;
    private int outlineColor = 8355711;

    private Bitmap2 surface = null;
    private Graphics canvas = null;

    public int lineSpacing = TextUtil.scaleX(1);
    /**
     * Alignment code: 96 centers, 4 right-aligns before marginBottom, 2 indents by marginRight,
     * and any other value starts at x.
     */
    public int align = 2;
    /**
     * A negative value draws every line; otherwise only the first maxLines are drawn.
     */
    public int maxLines = -1;

    public TextLabel(String text) {
        this(text, Theme.defaultFont.stringWidth(text), Theme.defaultFont.getHeight());
    }

    public TextLabel(String text, int width, int height) {
        this(text, width, height, false, false);
    }

    public TextLabel(String text, int width, int height, boolean useSurface, boolean outlined) {
        init(text, width, height, useSurface, outlined);
    }

    public TextLabel(String[] lines) {
        int maxWidth = 0;
        int lineCount = 0;
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                int lineWidth = Theme.defaultFont.stringWidth(lines[i]);
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }
            }
            lineCount = lines.length;
        }
        // Height fits every line plus spacing: 3 lines of a 12-pixel font with spacing 1 give 39,
        // and no lines give 0.
        init(null, maxWidth, (Theme.defaultFont.getHeight() * lineCount) + (lineCount * this.lineSpacing), false, false);
        setLines(lines);
    }

    private void drawLines(int x, int y, int alpha, Graphics graphics) {
        if (this.lines != null) {
            if (!this.useSolid) {
                // The text color keeps its RGB and takes the given alpha; a solid color is used as
                // it is.
                graphics.setColor(Graphics.rgba((this.textColor >> 16) & 255, (this.textColor >> 8) & 255, this.textColor & 255, alpha));
            } else {
                graphics.setColor(this.solidColor);
            }
            for (int j = 0; j < this.lines.length && (this.maxLines < 0 || j < this.maxLines); j++) {
                if (this.lines[j] != null) {
                    int lineX;
                    if (this.align == 96) {
                        // Centering measures the scaled string width.
                        lineX = x + ((this.width - TextUtil.scaleY(Theme.defaultFont.stringWidth(this.lines[j]))) / 2);
                    } else if (this.align == 4) {
                        lineX = x + ((this.width - this.marginBottom) - TextUtil.scaleY(Theme.defaultFont.stringWidth(this.lines[j])));
                    } else if (this.align == 2) {
                        lineX = x + this.marginRight;
                    } else {
                        lineX = x;
                    }
                    // Line j sits j times the line height plus spacing below y, offset by
                    // marginLeft and the font ascent; null lines still keep their slot.
                    int lineY = (((Theme.defaultFont.getHeight() + this.lineSpacing) * j) + y) + this.marginLeft + Theme.defaultFont.getAscent();
                    if (!this.outlined) {
                        graphics.drawString(this.lines[j], lineX, lineY);
                    } else {
                        // Outlined lines get 2 extra pixels per line index.
                        TextUtil.drawOutlinedText(this.lines[j], lineX, (j * 2) + lineY, Graphics.rgba((this.textColor >> 16) & 255, (this.textColor >> 8) & 255, this.textColor & 255, alpha), Graphics.rgba((this.outlineColor >> 16) & 255, (this.outlineColor >> 8) & 255, this.outlineColor & 255, alpha), graphics);
                    }
                }
            }
        }
    }

    private void init(String str, int i, int i2, boolean z, boolean z2) {
        this.width = i;
        this.height = i2;
        this.outlined = z2;
        // Width and height must be set first, since the bitmap takes that size; setText then both
        // wraps to the width and fills the bitmap.
        if (z && !GameLoop.useGlGraphics) {
            this.surface = Bitmap2.create(this.width, this.height);
            this.canvas = this.surface.getGraphics();
        }
        setText(str);
        setAlpha(255);
        this.active = true;
    }

    private void redraw() {
        // The background is filled with green and then keyed out, so text drawn in exactly that
        // green would vanish too.
        this.canvas.setColor(Theme.GREEN);
        this.canvas.fillRect(0, 0, this.width, this.height);
        // Rendered at full alpha; draw applies the label's alpha as bitmap opacity.
        drawLines(0, 0, 255, this.canvas);
        this.surface.setTransparentColor(Theme.GREEN);
        this.surface.setTransparent(true);
    }

    public void setSolidColor(int i) {
        this.useSolid = true;
        this.solidColor = i;
        if (this.surface != null) {
            redraw();
        }
    }

    public void setColors(int textColor, int outlineColor) {
        this.textColor = textColor;
        this.outlineColor = outlineColor;
        if (this.surface != null) {
            redraw();
        }
    }

    public void setText(String text) {
        setText(text, false);
    }

    public void setText(String text, boolean wrap) {
        int lineWidth;
        if (text == null) {
            this.text = null;
            this.lines = null;
        } else if (!text.equals(this.text)) {
            this.text = text;
            // The wrap width is the width inside marginRight and marginBottom, with scaleX(2) more
            // taken off for outlines; margin changes only take effect with new text.
            int availableWidth = (this.width - this.marginRight) - this.marginBottom;
            if (this.outlined) {
                lineWidth = availableWidth - TextUtil.scaleX(2);
            } else {
                lineWidth = availableWidth;
            }
            this.lines = TextUtil.wrapText(text, lineWidth, wrap);
        }
        if (this.surface != null) {
            redraw();
        }
    }

    public void setLines(String[] strArr) {
        if (strArr == null) {
            this.text = null;
            this.lines = null;
        } else {
            // text is left as is, so a later setText with that same string keeps these lines.
            this.lines = strArr;
        }
        if (this.surface != null) {
            redraw();
        }
    }

    @Override
    protected void draw(Graphics graphics) {
        if (isSelected()) {
            graphics.setColor(Theme.HIGHLIGHT);
            graphics.fillRect(this.posX, this.posY, this.width, this.height);
        }
        if (this.renderer != null) {
            this.renderer.paint(this, graphics);
        }
        // The bitmap path ignores highlighted, and its opacity follows getAlpha.
        if (this.surface != null) {
            this.surface.setOpacity(getAlpha());
            graphics.drawImage(this.surface, this.posX, this.posY);
            return;
        }
        int alpha = getAlpha();
        // Highlighted labels draw at full alpha, whatever alpha was set.
        if (this.highlighted) {
            alpha = 255;
        }
        drawLines(this.posX, this.posY, alpha, graphics);
    }

    public void setTextColor(int i) {
        this.textColor = i;
        if (this.surface != null) {
            redraw();
        }
    }

    public String getText() {
        return this.text;
    }

    @Override
    public void refresh() {
        super.refresh();
        // After release the label draws directly, and the setters no longer redraw a bitmap.
        if (this.surface != null) {
            this.canvas.dispose();
            this.canvas = null;
            this.surface.dispose();
            this.surface = null;
        }
    }
}
