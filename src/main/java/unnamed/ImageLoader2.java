package unnamed;

import java.io.InputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Makes images: decodes the image files Android reads (PNG, JPEG, GIF), creates blank ones and
 * loads them by name through a graphics.
 */
public class ImageLoader2 {

    /**
     * Decodes the stream, or returns null when it holds no image Android reads. The pixels keep
     * their alpha.
     */
    public static Bitmap2 readImage(InputStream is) {
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        bitmap.recycle();
        return Bitmap2.create(w, h, pixels, 0);
    }

    /**
     * Decodes the stream. The three numbers identify a data format for loaders of their own
     * formats; the formats Android reads identify themselves, so they are not needed here.
     */
    public Bitmap2 loadStream(InputStream is, int magic1, int magic2, int magic3) {
        return readImage(is);
    }

    public Bitmap2 decode(InputStream is, int magic1, int magic2, int magic3) {
        return loadStream(is, magic1, magic2, magic3);
    }

    public Bitmap2 createBlank(int width, int height) {
        return Bitmap2.create(width, height);
    }

    public Bitmap2 loadFromSource(Graphics graphics, String uri, int transparency) {
        return graphics.loadImage(uri, transparency);
    }
}
