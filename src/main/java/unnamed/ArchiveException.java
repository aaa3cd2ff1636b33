package unnamed;

/**
 * An archive that could not be read; the code tells why.
 */
public class ArchiveException extends Exception {
	int code;

	public ArchiveException(int code) {
		super("code " + code);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
