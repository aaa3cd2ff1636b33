/*
 * One cache entry whose Texture object is reused across loads; clear releases its data and resets
 * count, name and id, as on construction.
 */
package unnamed;

class TextureSlot {
    public int refCount;
    public String name;
    public int id;
    final TextureCache owner;
    public Texture texture;

    public TextureSlot(TextureCache cache) {
        this.owner = cache;
        this.texture = new Texture();
        this.clear();
    }

    public void clear() {
        this.texture.release();
        this.refCount = 0;
        this.name = "";
        this.id = 0;
    }
}
