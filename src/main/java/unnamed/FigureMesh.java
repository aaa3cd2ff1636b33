package unnamed;

/**
 * Mesh made from a figure by loadFigure.
 */
public class FigureMesh {
	public final Figure figure;

	public FigureMesh(Figure figure) {
		this.figure = figure;
	}
}
