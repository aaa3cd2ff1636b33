package unnamed;

/**
 * A 3D resource read from data: a figure, a motion table, a texture or an effect.
 */
public interface Resource3D {

    /**
     * Reads a resource from data, choosing the kind by the first two bytes (see
     * {@link Resource#load(byte[])}).
     */
    static Resource3D load(byte[] data) {
        return Resource.load(data);
    }

    /**
     * Frees what the resource holds. A released resource draws nothing.
     */
    void release();
}
