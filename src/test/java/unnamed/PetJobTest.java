/*
 * Tests PetManager against small pet tables built in memory. setUp puts the species CSV, the
 * action weights and the type binary into a MemoryResourceLoader, installs it as
 * ResourceLoader.instance, sets the status count and slot count, and makes a fresh PetManager that
 * is also PetManager.instance. The helpers write the files and pet records byte by byte, so their
 * field order must match what the manager reads. receive passes one record to
 * BattleUtils.undoUnitAction, which adds the pet; each test then drives the manager and checks its
 * arrays, the bag in Game2.instance and the tables.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pets: a pet the server hands over (reply 41, BattleUtils.undoUnitAction) is read and its species
 * row loaded from pet/pet.csv; summonPetSlot calls it out, usePetFood feeds it, removePet lets it
 * go; training (TrainingState) and the mix-item table rest beneath.
 */
@RunWith(RobolectricTestRunner.class)
public class PetJobTest {
	/**
	 * The id written both into the CSV row's column 0 and into every record, which is how a
	 * received pet finds its species row.
	 */
	static final int SPECIES = 7;

	/**
	 * Replaced in every setUp, so no pet carries over between tests.
	 */
	private PetManager pets;

	/** pet/pet.csv: named columns 0..7, then base stats 8..16 (100), growth 17..52, limits 53..83. */
	static byte[] petCsv() throws Exception {
		// Every column starts with a filler header and the value 0, so columns not set below read
		// as zero.
		String[] head = new String[84];
		String[] row = new String[84];
		for (int i = 0; i < 84; i++) {
			head[i] = "c" + i;
			row[i] = "0";
		}
		head[0] = "\u7a2e\u5225ID";
		head[1] = "\u7a2e\u5225\u540d";
		head[2] = "\u5206\u985e";
		head[3] = "\u8aac\u660e";
		row[0] = "" + SPECIES;
		row[1] = "kind";
		row[2] = "\u9b5a";
		row[3] = "desc";
		// Columns 4..7 get numbered headers and the value -1.
		for (int j = 0; j < 4; j++) {
			head[4 + j] = "\u308f\u3056" + (j + 1);
			row[4 + j] = "-1";
		}
		// These 100s are the base in the maxHp check: (1.5 * 0 + 100) * 0.8 = 80.
		for (int i = 8; i <= 16; i++) {
			row[i] = "100";
		}
		// The growth factor that the maxHp check multiplies by level-dependent 0.
		for (int i = 17; i <= 52; i++) {
			row[i] = "1.5";
		}
		// Only columns 53..60 of the limits get values; 61..83 keep 0.
		row[53] = "10";
		row[54] = "20";
		row[55] = "30";
		row[56] = "0";
		row[57] = "0";
		row[58] = "1";
		row[59] = "0";
		row[60] = "0";
		// One header line and one data row, each ended by a newline, comma-joined and encoded in
		// Shift_JIS.
		return (String.join(",", head) + "\n" + String.join(",", row) + "\n").getBytes("Shift_JIS");
	}

