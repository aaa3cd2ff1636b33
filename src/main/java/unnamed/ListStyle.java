package unnamed;

/**
 * Text box used as a list title, tooltip or description: one or more lines of text, optionally
 * after an icon component, over the renderer's frame. The box opens and closes like any
 * ActionWidget. Widths are counted in columns of Theme.getLineHeight(). Vertical padding uses
 * marginLeft and marginTop and horizontal padding marginRight and marginBottom, as in the lists.
 */
public class ListStyle extends ActionWidget {
    // fill of a band box, the colour of the screen frames' bands
    private static final int[] BAND_RGB = {35, 69, 71};
    private String text;
    private String[] lines;
    private Component icon;
    private int columns;
    /**
     * 0 aligns the lines left, 1 centres them and 2 aligns them right.
     */
    public int align;
    /**
     * Wraps the text at the box width instead of only at line breaks.
     */
    public boolean multiline;
    public int mode;
    /**
     * 1 centres the lines, like align 1.
     */
    public int style;
    public int textColor;
    // ornament of a band box, null for a box in its renderer's frame
    private Bitmap2 band;

    public ListStyle() {
        this.text = "";
        this.lines = new String[0];
        this.textColor = Theme.WHITE;
        this.drawEvenIfCovered = true;
    }

    public ListStyle(Placement placement) {
        this();
        this.setRenderer(placement);
    }

    /**
     * A band across the screen, one line high, with ornament drawn at both ends and the text
     * centred between them, as the field shows its notices.
     */
    public ListStyle(Bitmap2 ornament) {
        this();
        this.band = ornament;
        this.align = 1;
        this.marginLeft = TextUtil.scaleX(1);
        this.marginTop = TextUtil.scaleX(1);
        this.marginRight = TextUtil.scaleX(42);
        this.marginBottom = TextUtil.scaleX(42);
        this.setSize(Screen2.getWidth() - this.marginRight - this.marginBottom, 1);
    }

    /**
     * A box columns wide and rows lines high, in the session frame.
     */
    public ListStyle(int columns, int rows) {
        this(Theme.session);
        this.columns = columns;
        this.setDuration(300);
        this.setInsets(5, 0, 5, 0);
        this.setSize(columns * Theme.getLineHeight(), rows);
    }

    /**
     * A box of the given style and size in pixels, drawn by placement.
     */
    public ListStyle(int style, int width, int height, Placement placement) {
        this(placement);
        this.style = style;
        this.width = width;
        this.height = height;
    }

    /**
     * A box columns wide and as high as the longest of texts needs.
     */
    public ListStyle(int columns, String[] texts) {
        this(columns, 1);
        int rows = 1;
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                rows = Math.max(rows, TextUtil.splitString(texts[i], "\n").length);
            }
        }
        this.setSize(columns * Theme.getLineHeight(), rows);
    }

    private int lineHeight() {
        return Theme.defaultFont.getHeight() + 1;
    }

    private void setSize(int textWidth, int rows) {
        this.width = this.marginRight + textWidth + this.marginBottom;
        this.height = this.marginLeft + rows * this.lineHeight() - 1 + this.marginTop;
    }

    /**
     * A box takes the width it is given, e.g. that of the table it heads.
     */
    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    public void setText(String text) {
        this.setText(text, false);
    }

    /**
     * With fit set the box is resized to the text; otherwise it keeps its size.
     */
    public void setText(String text, boolean fit) {
        this.text = text == null ? "" : text;
        String[] split = TextUtil.splitString(this.text, "\n");
        if (this.multiline && this.width > 0) {
            int innerWidth = this.width - this.marginRight - this.marginBottom;
            split = TextUtil.wrapText(this.text, innerWidth);
        }
        this.lines = split;
        if (fit) {
            this.apply();
        }
    }

    public void setLines(String[] lines) {
        this.lines = lines == null ? new String[0] : lines;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < this.lines.length; i++) {
            if (i > 0) {
                buffer.append('\n');
            }
            buffer.append(this.lines[i]);
        }
        this.text = buffer.toString();
    }

    /**
     * Sizes the box to its lines and icon, keeping at least the column width it was made with.
     */
    public void apply() {
        int textWidth = this.columns * Theme.getLineHeight();
        for (int i = 0; i < this.lines.length; i++) {
            textWidth = Math.max(textWidth, Theme.defaultFont.stringWidth(this.lines[i]));
        }
        if (this.icon != null) {
            textWidth += this.icon.getWidth() + TextUtil.scaleX(2);
        }
        this.setSize(textWidth, Math.max(1, this.lines.length));
        if (this.icon != null && this.icon.getHeight() + this.marginLeft + this.marginTop > this.height) {
            this.height = this.icon.getHeight() + this.marginLeft + this.marginTop;
        }
    }

    /**
     * Empties the box and ends any transition.
     */
    public void init() {
        this.icon = null;
        this.setText("");
        this.reset();
    }

    public void setWidget(Component icon) {
        this.icon = icon;
    }

    public Component getIcon() {
        return this.icon;
    }

    @Override
    public String toString() {
        return this.text;
    }

    public void display() {
        this.show();
    }

    @Override
    protected void paint(Graphics g) {
        if (this.band != null) {
            BurstRenderer.drawStatusBar(this.posY, this.height, BAND_RGB, 255, this.band, g, this.fadeAlpha(255));
            g.resetClip();
        } else if (this.renderer != null) {
            this.renderer.paint(this, g);
        }
        // During a frame-growing transition only the frame is drawn.
        if (this.getState() == 1 && this.getOpenEffect() == 5 || this.getState() == 2 && this.getCloseEffect() == 5) {
            return;
        }
        int x = this.posX + this.marginRight;
        int innerWidth = this.width - this.marginRight - this.marginBottom;
        if (this.icon != null) {
            this.icon.posX = x;
            this.icon.posY = this.posY + (this.height - this.icon.getHeight()) / 2;
            this.icon.setAlpha(this.fadeAlpha(255));
            this.icon.render(g);
            int iconSpace = this.icon.getWidth() + TextUtil.scaleX(2);
            x += iconSpace;
            innerWidth -= iconSpace;
        }
        g.setColor(this.textColor);
        int y = this.posY + this.marginLeft + Theme.defaultFont.getAscent();
        for (int i = 0; i < this.lines.length; i++) {
            int lineX = x;
            if (this.align == 1 || this.style == 1) {
                lineX = x + (innerWidth - Theme.defaultFont.stringWidth(this.lines[i])) / 2;
            } else if (this.align == 2) {
                lineX = x + innerWidth - Theme.defaultFont.stringWidth(this.lines[i]);
            }
            g.drawString(this.lines[i], lineX, y);
            y += this.lineHeight();
        }
    }
}
