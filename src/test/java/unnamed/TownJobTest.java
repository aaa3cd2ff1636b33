package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The town as the field reads it from its archives: the NPC list with its scripts, each NPC's
 * on_npc entry calling the screen opcode the NPC stands for, the area that warps to the second
 * map, the field's camera that sees the NPC ahead of the player, and the next mission's guide naming
 * the quest giver as the guide's target.
 */
@RunWith(RobolectricTestRunner.class)
public class TownJobTest {

	private static ResourceArchive2 archive(String path) throws Exception {
		return new ResourceArchive2(Files.readAllBytes(Paths.get("src/main/data", path)));
	}

	/** Puts a directory of the bundled data where the program finds its bundled files. */
	static void bundle(String dir) throws Exception {
		java.io.File to = new java.io.File(DojaSystem.instance.dataPath + dir);
		to.mkdirs();
		for (java.io.File file : new java.io.File("src/main/data", dir).listFiles()) {
			Files.copy(file.toPath(), new java.io.File(to, file.getName()).toPath());
		}
	}

	/** The native calls of an entry's code, in the order written. */
	static java.util.List<Integer> calls(ScriptModule script) {
		java.util.List<Integer> calls = new java.util.ArrayList<>();
		byte[] code = script.code;
		for (int pc = 0; pc < code.length;) {
			int op = code[pc++] & 0xff;
			if (op == 25) {
				calls.add((code[pc] & 0xff) << 8 | code[pc + 1] & 0xff);
				pc += 3;
			} else {
				pc += op == 1 || op == 29 ? 4 : op == 2 || (op >= 5 && op <= 6) || op == 8 || op == 9 ? 2 : op == 3 || op == 4 || op == 26 || op == 27 ? 1 : op == 28 ? 3 : 0;
			}
		}
		return calls;
	}

	@Test
	public void townNpcsAreaAndGuide() throws Exception {
		ItemJobTest.startPlayer();
		// the NPCs' model and the screens' texts are bundled files, which the field chains after
		// the map's archive
		bundle("npc/villager");
		bundle("ui/txt");
		ResourceLoader.instance = DefaultFileSource.instance;
		NameTable.instance = new NameTable(archive("netres/anim.zip"));
		ResourceArchive2 areas = archive("mapres/twn_001.zip");
		ResourceArchive2 field = archive("netres/twn_001.zip");
		NpcSet npcs = new NpcSet(new Creature());
		BattleUtils.loadNpcList(npcs, new CompositeFileSource(new ResourceLoader[] { areas, DefaultFileSource.instance }), "map/area/twn_001/npc.csv");
		assertEquals(26, npcs.size());
		// label -> the screen opcode its script ends with (the arena's: dropping its data once done)
		Object[][] screens = { { "Item shop", 192 }, { "Storage", 194 }, { "Equipment shop", 193 }, { "Forge", 195 },
				{ "Rank-up", 241 }, { "Point shop", 1171 }, { "Wardrobe", 196 }, { "Trainer", 197 }, { "Gacha", 199 },
				{ "Slot reel", 226 }, { "Banner shop", 244 }, { "Notice board", 1106 }, { "Bard", 211 }, { "Cook", 242 },
				{ "Arena", 1137 }, { "Warp", 177 }, { "Tips", 1126 }, { "Guide", 70 }, { "Quiz", 42 }, { "Scribe", 1200 },
				{ "Librarian", 256 }, { "Signpost", 20004 }, { "Warehouse", 198 }, { "Point goods", 1170 }, { "Post", 1152 }, { "Market", 1333 } };
		for (Object[] screen : screens) {
			Creature npc = null;
			for (int i = 0; i < npcs.size(); i++) {
				if (npcs.get(i).label.equals(screen[0])) {
					npc = npcs.get(i);
				}
			}
			ScriptModule script = ScriptModule.load(field, ArrayUtil.replace(npc.title, ".txt", ".bin"));
			assertTrue(npc.label, script.hasLabel("on_npc"));
			java.util.List<Integer> calls = calls(script);
			// the dialog's own calls (say, wait, close) aside
			calls.removeIf(call -> call >= 28 && call <= 32);
			assertEquals(npc.label, screen[1], calls.get(calls.size() - 1));
		}

		// the field's camera, as its ground check places it (looking up a little, which needs no
		// ground): back from the player's head along the way it looks, so the Guide ahead of the
		// player is in its view
		BaseCamera camera = new BaseCamera();
		camera.target.set(0.0F, 1.18F, 0.0F);
		GameLoop.instance.tryMoveAlong(camera.position, camera.target, 10.0F, 0.0F, Camera.defaultZoom, null, null);
		assertEquals("the camera's target moved", 1.18F, camera.target.getY(), 0.0F);
		assertTrue("the camera is not behind the player: " + camera.position, camera.position.getZ() < -3.0F);
		camera.smoothMode = true;
		camera.lookAt();
		Vec3 guide = new Vec3();
		camera.transformPoint(guide, new Vec3(0.0F, 0.0F, 3.0F));
		assertTrue("the Guide is not ahead of the camera: " + guide, guide.getZ() > 3.0F && Math.abs(guide.getX()) < 0.01F);

		// walking into the area east of the town takes the player to map 2
		MapNameRenderer.instance = null;
		MapArea area = new MapArea(null, "twn_001", null, null);
		area.load(areas, "map/area/twn_001/area.csv", null);
		assertEquals(1, area.count);
		assertEquals(2, area.mapIds[0]);

		// the next mission's guide makes the quest giver the guide's target
		MapGuide.INSTANCE.loadMissionData(archive("quest/q5001.zip"));
		assertTrue(MapGuide.INSTANCE.isMissionUnlocked("guide", -1));
	}

