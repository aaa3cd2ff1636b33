package unnamed;

/**
 * A skinned figure. A skeleton drives its pose, and the mode and value set how it blends: mode 0
 * draws opaque, 32 fades to the value (0 to 100) and 64 draws it as a translucent shell.
 */
public abstract class Mesh extends AnimatedModel {
    /** Whether the figure is drawn at all. */
    public boolean enabled = true;

    /**
     * Poses the figure by an action of the skeleton.
     */
    public void bindSkeleton(Skeleton skeleton, int action) {
        setAnimation(skeleton, action);
    }

    /**
     * Attaches the skeleton whose action plays by default.
     */
    public void attachSkeleton(Skeleton skeleton, int action) {
        setAnimation(skeleton, action);
    }

    /**
     * Sets the position in the playing action, 65536 per frame.
     */
    public void setProgress(int progress) {
        setTime(progress);
    }

    public void setMode(int mode) {
        setBlendMode(mode);
    }

    public void setValue(float value) {
        setAlpha(value);
    }

    /**
     * A blended figure (a shadow, for example) draws half translucent.
     */
    public void setBlend(boolean blend) {
        setBlendMode(blend ? 32 : 0);
        setAlpha(blend ? 50 : 100);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextures(MeshPart[] textures) {
        setMeshes(textures);
    }
}
