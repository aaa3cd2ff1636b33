package unnamed;

/**
 * Something a model is dressed with, such as a texture.
 */
public interface Mesh3D {
    void release();
}
