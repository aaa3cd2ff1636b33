/*
 * Draws 2D shapes, images, text and 3D scene nodes through an OpenGL ES 1.1 fixed-function
 * context, converting logical display coordinates from Display3 to physical surface pixels where
 * needed. Two render modes share the one context: applyState sets up the 2D state (tint, alpha
 * test, no depth, y-inverted model-view), and releaseState sets up the 3D state (projection, depth
 * test, overlay). The stateReady flag and the dirty flags let repeated calls resend only what
 * changed. Image and text drawing goes through drawImageMatrix, which lazily creates and uploads a
 * texture and then has drawTextureQuad stretch the shared quad from QuadBuffers over the requested
 * region. Nested beginBatch/endBatch calls are counted, and the outermost end flushes, waits for
 * the surface and clears every buffer.
 */
package unnamed;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.m3g.RenderD4d;

/** An OpenGL-based renderer. */
public class GlGraphics extends TintedGraphics implements GlRenderer, Viewport {
    /**
     * Set in the constructor by a substring search of the GL extension string; because it is
     * static, the most recently constructed instance decides its value.
     */
    public static boolean byteCoordinates;
    /**
     * Filled from GL_MAX_PALETTE_MATRICES_OES in the constructor; a value below 24 only prints a
     * warning and construction continues.
     */
    public static int maxPaletteMatrices = 0;

    /**
     * Scratch client arrays for drawRegion and fillQuad: 4 vertices of x,y,z (12 floats) and 4
     * texture coordinates of s,t (8 floats). They are written with absolute puts, so their
     * positions stay at 0 and GL reads them from the start.
     */
    private FloatBuffer vertexBuffer, texCoordBuffer;
    /**
     * Draws MeshItem entries in drawRenderItem, using the projection state and the accumulated
     * node transform.
     */
    RenderD4d renderer = new RenderD4d();
    /**
     * True while the 2D state from applyState is in effect. releaseState sets it false after
     * switching to 3D, and the next applyState then resends the whole 2D setup.
     */
    protected boolean stateReady = false;
    /**
     * clearColor is the current drawing color set by setColor. applyState uses it as the tint, and
     * image draws restore it afterwards; fillBackground does not use it for glClearColor.
     * batchDepth counts open beginBatch calls.
     */
    protected int batchDepth, clearColor = Graphics.packColor(0, 0, 0, 255);
    /**
     * Orientation code for image draws, set by setTwransform and passed to drawTextureQuad on
     * every drawImageMatrix call; codes 1 to 7 select a flip or rotation there, and any other
     * value draws unrotated.
     */
    int transform = 0;
    /**
     * Set by setColorMode and passed to GlUtil.setTint together with clearColor; colorScale also
     * multiplies alpha when an opaque image is drawn.
     */
    protected float colorScale = 1, colorOffset = 0;
    /**
     * Font that the text methods measure with getBounds and position by baseline.
     */
    protected Font font = Theme.defaultFont;
    /**
     * Private copy filled by setOverlay. releaseState hands it to GlUtil.applyOverlay whenever the
     * mode switches or overlayDirty is set.
     */
    Overlay overlay = new Overlay();
    /**
     * tintDirty and scaleDirty make the next applyState resend the tint; overlayDirty makes the
     * next releaseState resend the overlay.
     */
    boolean overlayDirty = true, tintDirty = true, scaleDirty = true;
    private IntBuffer colorBuffer;
    /**
     * The context passed to the constructor, cast to GL11; every GL call in this class goes
     * through it.
     */
    public GL11 gl11;
    protected GlSurface surface;
    /**
     * projection holds the 3D camera state that releaseState applies; modelView holds the 2D state
     * that applyState applies and that image, line and rect draws restore afterwards.
     */
    public MatrixState projection, modelView;
    /**
     * Shared quad geometry. When texCoordVbo is non-zero the draw paths use its VBOs; otherwise
     * they use the client-side vertices, texCoords and indices buffers.
     */
    QuadBuffers quads;

    /**
     * Texture that captureRegion copies the screen into; each side is derived from the surface
     * size, capped at 1024 before BufferUtil.nextPowerOfTwo is applied.
     */
    protected ScreenTexture textures;
    /**
     * Two text caches; drawText picks one by the width of the text.
     */
    TextPage[] textPages;

    public GlGraphics(GL10 gl, GlSurface drawable) {

        // The extension string is read first because byteCoordinates is derived from it.
        String ext = gl.glGetString(GL10.GL_EXTENSIONS);
        System.out.println("AndroidDojaGrafics.AndroidDojaGrafics()"
                + ext);
        BufferUtil.logGlString(ext);

        // Query the size of the matrix palette
        int[] tmp = new int[]{0};
        // glGetIntegerv writes the single value into tmp[0].
        gl.glGetIntegerv(GL11Ext.GL_MAX_PALETTE_MATRICES_OES, tmp, 0);
        GlGraphics.maxPaletteMatrices = tmp[0];
        GlGraphics.byteCoordinates = ext.indexOf("GL_OES_byte_coordinates") >= 0;
        System.out.println("GL_MAX_PALETTE_MATRICES_OES=" + tmp[0]);
        if (tmp[0] < 24) {
            System.err.println("GL_MAX_PALETTE_MATRICES_OES is too little.");
        }

        // Depth is cleared to 1 over the full range 0 to 1, so the depth test enabled by
        // releaseState starts from the far plane.
        gl.glClearDepthf(1.0f);
        gl.glDepthRangef(0, 1);

        // The context must also implement GL11; otherwise this cast throws ClassCastException.
        gl11 = (GL11) gl;

        surface = drawable;
        // Both matrix states must exist before setCenteredViewport runs below, because it writes
        // to projection.
        projection = new MatrixState(drawable);
        modelView = new MatrixState(drawable);

        quads = QuadBuffers.create(gl);

        // Centers the projection viewport on the display size. For a 240x320 display this sets
        // (-120, -160, 240, 320).
        this.setCenteredViewport(Display3.getWidth(), Display3.getHeight());
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT
                | GL10.GL_STENCIL_BUFFER_BIT);

        // Disable actual GL overlay
        this.overlay.enabled = false;

        // The maximum texture size is fixed here rather than queried from GL.
        int maxTexSize = 1024;
        System.out.println("GL_MAX_TEXTURE_SIZE=" + maxTexSize);
        System.out.println("drawable.getWidth()=" + drawable.getWidth());
        System.out.println("drawable.getHeight()=" + drawable.getHeight());

        // Capping comes before rounding, so a surface 2048 wide is treated as 1024 wide.
        textures = new ScreenTexture(BufferUtil.nextPowerOfTwo(Math.min(drawable.getWidth(), maxTexSize)), BufferUtil.nextPowerOfTwo(Math.min(drawable.getHeight(), maxTexSize)));

