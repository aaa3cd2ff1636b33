package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * Named files kept in one directory.
 */
public class FileStore {
	final File dir;

	public FileStore(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	/**
	 * Fails with code 1 when there is no such file.
	 */
	public FileEntry get(String name) throws StorageException {
		File file = new File(this.dir, name);
		if (!file.isFile()) {
			throw new StorageException(1);
		}
		return new FileEntry(file, 0);
	}

	/**
	 * Makes an empty file. Fails with code 2 when an exclusive create finds the file, and with
	 * code 3 when it cannot be made.
	 */
	public FileEntry create(String name, FileOption[] options) throws StorageException {
		File file = new File(this.dir, name);
		int capacity = 0;
		boolean exclusive = false;
		for (int i = 0; i < options.length; i++) {
			if (options[i] instanceof CreateOption) {
				capacity = ((CreateOption) options[i]).capacity;
				exclusive = ((CreateOption) options[i]).exclusive;
			}
		}
		if (exclusive && file.exists()) {
			throw new StorageException(2);
		}
		try {
			file.delete();
			if (!file.createNewFile()) {
				throw new StorageException(3);
			}
		} catch (IOException e) {
			throw new StorageException(3);
		}
		return new FileEntry(file, capacity);
	}
}
