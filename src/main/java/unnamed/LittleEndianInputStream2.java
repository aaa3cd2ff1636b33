/*
 * Reads little-endian shorts and ints straight from the byte window of a ByteArrayInputStream and
 * exposes the raw read position. ResourceArchive2 uses it to walk archive records and to window
 * entry data. Running short of bytes raises EOFException through sneakyThrow, so no throws clause
 * is needed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

class LittleEndianInputStream2 extends ByteArrayInputStream {

    public LittleEndianInputStream2(byte abyte0[], int i, int j) {
        super(abyte0, i, j);
    }

    /**
     * The position is an absolute index into the whole array, not relative to the window start.
     * ResourceArchive2 stores it as an entry's data offset for that reason.
     */
    int position()
    {
        return super.pos;
    }


    public long skipBytes(long l)
    {
        long l1 = skip(l);
        return l1;
    }

    /**
     * A read that returns fewer than j bytes, or -1 at the end, becomes EOFException instead of a
     * partial fill.
     */
    public void readFully(byte abyte0[], int i, int j)
    {
        if(read(abyte0, i, j) != j)
            throw sneakyThrow(new EOFException());
        else
            return;
    }


    public short readShort()
    {
        // count is the end of the window, so reads never pass the length given to the constructor.
        if(super.pos + 2 > super.count)
            throw sneakyThrow(new EOFException());
        // Low byte first: 0x34 then 0x12 gives 0x1234. Bytes 0xFF 0xFF give -1 here but 65535 from
        // readUnsignedShort.
        short word0 = (short)(super.buf[super.pos] & 255 | (super.buf[super.pos + 1] & 255) << 8);
        super.pos += 2;
        return word0;
    }

    public int readUnsignedShort()
    {
        if(super.pos + 2 > super.count)
            throw sneakyThrow(new EOFException());
        int i = super.buf[super.pos] & 255 | (super.buf[super.pos + 1] & 255) << 8;
        super.pos += 2;
        return i;
    }

    public int readInt()
    {
        if(super.pos + 4 > super.count)
            throw sneakyThrow(new EOFException());
        // Four bytes, lowest first. If the last byte has its top bit set, the result is negative.
        int i = super.buf[super.pos] & 255 | (super.buf[super.pos + 1] & 255) << 8 | (super.buf[super.pos + 2] & 255) << 16 | (super.buf[super.pos + 3] & 255) << 24;
        super.pos += 4;
        return i;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
    {
        throw (T) throwable;
    }
}
