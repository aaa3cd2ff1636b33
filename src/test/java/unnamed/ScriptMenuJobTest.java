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
 * What the town's script NPCs rest on: the dialogs' answers reaching the script, the menu read
 * from an archive's text file, the warehouse's boxes, the shop priced in points and the post's
 * take.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptMenuJobTest {

	@Before
	public void setUp() throws Exception {
		ItemJobTest.startPlayer();
		new TuusinManager(0);
	}

	/** A native call that stands for a dialog: 900 leaves -1 until it is answered, 901 leaves nothing. */
	static class Dialogs implements SelectionListener {
		public boolean onOptionSelected(MenuItem context, int code, int count) {
			if (code == 900) {
				context.setResult(-1);
			}
			return true;
		}

		public boolean onPreview(MenuItem context, Object value, int mode) {
			return false;
		}

		public boolean onDrop(MenuItem context, Object value, int mode) {
			return false;
		}

		public boolean onDragOver(MenuItem context, Object value, int mode) {
			return false;
		}
	}

	@Test
	public void theScriptGetsTheDialogsAnswer() throws Exception {
		// on_q: return 5 + call() == 6
		ScriptModule list = ScriptModule.load(ScriptJobTest.archive("script",
				ScriptJobTest.module(new ScriptJobTest.Asm().i(5).call(900, 0).op(10).i(6).op(16).op(0).code(), "on_q", 2, 0)), "script");
		MenuItem context = new MenuItem();
		context.init(new Dialogs(), null, list, "on_q");
		context.step();
		context.step();
		// the list is polled while it closes: each answer replaces the one before
		context.select(0);
		context.select(1);
		while (context.getPosition() >= 0) {
			context.step();
		}
		assertTrue("the choice did not replace the call's -1", context.getBoolean(0));
		// a window whose call left nothing: its answer is pushed
		ScriptModule notice = ScriptModule.load(ScriptJobTest.archive("script",
				ScriptJobTest.module(new ScriptJobTest.Asm().call(901, 0).op(0).code(), "on_n", 2, 0)), "script");
		context.init(new Dialogs(), null, notice, "on_n");
		context.step();
		context.setFlag(true);
		context.step();
		assertTrue(context.getBoolean(0));
	}

	@Test
	public void aMenuFileIsReadFromTheArchiveGiven() throws Exception {
		ResourceArchive2 quest = ScriptJobTest.archive("notes.txt", "The river<br>Close\nBy the town.\nClose it.\n".getBytes("UTF-8"));
		String[][] rows = TextUtil.wrapTextRows("notes.txt", quest);
		assertEquals(3, rows.length);
		assertEquals("The river", rows[0][0]);
		assertEquals("Close", rows[0][1]);
		assertEquals("By the town.", rows[1][0]);
	}

	/** A reply chunk: its id, then what write puts. */
	interface Chunk {
		void write(DataOutputStream out) throws Exception;
	}

	static DataInputStream reply(int id, Chunk body) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(id);
		body.write(out);
		out.writeByte(255);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void theWarehouseHoldsWhatIsPutInAndGivesItBack() throws Exception {
		PetManager.instance = new PetManager();
		// the server's settings: rate, bag size, two boxes of 20 and 10, pages, pets
		new PacketDelegate(70, null).read(reply(1048, out -> {
			out.writeByte(0);
			out.writeShort(100);
			out.writeShort(100);
			out.writeByte(2);
			out.writeShort(20);
			out.writeShort(10);
			out.writeByte(10);
			out.writeByte(5);
			out.writeByte(3);
		}));
		assertEquals(2, SaveData2.instance.cooldowns.length);
		// the second box, holding one stack of 4 potions
		SaveManager storage = new SaveManager();
		storage.revision = 1;
		storage.startSave(0, 0);
		storage.readSnapshot(reply(1021, out -> {
			out.writeByte(0);
			out.writeShort(1);
			out.writeLong(77L);
			out.writeInt(10001);
			PacketUtil.writeString(out, "Potion");
			out.writeByte(4);
			out.writeShort(8);
			out.writeByte(0);
			out.writeShort(0);
			out.writeByte(0);
		}));
		assertEquals(10, storage.ledger.capacity);
		ItemBag bag = PlayerData.instance.container;
		// a stack the player made goes in, and one potion comes back out
		ItemStack ether = PlayerData.instance.createItem(ItemJobTest.def(10002, true));
		ether.count = 2;
		bag.addItem(ether);
		assertTrue("a stack the player made can't be stored", ItemUtil2.needsRefresh(ether, bag));
		storage.restoreEntry(ether.uid, 2);
		storage.applyEntry(77L, 1);
		assertEquals(2, storage.ledger.size());
		assertEquals(3, storage.ledger.getByUid(77L).getCount());
		assertEquals(1, bag.size());
		assertEquals(10001, bag.getItem(0).def.id);
		// while the box is sent back, nothing more goes in
		storage.beginVerify();
		assertFalse(ItemUtil2.needsRefresh(bag.getItem(0), bag));
	}

	@Test
	public void thePointShopChargesPoints() throws Exception {
		ItemDef potion = ItemJobTest.def(10001, true);
		potion.weight = 100;
		potion.team = 2;
		ItemList goods = new ItemList(1);
		goods.addItem(potion);
		Shop shop = new Shop(goods, "");
		shop.priceMode = 1;
		assertEquals(2, shop.getPrice(0));
		PlayerData.instance.addBonus(5);
		int money = PlayerData.instance.getPoints();
		PlayerData.instance.tradeItem(shop.getPrice(0) * 2, potion, 2, shop.priceMode);
		assertEquals(1, PlayerData.instance.getBonus());
		assertEquals(money, PlayerData.instance.getPoints());
		assertEquals(2, PlayerData.instance.container.getItem(0).getCount());
	}

	@Test
	public void thePostTakesTheWholeOfTheTargetEntry() throws Exception {
		ArenaRecordMessage.resetInstance();
		ArenaRecordMessage post = ArenaRecordMessage.getInstance();
		post.capacity = 2;
		post.frames = new ItemDef[] { ItemJobTest.def(10001, true), ItemJobTest.def(10002, true) };
		post.ids = new int[] { 3, 5 };
		post.requestTarget(1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		post.writeState(new DataOutputStream(bytes));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(1042, in.readShort());
		assertEquals(1, in.readShort());
		assertEquals(10002, in.readInt());
		assertEquals(5, in.readShort());
	}
}
