/*
 * Calls release on one resource or on each part of a mesh array, passing over a null argument and
 * null slots.
 */
package unnamed;

/**
 * Releases GL resources, skipping nulls.
 */
public class GlResources {

    public static void release(Resource3D resource) {
        if (resource != null) {
            resource.release();
        }
    }

    public static void release(Mesh3D[] parts) {
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                // A null slot does not end the loop, so the parts after it are still released.
                if (parts[i] != null) {
                    parts[i].release();
                }
            }
        }
    }
}
