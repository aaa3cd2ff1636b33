package unnamed;

/**
 * The package's version as the start options show it, e.g. "1.2.0 (13031433)".
 */
public class VersionInfo {
	public static final String text = BuildInfo.versionName + " (" + BuildInfo.clientVersion + ")";
}
