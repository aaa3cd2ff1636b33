/*
 * Forwards every read, skip and available call to the stream the handle opened, and close shuts
 * that stream first and then the handle.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a FileStore file; closing the stream closes the file.
 */
class RecordInputStream extends InputStream {
	InputStream stream;
	FileHandle record;

	public RecordInputStream(FileHandle handle) throws IOException {
		this.stream = handle.openInputStream();
		this.record = handle;
	}

	public int read() throws IOException {
		return this.stream.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return this.stream.read(b, off, len);
	}

	public long skip(long n) throws IOException {
		return this.stream.skip(n);
	}

	public int available() throws IOException {
		return this.stream.available();
	}

	public void close() throws IOException {
		this.stream.close();
		// Clearing record after closing it means a repeated close reaches only the stream and
		// never closes the handle twice.
		if (this.record != null) {
			this.record.close();
			this.record = null;
		}
	}
}
