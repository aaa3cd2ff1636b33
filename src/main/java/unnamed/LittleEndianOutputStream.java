/*
 * Wraps an OutputStream to write ints and shorts low byte first, the byte order
 * LittleEndianInputStream reads, and passes the plain write calls straight through.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class LittleEndianOutputStream extends OutputStream
{
    protected OutputStream out;
    
    public LittleEndianOutputStream(final OutputStream out) {
        super();
        this.out = out;
    }
    
    public void writeInt(final int n) throws IOException {
        // write(int) keeps only the low 8 bits, so 0x12345678 goes out as 0x78, 0x56, 0x34, 0x12.
        this.out.write(n);
        this.out.write(n >>> 8);
        this.out.write(n >>> 16);
        this.out.write(n >>> 24);
    }
    
    public void writeShort(final int n) throws IOException {
        // Bits above the low 16 are dropped.
        this.out.write(n);
        this.out.write(n >>> 8);
    }
    
    @Override
    public void close() throws IOException {
        this.out.close();
    }
    
    @Override
    public void write(final int n) throws IOException {
        this.out.write(n);
    }
    
    @Override
    public void write(final byte[] buffer) throws IOException {
        this.out.write(buffer);
    }
    
    @Override
    public void write(final byte[] buffer, final int off, final int len) throws IOException {
        this.out.write(buffer, off, len);
    }
}
