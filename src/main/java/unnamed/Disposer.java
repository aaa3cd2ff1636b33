package unnamed;

/**
 * Releases resources under the name dispose, skipping nulls (see {@link GlResources}).
 */
public class Disposer extends GlResources {

    public static void dispose(Resource3D resource) {
        release(resource);
    }

    public static void dispose(Mesh3D[] parts) {
        release(parts);
    }
}
