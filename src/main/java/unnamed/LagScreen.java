package unnamed;

/**
 * The graphics of a frame drawn late: the loop draws one frame through it to catch up. It keeps
 * the state the frame sets (colour, font, origin, clip, matrices, viewport) on the graphics it
 * wraps, so the next frame starts from it, and draws nothing, so the frame costs no drawing time.
 */
public class LagScreen extends TintedGraphics implements GlRenderer, Viewport {
    private final Graphics base;
    /** The base as a GL renderer, or null when the base draws into a bitmap. */
    private final GlRenderer gl;

    public LagScreen(Graphics base) {
        this.base = base;
        this.gl = base instanceof GlRenderer ? (GlRenderer) base : null;
    }

    @Override
    public void setColor(int color) {
        base.setColor(color);
    }

    @Override
    public void setFont(Font font) {
        base.setFont(font);
    }

    @Override
    public int getFontHeight() {
        return base.getFontHeight();
    }

    @Override
    public void translate(int x, int y) {
        base.translate(x, y);
    }

    @Override
    public void setTransform(int transform) {
        base.setTransform(transform);
    }

    @Override
    public void setModelClip(int x, int y, int width, int height) {
        base.setModelClip(x, y, width, height);
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void fillRectRaw(int x, int y, int width, int height) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawLine(int x0, int y0, int x1, int y1) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawText(String text, int x, int y) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawImage(Bitmap2 image, int dstX, int dstY) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawImageRegion(Bitmap2 image, int dstX, int dstY, int srcX, int srcY, int srcWidth, int srcHeight) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawImageScaled(Bitmap2 image, int dstX, int dstY, int dstWidth, int dstHeight, int srcX, int srcY, int srcWidth, int srcHeight) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawImageTransformed(Bitmap2 image, int[] transform, int x, int y, int w, int h) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawLinesOffset(int[] xPoints, int[] yPoints, int xOffset, int nPoints) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawTriangleFanOffset(int[] xPoints, int[] yPoints, int xOffset, int nPoints) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawIntArray(int x, int y, int w, int h, int[] data, int offset) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawIntArrayAsImage(int x, int y, int w, int h, int[] data, int offset) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawPixel(int x, int y, int color) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public int getPixel(int x, int y) {
        return base.getPixel(x, y);
    }

    @Override
    public int[] readPixels(int x, int y, int width, int height, int[] data, int offset) {
        return base.readPixels(x, y, width, height, data, offset);
    }

    @Override
    public int[] readPixelsFlipped(int x, int y, int width, int height, int[] data, int offset) {
        return base.readPixelsFlipped(x, y, width, height, data, offset);
    }

    @Override
    public void beginBatch() {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void endBatch(boolean flush) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void refresh() {
        base.refresh();
    }

    @Override
    public void loadMatrix(Matrix4 matrix) {
        base.loadMatrix(matrix);
    }

    @Override
    public float getAspectRatio() {
        return base.getAspectRatio();
    }

    @Override
    public void setProjection(float near, float far, float fov) {
        if (gl != null) {
            gl.setProjection(near, far, fov);
        }
    }

    @Override
    public void applyModelView() {
        if (gl != null) {
            gl.applyModelView();
        }
    }

    @Override
    public void setMatrix(Matrix matrix) {
        if (gl != null) {
            gl.setMatrix(matrix);
        }
    }

    @Override
    public void popMatrix() {
        if (gl != null) {
            gl.popMatrix();
        }
    }

    @Override
    public void setViewport(int x, int y, int width, int height) {
        if (gl != null) {
            gl.setViewport(x, y, width, height);
        }
    }

    @Override
    public void setCenteredViewport(int width, int height) {
        if (gl != null) {
            gl.setCenteredViewport(width, height);
        }
    }

    @Override
    public void setProjectionClip(int x, int y, int width, int height) {
        if (gl != null) {
            gl.setProjectionClip(x, y, width, height);
        }
    }

    @Override
    public void enableScissor(int x, int y, int width, int height) {
        if (gl != null) {
            gl.enableScissor(x, y, width, height);
        }
    }

    @Override
    public void setSize(int width, int height) {
        if (gl != null) {
            gl.setSize(width, height);
        }
    }

    @Override
    public void setOverlay(Overlay overlay) {
        if (gl != null) {
            gl.setOverlay(overlay);
        }
    }

    @Override
    public void resetState() {
        if (gl != null) {
            gl.resetState();
        }
    }

    @Override
    public void draw(Model3D model, Matrix transform) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawNode(SceneNode node, Matrix transform) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawBuffers(int mode, VertexBuffer vb, IndexBuffer ib) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void drawRegion(float dx, float dy, float dw, float dh, float sx, float sy, float sw, float sh, int tint) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void fillQuad(float x, float y, float width, float height, int color) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void captureRegion(int x, int y, int width, int height, int offsetX, int offsetY) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public Bitmap2 renderText(String str, int c) {
        return gl != null ? gl.renderText(str, c) : null;
    }

    @Override
    public void renderTextToTexture(String text, Texture tex) {
        if (gl != null) {
            gl.renderTextToTexture(text, tex);
        }
    }

    @Override
    public void clearBuffers() {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void fillBackground(int color) {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void beginFrame() {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void endFrame() {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void flush() {
        // Skipped: nothing is drawn in a late frame.
    }

    @Override
    public void acquireContext() {
        ((Viewport) base).acquireContext();
    }

    @Override
    public void releaseContext() {
        ((Viewport) base).releaseContext();
    }

    @Override
    public void setColorMode(int mode, int scale, int offset) {
        if (base instanceof TintedGraphics) {
            ((TintedGraphics) base).setColorMode(mode, scale, offset);
        }
    }
}
