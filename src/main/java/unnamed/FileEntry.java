package unnamed;

/**
 * One file of a FileStore.
 */
public class FileEntry {
	final java.io.File file;
	final int capacity;

	FileEntry(java.io.File file, int capacity) {
		this.file = file;
		this.capacity = capacity;
	}

	public long size() {
		return this.file.length();
	}

	public void delete() throws StorageException {
		if (!this.file.delete()) {
			throw new StorageException(1);
		}
	}

	/**
	 * Mode 0 reads, mode 1 writes from the start.
	 */
	public FileHandle open(int mode) throws StorageException {
		if (!this.file.isFile()) {
			throw new StorageException(1);
		}
		return new FileHandle(this, mode);
	}
}
