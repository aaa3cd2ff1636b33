package unnamed;

import java.io.IOException;

/**
 * A connection that a stream handler opened for a URI.
 */
public interface Connection {
	void close() throws IOException;
}
