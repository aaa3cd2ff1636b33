package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Resource loader over an in-memory archive. Each entry maps a name to {name, size, data offset,
 * compressed size, method}.
 */
public class ResourceArchive2 extends FileSource {

    public ResourceArchive2()
    {
        entries = new Hashtable();
    }

    public ResourceArchive2(InputStream inputstream, String s)
            throws IOException
    {
        // available() is taken as the whole stream length. A byte still readable afterwards throws
        // EOFException instead of parsing a partial copy.
        byte abyte0[] = new byte[inputstream.available()];
        inputstream.read(abyte0);
        if(inputstream.read() >= 0)
            throw new EOFException();
        parseArchive(abyte0, 0, abyte0.length);
    }

    public ResourceArchive2(byte abyte0[])
    {
        parseArchive(abyte0, 0, abyte0.length);
    }

    public ResourceArchive2(byte abyte0[], int i, int j)
    {
        parseArchive(abyte0, i, j);
    }

    /**
     * Returns -1 when the name is not in the archive.
     */
    public long getEntrySize(String s)
    {
        Object aobj[] = (Object[])entries.get(s);
        if(aobj == null)
            return -1L;
        else
            return ((Integer)aobj[1]).intValue();
    }

    /**
     * Fills bs exactly and then requires the stream to be at its end. A shortfall reports the
     * missing count, and one extra byte is also an error.
     */
    public static void readFully2(InflatingInputStream in, byte[] bs) throws IOException {
        int n = bs.length;
        int pos = 0;
        while (n - pos > 0) {
            int read = in.read(bs, pos, n - pos);
            // A negative read stops the loop, so the check below can report how many bytes were
            // missing.
            if (read < 0) break;
            pos += read;
        }
        if (pos != n) throw new IOException("after eof err:" + (n - pos));
        if (in.read() >= 0) throw new IOException("before eof err");
    }

    /**
     * Walks records until the slice is used up. The entry table and data fields are replaced only
     * after every record parsed, so a failure keeps the previous state.
     */
    private void parseArchive(byte[] data, int i, int j) {
        try {
            LittleEndianInputStream2 littleendianinputstream = new LittleEndianInputStream2(data, i, j);
            int headerTotal = 0;
            Hashtable hashtable = new Hashtable(64);
            byte abyte0[] = new byte[256];
            char ac[] = new char[abyte0.length];
            int k = 0;

            while(littleendianinputstream.available() != 0) {
                // Start of the record, used below to measure the header length.
                int l2 = littleendianinputstream.position();
                // Every record must begin with this two-byte signature, or parsing stops.
                if (littleendianinputstream.readUnsignedShort() != 19280)
                    throw new IOException("pk magic err");
                int ver = littleendianinputstream.readUnsignedShort();
                if (ver == 1541) {
                    // end of central directory record
                    littleendianinputstream.skipBytes(16L);
                    littleendianinputstream.skipBytes((long)littleendianinputstream.readUnsignedShort());
                } else {
                    if (ver != 513 && ver != 1027)
                        throw new IOException("uk pk ver:" + Integer.toHexString(ver));
                    // 513 marks a central directory entry, 1027 a local file header
                    boolean flag = (ver == 513);
                    // Central directory entries carry one extra leading short, which is skipped
                    // here.
                    if (flag)
                        littleendianinputstream.readShort();
                    littleendianinputstream.readUnsignedShort();
                    // In ZIP, bit 3 means the sizes follow the data. They are refused because
                    // entries are located and skipped using the sizes read below.
                    if ((littleendianinputstream.readUnsignedShort() & 8) != 0)
                        throw new IOException("iregal option_3");
                    int method = littleendianinputstream.readUnsignedShort();
                    // Only ZIP method 0 (stored) and method 8 are accepted.
                    if (method != 0 && method != 8)
                        throw new IOException("inv_comp_mode:" + method);
                    littleendianinputstream.readInt();
                    littleendianinputstream.readInt();
                    int compressedSize = littleendianinputstream.readInt();
                    int size = littleendianinputstream.readInt();
                    int nameLength = littleendianinputstream.readUnsignedShort();
                    int extraLength = littleendianinputstream.readUnsignedShort();
                    int commentLength = 0;
                    if (flag) {
                        commentLength = littleendianinputstream.readUnsignedShort();
                        littleendianinputstream.readShort();
                        littleendianinputstream.readShort();
                        littleendianinputstream.readInt();
                        littleendianinputstream.readInt();
                    }
                    // The name buffer starts at 256 bytes, grows to fit a longer name and never
                    // shrinks.
                    if (nameLength > abyte0.length) {
                        abyte0 = new byte[nameLength];
                        ac = new char[nameLength];
                    }
                    littleendianinputstream.readFully(abyte0, 0, nameLength);
                    for (int k5 = 0; k5 < nameLength; k5++)
                        ac[k5] = (char) (abyte0[k5] & 0xff);

                    String s1 = new String(ac, 0, nameLength);
                    AssetReader.skipBytes(littleendianinputstream, extraLength);
                    int headerLength = littleendianinputstream.position() - l2;
                    // Only local headers with a nonzero size become entries, so empty files and
                    // directories are not listed. Central entries just advance past their name,
                    // extra field and comment.
                    if (!flag && size > 0) {
                        // Keeps offset plus compressed size inside the slice, so openStream never
                        // reads past it.
                        if (compressedSize < 0 || compressedSize > littleendianinputstream.available())
                            throw new IOException("inv comp size:" + compressedSize);
                        // position() is an absolute index into data, because the stream shares the
                        // array; openStream relies on this.
                        hashtable.put(s1, newEntryInfo(s1, size, littleendianinputstream.position(), compressedSize, method));
                    }
                    if (!flag)
                        AssetReader.skipBytes(littleendianinputstream, compressedSize);
                    AssetReader.skipBytes(littleendianinputstream, commentLength);
                    headerTotal += headerLength;
                }
                k++;
            }
            entries = hashtable;
            this.data = data;
            offset = i;
            length = j;
        } catch (IOException e) {
            // Lets the IOException leave the constructors, which do not declare it.
            throw sneakyThrow(e);
        }
    }

