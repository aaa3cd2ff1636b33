package unnamed;

/**
 * The DoJa-like 2D drawing API. GlGraphics draws it through OpenGL ES and BitmapGraphics draws it
 * into the pixels of a Bitmap2. It is the Widget2 that widgets draw on.
 *
 * <p>Colors are packed with red in the lowest byte, then green, blue and alpha, which is the byte
 * order GL reads from an int buffer on the device. translate and its aliases set the origin
 * absolutely, so translate(0, 0) goes back to the untranslated origin.
 */
public abstract class Graphics extends Widget2 {
    /**
     * The named colors: black, blue, lime, aqua, red, fuchsia, yellow, white, gray, navy, green,
     * teal, maroon, purple, olive and silver.
     */
    private static final int[] NAMED_COLORS = {
            0x000000, 0x0000FF, 0x00FF00, 0x00FFFF, 0xFF0000, 0xFF00FF, 0xFFFF00, 0xFFFFFF,
            0x808080, 0x000080, 0x008000, 0x008080, 0x800000, 0x800080, 0x808000, 0xC0C0C0};

    /**
     * Set by dispose. A disposed graphics refuses probe and prepare with code 1.
     */
    protected boolean disposed;

    /**
     * Packs the channels, each 0 to 255, with red in the lowest byte. For example, 255, 0, 0, 128
     * gives 0x800000FF.
     */
    public static int packColor(int r, int g, int b, int a) {
        return (a & 0xFF) << 24 | (b & 0xFF) << 16 | (g & 0xFF) << 8 | (r & 0xFF);
    }

    public static int argb(int r, int g, int b, int a) {
        return packColor(r, g, b, a);
    }

    public static int rgba(int r, int g, int b, int a) {
        return packColor(r, g, b, a);
    }

    public static int rgb(int r, int g, int b, int a) {
        return packColor(r, g, b, a);
    }

    public static int toColor(int r, int g, int b, int a) {
        return packColor(r, g, b, a);
    }

    /**
     * An opaque color.
     */
    public static int rgb(int r, int g, int b) {
        return packColor(r, g, b, 255);
    }

    public static int packRgb(int r, int g, int b) {
        return packColor(r, g, b, 255);
    }

    public static int toColor(int r, int g, int b) {
        return packColor(r, g, b, 255);
    }

    /**
     * One of the 16 named colors, opaque: 0 is black, 4 red, 7 white and 10 green.
     */
    public static int namedColor(int index) {
        int c = NAMED_COLORS[index];
        return packColor(c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF, 255);
    }

    public static int paletteColor(int index) {
        return namedColor(index);
    }

    public static int presetColor(int index) {
        return namedColor(index);
    }

    /**
     * Converts a packed color to 0xAARRGGBB.
     */
    public static int toArgb(int color) {
        return color & 0xFF00FF00 | (color & 0xFF) << 16 | color >> 16 & 0xFF;
    }

    /**
     * Converts 0xAARRGGBB to a packed color. The conversion is its own inverse.
     */
    public static int fromArgb(int argb) {
        return toArgb(argb);
    }

    public abstract void setColor(int color);

    public abstract void setFont(Font font);

    public abstract int getFontHeight();

    /**
     * Sets the origin, absolutely.
     */
    public abstract void translate(int x, int y);

    /**
     * Sets how images are drawn: 0 as they are, 1 mirrored left to right, 2 upside down, 3 turned
     * by 180°, 4 and 5 turned by -90° and 90°, 6 and 7 turned and mirrored.
     */
    public abstract void setTransform(int transform);

    /**
     * Limits drawing to the rectangle, given relative to the origin. A rectangle covering the
     * whole screen removes the limit.
     */
    public abstract void setModelClip(int x, int y, int width, int height);

    public abstract void fillRect(int x, int y, int width, int height);

    /**
     * Fills with the current color.
     */
    public abstract void fillRectRaw(int x, int y, int width, int height);

    public abstract void drawRect(int x, int y, int width, int height);

    public abstract void drawLine(int x0, int y0, int x1, int y1);

