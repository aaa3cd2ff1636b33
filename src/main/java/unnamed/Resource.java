package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A resource loaded from a stream or bytes. The first two bytes choose the kind: "MB" a figure,
 * "MT" a motion table, "BM" a bitmap texture and "D4" an effect scene. Figures and motion tables
 * are parsed by the system's model loader, and other data is refused.
 */
public interface Resource extends Resource3D {

    static Resource load(byte[] data) {
        if (data == null || data.length < 2) {
            throw new IllegalArgumentException("short data");
        }
        if (data[0] == 'B' && data[1] == 'M') {
            return new TextureImage(data);
        }
        if (data[0] == 'M' && data[1] == 'T') {
            return new AnimTrack(DojaSystem.instance.loadModel(DojaSystem.instance.getGl(), data));
        }
        Model3D model;
        if (data[0] == 'M' && data[1] == 'B') {
            model = DojaSystem.instance.loadModel(DojaSystem.instance.getGl(), data);
        } else if (data[0] == 'D' && data[1] == '4') {
            model = new SpriteAnimation();
        } else {
            throw new IllegalArgumentException("unknown data");
        }
        model.data = data;
        return model;
    }

    /**
     * Reads the stream to its end and loads the bytes. The stream is left open.
     */
    static Resource load(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return load(out.toByteArray());
    }
}
