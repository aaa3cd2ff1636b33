package unnamed;

import java.io.File;

/**
 * Makes sounds from locations. "resource:///name" is the raw resource of that name when the
 * package has one, else the file unpacked into the internal resource directory; any other
 * location is a file path.
 */
public class SoundFactory {
	public static SoundData create(String location) {
		if (!location.startsWith("resource:///")) {
			return new SoundResource(new File(location));
		}
		String name = location.substring("resource:///".length());
		int id = AndroidDojaSystem.getInstance().getResourceId(name);
		if (id != 0) {
			return new SoundResource(id);
		}
		return new SoundResource(new File(AndroidDojaSystem.activity.getFilesDir(), "internal_res/" + name));
	}
}
