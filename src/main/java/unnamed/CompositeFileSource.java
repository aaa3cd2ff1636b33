/*
 * Chains ResourceLoader sources behind one FileSource: openStream returns the first non-null
 * stream in array order, or null, and listEntries merges all listings without repeats. The verbose
 * flag prints which source index and class served each name.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Several sources searched in order; the first that has a file serves it.
 */
public class CompositeFileSource extends FileSource
{
    /** Logs which source served each file. */
    public static boolean verbose;
    final ResourceLoader[] sources;

    public CompositeFileSource(final ResourceLoader[] sources) {
        this.sources = sources;
    }

    @Override
    public InputStream openStream(final String name) throws IOException {
        for (int i = 0; i < this.sources.length; ++i) {
            // Null means this source lacks the name; an IOException from any source ends the whole
            // search.
            final InputStream stream = this.sources[i].openStream(name);
            if (stream != null) {
                if (verbose) {
                    System.out.println(name + " <- " + i + ":" + this.sources[i].getClass().getName());
                }
                return stream;
            }
        }
        if (verbose) {
            System.out.println(name + " <- not found");
        }
        return null;
    }

    /**
     * Each name once, in source order.
     */
    @Override
    public void listEntries(final Vector vector, final String dir) {
        final Vector names = new Vector();
        for (int i = 0; i < this.sources.length; ++i) {
            this.sources[i].listEntries(names, dir);
        }
        // Checking the caller's vector also skips names it already held before this call.
        for (int i = 0; i < names.size(); ++i) {
            if (!vector.contains(names.elementAt(i))) {
                vector.addElement(names.elementAt(i));
            }
        }
    }
}