	/** pet/petsttype_mst.bin with one type, id 1, every stat 0. */
	static byte[] typesBin() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("PETSTTYPE");
		out.writeInt(1);
		out.writeInt(0);
		out.writeInt(1);
		// A length-prefixed name: the short gives its byte count, here one byte.
		out.writeShort(1);
		out.writeBytes("t");
		out.writeInt(1);
		out.writeByte(0);
		// Nine zero bytes, one per stat, matching the nine statuses setUp configures.
		for (int i = 0; i < 9; i++) {
			out.writeByte(0);
		}
		return bytes.toByteArray();
	}

	/** One pet record as readPet reads it at the current client version: level 1, no charms. */
	static DataInputStream record(long id, String name, int points, int day) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(id);
		out.writeInt(SPECIES);
		out.writeInt(2);
		// writeBytes writes one byte per char, so the length prefix matches only names whose chars
		// fit in one byte, as the ASCII names here do.
		out.writeShort(name.length());
		out.writeBytes(name);
		out.writeInt(points);
		out.writeInt(day);
		out.writeInt(0);
		out.writeInt(day);
		out.writeByte(0);
		out.writeShort(1);
		out.writeInt(0);
		out.writeByte(0);
		out.writeByte(1);
		out.writeInt(0);
		for (int i = 0; i < 9; i++) {
			out.writeShort(0);
		}
		out.writeInt(0);
		out.writeShort(0);
		// These two values come back as slotPosX 50 and slotPosY 20 in the login test.
		out.writeInt(50);
		out.writeShort(20);
		out.writeByte(255);
		for (int i = 0; i < 6; i++) {
			out.writeShort(0);
		}
		out.writeShort(0);
		out.writeByte(255);
		out.writeByte(0);
		out.writeBoolean(true);
		out.writeByte(0);
		out.writeByte(0);
		out.writeBoolean(false);
		out.writeByte(255);
		// The stream starts at the record's first byte; the login test copies all of it after its
		// own header.
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/** The server's reply 41: the pet is added at petCount. */
	void receive(long id, String name, int points) throws Exception {
		// The pet lands at index petCount, so the first receive in a test fills index 0.
		BattleUtils.undoUnitAction(new Object[] {pets, null, 0}, record(id, name, points, 0));
	}

	@Before
	public void setUp() throws Exception {
		// The item tests' player setup comes first; the food and charm tests then use
		// Game2.instance's container as the bag.
		ItemJobTest.startPlayer();
		MemoryResourceLoader files = new MemoryResourceLoader();
		files.put("pet/pet.csv", petCsv());
		// A seven-column header and one row with every weight 1.
		files.put("pet/actionWeight.csv", "id,name,a,b,c,d,e\n0,idle,1,1,1,1,1\n".getBytes("Shift_JIS"));
		files.put("pet/petsttype_mst.bin", typesBin());
		ResourceLoader.instance = files;
		// Start-up reads the status table first: nine statuses, none flagged.
		GameConfig.statusCount = 9;
		GameConfig.statusFlagC = new boolean[9];
		// Three slots, so slot 2 in the limit test holds no pet.
		PetManager.petSlots = 3;
		new NpcSet(Player.instance);
		pets = new PetManager();
		// Made the shared instance so code reaching PetManager.instance works on this manager.
		PetManager.instance = pets;
	}

	@Test
	public void petIsAddedCalledOutFedAndLetGo() throws Exception {
		receive(11L, "Pochi", 0);
		assertEquals(1, pets.petCount);
		assertEquals("Pochi", pets.getPetAt(0).name);
		assertEquals("kind", pets.getPetName(SPECIES));

		// total becomes 1 for a pet that is out and returns to 0 when it is stored.
		pets.summonPetSlot(0);
		assertEquals(1, pets.activePets.length);
		assertEquals(11L, pets.activePetIds[0]);
		assertEquals(1, pets.pets[0].total);
		// Level 1, rank D (0.8): (1.5 * 0 + 100 + 0 + 0) * 0.8 = 80.
		assertEquals(80, pets.activePets[0].maxHp);

		ItemDef food = ItemJobTest.def(14955, true);
		Game2.instance.addItems(food, 2, 0, false);
		ItemStack stack = Game2.instance.container.getItem(0);
		// One food gives 60 points, 0 -> 60, and one of the two items is used, leaving 1.
		assertEquals(60, pets.usePetFood(11L, stack));
		assertEquals(60, pets.pets[0].points);
		assertEquals(1, Game2.instance.container.countOf(food));

		// Removing the pet clears both the pet list and the pets out.
		pets.removePet(11L);
		assertEquals(0, pets.petCount);
		assertEquals(0, pets.activePets.length);
	}

	/** The login hands the pets over: one that was out is called out again with its health and mana. */
	@Test
	public void aPetThatWasOutIsCalledOutAgainAtLogin() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(3);
		out.writeByte(1);
		out.writeByte(0);
		out.writeByte(1);
		out.writeUTF("Ann");
		out.write(record(11L, "Pochi", 0, 0).readAllBytes());
		// The four bytes and the tag precede the record; the tag ends up on pets[0].
		pets.readPets(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(1, pets.petCount);
		assertEquals("Ann", pets.pets[0].tag);
		// Slot 0 points at pet index 0, the pet just read.
		assertEquals(0, pets.slotPetIndex[0]);
		assertEquals(50, pets.slotPosX[0]);
		assertEquals(20, pets.slotPosY[0]);
	}

	@Test
	public void summoningPastTheLimitStoresTheFirstPet() throws Exception {
		receive(11L, "A", 0);
		receive(12L, "B", 0);
		pets.summonPetSlot(0);
		// With one pet allowed out, calling B out stores A: activePets keeps one entry, now B's id
		// 12.
		pets.summonPetSlot(1);
		assertEquals(1, pets.activePets.length);
		assertEquals(12L, pets.activePetIds[0]);
		assertEquals("the stored pet is marked not out", 0, pets.pets[0].total);
		assertEquals(1, pets.pets[1].total);
		// A slot without a pet calls nothing out.
		pets.summonPetSlot(2);
		assertEquals(1, pets.activePets.length);
	}

	@Test
	public void unknownPetOrFoodIsHandled() throws Exception {
		receive(11L, "A", 0);
		try {
			// An id no pet has throws a RuntimeException whose message holds NoSuchNo.
			pets.usePetFood(99L, null);
			fail("an unknown pet id must throw");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("NoSuchNo"));
		}
		// A null stack returns 0 and changes no points.
		assertEquals("no item adds nothing", 0, pets.usePetFood(11L, null));
		ItemDef other = ItemJobTest.def(14940, true);
		Game2.instance.addItems(other, 1, 0, false);
		assertEquals("an item that is no food adds nothing", 0, pets.usePetFood(11L, Game2.instance.container.getItem(0)));
		// Only index 0 exists, so 1 and -1 both give null.
		assertNull(pets.getPetAt(1));
		assertNull(pets.getPetAt(-1));
	}

	@Test
	public void onlyCharmTypesAreEquippedAndAnUnknownCharmCannotBeTakenOff() throws Exception {
		receive(11L, "A", 0);
		// The two items differ in the second argument, 5 and 12; only the one with 12 is worn as a
		// charm below.
		EquipItem sword = ItemJobTest.equip(31001, 5, 0, 3, 1, 1L);
		EquipItem charm = ItemJobTest.equip(31002, 12, 0, 3, 1, 2L);
		ItemStack swordStack = Game2.instance.container.addNewStack(sword, 1);
		ItemStack charmStack = Game2.instance.container.addNewStack(charm, 1);
		// The sword is refused: no charm is attached and it stays in the bag, count 1.
		pets.equipItem(0, swordStack, null);
		assertEquals(0, pets.pets[0].countAttachedCharms());
		assertEquals(1, Game2.instance.container.countById(31001));

		// The charm leaves the bag, 1 -> 0, and becomes primaryCharm.
		pets.equipItem(0, charmStack, null);
		assertEquals(charm, pets.pets[0].primaryCharm);
		assertEquals(0, Game2.instance.container.countById(31002));
		try {
			// Taking off an item the pet does not wear throws instead of returning quietly.
			pets.unequipItem(0, sword);
			fail("the pet wears no such charm");
		} catch (RuntimeException expected) {
		}
		// Taking the charm off puts it back in the bag, 0 -> 1.
		pets.unequipItem(0, charm);
		assertNull(pets.pets[0].primaryCharm);
		assertEquals(1, Game2.instance.container.countById(31002));
	}

	/** A pat from a player who is no friend (reply 1020, type 20) adds the ini's bonus for one. */
	@Test
	public void aPatAddsTheBonusOfItsKind() throws Exception {
		receive(11L, "A", 0);
		PetManager.sadPenalty = 1;
		ChatLog.ensureInstance();
		pets.levelUpPet(5, "Bob", 11L, 40);
		// From 0 points, the pat leaves the pet at 1.
		assertEquals(1, pets.pets[0].points);
	}

	@Test
	public void pointsAreClampedAndGiveTheRank() throws Exception {
		receive(11L, "A", 2490);
		TrainingState pet = pets.pets[0];
		// 2490 + 20 = 2510 is clamped to the top, 2500.
		pet.addPoints(20);
		assertEquals(2500, pet.points);
		// 2500 - 3000 = -500 is clamped to 0.
		pet.addPoints(-3000);
		assertEquals(0, pet.points);
		// One sample point for each letter, from D at 0 up to S at 2400.
		assertEquals('D', pets.rankLetter(0));
		assertEquals('C', pets.rankLetter(100));
		assertEquals('B', pets.rankLetter(1050));
		assertEquals('A', pets.rankLetter(1700));
		assertEquals('S', pets.rankLetter(2400));
		// 60 points, as one food gives, is level 3.
		assertEquals(3, pets.levelForExp(60));
	}

	@Test
	public void trainingSpendsThePoolOnWeightedStatsOnly() throws Exception {
		receive(11L, "A", 0);
		TrainingState pet = pets.pets[0];
		// Only field 5 has a weight in the species row; each raise costs halfExpStep(v + 9) = 2.
		pet.stats[1] = 7;
		// stats[1] acts as the pool: 7 buys three raises at 2 each, leaving 1.
		pet.distributeTraining();
		assertEquals(3, pet.stats[5]);
		assertEquals(1, pet.stats[1]);
		assertEquals(0, pet.stats[3] + pet.stats[4] + pet.stats[6] + pet.stats[7]);

		// Recasting gives the level's pool back and trains again from zero.
		pet.stats[0] = 3;
		// At stats[0] = 3, the pool returned buys four raises at 2 each and leaves stats[1] at 0.
		pets.recastPet(0, null);
		assertEquals(4, pet.stats[5]);
		assertEquals(0, pet.stats[1]);
	}

	@Test
	public void mixItemTableReadsRowsAndKeepsZerosPastAShortFile() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("PETMIXITEM");
		out.writeInt(1);
		out.writeInt(0);
		// Two rows are announced, but only the first is written in full.
		out.writeInt(2);
		out.writeInt(14950);
		for (int i = 1; i <= 9; i++) {
			out.writeShort(i);
		}
		// The second row has its id and nothing after it, so the file ends there.
		out.writeInt(14951);
		MemoryResourceLoader files = new MemoryResourceLoader();
		files.put("pet/petmixitem_mst.bin", bytes.toByteArray());
		PetMixItemTable table = new PetMixItemTable();
		table.load(files);
		// indexOfId maps an id to its row, -1 for an id in no row.
		assertEquals(0, table.indexOfId(14950));
		assertEquals(1, table.indexOfId(14951));
		assertEquals(-1, table.indexOfId(1));
		// The nine shorts 1..9 fill the first row's columns in order: cost is the second, resultId
		// the fifth, countD the ninth.
		assertEquals(2, table.cost[0]);
		assertEquals(5, table.resultId[0]);
		assertEquals(9, table.countD[0]);
		// Fields past the short file's end stay 0 instead of failing the load.
		assertEquals(0, table.weight[1]);
	}
}
