/*
 * Writes an int and a short through LittleEndianOutputStream into memory, then reads them back
 * with LittleEndianInputStream and checks both values and the stream's end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LittleEndianStreamTest {

	@Test
	public void writtenIntsAndShortsReadBackLowByteFirst() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		LittleEndianOutputStream out = new LittleEndianOutputStream(bytes);
		out.writeInt(0x12345678);
		out.writeShort(0xBEEF);
		out.close();
		byte[] data = bytes.toByteArray();
		// Low byte first, 0x12345678 starts with 0x78; the mask turns the signed byte into 0..255
		// before comparing.
		assertEquals(0x78, data[0] & 0xff);
		LittleEndianInputStream in = new LittleEndianInputStream(new ByteArrayInputStream(data));
		assertEquals(0x12345678, in.readLittleInt());
		assertEquals(0xBEEF, in.readUnsignedShort());
		// Four bytes of int and two of short are all that was written, so the next read finds the
		// end.
		assertEquals(-1, in.read());
	}
}
