package unnamed;

import java.io.IOException;

/**
 * A failed server exchange; the code tells why (9: busy, try again; 10: bad response).
 */
public class ServerException extends IOException {
	int code;

	public ServerException(int code) {
		super("code " + code);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