    private Object[] newEntryInfo(String s, int i, int j, int k, int l)
    {
        return (new Object[]{
                s, new Integer(i), new Integer(j), new Integer(k), new Integer(l)
        });
    }

    @Override
    public InputStream openStream(String s) throws IOException {
        InputStream inputstream;
        Object aobj[] = (Object[])entries.get(s);
        if(aobj == null) {
            inputstream = null;
        } else {
            int i = ((Integer)aobj[1]).intValue();
            int j = ((Integer)aobj[2]).intValue();
            int l = ((Integer)aobj[3]).intValue();
            int k = ((Integer)aobj[4]).intValue();

            // Window over only this entry's stored bytes; j is absolute in data.
            LittleEndianInputStream2 littleendianinputstream = new LittleEndianInputStream2(data, j, l);
            byte abyte0[] = new byte[i];
            // Method 0 copies the bytes directly. Any other method goes through InflatingInputStream, and readFully2
            // must yield exactly size bytes.
            if(k == 0)
                new DataInputStream(littleendianinputstream).readFully(abyte0);
            else
                readFully2(new InflatingInputStream(littleendianinputstream, true, l), abyte0);
            // Each call returns a new copy. Unknown names return null.
            inputstream = new ByteArrayInputStream(abyte0);
        }
        return inputstream;
    }

    @Override
    public void listEntries(Vector vector, String s)
    {
        // Adds the immediate children of directory s. For s "a" and key "a/b/c" it adds "b".
        // Duplicates and the empty segment of a key like "a/" are skipped.
        if(s.length() > 0 && !s.endsWith("/"))
            s = s + "/";
        int l = s.length();
        for(Enumeration enumeration = entries.keys(); enumeration.hasMoreElements();) {
            String s1 = (String)enumeration.nextElement();
            if(s1.startsWith(s)) {
                int i = s1.indexOf('/', l);
                if(i < 0)
                    i = s1.length();
                s1 = s1.substring(l, i);
                if(s1.length() != 0 && !vector.contains(s1))
                    vector.addElement(s1);
            }
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
    {
        throw (T) throwable;
    }

    public byte[] data;
    public int offset;
    public int length;
    private Hashtable entries;

}
