/*
 * Numeric slider whose bar sits right-aligned inside its width, with the label to its left.
 * Horizontal input moves value by step through advance, which subclasses may override. handleInput
 * then clamps the value to min and max and, on any change, plays a cursor sound and sends event 3.
 */
package unnamed;

public class Slider extends NotifyingComponent {

    protected int max;
    protected int min;

    private int red;
    private int green;
    private int blue;
    protected int step;

    private String label;

    protected int value;
    protected int width2;
    private int frameColor;
    /**
     * Bar height in pixels, fixed at scaleX(6).
     */
    private int height2;

    public Slider(String label, int unitCount, int width, int value, int min, int max, int step) {
        this.label = label;
        this.value = value;
        this.min = min;
        this.max = max;
        this.step = step;
        this.width2 = width;
        this.frameColor = Graphics.rgb(224, 224, 255);
        setColor(0, 177, 238);
        setRgb(0, 0, 63);
        setAlpha(128);
        this.height2 = TextUtil.scaleX(6);
        this.height = Theme.defaultFont.getHeight();
        this.width = width;
        // The label area is unitCount line heights, or the label text width when unitCount is
        // negative, and is added to the bar width.
        if (unitCount >= 0) {
            this.width += Theme.getLineHeight() * unitCount;
        } else {
            this.width += Theme.defaultFont.stringWidth(label);
        }
        this.enabled = true;
    }

    /**
     * Clamps to min..max without notifying listeners.
     */
    public void setValue(int i) {
        if (i < this.min) {
            i = this.min;
        } else {
            int i2 = this.max;
            if (i > i2) {
                i = i2;
            }
        }
        this.value = i;
    }

    public void setColor(int i, int i2, int i3) {
        this.red = i;
        this.green = i2;
        this.blue = i3;
    }

    @Override
    protected void draw(Graphics graphics) {
        if (this.label != null) {
            graphics.setColor(Theme.WHITE);
            graphics.drawString(this.label, this.posX, this.posY + Theme.defaultFont.getAscent());
        }
        // Left edge of the bar, so the bar ends at the component's right edge; vertically it is
        // centered in the font height.
        int i = (this.posX + this.width) - this.width2;
        int i2 = this.posY + ((this.height - this.height2) / 2);
        graphics.setColor(getPackedColor());
        graphics.fillRect(i + 1, i2 + 1, this.width2 - 2, this.height2 - 2);
        // The fill is drawn in proportion value-min over max-min, inside a one-pixel frame.
        TextUtil.drawGradientBar(this.value - this.min, this.max - this.min, i + 1, i2 + 1, this.width2 - 2, this.height2 - 2, this.red, this.green, this.blue, graphics);
        graphics.setColor(this.frameColor);
        graphics.drawRect(i, i2, this.width2 - 1, this.height2 - 1);
    }

    @Override
    protected void handleInput() {
        // Keeps the previous value so a change can be detected after clamping.
        int i = this.value;
        // Example: value 50, step 5 and a left input give 45.
        advance();
        if (this.value < this.min) {
            this.value = this.min;
        } else if (this.value >= this.max) {
            this.value = this.max;
        }
        if (this.value != i) {
            SoundManager.instance.play("se_cursor2");
            notifyListeners(3, 0);
        }
    }

    public int getValue() {
        return this.value;
    }

    protected void advance() {
        this.value += InputState.instance.getHorizontal() * this.step;
    }
}
