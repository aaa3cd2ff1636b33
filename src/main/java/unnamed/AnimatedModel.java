package unnamed;

/**
 * A model that plays one action of an animation over its textures.
 */
public abstract class AnimatedModel extends Model3D {
    public Animation3D animation;
    /** The action of the animation that plays. */
    public int action;

    public void setTexture(TextureImage texture) {
        setMeshes(texture == null ? null : new Mesh3D[]{texture});
    }

    public void setAnimation(Animation3D animation, int action) {
        this.animation = animation;
        this.action = action;
    }

    @Override
    public void release() {
        super.release();
        animation = null;
    }
}
