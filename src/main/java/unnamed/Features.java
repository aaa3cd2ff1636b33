package unnamed;

/**
 * Build features: sandbox (test) builds are the debuggable ones.
 */
public class Features {
	public static final boolean sandbox = BuildFlags.debug;
}
