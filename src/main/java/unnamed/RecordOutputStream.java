/*
 * Wraps the output stream of a record file handle so that closing the stream also closes the
 * handle, while every write and flush goes straight to the handle's stream.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

class RecordOutputStream extends OutputStream
{
    OutputStream stream;
    FileHandle record;

    public RecordOutputStream(FileHandle handle) throws FileNotFoundException, StorageException, ServerException {
        this.stream = handle.openOutputStream();
        this.record = handle;
    }

    public void close() throws IOException {
        this.stream.close();
        // Clearing record after the first close means a second close reaches the stream again but
        // never closes the handle twice.
        if (this.record != null) {
            this.record.close();
            this.record = null;
        }
    }

    public void flush() throws IOException {
        this.stream.flush();
    }

    public void write(int b) throws IOException {
        this.stream.write(b);
    }

    public void write(byte[] b) throws IOException {
        this.stream.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        this.stream.write(b, off, len);
    }
}
