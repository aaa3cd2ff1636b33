package unnamed;

/**
 * Releases every part texture of an array, skipping nulls (see {@link GlResources}).
 */
public class MeshDisposer extends GlResources {

    public static void disposeAll(MeshPart[] parts) {
        release(parts);
    }
}
