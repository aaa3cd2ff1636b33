package unnamed;

/**
 * Something a texture can be made from (DojaSystem.createTexture).
 */
public interface ImageProvider {
}
