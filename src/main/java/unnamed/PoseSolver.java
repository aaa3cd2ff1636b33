package unnamed;

/**
 * Finds where the bones of a posed figure are in the world.
 */
public abstract class PoseSolver {

    /**
     * Sets out to the world position of the named bone of a figure placed by world and posed by
     * an action of the skeleton at a progress (0 to 100).
     */
    public abstract void solveBone(Vec3 out, String boneName, Matrix world, Skeleton skeleton, int action, int progress);

    /**
     * Sets out to the world transform of a bone, as {@link #solveBone}.
     */
    public abstract void solveBoneMatrix(Matrix out, int bone, Matrix world, Skeleton skeleton, int action, int progress);
}
