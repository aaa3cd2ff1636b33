/*
 * Checks that ItemSaveData fills its ids one server chunk at a time, up to the slots in the
 * player's bag. Here the bag holds one stack with three slots, and a chunk past those slots is
 * refused with an IOException that leaves the ids as they were.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's saved item list, which the server sends back in chunks of id 1035. */
@RunWith(RobolectricTestRunner.class)
public class SaveRecordsTest {

	@Test
	public void itemListFillsTheBagsSlotsChunkByChunkAndRefusesAChunkPastThem() throws IOException {
		// A session and a fresh PlayerData holding the three-slot stack are set up before init.
		new TuusinManager(0);
		PlayerData.instance = new PlayerData();
		ItemStack stack = new ItemStack(new ItemDef());
		stack.slots = new Slot[] { new Slot(stack), new Slot(stack), new Slot(stack) };
		PlayerData.instance.container.addItem(stack);
		ItemSaveData items = new ItemSaveData();
		items.init();
		assertFalse(items.isFree());

		// read returns true while slots remain: 2 of 3 are filled after this chunk, and the next
		// chunk fills the third and returns false.
		assertTrue("more entries are due", items.read(chunk(11, 12)));
		assertFalse("every slot is filled", items.read(chunk(13)));
		assertArrayEquals(new int[] { 11, 12, 13 }, items.ids);
		try {
			items.read(chunk(14));
			fail("a chunk past the bag's slots was taken");
		} catch (IOException e) {
			assertArrayEquals(new int[] { 11, 12, 13 }, items.ids);
		}
	}

	/** A 1035 chunk as the server sends it: status byte, count, then id, name, flag and level each. */
	private static DataInputStream chunk(int... ids) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The chunk id 1035 comes first, then status 0 and the entry count as a short; an end
		// marker closes the chunk.
		PacketUtil.writeChunkId(out, 1035);
		out.writeByte(0);
		out.writeShort(ids.length);
		for (int id : ids) {
			out.writeInt(id);
			PacketUtil.writeString(out, "item" + id);
			out.writeByte(1);
			out.writeByte(2);
		}
		PacketUtil.writeEndMarker(out);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}
}
