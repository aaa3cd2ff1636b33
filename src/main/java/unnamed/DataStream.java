package unnamed;

import java.io.InputStream;

/**
 * The stream that reads a DataResource.
 */
public abstract class DataStream extends InputStream {
}
