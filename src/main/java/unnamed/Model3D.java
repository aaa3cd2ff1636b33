package unnamed;

/**
 * A drawable 3D model with the state the renderer draws it in: blend mode, alpha, animation time
 * and the textures laid on it.
 */
public abstract class Model3D implements Resource {
    /** The data the model was read from, which the renderer draws; null once released. */
    public byte[] data;
    /** The blend mode: 0 opaque, 32 and 64 translucent, negative values additive. */
    public int blendMode;
    /** Opacity from 0 to 100. */
    public float alpha = 100;
    /** The animation time, 65536 per frame. */
    public int time;
    /** The textures, in the order the model's materials use them. */
    public Mesh3D[] textures;

    public void setBlendMode(int mode) {
        this.blendMode = mode;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setMeshes(Mesh3D[] textures) {
        this.textures = textures;
    }

    /**
     * Drops the data and the references to the textures, which their owners release.
     */
    public void release() {
        data = null;
        textures = null;
    }
}
