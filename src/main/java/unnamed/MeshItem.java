package unnamed;

/**
 * A model drawn by the native renderer: a frame of one scene of one of its meshes.
 */
public class MeshItem extends RenderItem {
    public Model3D mesh;
    public int meshIndex, sceneIndex, frame;

    public MeshItem(Model3D mesh, int meshIndex, int sceneIndex, int frame) {
        this.mesh = mesh;
        this.meshIndex = meshIndex;
        this.sceneIndex = sceneIndex;
        this.frame = frame;
    }
}
