package unnamed;

/**
 * Component that draws one cell of an image sheet. The sheet is measured in base units
 * (sheetWidth x sheetHeight) and the cell at srcX, srcY, srcWidth x srcHeight in the same units
 * is stretched to the component's size. Sizes are base units scaled with TextUtil.scaleX unless
 * the constructor is told they are already in pixels. offsetX/offsetY shift the drawing from the
 * component's position.
 */
public class LayoutBounds extends Component {
    protected Bitmap2 image;
    public int offsetX;
    public int offsetY;
    protected int srcX;
    protected int srcY;
    protected int srcWidth;
    protected int srcHeight;
    protected int sheetWidth;
    protected int sheetHeight;

    public LayoutBounds(Bitmap2 image, int offsetX, int offsetY, int width, int height, int srcX, int srcY, int srcWidth, int srcHeight, int sheetWidth, int sheetHeight, boolean pixelSize) {
        this.image = image;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = pixelSize ? width : TextUtil.scaleX(width);
        this.height = pixelSize ? height : TextUtil.scaleX(height);
        this.srcX = srcX;
        this.srcY = srcY;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.sheetWidth = sheetWidth;
        this.sheetHeight = sheetHeight;
        this.active = true;
    }

    public LayoutBounds(Bitmap2 image, int offsetX, int offsetY, int width, int height, int srcX, int srcY, int srcWidth, int srcHeight, int sheetWidth, int sheetHeight) {
        this(image, offsetX, offsetY, width, height, srcX, srcY, srcWidth, srcHeight, sheetWidth, sheetHeight, false);
    }

    /**
     * The whole image as one cell.
     */
    public LayoutBounds(Bitmap2 image, int offsetX, int offsetY, int width, int height) {
        this(image, offsetX, offsetY, width, height, 0, 0, width, height, width, height, false);
    }

    /**
     * A copy sharing the image, placed at the origin.
     */
    public LayoutBounds(LayoutBounds other) {
        this.image = other.image;
        this.offsetX = other.offsetX;
        this.offsetY = other.offsetY;
        this.width = other.width;
        this.height = other.height;
        this.srcX = other.srcX;
        this.srcY = other.srcY;
        this.srcWidth = other.srcWidth;
        this.srcHeight = other.srcHeight;
        this.sheetWidth = other.sheetWidth;
        this.sheetHeight = other.sheetHeight;
        this.setAlpha(other.getAlpha());
        this.active = true;
    }

    /**
     * Draws the cell with its top left corner at x, y; nothing without an image.
     */
    public void drawAt(Graphics g, int x, int y) {
        if (this.image != null && this.width > 0 && this.height > 0) {
            this.image.setAlpha(this.getAlpha());
            TextUtil.drawScaledImage(g, this.image, x, y, this.width, this.height, this.srcX, this.srcY, this.srcWidth, this.srcHeight, this.sheetWidth, this.sheetHeight);
        }
    }

    /**
     * Draws at the origin, ignoring position and offset; used to make snapshots.
     */
    public void paint(Graphics g) {
        this.drawAt(g, 0, 0);
    }

    @Override
    protected void draw(Graphics g) {
        this.drawAt(g, this.posX + this.offsetX, this.posY + this.offsetY);
    }
}
