package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A growing byte buffer written in network byte order (high byte first), as DataInputStream reads
 * it back. Writes never fail, and values already written can be patched in place.
 */
public class ChunkWriter extends ByteArrayOutputStream implements DataOutput {

	public ChunkWriter() {
		super();
	}

	public ChunkWriter(int capacity) {
		super(capacity);
	}

	/**
	 * The backing array; only the first size() bytes are valid.
	 */
	public byte[] getBuffer() {
		return this.buf;
	}

	public int position() {
		return this.count;
	}

	public InputStream toStream() {
		return new ByteArrayInputStream(this.buf, 0, this.count);
	}

	@Override
	public void write(byte[] b) {
		write(b, 0, b.length);
	}

	public void writeBoolean(boolean v) {
		write(v ? 1 : 0);
	}

	public void writeByte(int v) {
		write(v);
	}

	public void writeShort(int v) {
		write(v >>> 8);
		write(v);
	}

	public void writeChar(int v) {
		writeShort(v);
	}

	public void writeInt(int v) {
		writeShort(v >>> 16);
		writeShort(v);
	}

	public void writeLong(long v) {
		writeInt((int) (v >>> 32));
		writeInt((int) v);
	}

	public void writeFloat(float v) {
		writeInt(Float.floatToIntBits(v));
	}

	public void writeDouble(double v) {
		writeLong(Double.doubleToLongBits(v));
	}

	public void writeBytes(String s) {
		for (int i = 0; i < s.length(); i++) {
			write(s.charAt(i));
		}
	}

	public void writeChars(String s) {
		for (int i = 0; i < s.length(); i++) {
			writeShort(s.charAt(i));
		}
	}

	public void writeUTF(String s) throws IOException {
		new DataOutputStream(this).writeUTF(s);
	}

	@Override
	public void close() {
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write(this.buf, 0, this.count);
	}

	/**
	 * Overwrites the two bytes at pos with a short.
	 */
	public void writeShortAt(int pos, int v) {
		this.buf[pos] = (byte) (v >>> 8);
		this.buf[pos + 1] = (byte) v;
	}

	/**
	 * Patches the length byte of a sub-command. mark is one past the command start and span the
	 * bytes from there to the end; the command's 4-byte id and 2-byte code and the sub-command
	 * byte come first (mark + 6 is the length byte), and the length counts only what follows it.
	 */
	public void patchLength(int mark, int span) {
		this.buf[mark + 6] = (byte) (span - 7);
	}
}
