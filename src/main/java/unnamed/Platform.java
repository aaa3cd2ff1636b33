package unnamed;

/**
 * What the game runs on, from the system properties the host sets: whether it is a touch phone,
 * the distribution type, the build (debug or release), the compact layout and the version.
 */
public class Platform {
	private static String version;

	/** A touch phone rather than a keypad handset. */
	public static boolean isSmartphone() {
		return Boolean.getBoolean("dojamodoki.isSmartPhone");
	}

	public static boolean isMobile() {
		return isSmartphone();
	}

	public static boolean isMobileDevice() {
		return isSmartphone();
	}

	/** Touch input is there: touch effects draw, items are wider, keys are not held. */
	public static boolean isReady() {
		return isSmartphone();
	}

	public static boolean isAllowed() {
		return isSmartphone();
	}

	public static boolean isAlternateInput() {
		return isSmartphone();
	}

	/** Keypad handsets have little memory. */
	public static boolean isLowSpec() {
		return !isSmartphone();
	}

	private static boolean isAndroid() {
		return Boolean.getBoolean("dojamodoki.isAndroid");
	}

	public static boolean isEnabled() {
		return isAndroid();
	}

	public static boolean isSupported() {
		return isAndroid();
	}

	public static boolean isAltVariant() {
		return isAndroid();
	}

	/** The distribution type (see Distribution). */
	public static int getType() {
		return Distribution.getType();
	}

	public static int getDistribution() {
		return getType();
	}

	public static int getStoreType() {
		return getType();
	}

	public static int getPlatformType() {
		return getType();
	}

	public static int getDeviceType() {
		return getType();
	}

	public static int getId() {
		return getType();
	}

	public static int getKind() {
		return getType();
	}

	public static int getMode() {
		return getType();
	}

	/** Distributed through the market. */
	public static boolean isPrimary() {
		return getType() == 2;
	}

	public static boolean isReleaseBuild() {
		return !BuildFlags.debug;
	}

	public static boolean isRetail() {
		return isReleaseBuild();
	}

	/** The compact layout (DojaSystem.setCompact) is on. */
	public static boolean isCompact() {
		return DojaSystem.instance.getSizeLimit() > 100;
	}

	public static boolean isTrial() {
		return isCompact();
	}

	/** OpenGL drawing blends effects its own way. */
	public static boolean useAltBlend() {
		return GameLoop.useGlGraphics;
	}

	/** The client version sent to the servers; the package's version name until set. */
	public static synchronized String getVersion() {
		if (version == null) {
			version = BuildInfo.versionName;
		}
		return version;
	}

	public static synchronized void setVersion(String newVersion) {
		version = newVersion;
	}

	public static void log(String message) {
		System.out.println(message);
	}

	/** Waits the given time; an interrupt ends the wait early. */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Where the client's error logs and the resource check go (ServerConfig.configureUrls). */
	public String logUrl;
	public String resourceCheckUrl;

	public void setLogUrl(String url) {
		logUrl = url;
		GameLoop.getSceneCache().setServerUrl(url);
	}

	public void setResourceCheckUrl(String url) {
		resourceCheckUrl = url;
	}

	/** Game server names from the launch arguments ("servers", comma separated); none if unset. */
	private String[] serverNames() {
		String names = GameLoop.statusFile != null ? GameLoop.statusFile.getString("servers", "") : "";
		return names.length() == 0 ? new String[0] : names.split(",");
	}

	public int getServerCount() {
		return serverNames().length;
	}

	public String getServerName(int index) {
		return serverNames()[index];
	}

	/** The game's folder on the game servers: the URL set's prefix. */
	public String getGameId() {
		return ServerProtocol.prefix;
	}

	/** The resource check (resource_version.php) names a version other than this client's. */
	public boolean hasUpdate() {
		ResourceVersionChecker checker = GameLoop.getSceneCache();
		checker.checkVersion(resourceCheckUrl);
		return checker.getVersionName().length() > 0 && !checker.getVersionName().equals(getVersion());
	}

	public int getPatchVersion() {
		return GameLoop.statusFile.getInt("patch", 0);
	}

	/** A level cap from the launch arguments; 0 leaves game.ini's. */
	public int getLevelCap() {
		return GameLoop.statusFile.getInt("lv_cap", 0);
	}
}
