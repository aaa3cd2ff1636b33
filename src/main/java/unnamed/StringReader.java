package unnamed;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads the length-prefixed fields of the item and skill tables.
 */
public class StringReader extends PacketUtil {

	/** An optional block: a zero flag, then an int length and the bytes; length 0 gives null. */
	public static byte[] read(DataInput in) throws IOException {
		return readOptionalBytes(in);
	}

	/** An int length followed by that many bytes. */
	public static byte[] readBytes(DataInput in) throws IOException {
		return readByteArray(in);
	}
}
