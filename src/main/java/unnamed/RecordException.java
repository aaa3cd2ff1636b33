package unnamed;

/**
 * A stored record that could not be read or written; the code tells why.
 */
public class RecordException extends RuntimeException {
	int code;

	public RecordException(int code) {
		super("code " + code);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
