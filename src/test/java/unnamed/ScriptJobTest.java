package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The script engine as the quests run it: a compiled ScriptModule read from a quest archive, its
 * entries run by the interpreter (MenuItem) with ScriptHandler answering the native calls that
 * set quest flags and counters.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptJobTest {

	/** Assembles script code in the format MenuItem runs. */
	static class Asm {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Asm op(int op) {
			out.write(op);
			return this;
		}

		Asm u16(int v) {
			out.write(v >> 8);
			out.write(v);
			return this;
		}

		Asm i(int v) {
			op(1);
			u16(v >>> 16);
			return u16(v & 0xffff);
		}

		/** A native call of code with argc arguments off the stack. */
		Asm call(int code, int argc) {
			op(25).u16(code);
			return op(argc);
		}

		int pos() {
			return out.size();
		}

		byte[] code() {
			return out.toByteArray();
		}
	}

	/** A compiled module: entries are triples of name, result type code and start offset. */
	static byte[] module(byte[] code, Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(entries.length / 3);
		for (int e = 0; e < entries.length; e += 3) {
			out.writeUTF((String) entries[e]);
			out.writeByte((Integer) entries[e + 1]);
			out.writeByte(0);
			out.writeShort((Integer) entries[e + 2]);
			out.writeShort(code.length);
			out.writeShort(4);
			out.writeShort(0);
		}
		out.writeShort(0);
		out.writeInt(code.length);
		out.write(code);
		return bytes.toByteArray();
	}

	/** A quest archive (stored zip) of name, content pairs. */
	static ResourceArchive2 archive(Object... files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (int f = 0; f < files.length; f += 2) {
			byte[] data = (byte[]) files[f + 1];
			CRC32 crc = new CRC32();
			crc.update(data);
			ZipEntry e = new ZipEntry((String) files[f]);
			e.setMethod(ZipEntry.STORED);
			e.setSize(data.length);
			e.setCompressedSize(data.length);
			e.setCrc(crc.getValue());
			out.putNextEntry(e);
			out.write(data);
			out.closeEntry();
		}
		out.close();
		return new ResourceArchive2(bytes.toByteArray());
	}

	/** Brings the system and the quest state up as the game's start does. */
	static void startQuests() throws Exception {
		ItemJobTest.startPlayer();
		// no server session: quest archives come with the quest here
		sessionBefore = TuusinManager.instance;
		sourceBefore = UrlFileSource.shared;
		TuusinManager.instance = null;
		UrlFileSource.shared = DefaultFileSource.instance;
		QuestManager quests = QuestManager.instance;
		quests.reset();
		quests.script = null;
		for (int i = 0; i < 6; i++) {
			quests.questData[i] = null;
		}
		quests.changeCount = quests.saveCounter = 0;
	}

	private static TuusinManager sessionBefore;
	private static FileSource sourceBefore;

	/** Clears the quests and puts back the session and download source that were there before. */
	static void stopQuests() {
		QuestManager.instance.reset();
		TuusinManager.instance = sessionBefore;
		UrlFileSource.shared = sourceBefore;
	}

	private static QuestManager quests;

	@Before
	public void setUp() throws Exception {
		startQuests();
		quests = QuestManager.instance;
	}

	@After
	public void tearDown() {
		stopQuests();
	}

	/**
	 * Counter 1 = 10 when quest 5 is complete, else 20; then script flag 3 and counter bit (2, 4)
	 * are set.
	 */
	private static byte[] branchingEvent() {
		Asm a = new Asm();
		a.i(5).call(64, 1);
		a.op(9).u16(0); // patched below
		int elseJump = a.pos() - 2;
		a.i(1).i(10).call(72, 2);
		a.op(8).u16(0);
		int endJump = a.pos() - 2;
		int elseAt = a.pos();
		a.i(1).i(20).call(72, 2);
		int endAt = a.pos();
		a.i(1).op(6).u16(3);
		a.i(2).i(4).call(73, 2);
		a.op(0);
		byte[] code = a.code();
		code[elseJump] = (byte) (elseAt >> 8);
		code[elseJump + 1] = (byte) elseAt;
		code[endJump] = (byte) (endAt >> 8);
		code[endJump + 1] = (byte) endAt;
		return code;
	}

	@Test
	public void questEventScriptSetsFlagsAndBranches() throws Exception {
		ScriptModule script = ScriptModule.load(archive("script", module(branchingEvent(), "on_talk", 0, 0)), "script");
		assertTrue(script.hasLabel("on_talk"));
		script.invoke(ScriptHandler.instance, "on_talk", new Object[] { 0 });
		assertEquals(20, quests.getCounter(1));
		assertTrue(script.vars.get(3));
		assertTrue(quests.getCounterBit(2, 4));
		assertEquals(-1, MenuItem.current.getPosition());
		// once quest 5 is complete the other branch runs
		quests.setFlag(5, true);
		script.invoke(ScriptHandler.instance, "on_talk", new Object[] { 0 });
		assertEquals(10, quests.getCounter(1));
	}

	@Test
	public void entriesCallEntriesAndReturnResults() throws Exception {
		// on_cancel: return check(7) where check(x) = x * 2 > 13
		Asm a = new Asm();
		a.i(7).op(28).u16(1).op(1).op(0);
		int check = a.pos();
		a.op(3).op(0).i(2).op(12).i(13).op(20).op(0);
		byte[] code = a.code();
		ScriptModule script = ScriptModule.load(archive("script", module(code, "on_cancel", 2, 0, "check", 2, check)), "script");
		MenuItem.current.execute(ScriptHandler.instance, script, "on_cancel");
		assertTrue(MenuItem.current.getBoolean(0));
		// an entry the script lacks runs nothing
		MenuItem.current.execute(ScriptHandler.instance, script, "on_none");
		assertFalse(MenuItem.current.getBoolean(0));
	}

	@Test
	public void scriptPhaseAndCompletionQueries() throws Exception {
		// on_q(id) returns the answer of code 64 for the id
		byte[] code = new Asm().op(3).op(0).call(64, 1).op(0).code();
		ScriptModule script = ScriptModule.load(archive("script", module(code, "on_q", 2, 0)), "script");
		quests.setFlag(12, true);
		quests.setPhase(5003);
		assertTrue(ask(script, 12));
		assertFalse(ask(script, 13));
		assertTrue(ask(script, 5003));
		assertFalse(ask(script, 5004));
		// ids between the flags and the phases are never done
		assertFalse(ask(script, 3000));
	}

	private static boolean ask(ScriptModule script, int id) {
		MenuItem.current.setArguments(new Object[] { id });
		MenuItem.current.execute(ScriptHandler.instance, script, "on_q");
		return MenuItem.current.getBoolean(0);
	}

	@Test
	public void arenaScriptReadsTheRankingTheServerSent() throws Exception {
		// the ranking's reply (chunk 1047): result, time, own rank, two entries of name and score
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1047);
		out.writeByte(0);
		out.writeInt(0);
		out.writeByte(2);
		out.writeByte(2);
		for (Object[] entry : new Object[][] { { "Bea", 3 }, { "Ann", 1 } }) {
			PacketUtil.writeString(out, (String) entry[0]);
			out.writeInt((Integer) entry[1]);
			out.writeByte(255);
		}
		out.writeByte(255);
		new TuusinManager(0);
		CommandRecord ranking = ArenaRankingMessage.getInstance().requestRanking(1, 0);
		ArenaRankingMessage.getInstance().readRankingReply(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
		assertTrue("the ranking's request is answered", ranking.isDone());
		// on_r: the arena's data made (1137), then whether the entries' scores (1143) are 3 and 1
		byte[] code = new Asm().i(1).call(1137, 1).i(0).call(1143, 1).i(3).op(16).i(1).call(1143, 1).i(1).op(16).op(22).op(0).code();
		ScriptModule script = ScriptModule.load(archive("script", module(code, "on_r", 2, 0)), "script");
		MenuItem.current.setArguments(new Object[0]);
		MenuItem.current.execute(ScriptHandler.instance, script, "on_r");
		assertTrue(MenuItem.current.getBoolean(0));
		// and the names (1142) in the server's order
		assertEquals("Bea", ArenaData.getInstance().getMemberName(0));
		assertEquals("Ann", ArenaData.getInstance().getMemberName(1));
	}

	@Test
	public void badCodeAndMissingScriptFail() throws Exception {
		ScriptModule unknownCall = ScriptModule.load(archive("script", module(new Asm().call(9999, 0).op(0).code(), "e", 0, 0)), "script");
		try {
			unknownCall.invoke(ScriptHandler.instance, "e", new Object[0]);
			fail("an unknown native call must fail");
		} catch (RuntimeException e) {
			assertEquals("opcode 9999", e.getMessage());
		}
		ScriptModule badOp = ScriptModule.load(archive("script", module(new byte[] { (byte) 99 }, "e", 0, 0)), "script");
		try {
			badOp.invoke(ScriptHandler.instance, "e", new Object[0]);
			fail("an unknown instruction must fail");
		} catch (RuntimeException e) {
			assertEquals("bad op 99 at 0", e.getMessage());
		}
		try {
			ScriptModule.load(archive("info.csv", new byte[0]), "script");
			fail("a missing script must fail");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("script script:"));
		}
	}
}
