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

    /**
     * The length of the playing action, 65536 per frame, or 0 without an animation.
     */
    public int getDuration() {
        return animation == null ? 0 : animation.getDuration(action);
    }

    @Override
    public void release() {
        super.release();
        animation = null;
    }
}
