package unnamed;

/**
 * Display switches that scripts and battles turn on and off.
 */
public class DisplayOptions {
	public static final DisplayOptions instance = new DisplayOptions();
	/** True while the display is active (shown). */
	public boolean active = true;
}
