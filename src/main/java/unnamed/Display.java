package unnamed;

/**
 * The display under the name the monster menus use; see Screen2.
 */
public class Display extends Screen2 {
	/** True in the compact layout, which draws everything larger (DojaSystem.setCompact). */
	public static boolean isLarge() {
		return Platform.isCompact();
	}
}
