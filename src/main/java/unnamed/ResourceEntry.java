package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Data waiting to be stored as a resource. load stores it under a new id and reads it back;
 * hasError tells whether the stored copy differs.
 */
public class ResourceEntry {
	byte[] data;
	int id = -1;
	boolean error;

	ResourceEntry(byte[] data) {
		this.data = data;
	}

	/**
	 * Fails with code 1 after release, and with code 2 when there is no room to store it.
	 */
	public void load() {
		if (this.data == null) {
			throw new PlayerException(1);
		}
		synchronized (ResourceSource.class) {
			int next = 0;
			String[] names = ResourceSource.dir().list();
			for (int i = 0; names != null && i < names.length; i++) {
				if (names[i].endsWith(".bin")) {
					next = Math.max(next, Integer.parseInt(names[i].substring(0, names[i].length() - 4)) + 1);
				}
			}
			File file = ResourceSource.fileOf(next);
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(this.data);
				} finally {
					out.close();
				}
				byte[] copy = new byte[(int) file.length()];
				FileInputStream in = new FileInputStream(file);
				try {
					int pos = 0;
					int n;
					while (pos < copy.length && (n = in.read(copy, pos, copy.length - pos)) > 0) {
						pos += n;
					}
				} finally {
					in.close();
				}
				this.error = !java.util.Arrays.equals(copy, this.data);
				this.id = next;
			} catch (IOException e) {
				file.delete();
				throw new PlayerException(2);
			}
		}
	}

	public boolean hasError() {
		return this.error;
	}

	/**
	 * Drops the stored copy when it is faulty; a good copy stays under its id.
	 */
	public void close() {
		if (this.error && this.id != -1) {
			ResourceSource.fileOf(this.id).delete();
			this.id = -1;
		}
	}

	public void release() {
		this.data = null;
	}
}
