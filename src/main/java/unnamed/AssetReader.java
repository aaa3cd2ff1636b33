package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Reading of the game's data files: whole resources, text lines, big- and little-endian numbers,
 * the tagged headers of the binary tables, and path names. Texts of the data are in encoding.
 */
public class AssetReader {

	/** The encoding of the texts in data files and messages. */
	public static final String encoding = "Shift_JIS";
	public static final String charset = encoding;
	public static final String textCharset = encoding;
	/** The encoding of HTTP query texts. */
	public static final String CHARSET = "UTF-8";
	/** For CsvReader: the first line of the table holds the column names. */
	public static final int HEADER_KEYS = 1;

	// ---- whole resources

	/** All bytes of the stream; name is only for the error text. */
	public static byte[] readBytes(InputStream in, String name) throws IOException {
		if (in == null) {
			throw new IOException(name + ":file not found");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** The bytes of the resource, or null when the loader has no such resource. */
	public static byte[] readBytes(ResourceLoader loader, String path) {
		InputStream in = null;
		try {
			in = loader.openStream(path);
			return in == null ? null : readBytes(in, path);
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/** Reads the stream to its end into buffer from off; returns the length read. */
	public static int readInto(byte[] buffer, int off, InputStream in) throws IOException {
		int pos = off;
		int n;
		while (pos < buffer.length && (n = in.read(buffer, pos, buffer.length - pos)) > 0) {
			pos += n;
		}
		if (pos == buffer.length && in.read() >= 0) {
			throw new IOException("buffer too small");
		}
		return pos - off;
	}

	/** All bytes of a resource of the source; a missing one is an error. */
	public static byte[] open(ResourceLoader source, String path) throws IOException {
		return fetch(source, path);
	}

	/** Fetches the whole resource at url from the source. */
	public static byte[] fetch(ResourceLoader source, String url) throws IOException {
		InputStream in = source.openRequired(url);
		try {
			return readBytes(in, url);
		} finally {
			in.close();
		}
	}

	// ---- slices of a stored resource: a carrier image, the chunk, then the chunk's length

	/**
	 * Appends the chunk of one stored slice to out. A slice that fails to read or is shorter than
	 * its recorded length gives false.
	 */
	public static boolean readInto(String path, ChunkWriter out, DataInputStream in) {
		byte[] slice;
		try {
			slice = readBytes(in, path);
		} catch (IOException e) {
			return false;
		}
		if (slice.length < 4) {
			return false;
		}
		int end = slice.length - 4;
		int length = (slice[end] & 0xff) << 24 | (slice[end + 1] & 0xff) << 16 | (slice[end + 2] & 0xff) << 8 | (slice[end + 3] & 0xff);
		if (length < 0 || length > end) {
			return false;
		}
		out.write(slice, end - length, length);
		return true;
	}

	/** The chunk size that keeps a slice within limit bytes with the largest carrier image. */
	public static int sizeOf(String path, byte[][] carriers, int limit) {
		int largest = 0;
		for (int i = 0; i < carriers.length; i++) {
			if (carriers[i] != null) {
				largest = Math.max(largest, carriers[i].length);
			}
		}
		return limit - largest - 4;
	}

	/**
	 * Writes one slice to out: the carrier image (none when null), the next size bytes of data
	 * and their length. With verify, data that ends before size bytes is an error; without it the
	 * slice keeps what was read.
	 */
	public static void copyChunk(boolean verify, String path, ChunkWriter out, byte[] carrier, InputStream data, int size) throws IOException {
		if (carrier != null) {
			out.write(carrier, 0, carrier.length);
		}
		byte[] buf = new byte[4096];
		int copied = 0;
		int n;
		while (copied < size && (n = data.read(buf, 0, Math.min(buf.length, size - copied))) > 0) {
			out.write(buf, 0, n);
			copied += n;
		}
		if (verify && copied < size) {
			throw new EOFException(path + ":" + copied + "/" + size);
		}
		out.writeInt(copied);
	}

	/** The lines of a text resource; a missing resource gives no lines. */
	public static String[] readLines(ResourceLoader loader, String path) {
		byte[] data = readBytes(loader, path);
		if (data == null) {
			return new String[0];
		}
		String text;
		try {
			text = new String(data, encoding);
		} catch (UnsupportedEncodingException e) {
			text = new String(data);
		}
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static InputStreamReader openReader(InputStream in) throws UnsupportedEncodingException {
		return new InputStreamReader(in, encoding);
	}

	/**
	 * A table of count colours: the palette of a .bmp file, or count big-endian ints otherwise.
	 * Missing or short data gives null.
	 */
	public static int[] readIntTable(byte[] data, String path, int count) {
		if (data == null) {
			return null;
		}
		int[] table = new int[count];
		if (path.toLowerCase().endsWith(".bmp")) {
			// The palette follows the 14-byte file header and the info header, as BGRA entries.
			if (data.length < 18) {
				return null;
			}
			int at = 14 + (data[14] & 0xff | (data[15] & 0xff) << 8 | (data[16] & 0xff) << 16 | (data[17] & 0xff) << 24);
			if (at + count * 4 > data.length) {
				return null;
			}
			for (int i = 0; i < count; i++, at += 4) {
				table[i] = (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | 0xff000000;
			}
		} else {
			if (count * 4 > data.length) {
				return null;
			}
			for (int i = 0, at = 0; i < count; i++, at += 4) {
				table[i] = (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | (data[at + 3] & 0xff);
			}
		}
		return table;
	}

	public static int[] readIntTable(ResourceLoader loader, String path, int count) {
		return readIntTable(readBytes(loader, path), path, count);
	}

	// ---- numbers

	/** A little-endian int, as in BMP headers. */
	public static int readInt(InputStream in) throws IOException {
		return readShort(in) | readShort(in) << 16;
	}

	/** A little-endian unsigned short. */
	public static int readShort(InputStream in) throws IOException {
		int lo = in.read(), hi = in.read();
		if ((lo | hi) < 0) {
			throw new EOFException();
		}
		return lo | hi << 8;
	}

	public static void skipBytes(InputStream in, int count) throws IOException {
		while (count > 0) {
			long n = in.skip(count);
			if (n <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				n = 1;
			}
			count -= n;
		}
	}

	/** Writes count zero bytes. */
	public static void writePadding(DataOutputStream out, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			out.writeByte(0);
		}
	}

	// ---- tables

	/** A text with an unsigned short length in bytes before it. */
	public static String readString(DataInput in) {
		return PacketUtil.readString(in);
	}

	public static String readUtf(DataInput in) throws IOException {
		return in.readUTF();
	}

	/** Reads the tag that starts a table file; another tag is an error. */
	public static void checkHeader(DataInputStream in, String tag) throws IOException {
		byte[] expected = tag.getBytes(encoding);
		byte[] read = new byte[expected.length];
		in.readFully(read);
		if (!java.util.Arrays.equals(expected, read)) {
			throw new IOException("bad header, need " + tag);
		}
	}

	public static void checkMagic(DataInputStream in, String tag) throws IOException {
		checkHeader(in, tag);
	}

	public static void expectTag(DataInputStream in, String tag) throws IOException {
		checkHeader(in, tag);
	}

	/** As checkHeader, for scripts. */
	public static void writeText(InputStream in, String tag) throws IOException {
		checkHeader(new DataInputStream(in), tag);
	}

	/** Passes over count bytes of the stream, for scripts. */
	public static void writeInt(InputStream in, int count) throws IOException {
		skipBytes(in, count);
	}

	/** Reads the end marker that closes a table. */
	public static void closeSection(DataInputStream in) {
		PacketUtil.checkEndMarker(in);
	}

	/** Passes over a block of an int length and that many bytes. */
	public static void skipBlock(DataInputStream in) throws IOException {
		skipBytes(in, in.readInt());
	}

	// ---- closing

	public static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to do with a stream that will not close
			}
		}
	}

	public static void close(InputStream in) {
		closeQuietly(in);
	}

	// ---- paths

	/** The path with its extension replaced: "a/b.bmp" and ".txt" give "a/b.txt". */
	public static String replaceExtension(String path, String extension) {
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/')) {
			return path + extension;
		}
		return path.substring(0, dot) + extension;
	}

	/** The directory part with its slash: "map/a/b.csv" gives "map/a/". */
	public static String parentPath(String path) {
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	public static String basePathOf(String path) {
		return parentPath(path);
	}

	/** The name of a file without its extension: "S_boy.csv" gives "S_boy". */
	public static String readText(String fileName) {
		String name = fileName.substring(fileName.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}
}
