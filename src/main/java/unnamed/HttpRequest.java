/*
 * Collects a method, headers and an optional body in memory, then connect opens an
 * HttpURLConnection, copies them in, sends the body and reads the status. The header, length, date
 * and stream accessors give real values only after connect; before it they return null, -1, 0 or
 * throw. A status other than 200 is stored before ServerException is thrown, so a caller catching
 * it can still read the code and the error body.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * One HTTP exchange. Method, headers and body are collected first; connect sends them all and
 * reads the status, after which the response can be read.
 */
public class HttpRequest
{
    final String url;
    final boolean timeouts;
    String method = "GET";
    /**
     * A header set twice under names differing only in case keeps the last value, and headers go
     * out in sorted name order.
     */
    final Map headers = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    /**
     * Stays null until openOutputStream is called; connect uses that to decide whether to enable
     * output and send a body.
     */
    ByteArrayOutputStream body;
    HttpURLConnection connection;
    /**
     * -1 until connect reads a status; openInputStream tests it against 400.
     */
    int responseCode = -1;
    String responseMessage;

    /**
     * With timeouts, connecting and reading give up after 30 seconds each.
     */
    public HttpRequest(final String url, final boolean timeouts) {
        this.url = url;
        this.timeouts = timeouts;
    }

    public void setRequestMethod(final String method) {
        this.method = method;
    }

    public void setRequestProperty(final String name, final String value) {
        this.headers.put(name, value);
    }

    /**
     * A null value leaves the header out.
     */
    public void setHeader(final String name, final String value) {
        if (value != null) {
            this.headers.put(name, value);
        }
    }

    /**
     * The body sent by connect.
     */
    public OutputStream openOutputStream() {
        // Repeated calls hand out the same buffer, so writes accumulate into one body.
        if (this.body == null) {
            this.body = new ByteArrayOutputStream();
        }
        return this.body;
    }

    /**
     * Sends the request and reads the status. A status other than 200 throws ServerException after
     * the status is stored: code 9 for 503 (busy), code 10 otherwise.
     */
    public void connect() {
        try {
            this.connection = (HttpURLConnection)new URL(this.url).openConnection();
            if (this.timeouts) {
                this.connection.setConnectTimeout(30000);
                this.connection.setReadTimeout(30000);
            }
            this.connection.setRequestMethod(this.method);
            // Headers are set before getOutputStream or getResponseCode, since the connection
            // refuses new request properties once connected.
            for (final Object name : this.headers.keySet()) {
                this.connection.setRequestProperty((String)name, (String)this.headers.get(name));
            }
            if (this.body != null) {
                this.connection.setDoOutput(true);
                final OutputStream out = this.connection.getOutputStream();
                try {
                    this.body.writeTo(out);
                }
                finally {
                    // Closing finishes the body before the status is read.
                    out.close();
                }
            }
            this.responseCode = this.connection.getResponseCode();
            this.responseMessage = this.connection.getResponseMessage();
            if (this.responseCode != 200) {
                // A 503 gives code 9, while 404 or 302 gives 10; responseCode and responseMessage
                // are already set.
                throw new ServerException((this.responseCode == 503) ? 9 : 10);
            }
        }
        catch (IOException e) {
            // The checked IOException escapes unchanged and undeclared, not wrapped, so callers
            // may still catch IOException.
            throw HttpRequest.<RuntimeException>sneakyThrow(e);
        }
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public String getResponseMessage() {
        return this.responseMessage;
    }

    public String getHeaderField(final String name) {
        return (this.connection != null) ? this.connection.getHeaderField(name) : null;
    }

    public long getLength() {
        // Also -1 when the server sends no Content-Length.
        return (this.connection != null) ? this.connection.getContentLengthLong() : -1L;
    }

    public long getLastModified() {
        return (this.connection != null) ? this.connection.getLastModified() : 0L;
    }

    /**
     * The response body; an error status gives the error body.
     */
    public InputStream openInputStream() throws IOException {
        if (this.connection == null) {
            throw new IOException("not connected: " + this.url);
        }
        // For 400 and above getInputStream throws, so the error body is read instead;
        // getErrorStream returns null when there is none.
        return (this.responseCode >= 400) ? this.connection.getErrorStream() : this.connection.getInputStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(this.openInputStream());
    }

    public void disconnect() {
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }

    public void close() {
        this.disconnect();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Through erasure the cast checks nothing, so the Throwable is thrown as it is while
        // callers see only an unchecked type.
        throw (T)thrown;
    }
}
