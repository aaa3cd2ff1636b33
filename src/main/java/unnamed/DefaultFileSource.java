package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The files bundled with the application, under the system's data path. Archives mounted on top
 * are searched first, the last mounted first.
 */
public class DefaultFileSource extends FileSource
{
    public static final DefaultFileSource instance = new DefaultFileSource();
    static final Vector mounts = new Vector();

    static {
        // Covers this class being set up before FileSource, whose root is then still null.
        FileSource.root = instance;
    }

    /**
     * Mounts the archive with the given bundled file name. A missing archive fails unless optional
     * is true.
     */
    public static void mount(final String name, final boolean optional) throws IOException {
        final InputStream stream = instance.openBase(name);
        if (stream == null) {
            if (optional) {
                return;
            }
            throw new IOException(name + ":file not found");
        }
        try {
            mounts.insertElementAt(new ResourceArchive2(stream, name), 0);
        }
        finally {
            stream.close();
        }
    }

    @Override
    public InputStream openStream(final String name) throws IOException {
        for (int i = 0; i < mounts.size(); ++i) {
            final InputStream stream = ((ResourceLoader)mounts.elementAt(i)).openStream(name);
            if (stream != null) {
                return stream;
            }
        }
        return this.openBase(name);
    }

    InputStream openBase(final String name) throws IOException {
        final File file = new File(DojaSystem.instance.dataPath + name);
        return file.isFile() ? new FileInputStream(file) : null;
    }

    /**
     * Each name once, from the mounted archives and the data path.
     */
    @Override
    public void listEntries(final Vector vector, final String dir) {
        final Vector names = new Vector();
        for (int i = 0; i < mounts.size(); ++i) {
            ((ResourceLoader)mounts.elementAt(i)).listEntries(names, dir);
        }
        final String[] files = new File(DojaSystem.instance.dataPath + dir).list();
        if (files != null) {
            for (int i = 0; i < files.length; ++i) {
                names.addElement(files[i]);
            }
        }
        for (int i = 0; i < names.size(); ++i) {
            if (!vector.contains(names.elementAt(i))) {
                vector.addElement(names.elementAt(i));
            }
        }
    }
}
