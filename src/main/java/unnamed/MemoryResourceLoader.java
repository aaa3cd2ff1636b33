package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Resource names map to byte arrays held in memory.
 */
public class MemoryResourceLoader extends ResourceLoader
{
    final Hashtable entries;
    
    public MemoryResourceLoader() {
        this.entries = new Hashtable();
    }
    
    public void put(final String name, final byte[] data) {
        // No data (a file the cache does not hold) leaves the name to the other loaders.
        if (data != null) {
            this.entries.put(name, data);
        }
    }
    
    @Override
    public InputStream openStream(final String name) {
        final byte[] data = (byte[])this.entries.get(name);
        // Every call gets a fresh stream over the stored array; a missing name gives null.
        return (data != null) ? new ByteArrayInputStream(data) : null;
    }
    
    @Override
    public void listEntries(final Vector vector, String dir) {
        // The trailing slash keeps "a" from matching keys under "ab/".
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        final int length = dir.length();
        final Enumeration<String> keys = this.entries.keys();
        while (keys.hasMoreElements()) {
            final String key = keys.nextElement();
            if (key.startsWith(dir)) {
                // 47 is '/'. Adds the next path segment once per key, so "a/b/c" and "a/b/d"
                // listed under "a" give "b" twice. A key with no further '/' adds its own name.
                final int slash = key.indexOf(47, length);
                vector.addElement(key.substring(length, (slash < 0) ? key.length() : slash));
            }
        }
    }
}
