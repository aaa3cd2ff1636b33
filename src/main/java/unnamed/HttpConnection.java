package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * An HTTP or HTTPS connection. Mode 1 reads, 2 writes, 3 does both; with timeouts, connecting
 * and reading give up after 15 seconds.
 */
public class HttpConnection implements Connection {
	private static final int TIMEOUT_MS = 15000;
	private final URLConnection connection;

	public HttpConnection(String url, int mode, boolean timeouts) throws IOException {
		connection = new URL(url).openConnection();
		connection.setDoInput((mode & 1) != 0);
		connection.setDoOutput((mode & 2) != 0);
		if (timeouts) {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
		}
	}

	/** Opens a connection to the URL with the timeouts set. */
	public static URLConnection open(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection;
	}

	@Override
	public void close() {
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).disconnect();
		}
	}
}
