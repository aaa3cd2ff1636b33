package unnamed;

/**
 * A resource that can be loaded (again) by name; a released one refuses with PlayerException
 * code 1, which the leak check in GameLoop.clearCaches relies on.
 */
public interface Loadable {
	void load(String name);
}
