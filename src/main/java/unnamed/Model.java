package unnamed;

/**
 * A model read by the system's model loader (DojaSystem.loadModel): a figure, or the motion
 * table of one, whose actions the loader lists in actionLengths.
 */
public class Model extends Mesh {
    /** A label naming the model in logs and errors. */
    public String label = "";
    /** The number of frames of each action; null for a model without actions. */
    public int[] actionLengths;
    /** The rest position (x, y, z in model units) of each bone; null when the loader gave none. */
    public float[][] bonePositions;
    /** Figures attached to this one, each drawn on a bone of it. */
    public Mesh[] parts = new Mesh[0];
    /** How far an attached figure sits from the bone it hangs on; null for no offset. */
    public Vec3 offset;
    /** The bone of each attached figure. */
    public int[] partBones = new int[0];

    public int getActionCount() {
        return actionLengths == null ? 0 : actionLengths.length;
    }

    /**
     * The frame count of an action; 0 for an action that does not exist.
     */
    public int getActionLength(int action) {
        return action >= 0 && action < getActionCount() ? actionLengths[action] : 0;
    }

    /**
     * Shows the first frame of an action.
     */
    public void setFrame(int action) {
        this.action = action;
        setTime(0);
    }

    /**
     * The rest position of a bone in model units, or null for a bone the model lacks.
     */
    public float[] getBonePosition(int bone) {
        return bonePositions != null && bone >= 0 && bone < bonePositions.length ? bonePositions[bone] : null;
    }

    /**
     * Dresses the figure with its part textures once they are all loaded.
     */
    public void build(MeshPart[] parts) {
        setParts(parts);
    }

    public void setParts(MeshPart[] parts) {
        setTextures(parts);
    }

    public void attachTrack(AnimTrack track, int action) {
        attachSkeleton(track, action);
    }

    /**
     * Attaches a figure to a bone of this one, so that it is drawn with this figure's pose.
     */
    public void attachPart(Mesh part, int bone) {
        Mesh[] grown = new Mesh[parts.length + 1];
        System.arraycopy(parts, 0, grown, 0, parts.length);
        grown[parts.length] = part;
        parts = grown;
        int[] bones = new int[partBones.length + 1];
        System.arraycopy(partBones, 0, bones, 0, partBones.length);
        bones[partBones.length] = bone;
        partBones = bones;
    }

    @Override
    public void release() {
        for (int i = 0; i < parts.length; i++) {
            parts[i].release();
        }
        parts = new Mesh[0];
        partBones = new int[0];
        super.release();
    }
}
