package unnamed;

/**
 * Loads a figure together with the extra figures (pet parts) hung on its bones.
 */
public class MeshLoader {

    /**
     * Loads the figure at path and attaches the figure at each of meshPaths to the matching bone,
     * moved by the matching offset. A null list attaches nothing.
     */
    public static Mesh loadMesh(ResourceLoader loader, String path, String[] meshPaths, Vec3[] offsets, int[] bones) {
        Model figure = (Model) ScratchpadStore.loadResource(loader, path);
        if (meshPaths != null) {
            for (int i = 0; i < meshPaths.length; i++) {
                Model part = (Model) ScratchpadStore.loadResource(loader, meshPaths[i]);
                if (offsets != null) {
                    part.offset = offsets[i];
                }
                figure.attachPart(part, bones[i]);
            }
        }
        return figure;
    }
}
