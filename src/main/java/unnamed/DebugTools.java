package unnamed;

/**
 * Sets up the debug switches: a level above 0 turns debugging on, a flag above 0 sets the debug
 * flag (-1 leaves it off).
 */
public class DebugTools {
	public static void setup(int flag, int level) {
		Debug.enabled = level > 0;
		Debug.instance.flag = flag > 0;
	}
}
