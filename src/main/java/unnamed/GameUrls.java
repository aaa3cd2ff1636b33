package unnamed;

/**
 * Addresses of the game's web pages. Pages that need the player signed in carry the account id
 * (a) and token (s).
 */
public class GameUrls {
	static final String BASE = ServerConfig.server("game.example") + "/";

	/**
	 * True on the test servers.
	 */
	public static boolean isStaging() {
		return ServerProtocol.prefix.endsWith("_test");
	}

	/**
	 * The page named by l, signed in.
	 */
	public static String buildUrl(String page, String accountId, String token) {
		return BASE + "shop.php?act=login&l=" + page + "&a=" + accountId + "&s=" + token;
	}

	public static String buildShopUrl(String accountId, String token) {
		return buildUrl("celesshop", accountId, token);
	}

	public static String buildIndexUrl(String accountId, String token) {
		return buildUrl("index", accountId, token);
	}

	/**
	 * The page where points are bought.
	 */
	public static String getAddPointUrl() {
		return BASE + "shop.php?act=addpoint&" + getPlatformParam() + "&" + getDistributionParam();
	}

	/**
	 * The page that explains moving the game data to another device.
	 */
	public static String getMigrationUrl() {
		return BASE + "migration?" + getPlatformParam() + "&" + getDistributionParam();
	}

	public static String getDistributionParam() {
		return "distribution_code=" + Distribution.getDistributionCode();
	}

	public static String getPlatformParam() {
		return "platform_code=android";
	}
}
