package unnamed;

/**
 * An image encoded by an ImageEncoder, its bytes in the encoder's format.
 */
public class EncodedImage extends ImageDecoder {
    private final String format;

    public EncodedImage(byte[] data, String format) {
        super(data);
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    /**
     * Decodes the bytes back, which checks them.
     */
    public void load() {
        configure(null, false);
    }
}
