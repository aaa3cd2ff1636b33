/*
 * Tests for the bag and the equipment, run on the game objects that startPlayer makes in the order
 * the game's start-up uses. def and equip build item definitions: stackability comes from flag 8,
 * and an equip's job mask is read back through its own readFrom. The tests work through
 * Game2.instance's add, remove and discard, the equip checks, and the moves between equipment
 * slots. The last test also runs against a freshly started game server through againstServer and
 * send. startPlayer and def are shared with the craft and gacha tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import com.celes.dojamodoki.AndroidDojaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The bag and the equipment: items that a quest script gives and takes (ScriptScene's item
 * commands on Game2.instance), discarding from the item menu, equipping from the equipment panel,
 * and the rules the item menu asks before an item is used.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemJobTest {

	/** Brings the DoJa system up as the launcher activity does (the player's class reads the screen size). */
	static void startSystem() throws Exception {
		// Built but not taken through its lifecycle; initSystem only needs the activity and its
		// files directory.
		AndroidDojaActivity activity = Robolectric.buildActivity(AndroidDojaActivity.class).get();
		DojaHost host = new DojaHost(activity.getFilesDir().getPath() + "/");
		host.ids = new int[] { 1984, 64, 32, 400 };
		// Cleared so that no system left by an earlier test remains when initSystem runs.
		DojaSystem.instance = null;
		AndroidDojaSystem.initSystem(host, activity);
	}

	/**
	 * Makes what the game's start-up makes for the items: the game, the player's items and money,
	 * the command queue, the status and the player character.
	 */
	static void startPlayer() throws Exception {
		// The system has to come first, because the player's class reads the screen size; each
		// singleton after it is replaced with a new one.
		startSystem();
		// The game's loop, made but not started; the item log reads its state.
		new GameMain();
		Game2.instance = new Game2();
		CommandBuffer.instance = new CommandBuffer();
		PlayerStatus.instance = new PlayerStatus();
		new GameSettings();
	}

	@Before
	public void setUp() throws Exception {
		startPlayer();
	}

	/**
	 * With stack true the flags are 8, otherwise 0; the name "item" plus the id is the one that
	 * answerLookups' items also carry.
	 */
	static ItemDef def(int id, boolean stack) {
		ItemDef def = new ItemDef();
		def.id = id;
		def.name = "item" + id;
		def.setFlags(stack ? 8 : 0);
		return def;
	}

	/**
	 * The job is written as a long with only bit jobBit set and read back through readFrom, so
	 * jobBit 3 gives the mask 8; genderMask goes into equipMask, and hashedId into primaryId.
	 */
	static EquipItem equip(int id, int type, int jobBit, int genderMask, int level, long hashedId) throws Exception {
		EquipItem def = new EquipItem();
		def.id = id;
		def.name = "equip" + id;
		def.type = type;
		def.equipMask = genderMask;
		def.requiredLevel = level;
		def.primaryId = hashedId;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeLong(1L << jobBit);
		def.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
		return def;
	}

	@Test
	public void questGivesAndTakesItems() {
		ItemDef potion = def(30001, true);
		PlayerData data = Game2.instance;

		// 150 of a stackable item split into a stack of 99 and one of 51; the two new stacks queue
		// two commands.
		data.addItems(potion, 150, 7, true);
		assertEquals(150, data.container.countOf(potion));
		assertEquals(2, data.container.size());
		assertEquals(99, data.container.getItem(0).getCount());
		assertEquals(51, data.container.getItem(1).getCount());
		assertEquals("each new stack is sent to the server", 2, CommandBuffer.instance.getCount());

		// Taking 120 of 150 empties the 99 stack and leaves 30 in the other one.
		data.removeStacks(potion, 120, 7);
		assertEquals(30, data.container.countOf(potion));
		assertEquals(1, data.container.size());
	}

	@Test
	public void addingFillsHeldStacksFirstThenNewOnes() {
		ItemDef potion = def(30001, true);
		ItemBag bag = Game2.instance.container;
		Game2.instance.addItems(potion, 90, 0, false);

		// 90 + 20: 9 top up the held stack to 99, and the other 11 start a new one.
		Game2.instance.addItems(potion, 20, 0, false);
		assertEquals(2, bag.size());
		assertEquals(99, bag.getItem(0).getCount());
		assertEquals(11, bag.getItem(1).getCount());

		ItemDef sword = def(50001, false);
		Game2.instance.addItems(sword, 2, 0, false);
		assertEquals("unstackable items take one slot each", 4, bag.size());
		assertEquals(2, bag.countOf(sword));
	}

	@Test
	public void fullBagTakesOnlyWhatFitsInHeldStacks() {
		ItemBag bag = Game2.instance.container;
		ItemDef potion = def(30001, true);
		// 95 potions take one slot, and capacity - 1 swords fill the rest, so only 4 more potions
		// fit, in the held stack (95 + 4 = 99).
		Game2.instance.addItems(potion, 95, 0, false);
		Game2.instance.addItems(def(50001, false), bag.capacity - 1, 0, false);
		assertEquals(0, bag.freeSlots());

		assertTrue(bag.hasRoomFor(potion, 4));
		assertTrue(bag.canAdd(potion.id, 4));
		assertFalse(bag.hasRoomFor(potion, 5));
		assertFalse(bag.canAdd(50001, 1));
		assertFalse(bag.canFitAll(new ItemDef[] {potion, def(30002, true)}, new int[] {4, 1}));
		Game2.instance.addItems(potion, 4, 0, false);
		assertEquals(99, bag.countOf(potion));

		int queued = CommandBuffer.instance.getCount();
		try {
			// A new kind of item cannot go anywhere, so addItems throws an Error named
			// "bag_add_err" before it queues any command or changes the bag.
			Game2.instance.addItems(def(30002, true), 1, 0, false);
			fail("an item went into a full bag");
		} catch (Error expected) {
			assertEquals("bag_add_err", expected.getMessage());
		}
		assertEquals(queued, CommandBuffer.instance.getCount());
		assertEquals(bag.capacity, bag.size());
	}

	@Test
	public void takingMoreThanHeldTakesWhatThereIsThenFails() {
		ItemDef potion = def(30001, true);
		Game2.instance.addItems(potion, 10, 0, false);
		try {
			// Removing 11 of 10 first takes all 10, so the bag ends up empty and the taken stack
			// shows up in removedItems, and only then throws "bag_rem_err4".
			Game2.instance.removeStacks(potion, 11, 0);
			fail("took 11 of 10");
		} catch (Error expected) {
			assertEquals("bag_rem_err4", expected.getMessage());
		}
		assertEquals(0, Game2.instance.container.size());
		assertEquals(1, Game2.instance.container.removedItems.size());
	}

	@Test
	public void itemMenuDiscardsButNotWhatIsEquipped() throws Exception {
		PlayerData data = Game2.instance;
		data.addItems(def(30001, true), 5, 0, false);
		data.addItems(equip(50001, 0, 0, 1, 1, 0L), 1, 0, false);
		ItemStack potions = data.container.getItem(0);
		ItemStack sword = data.container.getItem(1);

		// Discarding 2 of 5 leaves 3; discarding those 3 removes the stack from the bag.
		data.discardItem(potions, 2);
		assertEquals(3, potions.getCount());
		data.discardItem(potions, 3);
		assertFalse(data.container.contains(potions));

		// An item placed in a bankA slot counts as equipped, and discarding it throws while the
		// bag keeps it.
		data.bankA.setSlot(sword, 0);
		assertTrue(data.isInBank(sword));
		try {
			data.discardItem(sword, 1);
			fail("an equipped item was thrown away");
		} catch (RuntimeException expected) {
		}
		assertTrue(data.container.contains(sword));
	}

	@Test
	public void equipRulesByJobGenderAndLevel() throws Exception {
		Player player = Player.instance;
		// pendingAction 3 matches jobBit 3, gender 1 matches mask 2 but not mask 1, and the rank
		// 10 is compared with the required level (11 fails).
		player.pendingAction = 3;
		player.gender = 1;
		player.rank = 10;
		assertTrue(ItemSlots.canEquip(equip(1, 0, 3, 2, 10, 0L), player));
		assertFalse("other job", ItemSlots.canEquip(equip(1, 0, 4, 2, 10, 0L), player));
		assertFalse("other gender", ItemSlots.canEquip(equip(1, 0, 3, 1, 10, 0L), player));
		assertFalse("level too low", ItemSlots.canEquip(equip(1, 0, 3, 2, 11, 0L), player));
	}

	@Test
	public void equipmentPanelMovesAnItemAndDropsOthersOfTheSameKind() throws Exception {
		// The kind is the id's top letter (Hasher.slotOf).
		ItemSlots bank = Game2.instance.bankB;
		// The kind comes from the top letter: first and second are both 'W', other is 'S'.
		ItemStack first = new ItemStack(equip(1, 0, 0, 1, 1, Hasher.combine('W' << 16, 1, 1)));
		ItemStack other = new ItemStack(equip(2, 1, 0, 1, 1, Hasher.combine('S' << 16, 1, 1)));
		ItemStack second = new ItemStack(equip(3, 2, 0, 1, 1, Hasher.combine('W' << 16, 9, 9)));
		bank.setSlot(first, 0);
		bank.setSlot(other, 1);

		ItemUtil.moveItem(bank, first, 4);
		assertNull(bank.getSlot(0));
		assertSame(first, bank.getSlot(4));

		// Moving second, a 'W' item, into slot 2 takes first off slot 4, while the 'S' item stays;
		// two items are left.
		ItemUtil.moveItem(bank, second, 2);
		assertSame(second, bank.getSlot(2));
		assertNull("the item of the same kind came off", bank.getSlot(4));
		assertSame(other, bank.getSlot(1));
		assertEquals(2, bank.size());
	}

	@Test
	public void itemMenuAsksIfAnItemMayBeUsed() {
		Player player = Player.instance;
		// With level 5, state 5 passes and state 6 fails with message 411, so state is compared
		// against the level.
		player.pendingAction = 2;
		player.gender = 0;
		player.level = 5;
		Equipment item = new Equipment();
		item.unlockAll();
		item.state = 5;
		item.type = 0;
		// Bit 2 of flags2 makes the item fail in context 1 with message 413 while it passes in
		// context 0.
		item.flags2 = 1 << 2;
		String[] message = new String[1];

		// message is filled only when the item is refused, and null is also accepted when no
		// message is wanted.
		assertTrue(ItemUtil.canUse(item, 0, message));
		assertFalse("field-only item in battle", ItemUtil.canUse(item, 1, message));
		assertEquals(MessageLog.getMessage(413), message[0]);
		item.state = 6;
		message[0] = null;
		assertFalse("level too low", ItemUtil.canUse(item, 0, message));
		assertEquals(MessageLog.getMessage(411), message[0]);
		item.state = 5;
		item.type = 3;
		assertFalse("made for the other gender", ItemUtil.canUse(item, 0, null));
		item.type = 0;
		PlayerStatus.instance.spare6 = true;
		assertFalse("no item while the status forbids it", ItemUtil.canUse(item, 0, null));
	}

	/**
	 * The delivery box of the servers' stand-in as the post screen takes from it (SaveState): a new
	 * character's box lists its gift (1012); taking it (1013) hands over the whole bag, which then
	 * holds the gift, and the box is empty.
	 */
	@Test
	public void theDeliveryBoxHandsItsGiftToTheBag() throws Exception {
		// begin lists the box; box.ids[0] is 3, and setPositions then asks for 3 of the gift, all
		// of which end up in the bag after secondaryData.
		againstServer(() -> {
			SaveState box = new SaveState();
			box.begin();
			send(box.primaryData);
			assertEquals(1, box.capacity);
			assertEquals(3, box.ids[0]);
			int gift = box.itemIds[0];
			box.setPositions(new int[] { gift }, new int[] { 3 });
			send(box.secondaryData);
			assertEquals(0, box.mode);
			assertEquals(0, box.capacity);
			assertEquals(3, PlayerData.instance.container.countById(gift));
		});
	}

	/**
	 * Unlike Runnable, run may throw checked exceptions, so jobs can call send directly.
	 */
	interface Job {
		void run() throws Exception;
	}

	/** Runs the job against a new servers' stand-in, its first character (Ann, 1001) made and the session's manager new. */
	static void againstServer(Job job) throws Exception {
		unnamed.server.GameServer server = new unnamed.server.GameServer(0).start();
		String setting = System.getProperty("unnamed.server");
		String url = ServerProtocol.currentUrl;
		try {
			System.setProperty("unnamed.server", server.getAddress());
			ServerProtocol.currentUrl = ServerConfig.server("gs1.service.example") + "/s1/";
			PlayerData.instance = new PlayerData();
			new TuusinManager(0);
			// Makes the character Ann, and 0 must come back; send then uses that character as
			// 1001.
			assertEquals(0, ServerProtocol.submitEntry(0, "Ann", 0, 0, 0, 0, 0, 0));
			job.run();
		} finally {
			server.stop();
			ServerProtocol.currentUrl = url;
			// Cleared rather than set to null, because System.setProperty throws on a null value.
			if (setting == null) {
				System.clearProperty("unnamed.server");
			} else {
				System.setProperty("unnamed.server", setting);
			}
		}
	}

	/** One request of the character the stand-in made first (1001), in the block the game sends. */
	static void send(Persistable request) throws Exception {
		// The request goes out alone in a one-element Vector, the block form that
		// TuusinProtocol.send takes, and the send must return 0.
		java.util.Vector entries = new java.util.Vector();
		entries.addElement(request);
		assertEquals(0, new TuusinProtocol().send(ServerProtocol.currentUrl, 1001, entries));
	}
}
