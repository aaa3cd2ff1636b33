package unnamed;

import java.io.IOException;

/**
 * A scratchpad file operation that failed; code 1 means the file does not exist.
 */
public class StorageException extends IOException {
	int code;

	public StorageException(int code) {
		super("code " + code);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
