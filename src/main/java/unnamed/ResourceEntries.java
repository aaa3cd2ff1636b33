package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes resource entries from data.
 */
public class ResourceEntries {
	/**
	 * Reads the stream to its end; the entry is not stored until load.
	 */
	public static ResourceEntry fromBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		return new ResourceEntry(out.toByteArray());
	}
}
