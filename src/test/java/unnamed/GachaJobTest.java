/*
 * Tests GachaTable's load, lookup and draw steps against gacha files built in memory. master and
 * prizes write the binary files that load reads, and answerLookups fills every item lookup that
 * load and the draws queue, so that flushItems can make those items visible. A draw is tested by
 * queueing command 54 with startGacha and then feeding a reply frame to
 * CommandBuffer.replayCommands, which routes the slots to readSlots. isFinished is false as long
 * as any queued lookup has no answer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gacha as GachaMenu runs it: GachaTable.load reads gacha/gacha_mst.bin and one prize file per
 * entry, the item lookups it queues are answered, startGacha sends command 54 and the server's
 * reply (CommandBuffer.replayCommands, op 54) fills the drawn slots through readSlots. Claiming a
 * slot shows a dialog, so the tests stop before it.
 */
@RunWith(RobolectricTestRunner.class)
public class GachaJobTest {
	/**
	 * A new loader per test, so a file that one test leaves out is really missing.
	 */
	private MemoryResourceLoader files;

	/**
	 * A 2-byte length and then one byte per char, so the length always equals the number of bytes
	 * written.
	 */
	static void string(DataOutputStream out, String text) throws Exception {
		out.writeShort(text.length());
		out.writeBytes(text);
	}

	/** gacha_mst.bin at the given format version; each entry {id, tier, price, limit, reward}, prize file "p" + id. */
	static byte[] master(int version, int[]... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("GACHA");
		out.writeInt(version);
		out.writeInt(0);
		out.writeInt(entries.length);
		for (int[] e : entries) {
			out.writeInt(e[0]);
			string(out, "gacha" + e[0]);
			if (version >= 101) {
				out.writeByte(e[1]);
			}
			out.writeInt(e[2]);
			out.writeInt(e[3]);
			string(out, "p" + e[0]);
			out.writeInt(e[4]);
		}
		return bytes.toByteArray();
	}

