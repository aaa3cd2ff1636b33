package unnamed;

/**
 * Vertex data drawn by GL itself: a vertex buffer, optional indices and texture, in a primitive
 * mode and alpha (0 to 255) under a transform of its own.
 */
public class ModelItem extends RenderItem {
    public VertexBuffer vertices;
    public IndexBuffer indices;
    public Texture texture;
    /** An index into GlGraphics.primitiveModes. */
    public int mode;
    public int alpha = 255;
    /** Applied after the parent's transform; null for none. */
    public Matrix transform;
}
