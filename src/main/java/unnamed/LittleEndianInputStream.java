/*
 * Wraps an InputStream to read 16- and 32-bit values stored low byte first, passing every other
 * call straight to the wrapped stream.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianInputStream extends InputStream
{
    protected InputStream in;
    
    public LittleEndianInputStream(final InputStream in) {
        super();
        this.in = in;
    }
    
    /**
     * Returns -1 at end of stream instead of throwing, as InputStream.read does.
     */
    public int readUnsignedByte() throws IOException {
        return this.in.read();
    }
    
    @Override
    public int available() throws IOException {
        return this.in.available();
    }
    
    /**
     * Only the first byte is checked for end of stream; the bytes 0x34 then 0x12 give 0x1234.
     */
    public int readUnsignedShort() throws IOException {
        final int read;
        if ((read = this.in.read()) < 0) {
            throw new EOFException();
        }
        return read | this.in.read() << 8;
    }
    
    public int readLittleInt() throws IOException {
        final int read;
        if ((read = this.in.read()) < 0) {
            throw new EOFException();
        }
        // The bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678; the fourth byte lands in the sign bit,
        // so four bytes of 0xFF give -1.
        return read | this.in.read() << 8 | this.in.read() << 16 | this.in.read() << 24;
    }
    
    @Override
    public void close() throws IOException {
        this.in.close();
    }
    
    @Override
    public synchronized void mark(final int n) {
        this.in.mark(n);
    }
    
    @Override
    public boolean markSupported() {
        return this.in.markSupported();
    }
    
    @Override
    public int read() throws IOException {
        return this.in.read();
    }
    
    @Override
    public int read(final byte[] buffer) throws IOException {
        return this.in.read(buffer);
    }
    
    @Override
    public int read(final byte[] buffer, final int off, final int len) throws IOException {
        return this.in.read(buffer, off, len);
    }
    
    @Override
    public synchronized void reset() throws IOException {
        this.in.reset();
    }
    
    @Override
    public long skip(final long n) throws IOException {
        return this.in.skip(n);
    }
}
