package unnamed;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * Reads a text line by line.
 */
public class LineReader extends BufferedReader {

	public LineReader(Reader in) {
		super(in);
	}
}
