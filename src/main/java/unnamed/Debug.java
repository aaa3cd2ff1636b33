package unnamed;

/**
 * Debug switches: enabled shows debug details (retry counts, error codes, hidden names); flag
 * hides the status bar's fill. DebugTools.setup turns them on.
 */
public class Debug {
	public static final Debug instance = new Debug();
	public static boolean enabled;
	public boolean flag;
}
