package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Opens connections and streams by URL: http and https give an HttpRequest, other schemes
 * (scratchpad and the system's own) go to the system's stream handler.
 */
public class ConnectionFactory
{
    /**
     * mode 1 reads, 2 writes, 3 does both; any mode may send a body over HTTP.
     */
    public static HttpRequest open(final String url, final int mode, final boolean timeouts) throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return new HttpRequest(url, timeouts);
        }
        throw new IOException("inv_uri:" + url);
    }

    public static DataInputStream openDataInputStream(final String url) throws IOException {
        return AndroidDojaSystem.getInstance().streamHandler.openDataInput(url);
    }

    public static DataOutputStream openDataOutputStream(final String url) throws IOException {
        return AndroidDojaSystem.getInstance().streamHandler.openDataOutput(url);
    }
}
