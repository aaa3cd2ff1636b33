package unnamed;

/**
 * Releases every part texture of an array, skipping nulls (see {@link GlResources}).
 */
public class PartModels extends GlResources {

    public static void releaseAll(PartModel[] parts) {
        release(parts);
    }
}
