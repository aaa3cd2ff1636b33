package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Finds the session id that another installed edition of the game saved, so a registration in
 * the browser can be linked to it.
 */
public class SsidLookup {
	final String packageName;
	Context other;

	public SsidLookup(Context context, String packageName) {
		this.packageName = packageName;
		try {
			this.other = context.createPackageContext(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			this.other = null;
		}
	}

	/**
	 * The saved id, or "" when that edition is not installed or saved none.
	 */
	public String lookup(Context context) {
		if (this.other == null) {
			return "";
		}
		try {
			SharedPreferences prefs = this.other.getSharedPreferences("eqssid", Context.MODE_PRIVATE);
			return prefs.getString("eqssid", "");
		} catch (RuntimeException e) {
			return "";
		}
	}
}
