package unnamed;

/**
 * A motion table: the actions that pose a figure, read by the system's model loader.
 */
public class Skeleton extends Animation3D {
    /** The loaded table, which lists the actions. */
    protected Model table;

    public Skeleton(Model table) {
        this.table = table;
    }

    public int frameCount() {
        return table == null ? 0 : table.getActionCount();
    }

    /**
     * The length of an action, 65536 per frame.
     */
    public int frameLength(int action) {
        return getDuration(action);
    }

    /**
     * The length of an action, as {@link #frameLength(int)}.
     */
    public int getFrame(int action) {
        return getDuration(action);
    }

    @Override
    public int getDuration(int action) {
        return table == null ? 0 : table.getActionLength(action) * 65536;
    }

    public void release() {
        if (table != null) {
            table.release();
        }
        table = null;
    }
}
