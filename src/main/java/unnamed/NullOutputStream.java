/*
 * Output stream that drops every byte passed to write.
 */
package unnamed;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

	@Override
	public void write(int b) {
		// ignore
	}
}
