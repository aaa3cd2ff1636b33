package unnamed;

/**
 * A media or resource operation refused in the current state; code 1: illegal state, 2: no resources, 4: unsupported data.
 */
public class PlayerException extends RuntimeException {
	int code;

	public PlayerException(int code) {
		super("code " + code);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
