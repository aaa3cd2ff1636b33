package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import lombok.SneakyThrows;

/**
 * Stream and byte helpers of the stores: copying, reading whole resources, inflating, and the
 * little-endian ints of BMP headers.
 */
public class StreamUtil {

	/** The encoding of texts in the data. */
	public static final String ENCODING = AssetReader.encoding;

	/** The bytes of a resource; a missing one is an error. */
	@SneakyThrows
	public static byte[] readResource(ResourceLoader loader, String name) {
		return AssetReader.fetch(loader, name);
	}

	public static byte[] readBytes(ResourceLoader loader, String name) throws IOException {
		return readResource(loader, name);
	}

	/** Copies everything left in in to out. */
	public static void copy(OutputStream out, InputStream in) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	public static void closeQuietly(InputStream in) {
		AssetReader.closeQuietly(in);
	}

	/** The inflated data: gzip data when it starts with the gzip magic, zlib data otherwise. */
	public static InputStream decompress(ByteArrayInputStream in) throws IOException {
		in.mark(2);
		int b0 = in.read(), b1 = in.read();
		in.reset();
		if (b0 == 0x1f && b1 == 0x8b) {
			return new GZIPInputStream(in);
		}
		return new InflaterInputStream(in);
	}

	/** The little-endian int at offset. */
	public static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
				| (data[offset + 3] & 0xff) << 24;
	}

	/** Writes value as a little-endian int at offset. */
	public static void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
		data[offset + 2] = (byte) (value >> 16);
		data[offset + 3] = (byte) (value >> 24);
	}
}
