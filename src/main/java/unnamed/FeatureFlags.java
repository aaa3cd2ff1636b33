package unnamed;

/**
 * Features that game.ini switches on: pet avatars, mail and pet affection.
 */
public class FeatureFlags {
	public static boolean petAvatar;
	public static boolean mail;
	public static boolean petNatuki;
}