        // Integer arithmetic multiplies before dividing. With UI scale 1, a 480-pixel surface and
        // a 240-wide display this gives 2; a surface narrower than the display at scale 1 gives 0.
        int factor = Globals.game.getUiScale() * drawable.getWidth() / Display3.getWidth();
        textPages = new TextPage[2];
        textPages[0] = new TextPage(0x16, factor * 20, factor);
        // The second page is sized from the first page's width and height, so the first page has
        // to be constructed first.
        textPages[1] = new TextPage(0x40,
                textPages[0].getWidth() / 2,
                textPages[0].getHeight());

        // Scratch buffers are allocated last; drawRegion and fillQuad need them.
        this.initBuffers();
    }

    /**
     * Sizes match the four-vertex triangle strips written by drawRegion and fillQuad.
     */
    private void initBuffers() {
        vertexBuffer = BufferUtil.allocFloatBuffer(12);
        texCoordBuffer = BufferUtil.allocFloatBuffer(8);
        colorBuffer = BufferUtil.allocIntBuffer(4);
    }

    /**
     * Reads one pixel through readPixels, which goes through the flip and channel conversion, so
     * the returned value always has alpha 0xFF.
     */
    @Override
    public int getPixel(int x, int y) {
        int[] d = {0};
        this.readPixels(x, y, 1, 1, d, 0);
        return d[0];
    }

    /**
     * Renders an outlined string into a new bitmap sized in surface pixels; it returns null when
     * the measured bounds are empty. Bounds come from the font returned by
     * Globals.game.getDepthBuffer(), while the glyphs are drawn with this.font.
     */
    @Override
    public Bitmap2 renderText(String str, int c) {
        Font fnt = Globals.game.getDepthBuffer();
        Rect2 r = fnt.getBounds(str);

        // Both dimensions are scaled by the surface-to-display width ratio. Bounds 50x12 on a
        // 480-pixel surface with a 240 display give 100x24.
        int width = r.getWidth() * this.surface.getWidth() / Display3.getWidth();
        int height = r.getHeight() * this.surface.getWidth() / Display3.getWidth();
        Bitmap2 img = null;
        if (width > 0 && height > 0) {
            img = Bitmap2.create(width, height, Globals.game.getImageFormat());
            Graphics g = img.getGraphics();
            g.setFont(font);
            // Drawing black at four one-pixel offsets builds an outline; the colored pass comes
            // last so that it sits on top.
            g.setColor(Graphics.packColor(0, 0, 0, 255));
            g.drawString(str, -1, this.font.getBaseline());
            g.drawString(str, 1, this.font.getBaseline());
            g.drawString(str, 0, this.font.getBaseline() - 1);
            g.drawString(str, 0, this.font.getBaseline() + 1);

            g.setColor(c);
            g.drawString(str, 0, this.font.getBaseline());
        }
        return img;
    }

    @Override
    public void applyModelView() {
        this.modelView.apply(this);
    }

    /**
     * With a virtual screen the display aspect is used; otherwise the physical surface width
     * divided by its height. The arguments reach setPerspective in the order z, aspect,
     * translation, scale.
     */
    @Override
    public void setProjection(float translation, float scale, float z) {
        float aspect = Globals.game.virtualScreen != null
                ? Display3.getAspect()
                : (float) this.surface.getWidth() / this.surface.getHeight();
        this.projection.setPerspective(z, aspect, translation, scale);
    }

    /**
     * Draws one quad from client arrays using whatever texture and state are already bound; it
     * calls neither applyState nor glBindTexture. The corner order (dx,dy), (dx+dw,dy),
     * (dx,dy+dh), (dx+dw,dy+dh) makes the triangle strip cover the rectangle with two triangles.
     */
    @Override
    public void drawRegion(float dx, float dy, float dw, float dh, float sx,
                           float sy, float sw, float sh, int tint) {
        texCoordBuffer.put(0, sx);
        texCoordBuffer.put(1, sy);
        texCoordBuffer.put(2, sx + sw);
        texCoordBuffer.put(3, sy);
        texCoordBuffer.put(4, sx);
        texCoordBuffer.put(5, sy + sh);
        texCoordBuffer.put(6, sx + sw);
        texCoordBuffer.put(7, sy + sh);
        gl11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texCoordBuffer);

        // Every vertex gets the same packed tint, read by GL as four unsigned bytes per vertex.
        colorBuffer.put(0, tint);
        colorBuffer.put(1, tint);
        colorBuffer.put(2, tint);
        colorBuffer.put(3, tint);
        gl11.glEnableClientState(GL11.GL_COLOR_ARRAY);
        gl11.glColorPointer(4, GL11.GL_UNSIGNED_BYTE, 0, colorBuffer);

        vertexBuffer.put(0, dx);
        vertexBuffer.put(1, dy);
        vertexBuffer.put(2, 0);
        vertexBuffer.put(3, dx + dw);
        vertexBuffer.put(4, dy);
        vertexBuffer.put(5, 0);
        vertexBuffer.put(6, dx);
        vertexBuffer.put(7, dy + dh);
        vertexBuffer.put(8, 0);
        vertexBuffer.put(9, dx + dw);
        vertexBuffer.put(10, dy + dh);
        vertexBuffer.put(11, 0);
        gl11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        gl11.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);

        gl11.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        // All three arrays are disabled afterwards; later draws that enable only the vertex array
        // would otherwise still read these color and texture coordinate arrays.
        gl11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        gl11.glDisableClientState(GL11.GL_COLOR_ARRAY);
        gl11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Same strip as drawRegion but untextured; every vertex carries the packed color, and no
     * applyState call is made.
     */
    @Override
    public void fillQuad(float x, float y, float width, float height, int color) {
        colorBuffer.put(0, color);
        colorBuffer.put(1, color);
        colorBuffer.put(2, color);
        colorBuffer.put(3, color);
        gl11.glEnableClientState(GL11.GL_COLOR_ARRAY);
        gl11.glColorPointer(4, GL11.GL_UNSIGNED_BYTE, 0, colorBuffer);

        vertexBuffer.put(0, x);
        vertexBuffer.put(1, y);
        vertexBuffer.put(2, 0);
        vertexBuffer.put(3, x + width);
        vertexBuffer.put(4, y);
        vertexBuffer.put(5, 0);
        vertexBuffer.put(6, x);
        vertexBuffer.put(7, y + height);
        vertexBuffer.put(8, 0);
        vertexBuffer.put(9, x + width);
        vertexBuffer.put(10, y + height);
        vertexBuffer.put(11, 0);

        gl11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        gl11.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);

        gl11.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        gl11.glDisableClientState(GL11.GL_COLOR_ARRAY);
    }

    /**
     * Only records the color and marks it dirty; GL sees it at the next applyState.
     */
    @Override
    public void setColor(int color) {
        tintDirty = true;
        this.clearColor = color;
    }

    /**
     * Mode 1 uses scale and offset, mode 2 negates the scale and uses offset 1, and every other
     * mode uses scale with offset 0. For example, scale 255 in mode 2 gives colorScale -1 and
     * colorOffset 1; scale 128 in any mode gives about 0.502.
     */
    @Override
    public void setColorMode(int mode, int scale, int offset) {
        switch (mode) {
            default:
                colorScale = scale / 255f;
                colorOffset = 0;
                break;
            case 1:
                colorScale = scale / 255f;
                colorOffset = offset / 255f;
                break;
            case 2:
                colorScale = -scale / 255f;
                colorOffset = 1;
                break;
        }
        scaleDirty = true;
    }

    /**
     * The color is swapped to named color 7 for the fill and then restored; both setColor calls
     * set tintDirty, so applyState resends the tint each time.
     */
    @Override
    public void fillRect(int x, int y, int width, int height) {
        int oldColor = this.clearColor;
        this.setColor(Graphics.namedColor(7));
        this.fillRectRaw(x, y, width, height);
        this.setColor(oldColor);
    }

    /**
     * Copies a logical screen rectangle into the screen texture and draws it back translated by
     * (offsetX, offsetY).
     */
    @Override
    public void captureRegion(int x, int y, int width, int height, int offsetX,
                              int offsetY) {
        // Translate to physical size
        int physX = surface.getWidth() * x / Display3.getWidth();
        int physY = surface.getHeight() * y / Display3.getHeight();
        int physWidth = surface.getWidth() * width / Display3.getWidth();
        int physHeight = surface.getHeight() * height / Display3.getHeight();

        // The origin is clamped into the surface, and the size is cut so that the rectangle ends
        // inside it; a negative size becomes 0.
        int realX = Math.max(0, Math.min(physX, surface.getWidth()));
        int realY = Math.max(0, Math.min(physY, surface.getHeight()));
        int realWidth = Math.max(0, Math.min(physWidth, surface.getWidth() - realX));
        int realHeight = Math.max(0, Math.min(physHeight, surface.getHeight() - realY));

        int texId = textures.getId(gl11);

        // Get the transformation matrix for the viewport
        float vw = (float) Display3.getWidth() / surface.getWidth();
        float vh = (float) Display3.getHeight() / surface.getHeight();
        float[] viewportMatrix = {
                vw, 0f, 0f, 0f,
                0f, vh, 0f, 0f,
                0f, 0f, 1f, 0f,
                x + offsetX, y + offsetY, 0f, 1f};

        // Grab a copy of the current screen
        applyState();
        // Sets the tint to packed -1 (all bits set) with scale 1 and offset 0; the Cleanup step
        // afterwards restores the current tint.
        GlUtil.setTint(gl11, -1, 1, 0);
        gl11.glEnable(GL10.GL_TEXTURE_2D);
        gl11.glBindTexture(GL10.GL_TEXTURE_2D, texId);
        // Pending drawing is flushed and waited for, so that the copy reads finished pixels.
        gl11.glFlush();
        surface.waitForGl();
        // GL's window origin is bottom-left, so the source y is measured from the bottom. With a
        // surface 800 high, realY 100 and realHeight 200, the copy starts at 500.
        gl11.glCopyTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0,
                realX, surface.getHeight() - (realY + realHeight),
                realWidth, realHeight);

        // Draw the screen copy, flipped vertically
        this.drawTextureQuad(textures.texWidth, textures.texHeight,
                viewportMatrix, 0, 0, realWidth, realHeight, 2, 1,
                quads.vertexVbo, quads.texCoordVbo, quads.indexVbo);

        // Cleanup
        gl11.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        // Restores the tint from clearColor and the color mode, and restores the model-view matrix
        // changed by drawTextureQuad.
        GlUtil.setTint(gl11, clearColor, colorScale, colorOffset);
        this.modelView.restore(gl11);
    }

    /**
     * Multiplies matrix onto the current model-view, applies the orientation code, scales the quad
     * to w by h, and sets the texture matrix to select the source rectangle in a texture of width
     * by height. For example, x = 16, w = 32 and width = 64 give a texture translation of 0.25 and
     * a scale of 0.5. The matrix mode is left as GL_TEXTURE, so code that changes the model-view
     * afterwards must select it again.
     */
    protected void drawTextureQuad(int width, int height, float[] matrix,
                                   int x, int y, int w, int h, int transform, float scale,
                                   int vertexVbo, int texCoordVbo, int indexVbo) {
        gl11.glMatrixMode(GL10.GL_MODELVIEW);
        gl11.glMultMatrixf(matrix, 0);

        // GL applies the last call to vertices first, so the quad is scaled to w by h, then
        // flipped or rotated, then translated. For code 1, x in [0,1] becomes [0,w], then [-w,0],
        // then [0,w] mirrored.
        if (transform == 1) {
            gl11.glTranslatef(w, 0, 0);
            gl11.glScalef(-1, 1, 1);
        }
        if (transform == 2) {
            gl11.glTranslatef(0, h, 0);
            gl11.glScalef(1, -1, 1);
        }
        if (transform == 3) {
            gl11.glTranslatef(w, h, 0);
            gl11.glRotatef(180, 0, 0, 1);
        }
        if (transform == 5) {
            gl11.glTranslatef(h, 0, 0);
            gl11.glRotatef(90, 0, 0, 1);
        }
        if (transform == 4) {
            gl11.glTranslatef(0, w, 0);
            gl11.glRotatef(-90, 0, 0, 1);
        }
        if (transform == 6) {
            gl11.glScalef(-1, 1, 1);
            gl11.glRotatef(90, 0, 0, 1);
        }
        if (transform == 7) {
            gl11.glTranslatef(h, w, 0);
            gl11.glScalef(1, -1, 1);
            gl11.glRotatef(90, 0, 0, 1);
        }

        // Applied first to the quad's vertices, giving it the size of the w by h region.
        gl11.glScalef(w, h, 1);

        gl11.glMatrixMode(GL10.GL_TEXTURE);
        gl11.glLoadIdentity();
        gl11.glTranslatef((float) x / width, (float) y / height, 0);
        gl11.glScalef((float) w / width, (float) h / height, 1);

        // Modulate multiplies each texel by the current color, so the tint set by the caller
        // colors and fades the image.
        gl11.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

        gl11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        gl11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        // VBO path: the pointers are byte offsets into the bound buffers. Both bindings are reset
        // to 0 afterwards; otherwise later client-array pointers, such as those in drawRegion,
        // would be taken as offsets into these buffers.
        if (texCoordVbo != 0) {
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVbo);
            gl11.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordVbo);
            gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
            gl11.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_SHORT, 0);
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0); // Restore the old binding
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0); // Restore the old binding
        } else {
            // Client-array path: draws every remaining index of the shared quad.
            gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, quads.texCoords);
            gl11.glVertexPointer(3, GL11.GL_FLOAT, 0, quads.vertices);
            gl11.glDrawElements(GL10.GL_TRIANGLE_STRIP, quads.indices.remaining(), GL10.GL_UNSIGNED_SHORT, quads.indices);
        }
        gl11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        gl11.glDisableClientState(GL11.GL_VERTEX_ARRAY);

        // This resets the texture matrix, since GL_TEXTURE is still the current mode; texturing is
        // then disabled and unbound for the following untextured draws.
        gl11.glLoadIdentity();
        gl11.glDisable(GL10.GL_TEXTURE_2D);
        gl11.glBindTexture(GL10.GL_TEXTURE_2D, 0);
    }

    /**
     * Maps mode through primitiveModes. With an index buffer it draws ib.getCapacity() indices;
     * without one it draws vb.getCount() vertices in order. No 2D or 3D state is applied here.
     */
    @Override
    public void drawBuffers(int mode, VertexBuffer vb, IndexBuffer ib) {
        vb.enableArrays(gl11);
        if (ib != null) {
            ib.bind(gl11);
            gl11.glDrawElements(primitiveModes[mode], ib.getCapacity(), GL11.GL_UNSIGNED_SHORT, ib.getBuffer());
            ib.unbind(gl11);
        } else {
            gl11.glDrawArrays(primitiveModes[mode], 0, vb.getCount());
        }
        vb.disableArrays(gl11);
    }

    @Override
    public void drawText(String text, int x, int y) {
        // Moves y up by the baseline converted from surface pixels to display units: a baseline of
        // 20 on a 480-pixel surface with a 240-wide display moves it up by 10.
        y -= font.getBaseline() * Display3.getWidth() / surface.getWidth();
        Rect2 bounds = this.font.getBounds(text);
        int width = bounds.getWidth(), height = bounds.getHeight();
        // Empty text and text lying entirely outside the display return without drawing.
        if (width <= 0 || height <= 0 || x > Display3.getWidth() || y > Display3.getHeight()
                || x + width < 0 || y + height < 0) {
            return;
        }

        // Find the appropriate text cache page to render on
        TextPage best = this.textPages[0];
        // Scans from the last page down to page 1 and takes the first one wide enough; page 0 is
        // the fallback even when the text is wider than it. With two pages, only page 1 is tested.
        for (int i = textPages.length - 1; i > 0; --i) {
            TextPage page = textPages[i];
            if (width <= page.getWidth()) {
                best = page;
                break;
            }
        }

        // On a cache miss, GL work is flushed and waited for before the page renders the text.
        Bitmap2 img = best.lookup(text, font);
        if (img == null) {
            gl11.glFlush();
            surface.waitForGl();
            img = best.render(text, font);
        }

        // Get the transformation matrix for the viewport
        float vw = (float) Display3.getWidth() / surface.getWidth();
        float vh = (float) Display3.getHeight() / surface.getHeight();
        float[] viewportMatrix = {
                vw, 0f, 0f, 0f,
                0f, vh, 0f, 0f,
                0f, 0f, 1f, 0f,
                x, y, 0f, 1f};

        int oldColor = this.clearColor;
        // The drawn size is the bounds plus fixed margins; drawImageMatrix then caps it at the
        // image size.
        width += 0x20;
        height += 0x0C;
        // The text is tinted with the current drawing color.
        this.drawImageMatrix(img, oldColor, viewportMatrix, 0, 0, width, height);
    }

    /**
     * Renders white text into a power-of-two bitmap, allocates texture storage at that size,
     * uploads the pixels, and releases the bitmap. The text size is padded by 4 in each direction
     * before rounding.
     */
    @Override
    public void renderTextToTexture(String text, Texture tex) {
        Rect2 r = this.font.getBounds(text);

        int width = r.getWidth() + 4;
        int height = r.getHeight() + 4;
        int potWidth = BufferUtil.nextPowerOfTwo(width);
        int potHeight = BufferUtil.nextPowerOfTwo(height);

        Bitmap2 img = Bitmap2.create(potWidth, potHeight, Globals.game.getImageFormat());
        Graphics g = img.getGraphics();
        g.setFont(font);
        g.setColor(0xFFFFFFFF);
        g.drawString(text, 0, this.font.getBaseline());

        // tex.create receives the padded text size, while GL storage below is allocated at the
        // power-of-two size.
        tex.create(width, height, img.getFormat());
        tex.setFilter(0, 0);
        tex.bind(0);

        // Passing null allocates storage without filling it; uploadImageRegion then fills it with
        // glTexSubImage2D, which needs storage that already exists.
        gl11.glTexImage2D(GL10.GL_TEXTURE_2D, 0, textureFormats[img.getFormat()],
                potWidth, potHeight, 0, textureFormats[img.getFormat()], textureTypes[img.getFormat()], null);
        this.uploadImageRegion(img, 0, 0, img.getWidth(), img.getHeight());
        tex.unbind(0);
        img.release();
    }

    @Override
    public void setFont(Font font) {
    }

    /**
     * Draws the whole image at (dstX, dstY) without scaling, tinted opaque white.
     */
    @Override
    public void drawImage(Bitmap2 image, int dstX, int dstY) {
        int w = image.getWidth(), h = image.getHeight();
        float[] viewportMatrix = new float[]{
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                dstX, dstY, 0f, 1f};
        this.drawImageMatrix(image, 0xFFFFFFFF, viewportMatrix, 0, 0, w, h);
    }

    /**
     * Uploads into whatever texture is bound, always treating the pixels as RGBA unsigned bytes
     * regardless of the image's format.
     */
    protected void uploadImageRegion(Bitmap2 image, int x, int y, int width, int height) {
        gl11.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, width, height,
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, image.pixels);
    }

    /**
     * Tint -1 has every bit set, the same packed value as opaque white.
     */
    @Override
    public void drawImageRegion(Bitmap2 image, int dstX, int dstY, int srcX, int srcY, int srcWidth, int srcHeight) {
        float[] viewportMatrix = new float[]{
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                dstX, dstY, 0f, 1f};
        this.drawImageMatrix(image, -1, viewportMatrix, srcX, srcY, srcWidth, srcHeight);
    }

    /**
     * The scale is the destination size over the source size: 16 source pixels drawn into 32 give
     * 2.0. A source size of 0 yields an infinite or NaN float scale rather than an exception.
     */
    @Override
    public void drawImageScaled(Bitmap2 image, int dstX, int dstY, int dstWidth, int dstHeight, int srcX, int srcY, int srcWidth, int srcHeight) {
        float vw = (float) dstWidth / srcWidth;
        float vh = (float) dstHeight / srcHeight;
        float[] viewportMatrix = new float[]{
                vw, 0f, 0f, 0f,
                0f, vh, 0f, 0f,
                0f, 0f, 1f, 0f,
                dstX, dstY, 0f, 1f};
        this.drawImageMatrix(image, -1, viewportMatrix, srcX, srcY, srcWidth, srcHeight);
    }

    /**
     * Shared image path used by text, image and transformed draws. The model-view is restored at
     * the end, but the bound texture is left to drawTextureQuad, which unbinds it.
     */
    protected void drawImageMatrix(Bitmap2 img, int tint, float[] matrix, int x, int y, int w, int h) {
        // A released image (a screen's icon set unloaded while the screen still shows) draws nothing.
        if (img.isDisposed()) {
            return;
        }
        // Clip to image
        x = Math.max(0, x);
        y = Math.max(0, y);
        w = Math.min(img.getWidth(), w);
        h = Math.min(img.getHeight(), h);

        // Draw the image
        gl11.glEnable(GL10.GL_TEXTURE_2D);
        // The texture is created on the first draw, with power-of-two dimensions, and marked dirty
        // so that the whole image is uploaded below.
        if (img.textureId == 0) {
            img.textureDirty = true;
            img.texWidth = BufferUtil.nextPowerOfTwo(img.getWidth());
            img.texHeight = BufferUtil.nextPowerOfTwo(img.getHeight());
            img.createTexture(gl11);
        }
        gl11.glBindTexture(GL10.GL_TEXTURE_2D, img.textureId);
        if (img.textureDirty) {
            img.textureDirty = false;
            this.uploadImageRegion(img, 0, 0, img.getWidth(), img.getHeight());
        }
        // Texture sizes, not image sizes, are passed on so that the texture matrix maps pixel
        // coordinates correctly.
        int width = img.texWidth, height = img.texHeight;

        this.applyState();

        // Match the color against the image alpha
        if (img.getAlpha() != 0xFF) {
            GlUtil.setTint(gl11, tint, colorScale * img.getAlpha() / 255,
                    colorOffset);
        } else {
            gl11.glColor4f(BufferUtil.red(tint), BufferUtil.green(tint),
                    BufferUtil.blue(tint), BufferUtil.alpha(tint) * colorScale);
        }

        // Draw with modified alpha
        this.drawTextureQuad(width, height, matrix, x, y, w, h,
                this.transform, colorScale * img.getAlpha() / 255,
                quads.vertexVbo, quads.texCoordVbo, quads.indexVbo);

        // Restore states
        if (img.getAlpha() != 0xFF) {
            GlUtil.setTint(gl11, clearColor, colorScale, colorOffset);
        } else {
            gl11.glColor4f(BufferUtil.red(clearColor),
                    BufferUtil.green(clearColor), BufferUtil.blue(clearColor),
                    BufferUtil.alpha(clearColor) * colorScale);
        }
        this.modelView.restore(this.gl11);
    }

    /**
     * The transform is a fixed-point 2x3 affine matrix where 4096 means 1.0. Elements 0 to 2 are
     * the first row (a, b, tx) and 3 to 5 the second, placed column-major; tx = 409600 translates
     * by 100.
     */
    @Override
    public void drawImageTransformed(Bitmap2 image, int[] transform, int x, int y, int w, int h) {
        float[] viewportMatrix = new float[]{
                transform[0] / 4096f, transform[3] / 4096f, 0f, 0f,
                transform[1] / 4096f, transform[4] / 4096f, 0f, 0f,
                0f, 0f, 1f, 0f,
                transform[2] / 4096f, transform[5] / 4096f, 0f, 1f};
        this.drawImageMatrix(image, -1, viewportMatrix, x, y, w, h);
    }

    @Override
    public void drawNode(SceneNode node, Matrix transform) {
        // The caller's transform is copied into a new Matrix, so accumulating group transforms
        // never changes it; a null transform leaves the new Matrix as constructed.
        Matrix t = new Matrix();
        if (transform != null) {
            t.set(transform);
        }

        // Switch to 3D render state while drawing scene objects
        this.releaseState();
        gl11.glMatrixMode(GL10.GL_MODELVIEW);
        gl11.glPushMatrix();
        if (node instanceof RenderItem) {
            this.drawRenderItem((RenderItem) node, t);
        } else if (node instanceof NodeGroup) {
            NodeGroup group = (NodeGroup) node;
            // The group transform is folded into t once, and every child then sees the same
            // accumulated matrix; nested groups copy it again in the recursive call.
            t.multiply(group.transform);
            for (int i = 0; i < group.childCount(); ++i) {
                GroupChild child = group.getChild(i);
                if (child instanceof RenderItem) {
                    this.drawRenderItem((RenderItem) child, t);
                } else if (child instanceof SceneNode) {
                    this.drawNode((SceneNode) child, t);
                }
            }
        }
        gl11.glPopMatrix();
    }

    /**
     * ModelItem entries go to GlUtil.drawModelItem, MeshItem entries go to the renderer, and any
     * other item draws nothing.
     */
    protected void drawRenderItem(RenderItem item, Matrix transform) {
        if (item instanceof ModelItem) {
            GlUtil.drawModelItem(this, gl11, (ModelItem) item, transform);
        } else if (item instanceof MeshItem) {
            MeshItem mesh = ((MeshItem) item);
            renderer.a(gl11, projection, mesh.mesh, transform, mesh.meshIndex, mesh.sceneIndex, mesh.frame);
        }
    }

    /**
     * Copies the overlay, so later changes to the caller's object have no effect until it is set
     * again; null disables the overlay. Either way, releaseState resends it.
     */
    @Override
    public void setOverlay(Overlay overlay) {
        if (overlay != null) {
            this.overlay.copyFrom(overlay);
            this.overlay.enabled = true;
        } else {
            this.overlay.enabled = false;
        }
        overlayDirty = true;
    }

    // helpers

    @Override
    public void setMatrix(Matrix matrix) {
        this.projection.setMatrix(matrix);
    }

    /**
     * Loads the matrix straight into GL's model-view, without going through the modelView state
     * object.
     */
    @Override
    public void loadMatrix(Matrix4 matrix) {
        gl11.glMatrixMode(GL10.GL_MODELVIEW);
        gl11.glLoadMatrixf(matrix.elements, 0);
    }

    @Override
    public void drawChars(char[] data, int x, int y, int offset, int length) {
        // Draws the selected characters through the drawText path.
        this.drawText(new String(data, offset, length), x, y);
    }

    @Override
    public void drawLines(int[] xPoints, int[] yPoints, int nPoints) {
        this.drawLinesOffset(xPoints, yPoints, 0, nPoints);
    }

    /**
     * xOffset indexes both coordinate arrays. z stays 0 because new float arrays are zero-filled.
     * Indices run 0 to nPoints-1, so nPoints = 0 draws nothing.
     */
    @Override
    public void drawLinesOffset(int[] xPoints, int[] yPoints, int xOffset,
            int nPoints) {
        FloatBuffer p = BufferUtil.wrapFloats(new float[nPoints * 3]);
        ShortBuffer i = BufferUtil.wrapShorts(new short[nPoints]);
        for (int loop = 0; loop < nPoints; ++loop) {
            p.put((loop * 3) + 0, xPoints[xOffset + loop]);
            p.put((loop * 3) + 1, yPoints[xOffset + loop]);
            i.put(loop, (short) loop);
        }
        this.applyState();
        gl11.glVertexPointer(3, GL11.GL_FLOAT, 0, p);
        gl11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        gl11.glDrawElements(GL10.GL_LINE_STRIP, i.remaining(),
                GL10.GL_UNSIGNED_SHORT, i);
        gl11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
    }

    /**
     * Every read goes through readPixelsFlipped, so the rows come back top-down with the channels
     * converted.
     */
    @Override
    public int[] readPixels(int x, int y, int width, int height,
                            int[] data, int offset) {
        return this.readPixelsFlipped(x, y, width, height, data, offset);
    }

    @Override
    public void dispose() {
        super.dispose();
        // The screen-copy texture is released after the superclass cleanup.
        this.textures.release();
    }

    // interface methods

    @Override
    public void setTransform(int transform) {
        this.transform = transform;
    }

    @Override
    public void translate(int x, int y) {
        // Accumulates on modelView; setModelClip reads the translation back from values[12] and
        // values[13].
        this.modelView.translate(x, y);
    }

    @Override
    public void drawPixel(int x, int y, int clr) {
        // A single pixel goes through a one-by-one bitmap, which creates and uploads a texture on
        // each call.
        this.drawIntArray(x, y, 1, 1, new int[]{clr}, 0);
    }

    @Override
    public void drawLine(int x0, int y0, int x1, int y1) {
        // A zero-length line returns early, before the direction column is built and normalized.
        if (x0 == x1 && y0 == y1) {
            return;
        }

        // Map the unit quad onto the line
        float x = x0, y = y0, dx = x1 - x0, dy = y1 - y0;
        float[] matrix = new float[]{
                dx, dy, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                x, y, 0, 1};
        if (matrix[0] > matrix[1]) {
            BufferUtil.swapVectors(matrix, 4, matrix, 8, matrix, 0);
        } else {
            BufferUtil.swapVectors(matrix, 4, matrix, 0, matrix, 8);
        }
        BufferUtil.normalizeVector(matrix, 4, matrix, 4);
        this.applyState();

        gl11.glMatrixMode(GL10.GL_MODELVIEW);
        gl11.glMultMatrixf(matrix, 0);
        gl11.glVertexPointer(3, GL11.GL_FLOAT, 0, this.quads.vertices);
        gl11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        gl11.glDrawElements(GL10.GL_TRIANGLE_STRIP, this.quads.indices.remaining(), GL10.GL_UNSIGNED_SHORT, this.quads.indices);
        gl11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        // Undoes the glMultMatrixf applied for this line.
        this.modelView.restore(gl11);
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // Absolute values allow negative widths and heights; the center is still x + rx, y + ry.
        float rx = Math.abs(width / 2f);
        float ry = Math.abs(height / 2f);

        // Ramanujan
        float h = 3 * (float) Math.pow((rx - ry) / (rx + ry), 2);

        // Tesselate the arc
        int tesselation = Math.max(2, (int) ((1 + (h / (10 + (float) Math.sqrt(4 - h))))
                * ((float) Math.PI * (rx + ry)) / 1));
        float centerX = x + rx, centerY = y + ry;
        float[] points = new float[(tesselation + 1) * 3];
        ShortBuffer ib = BufferUtil.wrapShorts(new short[tesselation + 1]);
        for (int i = 0; i < tesselation; ++i) {
            // Calculate the vertex
            double angle = (2 * Math.PI * ((i * arcAngle / (tesselation - 1)) + startAngle)) / 360;
            float xpos = (float) Math.cos(angle) * rx, ypos = (float) Math.sin(angle) * ry;
            points[((i + 1) * 3) + 0] = centerX + xpos;
            // Sine is subtracted because screen y grows downward, so positive angles turn
            // counter-clockwise on screen.
            points[((i + 1) * 3) + 1] = centerY - ypos;
            ib.put(i + 1, (short) (i + 1));
        }
        // Vertex 0 is the center, so the fan fills a wedge from the center to the arc.
        points[0] = centerX;
        points[1] = centerY;
        ib.put(0, (short) 0);

        FloatBuffer vb = BufferUtil.wrapFloats(points);
        this.applyState();
        gl11.glVertexPointer(3, GL11.GL_FLOAT, 0, vb);
        gl11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        gl11.glDrawElements(GL10.GL_TRIANGLE_FAN, ib.remaining(), GL10.GL_UNSIGNED_SHORT, ib);
        gl11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
    }

    @Override
    public void endBatch(boolean flush) {
        // A flush collapses the nesting to 1 so that this call flushes at once: depth 3 with flush
        // becomes 1, flushes, and ends at 0. At depth 0, nothing is flushed and the depth stays 0.
        if (flush && batchDepth > 1) {
            batchDepth = 1;
        }
        if (batchDepth == 1) {
            this.flushBatch();
        }
        batchDepth = Math.max(batchDepth - 1, 0);
    }

    @Override
    public void drawTriangleFan(int[] xPoints, int[] yPoints, int nPoints) {
        this.drawTriangleFanOffset(xPoints, yPoints, 0, nPoints);
    }

    /**
     * Builds the fan the same way as drawLinesOffset; xOffset indexes both arrays, and z stays 0.
     */
    @Override
    public void drawTriangleFanOffset(int[] xPoints, int[] yPoints, int xOffset, int nPoints) {
        FloatBuffer fv = BufferUtil.wrapFloats(new float[nPoints * 3]);
        ShortBuffer fb = BufferUtil.wrapShorts(new short[nPoints]);
        for (int i = 0; i < nPoints; ++i) {
            fv.put((i * 3) + 0, xPoints[xOffset + i]);
            fv.put((i * 3) + 1, yPoints[xOffset + i]);
            fb.put(i, (short) i);
        }

        this.applyState();
        gl11.glVertexPointer(3, GL11.GL_FLOAT, 0, fv);
        gl11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        gl11.glDrawElements(GL10.GL_TRIANGLE_FAN, fb.remaining(),
                GL10.GL_UNSIGNED_SHORT, fb);
        gl11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
    }

    @Override
    public int[] readPixelsFlipped(int x, int y, int width, int height,
                                   int[] data, int offset) {
        // A null array is allocated as width times height, starting at offset 0.
        if (data == null) {
            offset = 0;
            data = new int[width * height];
        }
        // Flush and wait so that the read sees finished drawing; y is converted from the top-left
        // origin to GL's bottom-left origin.
        gl11.glFlush();
        surface.waitForGl();
        gl11.glReadPixels(x, surface.getHeight() - (y + height),
                width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
                IntBuffer.wrap(data, offset, width * height));

        // Flip the rows vertically
        for (int j = 0; j < (height + 1) / 2; ++j) {
            for (int i = 0; i < width; ++i) {
                int p1 = data[(j * width) + offset + i];
                int p2 = data[((height - 1 - j) * width) + offset + i];

                // Switch red and blue and force an opaque alpha
                data[(j * width) + offset + i] = (int) (0xFF000000)
                        | (((p2 >>> (8 * 0)) & 0xFF) << 16 | ((p2 >>> (8 * 2)) & 0xFF) << 0)
                        | (((p2 >>> (8 * 1)) & 0xFF) << 8);
                data[((height - 1 - j) * width) + offset + i] = (int) (0xFF000000)
                        | (((p1 >>> (8 * 0)) & 0xFF) << 16 | ((p1 >>> (8 * 2)) & 0xFF) << 0)
                        | (((p1 >>> (8 * 1)) & 0xFF) << 8);
            }
        }
        return data;
    }

    @Override
    public void beginBatch() {
        // Each beginBatch needs a matching endBatch; only the outermost end flushes.
        this.batchDepth++;
    }

    @Override
    public void setCenteredViewport(int width, int height) {
        // Centers the viewport on the origin: width 240 and height 320 give (-120, -160, 240,
        // 320).
        projection.setViewport(-width / 2, -height / 2, width, height);
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        // Four separate drawLine calls, for the top, bottom, left and right edges.
        this.drawLine(x, y, x + width, y);
        this.drawLine(x, y + height, x + width, y + height);
        this.drawLine(x, y + height, x, y);
        this.drawLine(x + width, y + height, x + width, y);
    }

    @Override
    public void drawIntArray(int x, int y, int w, int h, int[] tex, int xa) {
        // Draws the pixels through a temporary bitmap at (x, y).
        this.drawIntArrayAsImage(x, y, w, h, tex, xa);
    }

    @Override
    public void clearBuffers() {
        // Both masks are enabled first, because applyState turns depth writes off and a masked
        // clear would leave the buffer unchanged; the color buffer is not cleared.
        gl11.glDepthMask(true);
        gl11.glStencilMask(1);
        gl11.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_STENCIL_BUFFER_BIT);
        gl11.glFlush();
    }

    @Override
    public void fillRectRaw(int x, int y, int width, int height) {
        // After applyState, the quad is translated to (x, y) and scaled to width by height; only
        // vertex positions are used, so the fill is untextured.
        this.applyState();
        // Translate to the target position
        gl11.glMatrixMode(GL10.GL_MODELVIEW);
        gl11.glTranslatef(x, y, 0);
        gl11.glScalef(width, height, 1);

        // Draw the quad
        gl11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        // The VBO path unbinds both buffers afterwards so later client-array pointers are not read
        // as buffer offsets.
        if (this.quads.texCoordVbo != 0) {
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.quads.vertexVbo);
            gl11.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, this.quads.indexVbo);
            gl11.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_SHORT, 0);
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0); // Restore the old binding
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0); // Restore the old binding
        } else {
            gl11.glVertexPointer(3, GL11.GL_FLOAT, 0, this.quads.vertices);
            gl11.glDrawElements(GL10.GL_TRIANGLE_STRIP, this.quads.indices.remaining(), GL10.GL_UNSIGNED_SHORT, this.quads.indices);
        }
        gl11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        // Undoes the translate and scale applied above.
        this.modelView.restore(gl11);
    }

    @Override
    public void drawIntArrayAsImage(int x, int y, int w, int h, int[] data, int offset) {
        // The temporary bitmap is released right after drawing.
        Bitmap2 image = Bitmap2.create(w, h, data, offset);
        this.drawImage(image, x, y);
        image.release();
    }

    /**
     * Called by endBatch at the outermost level. It flushes and waits, lets the surface reset its
     * buffers, then clears color, depth and stencil. The color cleared to is whatever glClearColor
     * was last given, for example by fillBackground.
     */
    protected void flushBatch() {
        // Flush on screen
        gl11.glFlush();

        this.surface.waitForGl();
        this.surface.resetBuffers();

        // Clear all buffers
        gl11.glDepthMask(true);
        gl11.glStencilMask(1);
        gl11.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_STENCIL_BUFFER_BIT
                | GL10.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void setModelClip(int x, int y, int width, int height) {
        // The current 2D translation is added to the clip origin; compound assignment truncates
        // the float sum back to int.
        x += this.modelView.values[12];
        y += this.modelView.values[13];
        // Any rectangle that starts right of or below the origin, or is smaller than the display,
        // becomes a clip; otherwise modelView.apply is called instead. With a virtual screen,
        // logical units are scaled to surface pixels, and y is flipped to GL's bottom-left origin.
        if (x > 0 || y > 0 || width < Display3.getWidth() || height < Display3.getHeight()) {
            if (Globals.game.virtualScreen != null) {
                x = x * this.surface.getWidth() / Display3.getWidth();
                width = this.surface.getWidth() * width / Display3.getWidth();
                y = y * this.surface.getHeight() / Display3.getHeight();
                height = this.surface.getHeight() * height / Display3.getHeight();
            }
            this.modelView.setClip(x, this.surface.getHeight() - (y + height), width, height);
        } else {
            this.modelView.apply(this);
        }
    }

    @Override
    public void endFrame() {
    }

    @Override
    public void setProjectionClip(int x, int y, int width, int height) {
        // Same rule as setModelClip, but without adding the model-view translation, and applied to
        // the projection state.
        if (x > 0 || y > 0 || width < Display3.getWidth() || height < Display3.getHeight()) {
            if (Globals.game.virtualScreen != null) {
                x = this.surface.getWidth() * x / Display3.getWidth();
                width = this.surface.getWidth() * width / Display3.getWidth();
                y = this.surface.getHeight() * y / Display3.getHeight();
                height = this.surface.getHeight() * height / Display3.getHeight();
            }
            this.projection.setClip(x, this.surface.getHeight() - (y + height), width, height);
        } else {
            this.projection.apply(this);
        }
    }

    @Override
    public void beginFrame() {
    }

    @Override
    public void setViewport(int x, int y, int width, int height) {
        // Scales only when a virtual screen is in use, and passes y through unflipped to
        // glViewport.
        if (Globals.game.virtualScreen != null) {
            x = this.surface.getWidth() * x / Display3.getWidth();
            width = this.surface.getWidth() * width / Display3.getWidth();
            y = this.surface.getHeight() * y / Display3.getHeight();
            height = this.surface.getHeight() * height / Display3.getHeight();
        }
        gl11.glViewport(x, y, width, height);
    }

    /**
     * Switches to 2D rendering. On the first call after releaseState it sends everything;
     * otherwise it resends only the tint and the modelView pieces whose dirty flags are set.
     */
    protected void applyState() {
        if (!this.stateReady || tintDirty || scaleDirty) {
            tintDirty = scaleDirty = false;
            GlUtil.setTint(gl11, this.clearColor, this.colorScale,
                    this.colorOffset);
        }

        // The color array is disabled so the tint color applies. The alpha test discards fragments
        // with alpha 0. Culling, lighting, depth and fog are turned off, and the texture matrix is
        // reset, which leaves GL_TEXTURE as the matrix mode.
        if (!this.stateReady) {
            gl11.glDisableClientState(GL11.GL_COLOR_ARRAY);
            gl11.glEnable(GL11.GL_COLOR_MATERIAL);
            gl11.glEnable(GL11.GL_ALPHA_TEST);
            gl11.glAlphaFunc(GL11.GL_GREATER, 0.0f);
            gl11.glDisable(GL11.GL_CULL_FACE);
            gl11.glDisable(GL11.GL_LIGHTING);
            gl11.glShadeModel(GL11.GL_SMOOTH);
            gl11.glDisable(GL11.GL_DEPTH_TEST);
            gl11.glDepthMask(false);
            gl11.glDisable(GL11.GL_FOG);

            gl11.glMatrixMode(GL11.GL_TEXTURE);
            gl11.glLoadIdentity();
        }

        if (!this.stateReady) {
            // Frustum points with y-inverted, corner origin
            if (Globals.game.virtualScreen != null) {
                this.modelView.setViewport(0, Display3.getHeight(), Display3.getWidth(), -Display3.getHeight());
            } else {
                this.modelView.setViewport(0, this.surface.getHeight(),
                        this.surface.getWidth(), -this.surface.getHeight());
            }
        }

        // Each modelView piece is sent on a mode switch or when its dirty flag is set.
        if (!this.stateReady || this.modelView.matrixDirty) {
            this.modelView.apply(gl11, false);
        }
        if (!this.stateReady || this.modelView.clipDirty) {
            this.modelView.restore(gl11);
        }
        if (!this.stateReady || this.modelView.stateDirty) {
            this.modelView.disable(gl11);
        }

        // Only after every piece has been sent can later calls skip the unchanged ones.
        this.stateReady = true;
    }

    @Override
    public void enableScissor(int x, int y, int width, int height) {
        // Unlike setViewport, this always scales from display units to surface pixels, and it
        // flips y to GL's bottom-left origin.
        x = this.surface.getWidth() * x / Display3.getWidth();
        width = this.surface.getWidth() * width / Display3.getWidth();
        y = this.surface.getHeight() * y / Display3.getHeight();
        height = this.surface.getHeight() * height / Display3.getHeight();

        gl11.glEnable(GL10.GL_SCISSOR_TEST);
        gl11.glScissor(x, this.surface.getHeight() - (y + height),
                width, height);
        // Marks modelView state dirty, so the next applyState calls modelView.disable.
        this.modelView.stateDirty = true;
    }

    /**
     * Switches to 3D rendering. Coming from 2D (stateReady true), every piece is sent; otherwise
     * only the projection pieces whose dirty flags are set, and the overlay if it changed.
     * Blending is turned off and depth testing and writes are turned on.
     */
    protected void releaseState() {
        if (this.stateReady || this.projection.matrixDirty) {
            this.projection.apply(gl11, true);
        }
        if (this.stateReady || this.projection.clipDirty) {
            this.projection.restore(gl11);
        }
        if (this.stateReady) {
            gl11.glDisable(GL10.GL_BLEND);
            gl11.glEnable(GL10.GL_DEPTH_TEST);
            gl11.glDepthMask(true);
        }
        if (this.stateReady || this.projection.stateDirty) {
            this.projection.disable(gl11);
        }
        if (this.stateReady || overlayDirty) {
            overlayDirty = false;
            GlUtil.applyOverlay(this.gl11, this.overlay);
        }
        // Marks 2D state as gone, so the next applyState resends all of it.
        this.stateReady = false;
    }

    @Override
    public int getFontHeight() {
        return this.font.getHeight();
    }

    @Override
    public float getAspectRatio() {
        // The ratio of display width to surface width, not the screen's width over its height: 240
        // over 480 gives 0.5.
        return (float) Display3.getWidth() / this.surface.getWidth();
    }

    @Override
    public void refresh() {
        // Applies any pending 2D state without drawing.
        this.applyState();
    }

    @Override
    public void draw(Model3D model, Matrix transform) {
        // Released models and disabled figures draw nothing.
        if (model == null || model.data == null || model instanceof Mesh && !((Mesh) model).enabled) {
            return;
        }
        // Only AnimatedModel carries an action; every other model uses 0.
        int action = model instanceof AnimatedModel ? ((AnimatedModel) model).action : 0;
        NodeGroup group = new NodeGroup();
        // The model itself is added with bone index 0.
        group.addChild(new MeshItem(model, 0, action, model.time));
        // Attached figures follow the pose of the bone they hang on.
        if (model instanceof Model) {
            Model figure = (Model) model;
            // parts and partBones are read as parallel arrays, so partBones must have at least as
            // many entries as parts.
            for (int i = 0; i < figure.parts.length; ++i) {
                MeshItem part = new MeshItem(figure.parts[i], figure.partBones[i], action, model.time);
                Vec3 offset = figure.parts[i] instanceof Model ? ((Model) figure.parts[i]).offset : null;
                if (offset != null) {
                    // The part is moved by its offset from the bone it hangs on.
                    NodeGroup moved = new NodeGroup();
                    moved.transform.translate(offset);
                    moved.addChild(part);
                    group.addChild(moved);
                } else {
                    group.addChild(part);
                }
            }
        }
        // The caller's transform is copied inside drawNode, so it is not modified.
        this.drawNode(group, transform);
    }

    @Override
    public void fillBackground(int color) {
        // Reads 0xRRGGBB from the low 24 bits and forces alpha to 1. The clear color stays set in
        // GL, so flushBatch later clears to this same color.
        gl11.glClearColor(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, 1f);
        gl11.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void popMatrix() {
        // Resets the projection matrix to a new Matrix rather than popping a stack.
        this.projection.setMatrix(new Matrix());
    }

    @Override
    public void resetState() {
        // Coming from the 2D state makes releaseState send everything again.
        this.stateReady = true;
        this.overlayDirty = true;
        this.releaseState();
    }

    @Override
    public void setSize(int width, int height) {
        // Takes physical pixels directly, with no display scaling.
        gl11.glViewport(0, 0, width, height);
    }

    @Override
    public void acquireContext() {
        this.surface.acquire();
    }

    @Override
    public void releaseContext() {
        // Pending commands are flushed before the surface is released.
        gl11.glFlush();
        this.surface.release();
    }
}
