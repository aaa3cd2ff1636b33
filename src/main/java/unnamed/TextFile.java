package unnamed;

/**
 * A text file of the system, named by its path.
 */
public abstract class TextFile {
	public final String path;

	protected TextFile(String path) {
		this.path = path;
	}
}
