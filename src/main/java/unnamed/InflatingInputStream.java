package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Inflates deflated data; nowrap reads raw deflate data as zip entries hold it, otherwise zlib
 * data. Given the inflated size, nothing is read past it.
 */
public class InflatingInputStream extends InputStream {
	final InputStream in;
	int remaining;

	/**
	 * size is the length of the deflated input that in holds, as a zip entry's compressed size;
	 * the inflated data runs to the end of the deflate stream.
	 */
	public InflatingInputStream(InputStream in, boolean nowrap, int size) {
		this(new InflaterInputStream(in, new Inflater(nowrap), 4096) {
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					this.inf.end();
				}
			}
		}, Integer.MAX_VALUE);
	}

	protected InflatingInputStream(InputStream decoded, int size) {
		this.in = decoded;
		this.remaining = size;
	}

	public int read() throws IOException {
		if (this.remaining <= 0) {
			return -1;
		}
		int b = this.in.read();
		if (b >= 0) {
			this.remaining--;
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (this.remaining <= 0) {
			return -1;
		}
		int n = this.in.read(b, off, Math.min(len, this.remaining));
		if (n > 0) {
			this.remaining -= n;
		}
		return n;
	}

	public void close() throws IOException {
		this.in.close();
	}
}
