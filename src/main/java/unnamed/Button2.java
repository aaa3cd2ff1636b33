package unnamed;

/**
 * Horizontal rule used between list rows: a line of the given colour and thickness across the
 * component's width, centred in its height. The height is at least the thickness.
 */
public class Button2 extends Component {
    private int thickness;

    public Button2(int x, int y, int width, int height, int color, int thickness) {
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = Math.max(height, thickness);
        this.thickness = thickness;
        this.setArgb(color);
        this.setAlpha(255);
        this.active = true;
    }

    @Override
    protected void draw(Graphics g) {
        if (this.width > 0 && this.thickness > 0) {
            g.setColor(this.getPackedColor());
            g.fillRect(this.posX, this.posY + (this.height - this.thickness) / 2, this.width, this.thickness);
        }
    }
}
