/*
 * Loads the game's bundled tables and texts and checks the rules of their readers. Before each
 * test bringUp saves the current DojaSystem.instance, starts a fresh Android DoJa system and
 * unpacks res.zip so DefaultFileSource can read it; after each test bringDown puts the saved
 * system back. Some tests instead build small files in a MemoryResourceLoader, using
 * DataOutputStream writers that lay out the binary skill and message formats field by field.
 * Messages and FxRegistry are static, so the tests that load them also reset them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.celes.dojamodoki.AndroidDojaActivity;

/**
 * The game's tables and texts, loaded the way GameMain loads them from the bundled data
 * (res/raw/res.zip unpacked by the system), and the rules of the table readers.
 */
@RunWith(RobolectricTestRunner.class)
public class TableJobTest {

	/**
	 * Brings the DoJa system up as the launcher activity does, without starting the game, and
	 * unpacks the bundled data where DefaultFileSource reads it.
	 */
	static void bringUp() throws IOException {
		// The system is saved before it is replaced, because bringDown can only put back what was
		// stored here.
		before = DojaSystem.instance;
		AndroidDojaActivity activity = Robolectric.buildActivity(AndroidDojaActivity.class).get();
		DojaHost host = new DojaHost(activity.getFilesDir().getPath() + "/");
		host.ids = new int[] { 1984, 64, 32, 400 };
		DojaSystem.instance = null;
		AndroidDojaSystem.initSystem(host, activity);
		AndroidDojaSystem.getInstance().extractZipResource("res.zip", true);
	}

	/**
	 * Written by bringUp before every test and read by bringDown after it, so each test restores
	 * whatever system was current when it started.
	 */
	private static DojaSystem before;

	/** Puts back the system that was up before, so later tests bring up their own. */
	static void bringDown() {
		DojaSystem.instance = before;
	}

	@Before
	public void setUp() throws IOException {
		bringUp();
	}

	@After
	public void tearDown() {
		bringDown();
	}

	@Test
	public void gameIniIsReadFromTheBundledData() {
		StatusFile ini = new StatusFile(DefaultFileSource.instance, "game/game.ini");
		// The second argument of getInt is the value returned when the key is missing.
		assertEquals(99, ini.getInt("lv_cap", 0));
		assertEquals(150, ini.getInt("friend_max", 0));
		assertEquals(8, ini.getInt("PetSlot", 0));
		// a key the file lacks takes GameMain's default
		assertEquals(3000, ini.getInt("bat_start_cone_interval", 3000));
	}

	@Test
	public void mapTableIsLoadedFromTheBundledData() {
		MapFieldTable maps = new MapFieldTable();
		maps.load(DefaultFileSource.instance, "map/map_mas.csv");
		assertEquals(2, maps.count);
		assertEquals(1, maps.ids[0]);
		assertEquals("twn_001", maps.keys[0]);
		assertEquals("bgm/bgm_town", maps.bgmPaths[0]);
		assertEquals("Town", maps.nameOf(1));
		assertEquals("Field", maps.nameOf(2));
		// An id with no row gives an empty name, not null.
		assertEquals("", maps.nameOf(3));
		assertEquals(0, maps.indexOf("twn_001"));
		assertEquals("map/field/twn_001/", MapFieldTable.fieldPath("twn_001"));
	}

	@Test
	public void stageCamerasAreLoadedFromTheBundledLayouts() {
		StageCameraTable table = new StageCameraTable();
		table.load(DefaultFileSource.instance);
		assertEquals(1, table.count);
		// "battle_layout_S_1" is stage 0 + 1
		assertArrayEquals(new int[] { 1 }, table.ids);
		assertEquals(120f, table.cameraZ[0], 0f);
		assertEquals(100f, table.camera2Z[0], 0f);
		assertEquals(180f, table.camera2Yaw[0], 0f);
		assertEquals(2, table.boyCounts[0]);
		assertEquals(20f, table.boyPositions[0][1].x, 0f);
		assertEquals(1, table.npcCounts[0]);
		assertEquals(180f, table.npcAngles[0][0], 0f);
		// an unknown stage falls back to entry 0
		assertEquals(0, table.findIndex(1005));
	}

