package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Inflates gzip data of a known size, as a server sends it for X-Content-Encoding gzip; with
 * nowrap the data is raw deflate data without the gzip header.
 */
public class GzipInputStream extends InflatingInputStream {
	public GzipInputStream(InputStream in, boolean nowrap, int size) throws IOException {
		super(nowrap ? new InflaterInputStream(in, new Inflater(true), 4096) : new GZIPInputStream(in), size);
	}
}
