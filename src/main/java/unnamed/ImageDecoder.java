package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image data that is decoded on use: configure decodes it, decode hands out the image, close
 * frees the image and finish the data too.
 */
public class ImageDecoder {
    protected byte[] data;
    private Bitmap2 image;
    private boolean finished;

    public ImageDecoder(byte[] data) {
        this.data = data;
    }

    /**
     * Reads the stream to its end. The stream is left open.
     */
    public ImageDecoder(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        this.data = out.toByteArray();
    }

    /**
     * Decodes the data. A previous decoder whose image this one replaces is closed first. With
     * once, the data is let go after decoding. Refuses with code 1 after finish and with code 4
     * when the data is no image.
     */
    public void configure(ImageDecoder replaced, boolean once) {
        if (finished) {
            throw new PlayerException(1);
        }
        if (replaced != null) {
            replaced.close();
        }
        if (image == null) {
            image = ImageLoader2.readImage(new ByteArrayInputStream(data));
            if (image == null) {
                throw new PlayerException(4);
            }
        }
        if (once) {
            data = null;
        }
    }

    /**
     * The decoded image; configure must come first.
     */
    public Bitmap2 decode() {
        if (image == null) {
            throw new PlayerException(1);
        }
        return image;
    }

    public byte[] getData() {
        return data;
    }

    public void close() {
        if (image != null) {
            image.dispose();
            image = null;
        }
    }

    public void finish() {
        close();
        data = null;
        finished = true;
    }
}