	@Test
	public void stageCameraIdsFollowTheLayoutSize() {
		MemoryResourceLoader files = new MemoryResourceLoader();
		// Each layout has the same header and camera rows, so only the file names differ between
		// the three stages.
		String csv = "npc,x,z,at.x,at.y,at.z,offset.y\n*camera,0,50,0,0,0,0\n*camera2,0,60,0,0,0,0\n";
		files.put("haiti/list.txt", "battle_layout_S_2.csv\nbattle_layout_M_7.csv\nbattle_layout_L_3.csv\n".getBytes(StandardCharsets.US_ASCII));
		files.put("haiti/battle_layout_S_2.csv", csv.getBytes(StandardCharsets.US_ASCII));
		files.put("haiti/battle_layout_M_7.csv", csv.getBytes(StandardCharsets.US_ASCII));
		files.put("haiti/battle_layout_L_3.csv", csv.getBytes(StandardCharsets.US_ASCII));
		StageCameraTable table = new StageCameraTable();
		table.load(files);
		// The id adds an offset for the size letter to the number in the file name: S_2 is 0 + 2,
		// M_7 is 1000 + 7, L_3 is 2000 + 3. The ids keep the order of list.txt, so 2003 is found
		// at index 2.
		assertArrayEquals(new int[] { 2, 1007, 2003 }, table.ids);
		assertEquals(2, table.findIndex(2003));
		// without a 画角 column the field of view is 60
		assertEquals(60f, table.cameraFov[1], 0f);
	}