	/** The party package (1009): its members, the leader first, as the server tells them. */
	private static java.io.DataInputStream party(Object[]... members) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeShort(1009);
		out.writeByte(0);
		out.writeBoolean(false);
		out.writeInt(members.length > 0 ? (Integer) members[0][0] : 0);
		out.writeByte(members.length);
		for (Object[] member : members) {
			out.writeInt((Integer) member[0]);
			out.writeUTF((String) member[1]);
			out.writeByte(100);
			out.writeByte(50);
			out.writeBoolean(false);
			out.writeInt(0);
			out.writeByte(0);
			out.writeByte(0);
		}
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(255);
		return new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void aPartyWithTheOtherPlayerFormsAndBreaksUp() throws Exception {
		ItemJobTest.startPlayer();
		BattleSlots slots = new BattleSlots();
		BattleSlots.instance = slots;
		slots.readPackage(party(new Object[] { 1001, "Ann" }, new Object[] { 901, "Mia" }));
		assertEquals(2, slots.partySize);
		// the menus of a creature see her in the party
		Creature mia = new Creature();
		mia.comboCount = 901;
		assertTrue(PartyList.instance.contains(mia));
		assertEquals(1001, slots.leaderId);
		assertEquals("Mia", slots.names[1]);
		assertEquals(0.5F, slots.slotHp[1], 0.0F);
		assertTrue("no break-up while the party stands", !slots.canRecruit());
		// Ann left: the party of one that was left is none, and the field says it broke up once.
		slots.readPackage(party());
		assertEquals(0, slots.partySize);
		assertTrue(slots.canRecruit());
		assertTrue(!slots.canRecruit());
	}

	/** Another player's state (name, gender and motion) reads back as it was written. */
	@Test
	public void aCreaturesStateReadsBackAsWritten() throws Exception {
		ItemJobTest.startPlayer();
		Creature mia = new Creature();
		mia.setLabel("Mia");
		mia.gender = 1;
		mia.counter = 2;
		mia.defaultIndex = 3;
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		mia.writeState(new java.io.DataOutputStream(bytes));
		Creature read = new Creature();
		read.readState(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("Mia", read.label);
		assertEquals(1, read.gender);
		assertEquals(2, read.counter);
		assertEquals(3, read.defaultIndex);
	}

	/**
	 * The field's level and mana (1009) go in each of its periodic exchanges: a level reached in the
	 * field (a script's experience) reaches the server, whose later answers keep it.
	 */
	@Test
	public void aLevelReachedInTheFieldReachesTheServer() throws Exception {
		ItemJobTest.startPlayer();
		ItemJobTest.againstServer(() -> {
			TuusinManager tuusin = TuusinManager.instance;
			Creature ann = new Creature();
			ann.level = 1;
			ann.mp = 30;
			StatusPanel panel = new StatusPanel(0, ann);
			tuusin.add(panel);
			ItemJobTest.send(panel);
			assertTrue("the status left the periodic send", tuusin.contains(panel));
			ann.level = 2;
			panel.update(null);
			ItemJobTest.send(panel);
			ItemJobTest.send(panel);
			assertEquals(2, ann.level);
			// an Ether used while an exchange runs: its answer does not put the old mana back
			TuusinProtocol protocol = new TuusinProtocol();
			protocol.sendEntries(ServerProtocol.currentUrl, 1001, tuusin.requests, false);
			ann.mp = 40;
			protocol.await();
			assertEquals(0, protocol.receive());
			assertEquals(40, ann.mp);
		});
	}
}
