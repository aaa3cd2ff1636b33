package unnamed;

/**
 * A part texture built for a player figure.
 */
public interface PartModel extends MeshPart {
}
