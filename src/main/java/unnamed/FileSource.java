package unnamed;

import java.io.IOException;

/**
 * A resource loader that serves the game's files: the bundled files, a server, or several of
 * these in turn. current is the source the game reads its data from, root the bundled files.
 */
public abstract class FileSource extends ResourceLoader
{
    public static FileSource current;
    public static FileSource root = DefaultFileSource.instance;

    public static FileSource getRoot() {
        return root;
    }

    /**
     * The whole file; fails when it does not exist.
     */
    public byte[] load(final String name) throws IOException {
        return this.readRequired(new String[] { name })[0];
    }
}
