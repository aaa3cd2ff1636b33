package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Buying and selling in a shop: what ShopScreen and EquipShopScreen do once the player confirms
 * (PlayerData.tradeItem, updateSlots, sellStack), the shop's list and prices (Shop), and the bag
 * and money checks the shop screens make before they let a quantity be chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopJobTest {
	private PlayerData data;
	private ItemDef potion;

	@Before
	public void setUp() throws Exception {
		ItemJobTest.startPlayer();
		data = Game2.instance;
		potion = ItemJobTest.def(30001, true);
	}

	@Test
	public void buyingPaysAndFillsTheBag() {
		data.addPoints(2000);
		// ShopScreen.commitBuy: the row's price times its count, in the shop's currency (0: money).
		data.tradeItem(10 * 150, potion, 150, (byte) 0);
		assertEquals(500, data.getPoints());
		assertEquals(150, data.container.countOf(potion));
		assertEquals(2, data.container.size());
		assertEquals(1, CommandBuffer.instance.getCount());
	}

	@Test
	public void buyingWithPointsLeavesTheMoney() {
		data.addPoints(100);
		data.addBonus(50);
		data.tradeItem(30, potion, 3, (byte) 1);
		assertEquals(100, data.getPoints());
		assertEquals(20, data.getBonus());
		// What the shop screens hold a price against, by the shop's currency.
		assertEquals(20, data.getLevel((byte) 1));
		assertEquals(100, data.getLevel((byte) 0));
		assertEquals(3, data.container.countOf(potion));
	}

	@Test
	public void sellingPaysForEachChosenRow() {
		ItemDef ore = ItemJobTest.def(40001, true);
		data.addItems(potion, 10, 0, false);
		data.addItems(ore, 4, 0, false);
		ItemStack potions = data.container.findByDef(potion);
		ItemStack ores = data.container.findByDef(ore);
		int queued = CommandBuffer.instance.getCount();

		// ShopScreen.commitSell: credits price × count for each row with a count.
		data.updateSlots(new int[] {3 * 5, 20 * 4}, new ItemStack[] {potions, ores}, new int[] {3, 4}, 2);
		assertEquals(95, data.getPoints());
		assertEquals(7, data.container.countOf(potion));
		assertFalse("the whole stack was sold", data.container.contains(ores));
		assertEquals(queued + 1, CommandBuffer.instance.getCount());
	}

	@Test
	public void equipShopSellsOneButNotOneEquipped() throws Exception {
		data.addItems(ItemJobTest.equip(50001, 0, 0, 1, 1, 0L), 2, 0, false);
		ItemStack worn = data.container.getItem(0);
		ItemStack spare = data.container.getItem(1);
		data.bankA.setSlot(worn, 0);

		data.sellStack(40, spare, 1);
		assertEquals(40, data.getPoints());
		assertFalse(data.container.contains(spare));
		try {
			data.sellStack(40, worn, 1);
			fail("sold what the player wears");
		} catch (RuntimeException expected) {
		}
		assertEquals(40, data.getPoints());
		assertTrue(data.container.contains(worn));
	}

	@Test
	public void rankUpIsPricedFromTheRankUpTableAndPaid() throws Exception {
		MemoryResourceLoader files = new MemoryResourceLoader();
		files.put("item/equiprankup_price.csv", java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/data/item/equiprankup_price.csv")));
		ResourceLoader.instance = files;
		data.addPoints(1000);
		data.addItems(ItemJobTest.equip(40002, 0, 0, 1, 30, 0L), 1, 0, false);
		ItemStack sword = data.container.getItem(0);

		// The rank-up screen's price (ItemShopScene): the first row whose level reaches the item's,
		// in the column of its rank; the rank-up pays it and raises the rank.
		assertEquals(200, ItemUtil2.getCount(sword));
		BattleUtils.consumeItem(sword);
		assertEquals(800, data.getPoints());
		assertEquals(1, sword.version);
		assertEquals("the next rank's price", 400, ItemUtil2.getCount(sword));
	}

	@Test
	public void moneyStaysBetweenZeroAndTheCap() {
		data.addPoints(999999990);
		data.updateSlots(new int[] {100}, new ItemStack[] {data.container.addNewStack(potion, 1)}, new int[] {1}, 1);
		assertEquals(999999999, data.getPoints());
		data.tradeItem(1000000000, potion, 1, (byte) 0);
		assertEquals(0, data.getPoints());
		data.addBonus(-5);
		assertEquals(0, data.getBonus());
	}

	@Test
	public void shopScreensCheckTheBagBeforeAQuantityIsChosen() {
		ItemBag bag = data.container;
		ItemDef ore = ItemJobTest.def(40001, true);
		data.addItems(potion, 95, 0, false);
		data.addItems(ItemJobTest.def(50001, false), bag.capacity - 3, 0, false);
		assertEquals(2, bag.freeSlots());

		// ShopScreen.canSetCount: every row's count together; a held stack's room counts.
		assertTrue(bag.canFitAll(new ItemDef[] {potion, ore}, new int[] {4 + 99, 99}));
		assertFalse(bag.canFitAll(new ItemDef[] {potion, ore}, new int[] {5 + 99, 99}));
		assertFalse(bag.canFitAll(new ItemDef[] {ItemJobTest.def(50002, false)}, new int[] {3}));
		// ScriptScene's purchase check (ItemUtil.canAfford): rows not sold or of no count are left out.
		assertTrue(ItemUtil.canAfford(new ItemDef[] {potion, ore, null}, new int[] {4 + 99, 99, 5}));
		assertFalse(ItemUtil.canAfford(new ItemDef[] {potion, ore}, new int[] {5 + 99, 99}));
		assertTrue(ItemUtil.canAfford(new ItemDef[] {ore, potion}, new int[] {198, 0}));
	}

	@Test
	public void shopListsItsItemsAtTheirPrices() {
		ItemList bank = new ItemList(4);
		ItemDef[] defs = {potion, ItemJobTest.def(30002, true), ItemJobTest.def(40001, true)};
		defs[0].name = "Potion";
		defs[1].name = "Hi-Potion";
		defs[2].name = "Ore";
		for (ItemDef def : defs) {
			def.weight = def.id / 1000;
			def.team = 7;
			bank.addItem(def);
		}

		Shop shop = new Shop(bank, "Potion");
		assertEquals(2, shop.count);
		assertEquals("Hi-Potion", shop.getItem(1).name);
		assertEquals(30, shop.getPrice(1));
		shop.priceMode = 1;
		assertEquals("points price", 7, shop.getPrice(1));

		Shop byRange = new Shop(bank, new int[][] {{40000, 49999}});
		assertEquals(1, byRange.count);
		assertEquals("Ore", byRange.getItem(0).name);
	}

	@Test
	public void myShopsRequestsGoWhileTheFieldsSaveIsHeldBack() {
		// the field keeps its save queued; the shop's first request refuses to go beside it
		new TuusinManager(0);
		TuusinManager.instance.add(SaveData.INSTANCE);
		boolean refused = false;
		try {
			new StateSync(1, 0).requestReset();
		} catch (Error expected) {
			refused = true;
		}
		assertTrue("the shop's request went beside the field's save", refused);
		// ShopScreen2 pushes its mode before that request and pops it as it hides
		SceneManager.instance.push(SceneMode.SHOP);
		StateSync shop = new StateSync(1, 0);
		shop.requestReset();
		assertTrue(TuusinManager.instance.contains(shop.pending));
		SceneManager.instance.pop(SceneMode.SHOP);
		assertTrue(TuusinManager.instance.contains(SaveData.INSTANCE));
	}
}
