package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stored resource, found by the id it got when it was stored. Resources are files of the
 * application's storage, named by id.
 */
public class ResourceSource {
	final int id;

	ResourceSource(int id) {
		this.id = id;
	}

	static File dir() {
		File dir = new File(AndroidDojaSystem.activity.getFilesDir(), "resource_store");
		dir.mkdirs();
		return dir;
	}

	static File fileOf(int id) {
		return new File(dir(), id + ".bin");
	}

	public static ResourceSource get(int id) {
		return new ResourceSource(id);
	}

	/**
	 * The id of a stored entry, -1 when it is not stored.
	 */
	public static int idOf(ResourceEntry entry) {
		return entry.id;
	}

	/**
	 * The ids of stored entries, in order. An entry that is not stored fails with code 1.
	 */
	public static int[] idsOf(ResourceEntry[] entries) {
		int[] ids = new int[entries.length];
		for (int i = 0; i < entries.length; i++) {
			ids[i] = idOf(entries[i]);
			if (ids[i] == -1) {
				throw new RecordException(1);
			}
		}
		return ids;
	}

	/**
	 * A resource that is not stored fails with code 2.
	 */
	public InputStream openStream() throws IOException {
		File file = fileOf(this.id);
		if (!file.isFile()) {
			throw new RequestException(2);
		}
		return new FileInputStream(file);
	}
}
