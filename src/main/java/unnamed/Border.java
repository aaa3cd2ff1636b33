/*
 * Passes each of its four constructor forms straight to the matching LayoutBounds constructor and
 * adds nothing of its own.
 */
package unnamed;

/**
 * Image cell drawn as a component: a frame, icon or tab picture (see LayoutBounds).
 */
public class Border extends LayoutBounds {
    public Border(Bitmap2 image, int offsetX, int offsetY, int width, int height, int srcX, int srcY, int srcWidth, int srcHeight, int sheetWidth, int sheetHeight, boolean pixelSize) {
        super(image, offsetX, offsetY, width, height, srcX, srcY, srcWidth, srcHeight, sheetWidth, sheetHeight, pixelSize);
    }

    public Border(Bitmap2 image, int offsetX, int offsetY, int width, int height, int srcX, int srcY, int srcWidth, int srcHeight, int sheetWidth, int sheetHeight) {
        super(image, offsetX, offsetY, width, height, srcX, srcY, srcWidth, srcHeight, sheetWidth, sheetHeight);
    }

    public Border(Bitmap2 image, int offsetX, int offsetY, int width, int height) {
        super(image, offsetX, offsetY, width, height);
    }

    /**
     * Builds the cell from another LayoutBounds through that class's own constructor.
     */
    public Border(LayoutBounds other) {
        super(other);
    }
}
