package unnamed;

/**
 * The size, format and sampling settings of a {@link Texture}. A new one describes no image yet,
 * sampled with the nearest filter and clamped at the edges.
 */
public class TextureInfo {

    /** The texture this describes. */
    final Texture owner;
    /** The image size in pixels. */
    public int width, height;
    /** The storage size in pixels, each side a power of two. */
    public int textureWidth, textureHeight;
    /** An index into the TextureConstants format tables. */
    public int format;
    /** Bytes per pixel. */
    public int pixelSize;
    /** Indices into TextureConstants.FILTERS. */
    public int minFilter, magFilter;
    /** Indices into TextureConstants.WRAP_MODES. */
    public int wrapS = 1, wrapT = 1;

    public TextureInfo(Texture owner) {
        this.owner = owner;
    }
}
