package unnamed;

/**
 * A resource that counts what it still holds; a released one counts 0, which the leak check in
 * GameLoop.clearCaches relies on.
 */
public interface SizedResource {
	int count();
}
