package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Crafting in a city's core tree (CraftMenu): the player's table comes from PlayerData.addEntry,
 * read from item/core/node.csv and the type's map; a locked node is made from its inputs
 * (craftWithRecycle), an unlocked one again from its stock (craftNow), and the release dialog
 * gives a node and all that rest on it back (attachCore).
 */
@RunWith(RobolectricTestRunner.class)
public class CraftJobTest {
	static final int ORE = 40001;
	static final int A = 110001, B = 110002, C = 110003;

	private PlayerData data;
	private CoreNodeTable table;
	private ItemDef ore;

	/** One node.csv row: id, type, rank, coins, points, inputs, parents, cost, stock. */
	static String row(int id, int type, int rank, int coins, int points, int[] inputs, int[] parents, int cost, int[] stock) {
		String[] cells = new String[35];
		java.util.Arrays.fill(cells, "");
		cells[0] = "" + id;
		cells[1] = "node" + id;
		cells[2] = "" + type;
		cells[4] = "" + rank;
		cells[5] = "" + coins;
		cells[6] = "" + points;
		for (int i = 0; i < inputs.length; i++) {
			cells[8 + i] = "" + inputs[i];
		}
		for (int i = 0; i < parents.length; i++) {
			cells[19 + i] = "" + parents[i];
		}
		cells[24] = "" + cost;
		for (int i = 0; i < stock.length; i++) {
			cells[25 + i] = "" + stock[i];
		}
		return String.join(",", cells) + "\n";
	}

	@Before
	public void setUp() throws Exception {
		ItemJobTest.startPlayer();
		data = Game2.instance;
		// The job table start-up reads from job/job.csv: no job has a parent.
		GameConfig.instance = new GameConfig();
		GameConfig.instance.jobStatC = new int[64];
		MemoryResourceLoader files = new MemoryResourceLoader();
		String header = "id" + ",".repeat(34) + "\n";
		files.put("item/core/node.csv", (header
				+ row(A, 3, 2, 1, 100, new int[] {ORE, 3}, new int[0], 50, new int[] {ORE, 1})
				+ row(B, 3, 1, 2, 10, new int[] {ORE, 1}, new int[] {A}, 0, new int[0])
				+ row(C, 3, 1, 3, 0, new int[0], new int[] {B}, 0, new int[0])
				+ row(110009, 4, 1, 0, 0, new int[0], new int[0], 0, new int[0])).getBytes(StandardCharsets.UTF_8));
		files.put("item/core/3_map.csv", ("a,b,c\n" + A + ",," + B + "\n,," + C + "\n").getBytes(StandardCharsets.UTF_8));
		ResourceLoader.instance = files;

		table = data.addEntry(3);
		// What init() has the server send: the nodes and the items they take.
		ore = ItemJobTest.def(ORE, true);
		table.list = new ItemList(4);
		table.list.addItem(ore);
		for (int id : new int[] {A, B, C}) {
			ItemSlot3 node = new ItemSlot3();
			node.id = id;
			node.name = "node" + id;
			table.list.addItem(node);
		}
		Player.instance.rank = 2;
	}

	@Test
	public void craftMenuMakesALockedNodeFromItsInputs() {
		assertEquals(3, table.nodeCount);
		assertEquals(3, table.width);
		assertEquals(1, table.getMapValue(2, 0));
		data.addPoints(500);
		data.mode = 5;
		data.addItems(ore, 10, 0, false);
		int queued = CommandBuffer.instance.getCount();

		assertFalse("its parent is locked", table.canCraftByStock(1));
		assertTrue(table.canCraftByStock(0));
		table.craftWithRecycle(0);
		assertTrue(table.unlocked[0]);
		assertEquals(7, data.container.countOf(ore));
		assertEquals(400, data.getPoints());
		assertEquals(4, data.mode);
		assertEquals(1, data.container.countById(A));
		assertTrue(CommandBuffer.instance.getCount() > queued);
		assertTrue("the parent is now unlocked", table.canCraftByStock(1));
	}

	@Test
	public void lockedNodeNeedsCoinsPointsRankAndInputs() {
		data.addPoints(100);
		data.mode = 1;
		data.addItems(ore, 3, 0, false);
		assertTrue(table.canCraftByStock(0));
		data.mode = 0;
		assertFalse("coins", table.canCraftByStock(0));
		data.mode = 1;
		data.subtractPoints(1);
		assertFalse("points", table.canCraftByStock(0));
		data.addPoints(1);
		Player.instance.rank = 1;
		assertFalse("rank", table.canCraftByStock(0));
		Player.instance.rank = 2;
		data.removeStacks(ore, 1, 0);
		assertFalse("inputs", table.canCraftByStock(0));
	}

	@Test
	public void unlockedNodeIsMadeAgainFromItsStock() {
		table.markUnlocked(0);
		data.addPoints(60);
		assertFalse("no stock item", table.canCraft(0));
		data.addItems(ore, 2, 0, false);
		assertTrue(table.canCraft(0));

		table.craftNow(0);
		assertEquals(1, data.container.countOf(ore));
		assertEquals(10, data.getPoints());
		assertEquals(1, data.container.countById(A));
		assertTrue(table.unlocked[0]);
		assertFalse("the cost is no longer there", table.canCraft(0));
	}

