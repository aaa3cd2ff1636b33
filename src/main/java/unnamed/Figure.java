package unnamed;

/**
 * A model that the system can turn into a mesh with loadFigure.
 */
public interface Figure {
}
