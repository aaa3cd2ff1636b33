/*
 * Indexes a ZIP-format archive held in a byte array and serves its entries as in-memory streams.
 * Every data constructor funnels into parseArchive, which walks the records back to back and maps
 * each non-empty local entry name to its size, absolute data offset, compressed size and method.
 * openStream later opens a window on the same array at that offset and either copies or inflates
 * exactly size bytes. listEntries derives directory listings from the entry names. Parse errors
 * leave as IOException without being declared.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ResourceArchive2 extends FileSource {

    /**
     * data stays null and the table empty, so openStream returns null and listEntries adds
     * nothing.
     */
    public ResourceArchive2()
    {
        entries = new Hashtable();
    }

    /**
     * The stream is read once, using available() as the size. Any byte still readable afterwards
     * raises EOFException rather than being silently dropped.
     */
    public ResourceArchive2(InputStream inputstream, String name)
            throws IOException
    {
        byte bytes[] = new byte[inputstream.available()];
        inputstream.read(bytes);
        if(inputstream.read() >= 0)
            throw new EOFException();
        parseArchive(bytes, 0, bytes.length);
    }

    public ResourceArchive2(byte bytes[])
    {
        parseArchive(bytes, 0, bytes.length);
    }

    public ResourceArchive2(byte bytes[], int offset, int length)
    {
        parseArchive(bytes, offset, length);
    }

    /**
     * Gives the uncompressed size, or -1 when the name was not stored. Empty entries and
     * directories are never stored, so they also give -1.
     */
    public long getEntrySize(String name)
    {
        Object entry[] = (Object[])entries.get(name);
        if(entry == null)
            return -1L;
        else
            return ((Integer)entry[1]).intValue();
    }

    /**
     * Fills bs completely from the inflater and then requires the stream to be finished. For 100
     * bytes wanted and 60 produced, it throws "after eof err:40". If a byte remains after filling,
     * it throws "before eof err". An empty bs still gets the end check.
     */
    public static void readFully2(InflatingInputStream in, byte[] bs) throws IOException {
        int n = bs.length;
        int pos = 0;
        while (n - pos > 0) {
            int read = in.read(bs, pos, n - pos);
            if (read < 0) break;
            pos += read;
        }
        if (pos != n) throw new IOException("after eof err:" + (n - pos));
        if (in.read() >= 0) throw new IOException("before eof err");
    }

    /**
     * Records must fill the window exactly; reading past it throws EOFException from
     * LittleEndianInputStream2. The fields are assigned only after the walk succeeds, so a failed
     * parse sets none of them.
     */
    private void parseArchive(byte[] data, int offset, int length) {
        try {
            LittleEndianInputStream2 in = new LittleEndianInputStream2(data, offset, length);
            int headerTotal = 0;
            Hashtable table = new Hashtable(64);
            byte nameBytes[] = new byte[256];
            char nameChars[] = new char[nameBytes.length];
            int recordCount = 0;

            while(in.available() != 0) {
                int recordStart = in.position();
                // Every record must start with this signature; anything else stops the whole
                // parse.
                if (in.readUnsignedShort() != 19280)
                    throw new IOException("pk magic err");
                int ver = in.readUnsignedShort();
                if (ver == 1541) {
                    // end of central directory record
                    in.skipBytes(16L);
                    in.skipBytes(in.readUnsignedShort());
                } else {
                    if (ver != 513 && ver != 1027)
                        throw new IOException("uk pk ver:" + Integer.toHexString(ver));
                    // 513 marks a central directory entry, 1027 a local file header
                    boolean central = (ver == 513);
                    // A central entry carries one extra leading short compared with a local
                    // header.
                    if (central)
                        in.readShort();
                    in.readUnsignedShort();
                    // Entries with this flag bit are refused. The walk depends on this header's
                    // compressed size to skip past the data.
                    if ((in.readUnsignedShort() & 8) != 0)
                        throw new IOException("iregal option_3");
                    // Method 0 is stored and method 8 is deflate; only these two are accepted.
                    int method = in.readUnsignedShort();
                    if (method != 0 && method != 8)
                        throw new IOException("inv_comp_mode:" + method);
                    in.readInt();
                    in.readInt();
                    int compressedSize = in.readInt();
                    int size = in.readInt();
                    int nameLength = in.readUnsignedShort();
                    int extraLength = in.readUnsignedShort();
                    int commentLength = 0;
                    if (central) {
                        commentLength = in.readUnsignedShort();
                        in.readShort();
                        in.readShort();
                        in.readInt();
                        in.readInt();
                    }
                    // The name buffers grow to fit a long name and stay at that size for later
                    // records.
                    if (nameLength > nameBytes.length) {
                        nameBytes = new byte[nameLength];
                        nameChars = new char[nameLength];
                    }
                    in.readFully(nameBytes, 0, nameLength);
                    // Each byte becomes the char of the same value, so a multi-byte UTF-8 name
                    // turns into several chars.
                    for (int c = 0; c < nameLength; c++)
                        nameChars[c] = (char) (nameBytes[c] & 0xff);

                    String name = new String(nameChars, 0, nameLength);
                    AssetReader.skipBytes(in, extraLength);
                    int headerLength = in.position() - recordStart;
                    // Only local headers with data are indexed, at the current absolute position.
                    // Central entries are parsed only to be skipped. A later entry with the same
                    // name replaces an earlier one in the table.
                    if (!central && size > 0) {
                        if (compressedSize < 0 || compressedSize > in.available())
                            throw new IOException("inv comp size:" + compressedSize);
                        table.put(name, newEntryInfo(name, size, in.position(), compressedSize, method));
                    }
                    // Local data is skipped here. Only central entries have a comment; for local
                    // headers commentLength stays 0.
                    if (!central)
                        AssetReader.skipBytes(in, compressedSize);
                    AssetReader.skipBytes(in, commentLength);
                    headerTotal += headerLength;
                }
                recordCount++;
            }
            entries = table;
            this.data = data;
            this.offset = offset;
            this.length = length;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private Object[] newEntryInfo(String name, int size, int dataOffset, int compressedSize, int method)
    {
        return (new Object[]{
                name, new Integer(size), new Integer(dataOffset), new Integer(compressedSize), new Integer(method)
        });
    }

    @Override
    public InputStream openStream(String name) throws IOException {
        // Returns null for unknown names. Otherwise the whole entry is decoded into memory before
        // the stream is returned.
        InputStream stream;
        Object entry[] = (Object[])entries.get(name);
        if(entry == null) {
            stream = null;
        } else {
            int size = ((Integer)entry[1]).intValue();
            int dataOffset = ((Integer)entry[2]).intValue();
            int compressedSize = ((Integer)entry[3]).intValue();
            int method = ((Integer)entry[4]).intValue();

            // Window over only this entry's stored bytes; dataOffset is absolute in data.
            LittleEndianInputStream2 in = new LittleEndianInputStream2(data, dataOffset, compressedSize);
            byte bytes[] = new byte[size];
            // Method 0 copies the bytes directly. Any other method goes through InflatingInputStream, and readFully2
            // must yield exactly size bytes.
            if(method == 0)
                new DataInputStream(in).readFully(bytes);
            else
                readFully2(new InflatingInputStream(in, true, compressedSize), bytes);
            stream = new ByteArrayInputStream(bytes);
        }
        return stream;
    }

    @Override
    public void listEntries(Vector vector, String dir)
    {
        // Adds the immediate children of directory dir. For dir "a" and key "a/b/c" it adds "b".
        // Duplicates and the empty segment of a key like "a/" are skipped.
        if(dir.length() > 0 && !dir.endsWith("/"))
            dir = dir + "/";
        int prefixLength = dir.length();
        for(Enumeration enumeration = entries.keys(); enumeration.hasMoreElements();) {
            String key = (String)enumeration.nextElement();
            // With an empty dir every key matches, and its first segment is added: key "a/b" adds
            // "a".
            if(key.startsWith(dir)) {
                int end = key.indexOf('/', prefixLength);
                if(end < 0)
                    end = key.length();
                key = key.substring(prefixLength, end);
                if(key.length() != 0 && !vector.contains(key))
                    vector.addElement(key);
            }
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
    {
        throw (T) throwable;
    }

    /**
     * The array is kept by reference, not copied, and openStream reads entries from it later.
     */
    public byte[] data;
    public int offset;
    public int length;
    private Hashtable entries;

}
