package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs that only a script starts, as map 2's NPCs run them: the requests whose answers the
 * script reads back (guild, raid, records, the arena's event, the server's name and the
 * character's id), the gains recorded for the server, the quests' abort, phase and daily quests,
 * and the place kept.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRequestJobTest {

	private QuestManager quests;

	@Before
	public void setUp() throws Exception {
		ScriptJobTest.startQuests();
		quests = QuestManager.instance;
		new TuusinManager(0);
	}

	@After
	public void tearDown() {
		ScriptJobTest.stopQuests();
		ArenaData.instance = null;
	}

	/** A module of one entry "e" over code, with its string constants. */
	private static ScriptModule module(ScriptJobTest.Asm a, String... strings) throws Exception {
		byte[] code = a.code();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1);
		out.writeUTF("e");
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(code.length);
		out.writeShort(4);
		out.writeShort(0);
		out.writeShort(strings.length);
		for (String s : strings) {
			out.writeByte(1);
			out.writeUTF(s);
		}
		out.writeInt(code.length);
		out.write(code);
		return ScriptModule.load(ScriptJobTest.archive("script", bytes.toByteArray()), "script");
	}

	/** Runs the module's entry; the checks it makes are its flags. */
	private static ScriptModule run(ScriptJobTest.Asm a, String... strings) throws Exception {
		ScriptModule script = module(a, strings);
		script.invoke(ScriptHandler.instance, "e", new Object[0]);
		return script;
	}

	/** Compares the two values on the stack and keeps the answer as flag n. */
	private static ScriptJobTest.Asm check(ScriptJobTest.Asm a, int n) {
		return a.op(16).op(6).u16(n);
	}

	private static ScriptJobTest.Asm str(ScriptJobTest.Asm a, int n) {
		return a.op(2).u16(n);
	}

	/** A reply chunk: its id, result 0, the fields written by body, the end marker. */
	private interface Body {
		void write(DataOutputStream out) throws Exception;
	}

	private static DataInputStream reply(int chunk, Body body) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(chunk);
		out.writeByte(0);
		body.write(out);
		out.writeByte(255);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void mapTwoNpcsStartTheScriptJobs() throws Exception {
		ResourceArchive2 areas = new ResourceArchive2(Files.readAllBytes(Paths.get("src/main/data/mapres/fld_001.zip")));
		ResourceArchive2 field = new ResourceArchive2(Files.readAllBytes(Paths.get("src/main/data/netres/fld_001.zip")));
		CsvReader npcs = new CsvReader(areas, "map/area/fld_001/npc.csv", AssetReader.HEADER_KEYS);
		// label -> the commands its script calls
		Object[][] jobs = { { "Guild hall", 1149, 1150, 1151, 1153, 1154, 1155, 263 }, { "Raid post", 1204, 1205, 1206, 1209, 1210 },
				{ "Records", 1160 }, { "Arena herald", 1123, 1145, 1334, 1146, 1156, 1165, 1137 }, { "Supplier", 188, 182, 1192, 221 },
				{ "Collector", 183, 222 }, { "Paymaster", 217, 218, 219, 220, 290 }, { "Mentor", 201, 291 },
				{ "Quest board", 55, 70, 1115, 60 }, { "Task board", 1117, 224 }, { "Mission post", 66 }, { "Waystone", 174 },
				{ "Return stone", 176, 175 }, { "Cart", 167 }, { "Coach", 168 }, { "Ferry", 249 },
				{ "Relay", 1229, 1330, 1335, 1336, 1337, 1338, 1223 }, { "Exit", 172 }, { "Peddler", 182 } };
		int found = 0;
		while (npcs.next()) {
			for (Object[] job : jobs) {
				if (job[0].equals(npcs.getString("\u8868\u793a\u540d"))) {
					List<Integer> calls = TownJobTest.calls(ScriptModule.load(field, "map/area/fld_001/" + ArrayUtil.replace(npcs.getString("\u30b9\u30af\u30ea\u30d7\u30c8"), ".txt", ".bin")));
					for (int k = 1; k < job.length; k++) {
						assertTrue(job[0] + " calls " + job[k] + ": " + calls, calls.contains(job[k]));
					}
					found++;
				}
			}
		}
		assertEquals(jobs.length, found);
	}

	@Test
	public void guildRaidAndRecordsAreAskedOnceAndReadBack() throws Exception {
		// the first reads ask the server, once each
		ScriptJobTest.Asm a = new ScriptJobTest.Asm();
		a.call(1149, 0).op(7).call(1149, 0).op(7).call(1204, 0).op(7).i(0).call(1160, 1).op(7);
		a.op(0);
		run(a);
		assertEquals(3, TuusinManager.instance.requests.size());
		assertTrue(TuusinManager.instance.requests.contains(GuildInfo.get()));
		assertTrue(TuusinManager.instance.requests.contains(RaidInfo.get()));
		assertTrue(TuusinManager.instance.requests.contains(AchievementTable.instance));
		GuildInfo.get().read(reply(1071, out -> {
			PacketUtil.writeString(out, "Ann");
			out.writeShort(2);
			PacketUtil.writeString(out, "Meet at noon.");
			out.writeByte(2);
			out.writeInt(1001);
			PacketUtil.writeString(out, "Ann");
			out.writeByte(255);
			out.writeInt(901);
			PacketUtil.writeString(out, "Mia");
			out.writeByte(255);
		}));
		RaidInfo.get().read(reply(1072, out -> {
			out.writeInt(1);
			out.writeInt(3);
			out.writeByte(1);
			PacketUtil.writeString(out, "Ann");
			out.writeInt(4);
			out.writeByte(255);
		}));
		AchievementTable.instance.read(reply(1073, out -> {
			out.writeShort(2);
			out.writeInt(5);
			out.writeInt(7);
		}));
		// the script reads what came back; an achievement past those sent is 0
		a = new ScriptJobTest.Asm();
		a.call(1149, 0).i(2);
		check(a, 0);
		a.i(1).call(1150, 1);
		check(str(a, 0), 1);
		a.i(1).call(1151, 1).i(901);
		check(a, 2);
		a.call(1153, 0);
		check(str(a, 1), 3);
		a.call(1154, 0).i(2);
		check(a, 4);
		a.call(1155, 0);
		check(str(a, 2), 5);
		a.call(1204, 0).i(1);
		check(a, 6);
		a.i(0).call(1206, 1).i(4);
		check(a, 7);
		a.call(1209, 0).i(1);
		check(a, 8);
		a.call(1210, 0).i(3);
		check(a, 9);
		a.i(1).call(1160, 1).i(7);
		check(a, 10);
		a.i(5).call(1160, 1).i(0);
		check(a, 11);
		a.op(0);
		ScriptModule script = run(a, "Mia", "Ann", "Meet at noon.");
		for (int n = 0; n <= 11; n++) {
			assertTrue("check " + n, script.vars.get(n));
		}
	}

	@Test
	public void arenaEventEntryTabAndDetailAreReadBack() throws Exception {
		// the entry (1074): stage 0 of event 1, 600 s, 2 entrants up to level 3, the asker second; no tab
		ScriptJobTest.Asm a = new ScriptJobTest.Asm();
		a.i(1).i(0).call(1123, 2).op(0);
		run(a);
		assertTrue(TuusinManager.instance.requests.contains(RequestSender.instance));
		RequestSender.instance.read(reply(1074, out -> {
			out.writeByte(0);
			out.writeInt(1);
			out.writeInt(600);
			out.writeInt(2);
			out.writeShort(3);
			out.writeShort(2);
			out.writeByte(0);
			out.writeByte(0);
		}));
		// a tab (1075) is the block of the entrant in that place
		a = new ScriptJobTest.Asm();
		a.i(1).i(1).call(1145, 2).op(0);
		run(a);
		RequestSender.instance.read(reply(1075, out -> {
			out.writeByte(1);
			out.writeShort(901);
			out.writeByte(3);
			out.writeShort(2);
		}));
		a = new ScriptJobTest.Asm();
		a.call(1146, 0).i(1);
		check(a, 0);
		a.call(1140, 0).i(600);
		check(a, 1);
		a.call(1141, 0).i(2);
		check(a, 2);
		a.call(1136, 0).i(3);
		check(a, 3);
		a.call(1139, 0).i(2);
		check(a, 4);
		a.call(1165, 0).i(1);
		check(a, 5);
		a.call(1156, 0).i(901);
		check(a, 6);
		a.op(0);
		ScriptModule script = run(a);
		for (int n = 0; n <= 6; n++) {
			assertTrue("check " + n, script.vars.get(n));
		}
		// a detail (1076) with a level of 0 keeps the highest level; its block replaces the tab's
		a = new ScriptJobTest.Asm();
		a.i(1).i(2).call(1334, 2).op(0);
		run(a);
		RequestSender.instance.read(reply(1076, out -> {
			out.writeByte(2);
			out.writeInt(1);
			out.writeInt(600);
			out.writeInt(2);
			out.writeShort(0);
			out.writeShort(2);
			out.writeByte(0);
			out.writeByte(1);
			out.writeByte(2);
			out.writeShort(1001);
			out.writeByte(1);
			out.writeShort(2);
		}));
		assertEquals(3, ArenaData.getInstance().getMaxLevel());
		assertEquals(2, ArenaData.getInstance().getStage());
		assertEquals(1001, ArenaData.getInstance().getBossId());
		// the script drops the arena's data at its end
		a = new ScriptJobTest.Asm();
		a.i(0).call(1137, 1).call(1138, 0).op(6).u16(0).op(0);
		assertFalse(run(a).vars.get(0));
		assertFalse(ArenaData.hasInstance());
	}

	@Test
	public void gainsAreRecordedForTheServer() throws Exception {
		int cap = PlayerStatus.maxLevel;
		ResourceLoader loader = ResourceLoader.instance;
		try {
			PlayerStatus.loadExpTable(new BattleJobTest.Data(), "status/tnl.csv", 99);
			Player.instance.level = 1;
			Player.instance.currentHealth = 0;
			// the job's board, as the login gives it
			GameConfig.instance = new GameConfig();
			GameConfig.instance.jobStatC = new int[64];
			ResourceLoader.instance = new BattleJobTest.Data();
			PlayerData.instance.addEntry(1);
			PetManager.instance = new PetManager();
			Player.instance.maxHp = 200;
			Player.instance.setEnergy(100);
			int queued = CommandBuffer.instance.getCount();
			// 290: 5 experience (group 0); 291: the board's first cores; 201: HP and MP full
			run(new ScriptJobTest.Asm().i(5).i(0).call(290, 2).call(291, 0).call(201, 0).op(0));
			assertEquals(1, Player.instance.level);
			assertEquals(5, Player.instance.currentHealth);
			CoreNodeTable board = PlayerData.instance.findEntry(1);
			assertTrue(board.unlocked[board.indexOfCore(110001)]);
			assertTrue(board.unlocked[board.indexOfCore(160001)]);
			assertEquals(200, Player.instance.getEnergy());
			assertEquals("the gain and the cores are sent", queued + 2, CommandBuffer.instance.getCount());
		} finally {
			PlayerStatus.maxLevel = cap;
			ResourceLoader.instance = loader;
		}
	}

	@Test
	public void questsAreGivenUpDoneDailyAndTheGuideFollowsThePhase() throws Exception {
		ResourceArchive2 errand = ScriptJobTest.archive("script", new byte[8]);
		// 60: a quest given up is no longer started and not done
		quests.startQuest(2, errand);
		ScriptJobTest.Asm a = new ScriptJobTest.Asm();
		a.i(2).call(60, 1).op(0);
		run(a);
		assertFalse(quests.isStarted(2));
		assertFalse(quests.isFlagSet(2));
		// 1115: done, with the day kept in counter 29, so 1116 says none more today; any other
		// counter is refused once the quest is done
		quests.startQuest(2, errand);
		a = new ScriptJobTest.Asm();
		a.i(2).i(29).call(1115, 2).i(29).call(1116, 1).op(6).u16(0).op(0);
		assertFalse(run(a).vars.get(0));
		assertTrue(quests.isFlagSet(2));
		quests.startQuest(3, errand);
		try {
			run(new ScriptJobTest.Asm().i(3).i(5).call(1115, 2).op(0));
			fail("counter 5 kept a day");
		} catch (RuntimeException e) {
			assertTrue(quests.isFlagSet(3));
		}
		// 1117: the daily quest done is closed for today (1118), and open again once its day is past
		int today = SaveData2.instance.getLocalDays();
		quests.startQuest(7001, errand);
		a = new ScriptJobTest.Asm();
		a.i(7001).call(1117, 1).i(7001).call(1118, 1).op(6).u16(0).op(0);
		assertFalse(run(a).vars.get(0));
		assertEquals(today, quests.getCounter(28));
		quests.setCounter(28, today - 1);
		a = new ScriptJobTest.Asm();
		a.i(7001).call(1118, 1).op(6).u16(0).op(0);
		assertTrue(run(a).vars.get(0));
		// 224: a daily quest given up keeps the day: no other today (223)
		quests.startQuest(7002, errand);
		a = new ScriptJobTest.Asm();
		a.i(7002).call(224, 1).call(223, 0).op(6).u16(0).op(0);
		assertFalse(run(a).vars.get(0));
		assertFalse(quests.isStarted(7002));
		// 66: the phase moves and the guide loads the next mission's archive, which names its target
		TownJobTest.bundle("ui/txt");
		TownJobTest.bundle("quest");
		ResourceLoader loader = ResourceLoader.instance;
		ResourceLoader.instance = DefaultFileSource.instance;
		try {
			MapGuide.INSTANCE.reset();
			run(new ScriptJobTest.Asm().i(5001).call(66, 1).op(0));
			assertEquals(5001, quests.getPhase());
			for (int i = 0; i < 100 && MapGuide.INSTANCE.missionNames.length == 0; i++) {
				Thread.sleep(20);
				MapGuide.INSTANCE.update(GameLoop.instance);
			}
			assertEquals(Arrays.asList("board"), Arrays.asList(MapGuide.INSTANCE.missionNames));
		} finally {
			ResourceLoader.instance = loader;
		}
	}

	@Test
	public void serverNameIdAndFlagEventsAreAskedAndRead() throws Exception {
		// 1229 asks for the server's name (1057), 1335 for the character's id (1056)
		ScriptJobTest.Asm a = new ScriptJobTest.Asm();
		a.i(1).i(0).call(1229, 2).call(1335, 0).op(0);
		run(a);
		assertEquals(2, TuusinManager.instance.requests.size());
		PacketDelegate name = (PacketDelegate) TuusinManager.instance.requests.elementAt(0);
		PacketDelegate id = (PacketDelegate) TuusinManager.instance.requests.elementAt(1);
		assertEquals(1, PacketDelegate.sessionCount);
		name.read(reply(1057, out -> PacketUtil.writeString(out, "World 1")));
		id.read(reply(1056, out -> {
			out.writeShort(0);
			out.writeInt(1001);
			for (int i = 0; i < 4; i++) {
				out.writeFloat(i);
			}
			out.writeBoolean(false);
		}));
		a = new ScriptJobTest.Asm();
		a.call(1330, 0);
		check(str(a, 0), 0);
		a.call(1336, 0).i(1001);
		check(a, 1);
		a.op(0);
		ScriptModule script = run(a, "World 1");
		assertTrue(script.vars.get(0));
		assertTrue(script.vars.get(1));
		// a flag event goes out for a new flag only, below level 135
		TuusinManager.instance.requests.removeAllElements();
		Player.instance.level = 1;
		run(new ScriptJobTest.Asm().i(0).i(12).call(1223, 2).op(0));
		assertEquals(0, TuusinManager.instance.requests.size());
		run(new ScriptJobTest.Asm().i(1).i(12).call(1223, 2).op(0));
		assertEquals(1, TuusinManager.instance.requests.size());
	}

	@Test
	public void aPlaceIsKeptAndHomeAgain() throws Exception {
		int queued = CommandBuffer.instance.getCount();
		// 174: map 2 (part 0) at (6, 0, 7.5), sent to the server
		ScriptJobTest.Asm a = new ScriptJobTest.Asm();
		a.i(2).i(0);
		a.op(29).u16(Float.floatToIntBits(6.0F) >>> 16).u16(Float.floatToIntBits(6.0F) & 0xffff);
		a.op(29).u16(0).u16(0);
		a.op(29).u16(Float.floatToIntBits(7.5F) >>> 16).u16(Float.floatToIntBits(7.5F) & 0xffff);
		a.call(19, 3).call(174, 3).op(0);
		run(a);
		assertEquals(2L, SaveData2.instance.timeoutMs);
		assertEquals(7.5F, SaveData2.instance.textRenderer.getZ(), 0.0F);
		assertEquals(queued + 1, CommandBuffer.instance.getCount());
		// 175: home is kept again
		run(new ScriptJobTest.Asm().call(175, 0).op(0));
		assertEquals(30010L, SaveData2.instance.timeoutMs);
		assertEquals(GameConfig.defaultVector.getZ(), SaveData2.instance.textRenderer.getZ(), 0.0F);
	}
}