	/**
	 * The length is a two-byte count of encoded bytes, not of characters, so a multibyte name
	 * takes more than one byte per character.
	 */
	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(AssetReader.encoding);
		out.writeShort(b.length);
		out.write(b);
	}

	/** One skill record as the skill data file holds it. */
	private static void writeSkill(DataOutputStream out, int id, String name) throws IOException {
		// The fields must be written in exactly the order and widths the skill reader consumes;
		// one wrong width shifts every later field, and the next record with it.
		out.writeInt(id);
		writeString(out, name);
		out.writeByte(1); // category
		out.writeByte(0); // target flags
		out.writeByte(3); // icon
		out.writeByte(0); // target type
		out.writeShort(0); // kind flags
		out.writeByte(0); // start state
		for (int i = 0; i < 4; i++) {
			out.writeInt(i);
		}
		// The flag bits are set to the id, so each record carries a different value.
		out.writeInt(id); // flag bits
		out.writeShort(5); // max uses
		// Any nonzero byte here is enough; the test reads it back as hidden == true.
		out.writeByte(2); // hidden
		out.writeByte(0); // range type
		out.writeInt(1);
		out.writeInt(9);
		out.writeInt(40); // power
		out.writeByte(0);
		writeString(out, "desc");
		for (int i = 0; i < 4; i++) {
			out.writeInt(0);
		}
	}

	private static byte[] skillFile(int[] ids, String[] names) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Twelve zero bytes come before the record count, which is written as an int.
		out.write(new byte[12]);
		out.writeInt(ids.length);
		for (int i = 0; i < ids.length; i++) {
			writeSkill(out, ids[i], names[i]);
		}
		return bytes.toByteArray();
	}

	@Test
	public void skillTableIsLoadedAsGameMainLoadsIt() throws IOException {
		// A new FxRegistry is installed before the tables are built, so nothing left from another
		// test is used.
		FxRegistry.instance = new FxRegistry();
		MemoryResourceLoader files = new MemoryResourceLoader();
		files.put("waza/sys_skill_data.bin", skillFile(new int[] { 7, 1200 }, new String[] { "Slash", "Fire" }));
		// The effect file is sixteen zero bytes; only the skill data is checked.
		files.put("waza/sys_skill_effect.bin", new byte[16]);
		SkillTable table = new SkillTable(files, "waza/sys_skill_data.bin", "waza/sys_skill_effect.bin");
		assertEquals(2, table.size);
		assertEquals("Fire", table.getById(1200).name);
		assertEquals(40, table.getById(7).power, 0f);
		assertTrue(table.getById(7).hidden);
		assertNull(table.findById(8));
		// getById throws on a missing id, with the id in the message, while findById returns null.
		try {
			table.getById(8);
			fail("a missing skill id must fail");
		} catch (RuntimeException e) {
			assertEquals("8:NoSuchSkillId", e.getMessage());
		}
		// Removing index 0 moves the later skills down: Fire, id 1200, becomes index 0 and the
		// size drops to 1.
		table.removeAt(0);
		assertEquals(1, table.size);
		assertEquals(1200, table.skills[0].wazaId);
		// the bundled table holds the skills the battle names: attack 22, automatic attack 0 and 99,
		// wait 8, prepare 9; and a recited skill with an MP cost
		SkillTable bundled = new SkillTable(DefaultFileSource.instance, "waza/sys_skill_data.bin", "waza/sys_skill_effect.bin");
		for (int id : new int[] { 0, 8, 9, 22, 99 }) {
			assertEquals(id, bundled.getById(id).wazaId);
		}
		assertTrue(bundled.getById(1004).maxUses > 0 && bundled.getById(1004).chargeTime > 0);
	}

	/**
	 * The version picks the price column (0 rare, 1 unique, 2 epic, 3 heroic) and the required
	 * level picks the row.
	 */
	private static ItemStack equip(int level, int version) {
		EquipItem item = new EquipItem();
		item.requiredLevel = level;
		ItemStack stack = new ItemStack(item);
		stack.version = version;
		return stack;
	}

	@Test
	public void rankUpPriceTakesTheFirstRowReachingTheLevel() throws IOException {
		MemoryResourceLoader files = new MemoryResourceLoader();
		files.put("item/equiprankup_price.csv", ("level,rare,unique,epic,heroic\n"
				+ "100.weponlv,100.rare,100.unique,100.epic,100.heroic\n"
				+ "10,100,200,300,400\n"
				+ "30,110,210,310,410\n"
				+ "50,120,220,320,420\n").getBytes(StandardCharsets.US_ASCII));
		// Level 25 skips row 10 and takes row 30, the first that reaches it; version 2 gives the
		// epic column, 310.
		assertEquals(310, RankUpPriceTable.getRankUpPrice(files, equip(25, 2)));
		assertEquals(100, RankUpPriceTable.getRankUpPrice(files, equip(10, 0)));
		assertEquals(420, RankUpPriceTable.getRankUpPrice(files, equip(50, 3)));
		// no row reaches the level, or the version has no column
		assertEquals(0, RankUpPriceTable.getRankUpPrice(files, equip(51, 0)));
		assertEquals(0, RankUpPriceTable.getRankUpPrice(files, equip(20, 4)));
	}

	/**
	 * Unlike writeString, each length here is a four-byte int, and the file starts with the number
	 * of texts.
	 */
	private static byte[] messageFile(String... texts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(texts.length);
		for (String t : texts) {
			byte[] b = t.getBytes(AssetReader.encoding);
			out.writeInt(b.length);
			out.write(b);
		}
		return bytes.toByteArray();
	}

	@Test
	public void messageTextsComeFromTheMessageFile() throws IOException {
		Messages.load(messageFile("zero", "one", "二"));
		try {
			// MessageLog.getMessage and StringTable.get both return texts from the table
			// Messages.load filled.
			assertEquals("one", MessageLog.getMessage(1));
			assertEquals("二", StringTable.get(2));
			// an id past the table gives the default text
			StringTable.setDefaultText("");
			assertEquals("", Messages.get(3));
			// a cut file keeps the texts read before the cut
			byte[] whole = messageFile("a", "b");
			// Dropping the last byte breaks only the final text, so "a", read before it, is still
			// available.
			byte[] cut = java.util.Arrays.copyOf(whole, whole.length - 1);
			Messages.load(cut);
			assertEquals("a", MessageLog.getMessage(0));
		} finally {
			// This runs in finally so later tests start with no loaded texts; after it, getMessage
			// answers "invalid message.", as the next line checks.
			MessageLog.setLogger(null);
		}
		assertEquals("invalid message.", MessageLog.getMessage(0));
	}

	@Test
	public void everyLanguageHasEveryText() {
		// Languages 0 to 4 are all checked, each with one id from each of the two string sources.
		for (int lang = 0; lang < 5; lang++) {
			assertTrue(LocalizedStrings.getStringInLanguage(69, lang).length() > 0);
			assertTrue(MessageTable.getMessageForLanguage(26, lang).length() > 0);
		}
		assertEquals("2/abc", LocalizedStrings.getStringInLanguage(2, 1));
	}

	@Test
	public void textIsWrappedAtTheWidthAndAtBreaks() {
		Font font = Font.create();
		// Widths are given in multiples of "A" so the expected lines do not depend on the font's
		// metrics.
		int a = font.stringWidth("A");
		assertTrue(a > 0);
		assertArrayEquals(new String[] { "ABC", "DEF", "G" }, TextUtil.wrapText("ABCDEFG", 3 * a, font));
		// A newline ends its line and stays at the end of that line's text.
		assertArrayEquals(new String[] { "AB\n", "CD" }, TextUtil.wrapText("AB\nCD", 10 * a, font));
		// With the extra true argument, "<br>" also breaks the line and is removed from the text.
		assertArrayEquals(new String[] { "AB", "CD" }, TextUtil.wrapText("AB<br>CD", 10 * a, true, font));
		// a full-width character counts twice
		assertArrayEquals(new String[] { "A", "あ" }, TextUtil.wrapText("Aあ", 2 * a, font));
		// Empty input gives one empty line, not an empty array.
		assertArrayEquals(new String[] { "" }, TextUtil.wrapText("", 3 * a, font));
	}
}