    /**
     * Fills the pie of the ellipse inside the rectangle from startAngle through arcAngle degrees,
     * counterclockwise.
     */
    public abstract void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);

    public abstract void drawText(String text, int x, int y);

    public abstract void drawImage(Bitmap2 image, int dstX, int dstY);

    public abstract void drawImageRegion(Bitmap2 image, int dstX, int dstY, int srcX, int srcY, int srcWidth, int srcHeight);

    public abstract void drawImageScaled(Bitmap2 image, int dstX, int dstY, int dstWidth, int dstHeight, int srcX, int srcY, int srcWidth, int srcHeight);

    /**
     * Draws the (x, y, w, h) region of the image under a 2 by 3 matrix, fixed point with 4096 as
     * 1.0: elements 0 to 2 are the first row and 3 to 5 the second.
     */
    public abstract void drawImageTransformed(Bitmap2 image, int[] transform, int x, int y, int w, int h);

    /**
     * Draws the points, read from xOffset in both arrays, as a connected line.
     */
    public abstract void drawLinesOffset(int[] xPoints, int[] yPoints, int xOffset, int nPoints);

    /**
     * Fills the fan of triangles around the first point, read from xOffset in both arrays.
     */
    public abstract void drawTriangleFanOffset(int[] xPoints, int[] yPoints, int xOffset, int nPoints);

    /**
     * Draws w by h pixels, 0xAARRGGBB, from the array.
     */
    public abstract void drawIntArray(int x, int y, int w, int h, int[] data, int offset);

    public abstract void drawIntArrayAsImage(int x, int y, int w, int h, int[] data, int offset);

    public abstract void drawPixel(int x, int y, int color);

    /**
     * The pixel as 0xAARRGGBB.
     */
    public abstract int getPixel(int x, int y);

    /**
     * Reads width by height pixels as 0xAARRGGBB, rows top down, into data from offset. A null
     * array gets a new one.
     */
    public abstract int[] readPixels(int x, int y, int width, int height, int[] data, int offset);

    public abstract int[] readPixelsFlipped(int x, int y, int width, int height, int[] data, int offset);

    public abstract void beginBatch();

    /**
     * Ends a beginBatch. The outermost end, or any end with flush, pushes the drawing out.
     */
    public abstract void endBatch(boolean flush);

    /**
     * Brings the drawing state back into place before drawing through it.
     */
    public abstract void refresh();

    public abstract void loadMatrix(Matrix4 matrix);

    /**
     * Virtual units per device pixel.
     */
    public abstract float getAspectRatio();

    public void dispose() {
        this.disposed = true;
    }

    public void release() {
        this.dispose();
    }

    public void drawChars(char[] data, int x, int y, int offset, int length) {
        this.drawText(new String(data, offset, length), x, y);
    }

    public void drawString(String text, int x, int y) {
        this.drawText(text, x, y);
    }

    public void drawLines(int[] xPoints, int[] yPoints, int nPoints) {
        this.drawLinesOffset(xPoints, yPoints, 0, nPoints);
    }

    /**
     * Draws the outline of the polygon, closed back to the first point.
     */
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        this.drawLinesOffset(xPoints, yPoints, 0, nPoints);
        if (nPoints > 2) {
            this.drawLine(xPoints[nPoints - 1], yPoints[nPoints - 1], xPoints[0], yPoints[0]);
        }
    }

    public void drawTriangleFan(int[] xPoints, int[] yPoints, int nPoints) {
        this.drawTriangleFanOffset(xPoints, yPoints, 0, nPoints);
    }

    /**
     * Fills a convex polygon as a fan around its first point.
     */
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        this.drawTriangleFanOffset(xPoints, yPoints, 0, nPoints);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        this.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillStrip(int x, int y, int width, int height) {
        this.fillRectRaw(x, y, width, height);
    }

    public void drawImage(Bitmap2 image, int dstX, int dstY, int srcX, int srcY, int srcWidth, int srcHeight) {
        this.drawImageRegion(image, dstX, dstY, srcX, srcY, srcWidth, srcHeight);
    }

    public void drawRegion(Bitmap2 image, int dstX, int dstY, int srcX, int srcY, int srcWidth, int srcHeight) {
        this.drawImageRegion(image, dstX, dstY, srcX, srcY, srcWidth, srcHeight);
    }

    public void drawSprite(Bitmap2 image, int dstX, int dstY, int srcX, int srcY, int srcWidth, int srcHeight) {
        this.drawImageRegion(image, dstX, dstY, srcX, srcY, srcWidth, srcHeight);
    }

    public void drawImage(Bitmap2 image, int dstX, int dstY, int dstWidth, int dstHeight, int srcX, int srcY, int srcWidth, int srcHeight) {
        this.drawImageScaled(image, dstX, dstY, dstWidth, dstHeight, srcX, srcY, srcWidth, srcHeight);
    }

    public void drawScaledRegion(Bitmap2 image, int dstX, int dstY, int dstWidth, int dstHeight, int srcX, int srcY, int srcWidth, int srcHeight) {
        this.drawImageScaled(image, dstX, dstY, dstWidth, dstHeight, srcX, srcY, srcWidth, srcHeight);
    }

    public void drawBitmap(Bitmap2 image, int dstX, int dstY, int dstWidth, int dstHeight, int srcX, int srcY, int srcWidth, int srcHeight) {
        this.drawImageScaled(image, dstX, dstY, dstWidth, dstHeight, srcX, srcY, srcWidth, srcHeight);
    }

    public void drawBitmapRegion(Bitmap2 image, int dstX, int dstY, int dstWidth, int dstHeight, int srcX, int srcY, int srcWidth, int srcHeight) {
        this.drawImageScaled(image, dstX, dstY, dstWidth, dstHeight, srcX, srcY, srcWidth, srcHeight);
    }

    public void drawScaledImage(Bitmap2 image, int dstX, int dstY, int dstWidth, int dstHeight, int srcX, int srcY, int srcWidth, int srcHeight) {
        this.drawImageScaled(image, dstX, dstY, dstWidth, dstHeight, srcX, srcY, srcWidth, srcHeight);
    }

    public void drawTransformed(Bitmap2 image, int[] transform, int x, int y, int w, int h) {
        this.drawImageTransformed(image, transform, x, y, w, h);
    }

    /**
     * Draws a visible image at its own position, moved by x and y.
     */
    public void drawComponent(Bitmap2 image, int x, int y) {
        if (image.isVisible()) {
            this.drawImage(image, image.getX() + x, image.getY() + y);
        }
    }

    public int[] getPixels(int x, int y, int width, int height, int[] data, int offset) {
        return this.readPixels(x, y, width, height, data, offset);
    }

    /**
     * Replaces width by height pixels with the 0xRRGGBB values from data, made opaque.
     */
    public void setPixels(int x, int y, int width, int height, int[] data, int offset) {
        int[] opaque = new int[width * height];
        for (int i = 0; i < opaque.length; i++) {
            opaque[i] = data[offset + i] | 0xFF000000;
        }
        this.drawIntArray(x, y, width, height, opaque, 0);
    }

    public void setOrigin(int x, int y) {
        this.translate(x, y);
    }

    public void setTranslation(int x, int y) {
        this.translate(x, y);
    }

    public void setFlip(int transform) {
        this.setTransform(transform);
    }

    public void setMode(int transform) {
        this.setTransform(transform);
    }

    public void setDrawMode(int transform) {
        this.setTransform(transform);
    }

    public void setBlend(int transform) {
        this.setTransform(transform);
    }

    public void setBlendMode(int transform) {
        this.setTransform(transform);
    }

    public void setAlpha(int transform) {
        this.setTransform(transform);
    }

    /**
     * true mirrors images left to right, false draws them as they are.
     */
    public void setBlend(boolean mirrored) {
        this.setTransform(mirrored ? 1 : 0);
    }

    public void clipRect(int x, int y, int width, int height) {
        this.setModelClip(x, y, width, height);
    }

    public void resetClip() {
        this.setModelClip(0, 0, Display3.getWidth(), Display3.getHeight());
    }

    /**
     * Drawing goes into the rectangle x, y, width, height from now on, with the origin at dx, dy.
     */
    public void setView(int x, int y, int width, int height, int dx, int dy) {
        this.clipRect(x, y, width, height);
        this.translate(dx, dy);
    }

    public void restoreClip() {
        this.resetClip();
    }

    /**
     * false removes the clip rectangle; true keeps the current one.
     */
    public void setClipping(boolean enabled) {
        if (!enabled) {
            this.resetClip();
        }
    }

    /**
     * Back to the plain state: origin, clip and image transform reset.
     */
    public void reset() {
        this.translate(0, 0);
        this.resetClip();
        this.setTransform(0);
    }

    public void setMatrix(Matrix4 matrix) {
        this.loadMatrix(matrix);
    }

    public void begin() {
        this.beginBatch();
    }

    public void end(boolean flush) {
        this.endBatch(flush);
    }

    public void flush() {
        this.endBatch(false);
    }

    public void flush(boolean force) {
        this.endBatch(force);
    }

    /**
     * Device pixels per virtual unit.
     */
    public float getScaleFactor() {
        return 1f / this.getAspectRatio();
    }

    /**
     * Readies the state for drawing, refusing with code 1 once disposed.
     */
    public void prepare() {
        if (this.disposed) {
            throw new PlayerException(1);
        }
        this.refresh();
    }

    /**
     * Reads one pixel, refusing with code 1 once disposed. The leak check uses it to tell a live
     * graphics from a released one.
     */
    public int probe(int x, int y) {
        if (this.disposed) {
            throw new PlayerException(1);
        }
        return this.getPixel(x, y);
    }

    /**
     * Loads the image at uri. A transparency of 0 or more is the color made transparent in it.
     */
    public Bitmap2 loadImage(String uri, int transparency) {
        Bitmap2 image = GameLoop.instance.loadBitmap(uri);
        if (image != null && transparency >= 0) {
            image.setTransparentColor(transparency);
            image.setTransparent(true);
        }
        return image;
    }
}