	/**
	 * Header "GACHA_PRIZE", version 1, an int 0 and the count, then each id followed by the same
	 * fixed byte, int and byte.
	 */
	static byte[] prizes(int... ids) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("GACHA_PRIZE");
		out.writeInt(1);
		out.writeInt(0);
		out.writeInt(ids.length);
		for (int id : ids) {
			out.writeInt(id);
			out.writeByte(1);
			out.writeInt(100);
			out.writeByte(1);
		}
		return bytes.toByteArray();
	}

	/** The server answers every queued item lookup. */
	static void answerLookups() {
		// Fills each queued entry that has no layout yet with a stackable def named "item" plus
		// its type id, the names that the tests then read back.
		for (Object o : SaveData2.instance.saveQueue) {
			CourseData entry = (CourseData) o;
			if (entry.layout == null) {
				entry.layout = ItemJobTest.def(entry.typeId, true);
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		ItemJobTest.startPlayer();
		files = new MemoryResourceLoader();
	}

	@Test
	public void gachaIsLoadedDrawnAndItsSlotsRead() throws Exception {
		// Entry 5 has tier 1, price 300 and reward 20001; entry 6 has limit 7 and its own prize
		// file.
		files.put("gacha/gacha_mst.bin", master(101, new int[] {5, 1, 300, 0, 20001}, new int[] {6, 0, 100, 7, 20002}));
		files.put("gacha/p5.bin", prizes(20001, 20003));
		files.put("gacha/p6.bin", prizes(20002));
		GachaTable gacha = new GachaTable();
		gacha.load(files);
		assertEquals(2, gacha.getPrizeCount());
		assertEquals("gacha5", gacha.getName(0));
		assertEquals(1, gacha.getRarity(0));
		assertEquals(300, gacha.getPrice(0));
		assertEquals(7, gacha.getLimit(1));
		assertEquals(2, gacha.getPrizeCountAt(0));
		assertFalse("the reward items are still being looked up", gacha.isFinished());
		answerLookups();
		gacha.flushItems();
		assertTrue(gacha.isFinished());
		assertEquals("item20001", gacha.getRewardItem(0).name);
		// Queues a lookup for the prize items, and 20003 is only readable after the next answer
		// and flush.
		gacha.addPrizeItems(0);
		assertFalse("20003 is not known yet", gacha.isEmpty());
		answerLookups();
		gacha.flushItems();
		assertEquals(20003, gacha.getPrizeItem(0, 1).id);

		int queued = CommandBuffer.instance.getCount();
		// Queues exactly one command, which the reply removes again; the count returns to its old
		// value.
		gacha.startGacha(0, 1, 500);
		assertEquals(queued + 1, CommandBuffer.instance.getCount());
		assertFalse("the draw waits for the server", gacha.isFinished());

		// The server's acknowledgement of command 54: pull type 1, two slots (id, rate, count).
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Reply frame: int 0, one command, the queued command's id, op 54 and a 0 byte, then pull
		// type 1, two slots (20003 at rate 30 with count 2, 20004 at rate 70 with count 1), and
		// 255 closing the command.
		out.writeInt(0);
		out.writeByte(1);
		out.writeInt(((Integer) CommandBuffer.instance.ids.elementAt(0)).intValue());
		out.writeShort(54);
		out.writeByte(0);
		out.writeByte(1);
		out.writeByte(2);
		out.writeInt(20003);
		out.writeByte(30);
		out.writeByte(2);
		out.writeInt(20004);
		out.writeByte(70);
		out.writeByte(1);
		out.writeByte(255);
		CommandBuffer.instance.replayCommands(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals(1, gacha.getPullType());
		assertEquals(2, gacha.getSlotCount());
		assertFalse("20004 is looked up before the slots are shown", gacha.isFinished());
		answerLookups();
		gacha.flushItems();
		assertTrue(gacha.isFinished());
		assertEquals(20003, gacha.getSlotItem(0).id);
		assertEquals(30, gacha.getSlotRate(0));
		assertEquals(2, gacha.getSlotAmount(0));
		assertEquals("item20004", gacha.getSlotItem(1).name);
		assertEquals(70, gacha.getSlotRate(1));
		assertEquals(queued, CommandBuffer.instance.getCount());
	}

	@Test
	public void oldFormatHasNoTierAndABrokenPrizeFileStaysEmpty() throws Exception {
		// With version 100 no tier byte is written, so the 9s never reach the file and rarity
		// reads 0; p6.bin is never put, so entry 6 has no prize list.
		files.put("gacha/gacha_mst.bin", master(100, new int[] {5, 9, 300, 0, 20001}, new int[] {6, 9, 100, 0, 20002}));
		files.put("gacha/p5.bin", prizes(20001));
		GachaTable gacha = new GachaTable();
		gacha.load(files);
		assertEquals(2, gacha.getPrizeCount());
		assertEquals(0, gacha.getRarity(0));
		assertEquals(300, gacha.getPrice(0));
		assertEquals("gacha6", gacha.getName(1));
		assertEquals(1, gacha.getPrizeCountAt(0));
		try {
			gacha.getPrizeCountAt(1);
			throw new AssertionError("a missing prize file leaves no prize list");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void truncatedMasterLoadsNothingAndAnEmptyDrawCountsAsDone() throws Exception {
		byte[] whole = master(101, new int[] {5, 1, 300, 0, 20001});
		// Cutting 2 bytes leaves the last entry without its full reward int, and load then keeps
		// no entries at all.
		files.put("gacha/gacha_mst.bin", java.util.Arrays.copyOf(whole, whole.length - 2));
		GachaTable gacha = new GachaTable();
		gacha.load(files);
		assertEquals(0, gacha.getPrizeCount());
		// Before any draw the pull type is 2.
		assertEquals("no draw yet: the default pull type", 2, gacha.getPullType());
		answerLookups();
		gacha.flushItems();
		assertTrue(gacha.isFinished());

		// A draw of no slots.
		gacha.readSlots(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 0})));
		assertEquals(0, gacha.getPullType());
		assertEquals(0, gacha.getSlotCount());
	}
}
