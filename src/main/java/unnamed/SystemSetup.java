package unnamed;

import java.io.File;

/**
 * Finishes setting up the system once its parts exist: resource paths ("resource:///name") lead
 * into the directory the resources are unpacked into.
 */
class SystemSetup {
	static void setup() {
		DojaSystem.instance.dataPath = AndroidDojaSystem.activity.getFilesDir().getPath() + File.separatorChar
				+ "internal_res/";
	}
}
