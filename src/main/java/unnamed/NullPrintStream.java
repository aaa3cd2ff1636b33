/*
 * Print stream whose output is lost, because every byte reaches a stream that ignores it.
 */
package unnamed;

import java.io.PrintStream;

public class NullPrintStream extends PrintStream {

    public NullPrintStream() {
        super(new NullOutputStream());
    }
}
