package unnamed;

/**
 * Holds the OpenGL name of a texture and its reference count.
 */
public class TextureHandle {

    // a reference count used to handle memory
    public int refCount;
    // a resource ID for the texture
    public int textureId; // technically a GLuint
    
    final Texture owner;
    
    public TextureHandle(Texture owner) {
        this.owner = owner;
        this.refCount = 1;
        this.textureId = 0;
    }
}
