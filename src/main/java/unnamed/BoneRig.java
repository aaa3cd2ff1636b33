package unnamed;

/**
 * The bones of the player figure. A bone table names the bones ("name=index" per line) and the
 * model gives their positions in model units. The world matrices of figures already carry the
 * model scale, so positions are applied in the figure's own space. Bones are placed at their
 * rest positions: the pose of the action does not move them.
 */
public class BoneRig extends PoseSolver {
    private final Model model;
    private final StatusFile bones;
    /** World units per model unit. */
    public final float scale;

    public BoneRig(Model model, StatusFile bones, float scale) {
        this.model = model;
        this.bones = bones;
        this.scale = scale;
    }

    /**
     * The index of a named bone, or -1 for a name the table lacks.
     */
    public int findBone(String name) {
        try {
            String value = bones.getValue(name);
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public void solveBoneMatrix(Matrix out, int bone, Matrix world, Skeleton skeleton, int action, int progress) {
        out.set(world);
        float[] p = model.getBonePosition(bone);
        if (p != null) {
            out.translate(p[0], p[1], p[2]);
        }
    }

    @Override
    public void solveBone(Vec3 out, String boneName, Matrix world, Skeleton skeleton, int action, int progress) {
        Matrix m = new Matrix();
        solveBoneMatrix(m, findBone(boneName), world, skeleton, action, progress);
        // Row-major: the translation is in elements 3, 7 and 11.
        out.set(m.getElement(3), m.getElement(7), m.getElement(11));
    }
}
