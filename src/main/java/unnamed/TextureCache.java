/*
 * Shares loaded textures among widgets through one lazily created instance holding ten slots, each
 * reference-counted by file name. load reuses a slot that already holds the file or fills the
 * first free one, and returns an id from 1 to 10, or 0 when every slot is taken or loading fails.
 * release counts down and empties the slot at zero, after which its id can be given out again.
 */
package unnamed;

import java.io.InputStream;

public class TextureCache {
    private static TextureCache instance;
    private TextureSlot[] slots;

    private TextureCache() {
        this.slots = new TextureSlot[10];

        for(int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = new TextureSlot(this);
        }

    }

    public static synchronized TextureCache getInstance() {
        if (instance == null) {
            instance = new TextureCache();
        }

        return instance;
    }

    public int load(String fileName) {
        TextureSlot slot = null;
        int id = 0;

        int i;
        for(i = 0; i < this.slots.length; ++i) {
            slot = this.slots[i];
            if (slot.refCount > 0 && slot.name.equals(fileName)) {
                ++slot.refCount;
                id = slot.id;
                return id;
            }
        }

        // A slot's id is its index plus one, so the third slot gives id 3. An exception while
        // opening or loading leaves the slot free and the result 0, and the stream is closed
        // either way.
        for(i = 0; i < this.slots.length; ++i) {
            slot = this.slots[i];
            if (slot.refCount == 0) {
                InputStream is = null;

                try {
                    is = GameMain.localSource.openRequired("ui/img/" + fileName);
                    slot.texture.load(is);
                    ++slot.refCount;
                    slot.name = fileName;
                    slot.id = i + 1;
                    id = slot.id;
                } catch (Exception ignored) {
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ignored) {
                        }
                    }

                }
                break;
            }
        }

        return id;
    }

    public void release(int id) {
        for(int i = 0; i < this.slots.length; ++i) {
            TextureSlot slot = this.slots[i];
            if (slot.id == id) {
                if (slot.refCount > 0) {
                    --slot.refCount;
                    if (slot.refCount == 0) {
                        slot.clear();
                    }
                }
                break;
            }
        }

    }

    public Texture getTexture(int id) {
        for(int i = 0; i < this.slots.length; ++i) {
            // Unused slots have id 0, so getTexture(0) returns the first unused slot's unloaded
            // texture, or null when all ten are in use.
            if (this.slots[i].id == id) {
                return this.slots[i].texture;
            }
        }

        return null;
    }
}
