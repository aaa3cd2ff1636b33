package unnamed;

/**
 * Thrown for data in a format that the loader cannot read.
 */
public class UnsupportedFormatException extends RuntimeException {
	public UnsupportedFormatException() {
		super();
	}
}
