/*
 * Reads the package info once, when the class is initialized, and exposes its version code and
 * name; with no activity or an unknown package, these fall back to 0 and an empty string.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The installed package's version: its code (clientVersion) and its name.
 */
public class BuildInfo {
	/**
	 * This must come before the two fields below that read it, because static initializers run in
	 * text order.
	 */
	private static final PackageInfo info = read();
	public static final int clientVersion = info != null ? info.versionCode : 0;
	public static final String versionName = info != null && info.versionName != null ? info.versionName : "";

	private static PackageInfo read() {
		if (AndroidDojaSystem.activity == null) {
			return null;
		}
		try {
			return AndroidDojaSystem.activity.getPackageManager()
					.getPackageInfo(AndroidDojaSystem.activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
