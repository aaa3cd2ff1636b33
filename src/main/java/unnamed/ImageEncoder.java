package unnamed;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;

/**
 * Encodes a region of what a canvas shows as JPEG or PNG: encode takes the pixels and build
 * compresses them.
 */
public class ImageEncoder {
    private final String format;
    private int width, height;
    private int[] pixels;
    private int pixelWidth, pixelHeight;

    private ImageEncoder(String format) {
        this.format = format;
    }

    /**
     * An encoder for "JPEG" or "PNG"; other formats are refused with code 4.
     */
    public static ImageEncoder create(String format) {
        if (!"JPEG".equals(format) && !"PNG".equals(format)) {
            throw new PlayerException(4);
        }
        return new ImageEncoder(format);
    }

    /**
     * The size of the encoded image; 0 by 0 keeps the size of the region.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Takes the pixels of the region from the canvas's graphics.
     */
    public ImageEncoder encode(KeyListener canvas, int x, int y, int w, int h) {
        pixels = canvas.getGraphics().readPixels(x, y, w, h, null, 0);
        pixelWidth = w;
        pixelHeight = h;
        return this;
    }

    /**
     * Compresses the taken pixels. Refuses with code 2 when there is no memory for it.
     */
    public EncodedImage build() {
        if (pixels == null) {
            throw new PlayerException(1);
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(pixels, pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
            if (width > 0 && height > 0) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress("PNG".equals(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            bitmap.recycle();
            return new EncodedImage(out.toByteArray(), format);
        } catch (OutOfMemoryError e) {
            throw new PlayerException(2);
        } finally {
            pixels = null;
        }
    }
}
