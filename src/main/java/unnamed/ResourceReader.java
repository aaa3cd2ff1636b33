package unnamed;

import java.io.IOException;

/**
 * Reads whole files from a source.
 */
public class ResourceReader
{
    /**
     * Fails when the file does not exist.
     */
    public static byte[] read(final String name, final FileSource source) throws IOException {
        return source.load(name);
    }
}
