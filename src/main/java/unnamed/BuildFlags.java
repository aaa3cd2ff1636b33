package unnamed;

import android.content.pm.ApplicationInfo;

/**
 * How the package was built: debug is true for a debuggable build.
 */
public class BuildFlags {
	public static final boolean debug = AndroidDojaSystem.activity != null
			&& (AndroidDojaSystem.activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
}
