/*
 * FileEntry.open creates the handle, and its mode gates which stream may be opened: 0 allows input
 * only and 1 allows output only, else StorageException 4. Output truncates the file and wraps it
 * to count the bytes written. close closes whichever stream was opened and clears the field.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open file of a FileStore, for reading or for writing. Writing past the file's capacity
 * fails.
 */
public class FileHandle {
	final FileEntry entry;
	final int mode;
	InputStream in;
	OutputStream out;

	FileHandle(FileEntry entry, int mode) {
		this.entry = entry;
		this.mode = mode;
	}

	public InputStream openInputStream() throws FileNotFoundException, StorageException {
		if (this.mode != 0) {
			throw new StorageException(4);
		}
		this.in = new FileInputStream(this.entry.file);
		return this.in;
	}

	public OutputStream openOutputStream() throws FileNotFoundException, StorageException {
		if (this.mode != 1) {
			throw new StorageException(4);
		}
		// Passing false truncates the file, so writing always starts from its beginning.
		final OutputStream file = new FileOutputStream(this.entry.file, false);
		this.out = new OutputStream() {
			long written;

			public void write(int b) throws IOException {
				// A single byte goes through the array write so the capacity check counts it too.
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				// A capacity of 0 means no limit. With capacity 100 and 90 bytes written, a
				// 20-byte write fails before anything reaches the file, and written stays 90.
				if (entry.capacity > 0 && this.written + len > entry.capacity) {
					throw new StorageException(5);
				}
				file.write(b, off, len);
				this.written += len;
			}

			public void flush() throws IOException {
				file.flush();
			}

			public void close() throws IOException {
				file.close();
			}
		};
		return this.out;
	}

	public void close() throws IOException {
		if (this.in != null) {
			this.in.close();
			this.in = null;
		}
		if (this.out != null) {
			this.out.close();
			this.out = null;
		}
	}
}