	@Test
	public void releasingANodeReleasesWhatRestsOnItAndRefundsCoins() {
		table.markUnlockedRecursive(2);
		assertTrue(table.unlocked[0] && table.unlocked[1] && table.unlocked[2]);
		data.addItems(ItemJobTest.def(14930, true), 2, 0, false);

		table.attachCore(1, data.container.findById(14930));
		assertTrue(table.unlocked[0]);
		assertFalse(table.unlocked[1]);
		assertFalse(table.unlocked[2]);
		assertEquals(2 + 3, data.mode);
		assertEquals(1, data.container.countById(14930));
		try {
			table.attachCore(1, null);
			fail("released a locked node");
		} catch (RuntimeException expected) {
		}
	}

	/**
	 * The Cook's recipe table (the town's rc.csv, RcMenuScreen's MissionTable): its Potion is made
	 * from two Ethers (BattleUtils.buildSpawnAction, command 13), and the server's answer puts the
	 * Potion in the bag and takes the Ethers and the fee; with one Ether the request is refused.
	 */
	@Test
	public void theCookMakesAPotionFromTwoEthersAndNotFromOne() throws Exception {
		java.util.zip.ZipFile zip = new java.util.zip.ZipFile("src/main/data/mapres/twn_001.zip");
		MemoryResourceLoader map = new MemoryResourceLoader();
		map.put("rc.csv", zip.getInputStream(zip.getEntry("map/area/twn_001/rc.csv")).readAllBytes());
		zip.close();
		new TuusinManager(0);
		MissionTable recipes = new MissionTable();
		recipes.load(map, "rc.csv");
		// the server's answer to the item lookups
		GachaJobTest.answerLookups();
		BattleUtils.addItemsToMap(recipes.itemTable, recipes.itemNames);
		recipes.filter();
		ItemDef ether = recipes.getRequiredItem(0, 0);
		assertEquals(10002, ether.id);
		assertEquals(2, recipes.filteredIngredientQuantities[0][0]);

		data.addPoints(10);
		data.addItems(ether, 1, 0, false);
		try {
			BattleUtils.buildSpawnAction(recipes, 0, 0, null, null);
			fail("made from one Ether");
		} catch (RuntimeException expected) {
		}
		data.addItems(ether, 1, 0, false);
		CommandBuffer.instance = new CommandBuffer();
		NamedRecord made = BattleUtils.buildSpawnAction(recipes, 0, 0, null, null);

		// the server's answer to command 13: one Potion made (the game's log window is not up)
		new GameMain() {
			public void addLog(String text) {
			}
		};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeByte(1);
		out.writeInt(((Integer) CommandBuffer.instance.ids.elementAt(0)).intValue());
		out.writeShort(13);
		out.writeByte(0);
		out.writeInt(recipes.getRewardItem(0, 0).id);
		out.writeByte(recipes.filteredRewardTypes[0][0]);
		out.writeByte(255);
		CommandBuffer.instance.replayCommands(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertTrue(made.isReady());
		assertEquals(0, data.container.countOf(ether));
		assertEquals(1, data.container.countById(10001));
		assertEquals(10 - recipes.filteredIds[0], data.getPoints());
	}

	/**
	 * The Trainer's glow (item/glow.csv, ItemPurchaseScreen): the Short sword becomes the Long
	 * sword with two Potions and the fee (BattleUtils.buildCastAction, command 11), and the stack
	 * takes the rank the server's answer gives.
	 */
	@Test
	public void theGlowMakesTheSwordItsItemWithTwoPotions() throws Exception {
		MemoryResourceLoader files = new MemoryResourceLoader();
		files.put("item/glow.csv", java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/data/item/glow.csv")));
		new TuusinManager(0);
		ItemSet glow = new ItemSet();
		glow.load(files, "item/glow.csv", 40001, true);
		GachaJobTest.answerLookups();
		assertTrue(glow.flush());
		ItemDef potion = glow.getItemAt(0, 0);
		assertEquals(10001, potion.id);
		data.addItems(ItemJobTest.equip(40001, 0, 0, 3, 1, 0), 1, 0, false);
		ItemStack sword = data.container.findById(40001);
		data.addPoints(100);
		data.addItems(potion, 1, 0, false);
		assertFalse("one Potion", glow.canUse(0, sword));
		data.addItems(potion, 1, 0, false);
		assertTrue(glow.canUse(0, sword));
		CommandBuffer.instance = new CommandBuffer();
		NamedRecord made = BattleUtils.buildCastAction(glow, 0, sword, null, null, null, null);

		// the server's answer: the flush's commands, then command 11: no rank-up, no order, the
		// stack's rank 1, no values
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int n = CommandBuffer.instance.ids.size();
		out.writeInt(0);
		out.writeByte(n);
		for (int i = 0; i < n; i++) {
			out.writeInt(((Integer) CommandBuffer.instance.ids.elementAt(i)).intValue());
			out.writeShort(i < n - 1 ? 0 : 11);
			out.writeByte(0);
			out.write(i < n - 1 ? new byte[0] : new byte[] { 0, 0, 1, 0, 0, 0, 0, 0 });
			out.writeByte(255);
		}
		CommandBuffer.instance.replayCommands(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertTrue(made.isReady());
		assertEquals(40002, sword.def.id);
		assertEquals(1, sword.rank);
		assertEquals(0, data.container.countOf(potion));
		assertEquals(0, data.getPoints());
	}

	@Test
	public void unlockedNodesComeBackFromTheSave() throws Exception {
		table.markUnlockedRecursive(1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		data.writeTo3(new DataOutputStream(bytes));

		data.reset();
		data.readFrom((java.io.DataInput) new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		CoreNodeTable read = data.findEntry(3);
		assertTrue(read.unlocked[0]);
		assertTrue(read.unlocked[1]);
		assertFalse(read.unlocked[2]);
	}
}
