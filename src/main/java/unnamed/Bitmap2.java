package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * An image: width by height pixels, 0xAARRGGBB, kept in buffer, and the GL texture that draws it.
 *
 * <p>pixels is the copy that GL uploads, with red in the lowest byte. Every change of the
 * contents goes through invalidate, which rebuilds pixels and marks the texture dirty, so the next
 * draw uploads it again. The key color, when enabled, turns its pixels transparent in that copy.
 */
public class Bitmap2 {
    public int width, height;
    /**
     * The texture size, each side a power of two.
     */
    public int texWidth, texHeight;
    public IntBuffer buffer;
    public IntBuffer pixels;
    public int textureId;
    public boolean textureDirty;
    /**
     * The texture format index, as in Texture.bytesPerPixel: 6 is 8 bits per channel.
     */
    protected int format = 6;
    private int alpha = 255;
    private int keyColor;
    private boolean transparent;
    private boolean visible;
    private int x, y;
    private int offset;
    private boolean useOffset;
    /**
     * Attribute 0 is the texture filter: 1 smooths scaled drawing, 0 keeps hard pixels.
     */
    private final int[] attributes = new int[1];
    private boolean disposed;
    private BitmapGraphics graphics;

    public Bitmap2() {
    }

    /**
     * A new image with every pixel transparent.
     */
    public static Bitmap2 create(int width, int height) {
        return create(width, height, 6);
    }

    public static Bitmap2 create(int width, int height, int format) {
        Bitmap2 image = new Bitmap2();
        image.width = width;
        image.height = height;
        image.format = format;
        image.buffer = IntBuffer.wrap(new int[width * height]);
        image.invalidate();
        return image;
    }

    /**
     * A new image holding width * height pixels, 0xAARRGGBB, copied from data at offset. A null
     * array gives a transparent image.
     */
    public static Bitmap2 create(int width, int height, int[] data, int offset) {
        Bitmap2 image = new Bitmap2();
        image.width = width;
        image.height = height;
        int[] argb = new int[width * height];
        if (data != null) {
            System.arraycopy(data, offset, argb, 0, argb.length);
        }
        image.buffer = IntBuffer.wrap(argb);
        image.invalidate();
        return image;
    }

    /**
     * The pixels as an array, 0xAARRGGBB, row after row. Writing to it must be followed by
     * invalidate.
     */
    public int[] getData() {
        if (buffer.hasArray()) {
            return buffer.array();
        }
        int[] copy = new int[width * height];
        buffer.position(0);
        buffer.get(copy);
        buffer.position(0);
        buffer = IntBuffer.wrap(copy);
        return copy;
    }

    /**
     * Rebuilds the GL copy of the pixels and marks the texture for upload.
     */
    public void invalidate() {
        int count = width * height;
        if (pixels == null || pixels.capacity() != count) {
            pixels = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        }
        int[] argb = getData();
        for (int i = 0; i < count; i++) {
            pixels.put(i, isKeyed(argb[i]) ? 0 : Graphics.fromArgb(argb[i]));
        }
        pixels.position(0);
        textureDirty = true;
    }

    /**
     * Tells whether the 0xAARRGGBB pixel has the key color while transparency is on.
     */
    public boolean isKeyed(int argb) {
        return transparent && ((argb ^ Graphics.toArgb(keyColor)) & 0xFFFFFF) == 0;
    }

    /**
     * Sets pixel i, counted row after row, to the 0xAARRGGBB value, in both copies.
     */
    public void setPixel(int i, int argb) {
        getData()[i] = argb;
        if (pixels != null) {
            pixels.put(i, isKeyed(argb) ? 0 : Graphics.fromArgb(argb));
        }
        textureDirty = true;
    }

    /**
     * Creates the texture, sized texWidth by texHeight, and leaves it bound. The pixels are
     * uploaded by the caller.
     */
    public void createTexture(GL11 gl) {
        if (disposed) {
            throw new PlayerException(1);
        }
        int[] ids = {0};
        gl.glGenTextures(1, ids, 0);
        textureId = ids[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        int filter = attributes[0] == 1 ? GL10.GL_LINEAR : GL10.GL_NEAREST;
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texWidth, texHeight, 0,
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
        invalidate();
    }

    /**
     * Deletes the texture; the next draw creates it again.
     */
    public void deleteTexture() {
        if (textureId != 0) {
            GL10 gl = DojaSystem.instance.findGl();
            if (gl != null) {
                gl.glDeleteTextures(1, new int[]{textureId}, 0);
            }
            textureId = 0;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSourceHeight() {
        return height;
    }

    public int getFlags() {
        return height;
    }

    public int getFormat() {
        return format;
    }

    /**
     * The graphics that draws into this image, made on first use. A disposed image refuses with
     * code 1.
     */
    public Graphics getGraphics() {
        if (disposed) {
            throw new PlayerException(1);
        }
        if (graphics == null) {
            graphics = new BitmapGraphics(this);
        }
        return graphics;
    }

    public Graphics createGraphics() {
        return getGraphics();
    }

    public Graphics getCanvas() {
        return getGraphics();
    }

    public Graphics getTexture() {
        return getGraphics();
    }

    /**
     * The alpha, 0 to 255, that the whole image is drawn with.
     */
    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void applyAlpha(int alpha) {
        setAlpha(alpha);
    }

    public void setOpacity(int alpha) {
        setAlpha(alpha);
    }

    public void setColor(int alpha) {
        setAlpha(alpha);
    }

    /**
     * The packed color whose pixels turn transparent while transparency is on.
     */
    public void setTransparentColor(int color) {
        keyColor = color;
        invalidate();
    }

    public void setKeyColor(int color) {
        setTransparentColor(color);
    }

    public void clear(int color) {
        setTransparentColor(color);
    }

    public void setTransparent(boolean enabled) {
        transparent = enabled;
        invalidate();
    }

    public void setHasAlpha(boolean enabled) {
        setTransparent(enabled);
    }

    /**
     * Makes the color the transparent background, for an image filled with it before drawing.
     */
    public void setSolidColor(int color) {
        keyColor = color;
        setTransparent(true);
    }

    public void setAttribute(int attribute, int value) {
        attributes[attribute] = value;
        // The filter is fixed when the texture is made, so it is made again.
        deleteTexture();
    }

    public void setRange(int attribute, int value) {
        setAttribute(attribute, value);
    }

    public void setOffset(int attribute, int value) {
        setAttribute(attribute, value);
    }

    public void setTransform(int attribute, int value) {
        setAttribute(attribute, value);
    }

    /**
     * Where the image data starts in the file it was read from.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return useOffset ? offset : 0;
    }

    public void setUseOffset(boolean useOffset) {
        this.useOffset = useOffset;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void show() {
        setVisible(true);
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Frees the pixels and the texture. The image can't be drawn into afterwards.
     */
    public void dispose() {
        if (!disposed) {
            disposed = true;
            deleteTexture();
            if (graphics != null) {
                graphics.dispose();
                graphics = null;
            }
            buffer = IntBuffer.wrap(new int[0]);
            pixels = null;
            width = height = 0;
        }
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void release() {
        dispose();
    }

    public void recycle() {
        dispose();
    }
}
