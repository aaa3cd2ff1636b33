/*
 * Drives the shared QuestManager.instance, which ScriptJobTest.startQuests resets before each test
 * and stopQuests clears afterwards, using quest archives built in memory from a script module
 * assembled with ScriptJobTest.Asm and an info.csv row. The tests check what QuestEntry reads from
 * that row as the script changes quest variables, the five-slot limit and restart rules, the
 * single mission and the phase, and the byte layout of a save. They also cover MissionTable's
 * progress filter, the area table with its trap flags, and that one failing handler does not stop
 * the others.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Quests: started with their archive, their event scripts run by the quest manager, their entry
 * (title, description variants, targets, rewards) read from info.csv, completion and abort; the
 * single mission; and the mission table with its prerequisites.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestJobTest {

	/**
	 * The header line of info.csv; questArchive appends one row whose six fields line up with
	 * these columns.
	 */
	private static final String INFO_HEAD = "ID,\u984c\u540d,\u6982\u8981,TGT1,TGT\u65701,KEY1\n";

	private QuestManager quests;

	@Before
	public void setUp() throws Exception {
		ScriptJobTest.startQuests();
		quests = QuestManager.instance;
	}

	@After
	public void tearDown() {
		ScriptJobTest.stopQuests();
	}

	private static byte[] sjis(String text) throws Exception {
		// The CSV text is encoded with AssetReader.encoding so the archive holds the same bytes
		// the game's assets would.
		return text.getBytes(AssetReader.encoding);
	}

	/** on_bat_result: quest var 2 = 3 and var 1 bit 4 on; on_clear: complete the quest. */
	private static ResourceArchive2 questArchive(int id) throws Exception {
		ScriptJobTest.Asm a = new ScriptJobTest.Asm();
		// Arguments are pushed before the call that takes them, so call(77, 3) receives id, 2 and
		// 3 in push order.
		a.i(id).i(2).i(3).call(77, 3);
		a.i(id).i(1).i(4).call(78, 3);
		a.op(0);
		// The offset where on_clear begins, passed below as that entry's start in the module
		// table.
		int clear = a.pos();
		a.i(id).call(62, 1).op(0);
		// Both entries share one code block; each is listed as name, result type 0 and start
		// offset.
		byte[] script = ScriptJobTest.module(a.code(), "on_bat_result", 0, 0, "on_clear", 0, clear);
		// The tests show that FLG_1_4 ties a text or a key to bit 4 of variable 1, and that the
		// target reads 3 of 3 once the script has set variable 2 to 3.
		String row = id + ",Wolves,FLG_1_4_Report\\pHunt\\nthem,MOB_Wolf_2,3,FLG_1_4_900\n";
		return ScriptJobTest.archive("script", script, "info.csv", sjis(INFO_HEAD + row));
	}

	@Test
	public void questIsStartedProgressedAndCompletedByItsScript() throws Exception {
		quests.startQuest(7, questArchive(7));
		QuestEntry.reloadActiveQuests();
		// The entry comes from index 1 of activeQuests, which reloadActiveQuests rebuilt from the
		// started quest.
		QuestEntry entry = QuestEntry.activeQuests[1];
		assertEquals("Wolves", entry.title);
		// While the bit is clear, the text after \p is shown, split at \n into two lines.
		assertArrayEquals(new String[] { "Hunt", "them" }, entry.getDescription());
		assertEquals(0, entry.getTargetProgress(0));
		// a battle ends: the quest's script counts the kill and sets its bit
		quests.onBatResult(new Vector());
		assertEquals(3, entry.getTargetProgress(0));
		assertEquals(3, entry.targetCounts[0]);
		// With bit 4 of variable 1 set, the flag-keyed text Report replaces the plain one.
		assertArrayEquals(new String[] { "Report" }, entry.getDescription());
		// the script completes the quest: its flag is set and the change is sent
		int queued = CommandBuffer.instance.getCount();
		// Native 62 in on_clear completes the quest: it leaves the started set, its flag is set,
		// and exactly two commands are added to CommandBuffer.
		quests.fireEvent("on_clear", new Object[0]);
		assertFalse(quests.isStarted(7));
		assertTrue(quests.isFlagSet(7));
		assertEquals(queued + 2, CommandBuffer.instance.getCount());
		assertFalse(quests.hasUpdates());
	}

	@Test
	public void rewardWithAFlagKeyIsGivenOnlyOnceItsBitIsSet() throws Exception {
		// The queue is emptied so that its last element afterwards is the request getRewards
		// makes.
		SaveData2.instance.saveQueue.removeAllElements();
		quests.startQuest(8, questArchive(8));
		QuestEntry.reloadActiveQuests();
		QuestEntry entry = QuestEntry.activeQuests[1];
		// the reward's definition is still on its way
		assertNull(entry.getRewards(false));
		// With no definition for item 900 yet, getRewards returns null and queues a CourseData
		// asking for type 900.
		CourseData asked = (CourseData) SaveData2.instance.saveQueue.lastElement();
		assertEquals(900, asked.typeId);
		ItemDef def = new ItemDef();
		def.id = 900;
		asked.layout = def;
		// Filling in the layout is not enough while bit 4 of variable 1 is still clear.
		assertNull(entry.getRewards(false));
		quests.setQuestVarBit(8, 1, 4, true);
		assertArrayEquals(new ItemDef[] { def }, entry.getRewards(false));
		// The delivered definition can now be found by its id.
		assertEquals(def, QuestEntry.findItem(900));
	}

	@Test
	public void questSlotRules() throws Exception {
		// Quests 1 to 5 take every slot; hasMission stays false until one is freed.
		for (int id = 1; id <= 5; id++) {
			quests.startQuest(id, questArchive(id));
		}
		assertFalse(quests.hasMission());
		try {
			quests.startQuest(3, questArchive(3));
			fail("a started quest cannot start again");
		} catch (RuntimeException e) {
			assertEquals("3 is allredy start", e.getMessage());
		}
		try {
			quests.startQuest(6, questArchive(6));
			fail("a sixth quest has no slot");
		} catch (RuntimeException e) {
			assertEquals("full activeQuest", e.getMessage());
		}
		// an aborted quest frees its slot but is not complete
		quests.abortQuest(2);
		assertFalse(quests.isStarted(2));
		assertFalse(quests.isFlagSet(2));
		assertTrue(quests.hasMission());
		try {
			quests.getQuestVar(2, 0);
			fail("an inactive quest has no variables");
		} catch (RuntimeException e) {
			assertEquals("2 isnot activeQuest", e.getMessage());
		}
		// a restarted quest starts with cleared variables
		quests.setQuestVar(4, 0, 9);
		quests.abortQuest(4);
		quests.startQuest(4, questArchive(4));
		assertEquals(0, quests.getQuestVar(4, 0));
	}

	@Test
	public void missionRules() throws Exception {
		quests.startMission(5002, questArchive(5002));
		assertTrue(quests.isMissionActive(5002));
		assertEquals(5002, quests.getMissionId());
		// a mission is not an ordinary quest
		assertFalse(quests.isStarted(5002));
		try {
			quests.startMission(5003, questArchive(5003));
			fail("one mission at a time");
		} catch (RuntimeException e) {
			assertEquals("mission is allredy start", e.getMessage());
		}
		quests.setMissionVar(5002, 1, 6);
		assertEquals(6, quests.getMissionVar(5002, 1));
		// reaching the next phase ends the mission
		quests.setMissionPhase(5002);
		assertEquals(-1, quests.getMissionId());
		assertEquals(5002, quests.getPhase());
	}

	@Test
	public void savedQuestStateIsWrittenInItsLayout() throws Exception {
		quests.setPhase(5004);
		quests.setFlag(13, true);
		// a flag past the table is dropped
		quests.setFlag(5000, true);
		quests.startQuest(9, questArchive(9));
		quests.setQuestVar(9, 5, 77);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		quests.save(new DataOutputStream(bytes), false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// Phase 5004 comes first as an unsigned short, then 256, the number of flag bytes.
		assertEquals(5004, in.readUnsignedShort());
		assertEquals(256, in.readUnsignedShort());
		for (int i = 0; i < 256; i++) {
			// Flag 13 lands in byte 13 / 8 = 1 at bit 13 % 8 = 5, so only that byte reads 1 << 5 =
			// 32; each flag byte is followed by a 255 byte.
			assertEquals(i == 1 ? 1 << 5 : 0, in.readByte());
			assertEquals(255, in.readUnsignedByte());
		}
		// After the flags come a 255 byte, a byte 1 and the started quest's id 9, then its six int
		// variables with 77 at index 5.
		assertEquals(255, in.readUnsignedByte());
		assertEquals(1, in.readUnsignedByte());
		assertEquals(9, in.readUnsignedShort());
		for (int i = 0; i < 6; i++) {
			assertEquals(i == 5 ? 77 : 0, in.readInt());
		}
		// Two more 255 bytes and a false boolean end the save, and no bytes are left.
		assertEquals(255, in.readUnsignedByte());
		assertEquals(255, in.readUnsignedByte());
		assertFalse(in.readBoolean());
		assertEquals(0, in.available());
		assertEquals(1, quests.countFlags());
	}

	/** A mission table row: name, id, ingredient 1, reward 1 and prerequisite 1. */
	private static String missionRow(String name, int id, String ingredient, int rewardId, int amount, int key, int prereq, int need) {
		// All 38 columns default to 0, and only those the test needs are filled in.
		String[] cols = new String[38];
		java.util.Arrays.fill(cols, "0");
		cols[0] = name;
		cols[1] = String.valueOf(id);
		cols[2] = ingredient;
		cols[3] = "2";
		cols[17] = String.valueOf(rewardId);
		cols[18] = "1";
		cols[19] = "0";
		cols[20] = String.valueOf(amount);
		cols[29] = name + " text";
		cols[30] = String.valueOf(key);
		cols[31] = "1";
		cols[32] = String.valueOf(prereq);
		// Column 32 is the key whose progress unlocks this mission and column 33 the number
		// needed; Second needs 2 of key 101.
		cols[33] = String.valueOf(need);
		return String.join(",", cols) + "\n";
	}

	@Test
	public void missionTableIsLoadedAndFilteredByProgress() throws Exception {
		// A session is created first; load then queues a request carrying the mission keys.
		new TuusinManager(0);
		String csv = "header\n" + missionRow("First", 1, "CpItem", 500, 10, 101, 0, 0)
				+ missionRow("Second", 2, "700", 501, 20, 102, 101, 2);
		MissionTable table = new MissionTable();
		int queued = CommandBuffer.instance.getCount();
		table.load(ScriptJobTest.archive("rc.csv", sjis(csv)), "rc.csv");
		// the mission keys are sent to ask for progress
		assertTrue(CommandBuffer.instance.getCount() > queued);
		// The table is not ready until the progress reply has been read.
		assertFalse(table.isReady());
		// progress 1 of 2 on the first mission keeps the second hidden
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The progress reply is a count byte 1 followed by key 101 with progress 1.
		out.writeByte(1);
		out.writeInt(101);
		out.writeInt(1);
		table.readProgress(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		table.filter();
		assertEquals(1, table.count);
		assertArrayEquals(new String[] { "First" }, table.filteredNames);
		// One more clear of key 101 is still needed: Second needs 2 and 1 is recorded.
		assertEquals(1, table.filteredProgressNeeded[0]);
		// The total amount is taken from column 20, which is 10 for First.
		assertEquals(10, table.filteredTotalAmounts[0]);
		// one more clear shows it
		table.recordProgress(101);
		table.filter();
		assertEquals(2, table.count);
		assertEquals("Second", table.filteredNames[1]);
		assertEquals(1, table.filteredIngredientCounts[1]);
		assertEquals(0, table.filteredProgressNeeded[0]);
	}

	@Test
	public void areaTableRowsAndTrapFlagsOfTheListedQuests() throws Exception {
		String csv = "\u30a8\u30ea\u30a2ID,\u30d1\u30e9\u30e1\u30fc\u30bf\u30fc,\u8a31\u5bb9\u30af\u30a8\u30b9\u30c8ID,r,dir,h,x,y,z\n"
				+ "4,9,\"3,11\",5,-1,2.5,1,2,3\n"
				+ "6,,,2,,,0,0,0\n";
		// Reset so that the loaded rows are counted from 0.
		quests.loadedCount = 0;
		quests.loadQuestTable(ScriptJobTest.archive("area.csv", sjis(csv)), "area.csv");
		assertEquals(2, quests.loadedCount);
		assertArrayEquals(new int[] { 3, 11 }, quests.targets[0]);
		assertEquals(9, quests.param[0]);
		assertEquals(-1f, quests.direction[0], 0f);
		assertEquals(2.5f, quests.scale[0], 0f);
		assertEquals(3f, quests.posZ[0], 0f);
		// missing columns take their defaults
		assertEquals(0, quests.targets[1].length);
		assertEquals(1f, quests.direction[1], 0f);
		assertEquals(1f, quests.scale[1], 0f);
		quests.loadedCount = 0;
		// entering area 4 arms the trap of quest 3 only; leaving it disarms it
		quests.startQuest(3, questArchive(3));
		quests.startQuest(5, questArchive(5));
		ScriptController controller = new ScriptController();
		// trapFlags follow the order in which quests were started: quest 3 is at 0 and quest 5 at
		// 1. Area 4 lists targets 3 and 11, so only index 0 is set.
		controller.targetIds = new int[] { 3, 11 };
		controller.currentId = 4;
		assertFalse(controller.checkTrap());
		assertTrue(quests.trapFlags[0]);
		assertFalse(quests.trapFlags[1]);
		// Area -1 clears the flag again; checkTrap returns false in both cases.
		controller.currentId = -1;
		assertFalse(controller.checkTrap());
		assertFalse(quests.trapFlags[0]);
		// a battle's end is marked for every active quest
		controller.prepareBatEnd();
		assertTrue(quests.batEndFlags[0] && quests.batEndFlags[1]);
		assertFalse(controller.batEndPending);
	}

	@Test
	public void aFailingQuestHandlerLeavesTheOthersRunning() throws Exception {
		// Op 99 makes quest 20's handler throw; in quest 21's handler, native 72 with 4 and 8 sets
		// counter 4 to 8.
		byte[] bad = ScriptJobTest.module(new byte[] { (byte) 99 }, "on_bat_result", 0, 0);
		byte[] good = ScriptJobTest.module(new ScriptJobTest.Asm().i(4).i(8).call(72, 2).op(0).code(), "on_bat_result", 0, 0);
		quests.startQuest(20, ScriptJobTest.archive("script", bad));
		quests.startQuest(21, ScriptJobTest.archive("script", good));
		// The failure in quest 20 does not stop quest 21's handler from running.
		quests.onBatResult(new Vector());
		assertEquals(8, quests.getCounter(4));
		// a quest without the handler is passed over
		assertFalse(quests.hasEvent(0, "on_clear"));
	}
}
