package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Files on a server, fetched by name below a base URL. The key goes with every request as the
 * query, so the server can check it. shared is the source that downloads use.
 */
public class UrlFileSource extends FileSource
{
    public static FileSource shared;
    final String baseUrl;
    final String key;

    public UrlFileSource(final String baseUrl, final String key) {
        this.baseUrl = baseUrl;
        this.key = key;
    }

    /**
     * The whole file is read before it is returned; a file the server does not have gives null.
     */
    @Override
    public InputStream openStream(final String name) throws IOException {
        final HttpRequest request = ScratchpadStore.openConnectionWithRetry(this.baseUrl + name + ((this.key != null) ? ("?" + this.key) : ""));
        if (request == null) {
            return null;
        }
        try {
            return new ByteArrayInputStream(ScratchpadStore.readResponseBody(request));
        }
        finally {
            request.close();
        }
    }

    /**
     * A server gives no listing, so nothing is added.
     */
    @Override
    public void listEntries(final Vector vector, final String dir) {
    }
}
