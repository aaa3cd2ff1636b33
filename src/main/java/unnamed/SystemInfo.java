package unnamed;

/**
 * Memory of the Java heap in bytes, as scripts read it.
 */
public class SystemInfo {
	public static int freeMemory() {
		return (int) Runtime.getRuntime().freeMemory();
	}

	public static int totalMemory() {
		return (int) Runtime.getRuntime().totalMemory();
	}
}
