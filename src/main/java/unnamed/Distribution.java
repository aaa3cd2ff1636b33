package unnamed;

/**
 * The channel the game was distributed through. The host names it with the system properties
 * "platform" (the code sent to the servers, which initSystem sets) and "distribution" (its type:
 * 1 the carrier's site, 2 the Google Play market, 3 the type with its own level cap). A build
 * for Android phones without a type set comes from the market.
 */
public class Distribution {
	public static boolean isSmartphone() {
		return Boolean.getBoolean("dojamodoki.isSmartPhone");
	}

	public static int getType() {
		return Integer.getInteger("distribution", isSmartphone() ? 2 : 1).intValue();
	}

	public static String getDistributionCode() {
		return System.getProperty("platform", "");
	}

	/** Phones play music from resource files (.bgm); other handsets from scratchpad data. */
	public static boolean usesResourceBgm() {
		return isSmartphone();
	}
}
