/*
 * Serves the bytes from offset to offset + length, advancing pos; bulk reads copy at most the
 * bytes left, and both reads return -1 once pos reaches end.
 */
package unnamed;

/**
 * Reads a window of a byte array.
 */
public class ByteArrayDataStream extends DataStream {
	private final byte[] data;
	private int pos;
	private final int end;

	public ByteArrayDataStream(byte[] data, int offset, int length) {
		this.data = data;
		this.pos = offset;
		this.end = offset + length;
	}

	@Override
	public int read() {
		// Masking with 255 returns bytes as 0..255, which keeps -1 free to mean end of stream.
		return this.pos < this.end ? this.data[this.pos++] & 255 : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (this.pos >= this.end) {
			return -1;
		}
		int n = Math.min(len, this.end - this.pos);
		System.arraycopy(this.data, this.pos, b, off, n);
		this.pos += n;
		return n;
	}

	@Override
	public int available() {
		return this.end - this.pos;
	}
}
