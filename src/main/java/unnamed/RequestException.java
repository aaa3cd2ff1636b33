package unnamed;

import java.io.IOException;

/**
 * A resource request that failed; code 2 means the resource does not exist.
 */
public class RequestException extends IOException {
	int code;

	public RequestException(int code) {
		super("code " + code);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
