package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds player figures from part figures. A block holds the data of one part figure with the
 * bone set (index) it is bound to; the base block holds the figure whose skeleton the parts share.
 */
public class ModelLoader {

    /**
     * Reads a figure file into a block of bone set 0.
     */
    public static DataBlock loadBlock(ResourceLoader loader, String path) throws IOException {
        InputStream in = loader.openRequired(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return buildBlock(out.toByteArray(), path, null, 0);
        } finally {
            in.close();
        }
    }

    /**
     * Makes the block of a part figure bound to a bone set of the base. Returns null for missing
     * data, or for data that is not a figure.
     */
    public static DataBlock buildBlock(byte[] data, String path, DataBlock base, int index) {
        if (data == null || data.length < 2 || data[0] != 'M' || data[1] != 'B') {
            return null;
        }
        DataBlock block = new DataBlock();
        block.payload = data;
        block.index = index;
        block.valid = base == null || base.valid;
        return block;
    }

    /**
     * Loads the figure of each block and joins them: the first is the figure, and the others hang
     * on it at their bone sets.
     */
    public static Model buildModel(DataBlock[] blocks) {
        Model model = null;
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i] == null || !blocks[i].valid) {
                throw new RuntimeException("inv block " + i);
            }
            Model part = (Model) Resource.load(blocks[i].payload);
            if (model == null) {
                model = part;
            } else {
                model.attachPart(part, blocks[i].index);
            }
        }
        return model;
    }

    /**
     * Loads a figure file bound to a bone set of the base.
     */
    public static Model loadModelWith(ResourceLoader loader, String path, DataBlock base, int index) throws IOException {
        DataBlock block = loadBlock(loader, path);
        if (block == null) {
            return null;
        }
        block.index = index;
        block.valid = base == null || base.valid;
        return buildModel(new DataBlock[]{block});
    }

    public static Model labelModel(Model model, String label) {
        model.label = label;
        return model;
    }
}
