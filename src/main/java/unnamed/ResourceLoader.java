/*
 * Abstract source of named resource streams and directory listings, reached through a static
 * instance; subclasses supply openStream and listEntries, and every other method builds on those
 * two. A null stream from openStream means the name is absent. readAll and exists treat that as a
 * normal result, while readRequired, openRequired and openDataStream turn it into an IOException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import lombok.SneakyThrows;

public abstract class ResourceLoader
{
    public static ResourceLoader instance;
    
    public static ResourceLoader getInstance() {
        return ResourceLoader.instance;
    }
    
    public abstract void listEntries(final Vector p0, final String p1);
    
    public abstract InputStream openStream(final String p0) throws IOException;
    
    public byte[][] readAll(final String[] names) throws IOException {
        final byte[][] data = new byte[names.length][];
        for (int i = 0; i < names.length; ++i) {
            if (names[i] != null) {
                // Null names are skipped, and a name with no stream leaves its slot null.
                final InputStream stream = this.openStream(names[i]);
                if (stream != null) {
                    try {
                        data[i] = AssetReader.readBytes(stream, names[i]);
                    }
                    finally {
                        // Runs even when readBytes throws, so the stream is closed either way.
                        stream.close();
                    }
                }
            }
        }
        return data;
    }
    
    public final byte[][] readRequired(final String[] names) throws IOException {
        final byte[][] data = this.readAll(names);
        for (int i = 0; i < names.length; ++i) {
            // Fails on the first missing slot in array order, so later misses go unreported; a
            // null name also ends up here.
            if (data[i] == null) {
                throw new IOException("fileNotFound " + names[i]);
            }
        }
        return data;
    }
    
    @SneakyThrows
    public InputStream openRequired(final String name) {
        final InputStream stream = this.openStream(name);
        if (stream == null) {
            throw new IOException(name + ":file not found");
        }
        return stream;
    }
    
    public final String[] listArray(final String name) {
        final Vector<String> vector = new Vector<String>();
        this.listEntries(vector, name);
        final String[] entries = new String[vector.size()];
        vector.copyInto(entries);
        return entries;
    }
    
    public final Vector listVector(final String name) {
        final Vector<String> vector = new Vector<String>();
        this.listEntries(vector, name);
        return vector;
    }
    
    public boolean exists(final String name) throws IOException {
        // An IOException from openStream propagates instead of counting as absent.
        final InputStream stream = this.openStream(name);
        if (stream == null) {
            return false;
        }
        stream.close();
        return true;
    }
    
    public DataInputStream openDataStream(final String name) {
        return new DataInputStream(this.openRequired(name));
    }
}
