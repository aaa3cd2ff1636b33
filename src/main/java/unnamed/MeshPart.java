package unnamed;

/**
 * A texture of one part of a figure.
 */
public interface MeshPart extends Mesh3D {
}
