package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Keeps encoded images in the device's picture store.
 */
public class ImageUtil {

    /**
     * Adds the image to the picture store. Refuses with code 2 when the store takes no more; a
     * missing permission surfaces as a SecurityException.
     */
    public static void closeQuietly(EncodedImage image) {
        String type = "PNG".equals(image.getFormat()) ? "png" : "jpeg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "image" + System.currentTimeMillis() + "." + type);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + type);
        ContentResolver resolver = AndroidDojaSystem.activity.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new PlayerException(2);
        }
        try {
            OutputStream out = resolver.openOutputStream(uri);
            try {
                out.write(image.getData());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            resolver.delete(uri, null, null);
            throw new PlayerException(2);
        }
    }
}
