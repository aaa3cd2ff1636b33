package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.celes.dojamodoki.AndroidDojaActivity;

import unnamed.server.GameServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One battle turn as the game plays it: the attacker's action works out its hit with the skill's
 * script (GameMain.simulateBattle), then each round and the closing pass are applied
 * (GameMain.applyTurn, SkillEffects).
 */
@RunWith(RobolectricTestRunner.class)
public class BattleJobTest {

	/** A skill whose script is one weapon strike (call 398, then return). */
	static final byte[] STRIKE = { 25, 0x01, (byte) 0x8E, 0, 0 };

	/**
	 * The bundled data, and the status and look tables the game is handed by its server: 15
	 * statuses lasting 3 turns, all cured by a full cure, 12 and 13 kept by a partial one.
	 */
	static class Data extends FileSource {
		public void listEntries(Vector list, String path) {
		}

		public InputStream openStream(String path) throws IOException {
			if (path.equals("status/bad_status.csv")) {
				StringBuilder csv = new StringBuilder("id,name,desc,cure_all,keep,param,amp,turns,icon\n");
				for (int i = 0; i < 15; i++) {
					csv.append(i).append(",st").append(i).append(",,1,").append(i == 12 || i == 13 ? 1 : 0).append(",0,0,3,0\n");
				}
				return new ByteArrayInputStream(csv.toString().getBytes());
			}
			if (path.equals("emo/emotion_icon.csv") || path.endsWith("_type.csv")) {
				return new ByteArrayInputStream("ID,name\n".getBytes());
			}
			java.io.File file = new java.io.File("src/main/data/" + path);
			return file.exists() ? new FileInputStream(file) : null;
		}
	}

	/** The shared state this test sets, as it was before; bringDown puts it back for later tests. */
	private static Object[] before;

	/**
	 * Brings the DoJa system up as the launcher activity does (without starting the game), then
	 * the game loop, the status tables and the effect list that a battle runs with.
	 */
	static GameMain bringUp() throws Exception {
		DojaSystem system = DojaSystem.instance;
		AndroidDojaActivity activity = Robolectric.buildActivity(AndroidDojaActivity.class).get();
		DojaSystem.instance = null;
		AndroidDojaSystem.initSystem(new DojaHost(activity.getFilesDir().getPath() + "/"), activity);
		// GameLoop's static start reads the screen, so the rest is looked at with the system up.
		before = new Object[] { system, GameLoop.instance, FileSource.current, GameConfig.instance,
				FxRegistry.instance, FxList.instance, PlayerStatus.instance, PlayerData.instance, IndexKeys.instance,
				SkillTable.base, Battle.instance, NpcSet.instance, Player.instance, GameSettings.instance, GameSettings.player,
				CommandBuffer.instance };
		FileSource.current = new Data();
		GameConfig.loadStatic(FileSource.current);
		FxRegistry.instance = new FxRegistry();
		new FxList(null);
		// What initScene would make before it loads the downloaded UI; the battle log goes to the
		// chat window, which needs that UI, so it is left out.
		return new GameMain() {
			final ServerConfig config = new ServerConfig();

			public ServerConfig getLogger() {
				return config;
			}

			public void postText(int type, String text) {
			}

			public void addLog(String text) {
			}

			// no field is loaded, so units keep the height they are given
			public boolean tryMoveUnit(Creature unit, float dx, SceneConfig camera) {
				return true;
			}
		};
	}

	static void bringDown() {
		Object[] b = before;
		DojaSystem.instance = (DojaSystem) b[0];
		GameLoop.instance = (GameLoop) b[1];
		FileSource.current = (FileSource) b[2];
		GameConfig.instance = (GameConfig) b[3];
		FxRegistry.instance = (FxRegistry) b[4];
		FxList.instance = (FxList) b[5];
		PlayerStatus.instance = (PlayerStatus) b[6];
		PlayerData.instance = (PlayerData) b[7];
		IndexKeys.instance = (IndexKeys) b[8];
		SkillTable.base = (SkillTable) b[9];
		Battle.instance = (Battle) b[10];
		NpcSet.instance = (NpcSet) b[11];
		Player.instance = (Player) b[12];
		GameSettings.instance = (GameSettings) b[13];
		GameSettings.player = (GameSettings) b[14];
		CommandBuffer.instance = (CommandBuffer) b[15];
	}

	@After
	public void tearDown() {
		bringDown();
	}

	/** A creature taking part in the battle with full health. */
	static Creature fighter(Battle2 battle, int hp) {
		Creature c = new Creature();
		c.pathTarget = new BattleLimits();
		c.maxHp = hp;
		c.setEnergy(hp);
		c.controller = battle;
		c.enabled = true;
		return c;
	}

	static Waza skill(byte[] script) {
		Waza w = new Waza();
		w.wazaId = 1;
		w.name = "strike";
		w.max = 9999;
		w.animData = script;
		return w;
	}

	@Test
	public void aStrikeWoundsItsTargetWakesItAndFellsIt() throws Exception {
		GameMain game = bringUp();
		Battle2 battle = new Battle2(new NpcSet(null));
		Creature hero = fighter(battle, 100);
		hero.atk = 80;
		Creature mob = fighter(battle, 60);
		mob.isIdle = true;
		mob.spd = 30;
		mob.pathTarget.statusTurns[0] = 3;

		BattleAction2 turn = hero.stateMachine;
		assertTrue(turn.start(skill(STRIKE), new Creature[] { mob }, 7, false));
		turn.repeatCount = 1;
		// as the battle menu does when the attack is chosen
		ScriptHandler.instance.setSlot3();
		game.simulateBattle(turn);
		// a strike does atk - spd / 2 plus a roll below atk * 15% + 1: 65 to 77, enough to fell it
		assertArrayEquals(new int[] { 1 }, turn.targetDataA[0]);
		int damage = turn.targetDataB[0][0];
		assertTrue("damage " + damage, damage >= 65 && damage <= 77);
		assertTrue(turn.isTargetFlagged(0));

		game.applyTurn(turn, 0);
		assertEquals(1, mob.getEnergy());
		assertEquals("the blow wakes it", 0, mob.pathTarget.statusTurns[0]);
		assertFalse(mob.isDead);
		game.applyTurn(turn, -1);
		assertTrue(mob.isDead);
		assertEquals(0, mob.getEnergy());
		assertEquals(100, hero.getEnergy());
		assertNull(battle.pendingError);
	}

	/**
	 * A battle against the servers' stand-in, as the field and the battle exchange it: the area's
	 * monsters (1002) come as idle units, the battle with one starts (1003) with its enemy, an
	 * attack (1004) lowers the enemy's HP by the server's numbers until it falls, and the battle
	 * is over. Its result panel then pays it out (Battle.computeFactors at the battle's end,
	 * Battle.settle with the panel's swap list): the enemy's drop goes into the bag, which has room
	 * for it, and its money is paid.
	 */
	@Test
	public void anAttackOnTheServersMonsterLowersItsHpUntilTheBattleIsWon() throws Exception {
		GameMain game = bringUp();
		againstServer(1, (hero, battle) -> {
			Creature enemy = (Creature) battle.enemies.elementAt(0);
			int hp = enemy.getEnergy();
			assertTrue(hp > 0);

			for (int turn = 0; turn < 10 && !battle.isOver; turn++) {
				BattleAction attack = attack(hero, battle, enemy);
				// the server's number: the hero's attack less the enemy's defence
				assertEquals(20 - enemy.def, attack.exps[0][0]);
				game.applyTurn(hero.stateMachine, 0);
				game.applyTurn(hero.stateMachine, -1);
				hero.stateMachine.finish();
				assertEquals(Math.max(0, hp - (20 - enemy.def)), enemy.getEnergy());
				hp = enemy.getEnergy();
			}
			assertTrue(battle.isOver);
			assertTrue(enemy.isDead);
			assertNull(battle.pendingError);

			// the felled enemy leaves the battle, as the turns' update has it; the rewards at the
			// rates a save brings (percent)
			battle.onRemoved(enemy);
			// what start-up makes for the stat recalculation a level-up runs
			IndexKeys.instance = new IndexKeys(1);
			SkillTable.base = SkillTable.instance;
			CommandBuffer.instance = new CommandBuffer();
			PlayerStatus.instance.groupA = PlayerStatus.instance.groupB = PlayerStatus.instance.groupC = 100;
			battle.computeFactors();
			Vector swap = new Vector();
			battle.settle(swap);
			assertTrue(swap.isEmpty());
			assertEquals(1, PlayerData.instance.container.countById(10001));
			assertEquals(5, PlayerData.instance.getPoints());
		});
	}

	/**
	 * A Potion used on the character and Heal cast on it are answered by the stand-in as heals
	 * (effect 2, up to the character's max HP), which the turn applies: each gives back what the
	 * enemy's strike took.
	 */
	@Test
	public void aPotionAndHealOnTheCharacterHealIt() throws Exception {
		GameMain game = bringUp();
		againstServer(1, (hero, battle) -> {
			Creature enemy = (Creature) battle.enemies.elementAt(0);
			attack(hero, battle, enemy);
			// the enemy's strike as the server answered it: the character's HP goes down by it
			BattleAction strike = (BattleAction) battle.queuedSkills.lastElement();
			int struck = strike.exps[0][0];
			hero.setEnergy(100 - struck);
			hero.stateMachine.finish();

			ItemStack potion = new ItemStack(battle.itemList.getItem(0).def);
			potion.count = 1;
			PlayerData.instance.container.addItem(potion);
			battle.queuedSkills.removeAllElements();
			battle.queueItem(potion, new Creature[] { hero });
			healed(game, hero, battle, struck);

			hero.setEnergy(100 - struck);
			battle.queuedSkills.removeAllElements();
			battle.queueSkill(1011, new Creature[] { hero });
			healed(game, hero, battle, struck);
		});
	}

	/** The action queued is sent and answered with a heal of hp on the character, which applies. */
	static void healed(GameMain game, Player hero, Battle2 battle, int hp) throws IOException {
		exchange(hero, battle);
		BattleAction heal = (BattleAction) battle.queuedSkills.elementAt(0);
		assertEquals(hero.comboCount, heal.targets[0]);
		assertEquals(2, heal.damages[0][0]);
		assertEquals(hp, heal.exps[0][0]);
		battle.pendingEffects.removeAllElements();
		battle.applyAction(heal);
		game.applyTurn(hero.stateMachine, 0);
		assertEquals(100, hero.getEnergy());
		hero.stateMachine.finish();
	}

	/**
	 * Back in the field after a loss the character is revived and loses a tenth of the exp to its
	 * next level, less the game's reduction in percent (FieldScene.refreshPlayerStats).
	 */
	@Test
	public void aLossCostsATenthOfTheNextLevelLessTheReduction() throws Exception {
		bringUp();
		PlayerStatus.loadExpTable(new Data(), "status/tnl.csv", 99);
		PlayerStatus.instance = new PlayerStatus();
		CommandBuffer.instance = new CommandBuffer();
		Player.instance = new Player();
		Player.instance.level = 10;
		Player.instance.currentHealth = 500;
		MapFieldTable maps = MapFieldTable.INSTANCE;
		Object[] mapsBefore = { maps.ids, maps.keys, maps.count };
		maps.ids = new int[] { 1 };
		maps.keys = new String[] { "twn_001" };
		maps.count = 1;
		PlayerStatus.expLossReduction = 50;
		try {
			new FieldScene(GameLoop.instance, "twn_001").refreshPlayerStats();
			// 1000 to level 11: a tenth is 100, half of it is kept
			assertEquals(450, Player.instance.currentHealth);
		} finally {
			PlayerStatus.expLossReduction = 0;
			maps.ids = (int[]) mapsBefore[0];
			maps.keys = (String[]) mapsBefore[1];
			maps.count = (Integer) mapsBefore[2];
		}
	}

	/**
	 * The stand-in's level 20 monster strikes back harder than the character can take: after one
	 * attack its enemies' strikes fell the character and the battle is over, lost.
	 */
	@Test
	public void theServersStrongMonsterFellsTheCharacter() throws Exception {
		bringUp();
		againstServer(20, (hero, battle) -> {
			attack(hero, battle, (Creature) battle.enemies.elementAt(0));
			BattleAction strike = (BattleAction) battle.queuedSkills.lastElement();
			assertEquals(hero.comboCount, strike.targets[0]);
			// flag 4: the target is felled
			assertEquals(4, strike.flags[0]);
			assertTrue(battle.isOver);
		});
	}

	/**
	 * A battle asked for by its number, as the debug menu's Win and Lose the battle ask for it
	 * (Battle.setOutcome): the stand-in makes it with the monster of that number, and one asked
	 * to be lost fells the character at the enemies' first strike.
	 */
	@Test
	public void aBattleAskedForByItsNumberIsFoughtAndOneToBeLostIsLost() throws Exception {
		bringUp();
		againstServer(0, 2, true, (hero, battle) -> {
			assertEquals(2, battle.enemies.size());
			assertEquals(2, ((Creature) battle.enemies.elementAt(0)).level);
			attack(hero, battle, (Creature) battle.enemies.elementAt(0));
			BattleAction strike = (BattleAction) battle.queuedSkills.lastElement();
			assertEquals(hero.comboCount, strike.targets[0]);
			assertEquals(4, strike.flags[0]);
			assertTrue(battle.isOver);
		});
	}

	/**
	 * The skills of the cores the character wears come from the stand-in (1034) into its battle
	 * list; Fire strikes by the stand-in's rule for skills, and with too little MP the code's own
	 * check refuses it with its message.
	 */
	@Test
	public void aSkillOfTheWornCoresStrikesAndTooLittleMpIsRefused() throws Exception {
		bringUp();
		againstServer(1, (hero, battle) -> {
			SkillTable.base = SkillTable.instance;
			SkillTable.instance = new SkillTable();
			NameTable names = NameTable.instance;
			NameTable.instance = new NameTable(FileSource.current);
			Vector list = (Vector) SkillTable.list.clone();
			SkillTable.list.removeAllElements();
			try {
				// the stand-in's spell case: the cores of Fire and Heal
				ItemStack spellCase = new ItemStack(new ItemDef());
				spellCase.addSlot(110011, -1);
				spellCase.addSlot(110012, -1);
				BattleUtils.updateSelectionLists(new Object[] { spellCase });
				exchange(hero, new PacketDelegate(33, null));
				assertEquals(2, SkillTable.emptyTable.size);
				Waza fire = SkillTable.emptyTable.skills[0];
				assertEquals(1004, fire.wazaId);
				assertEquals(1011, SkillTable.emptyTable.skills[1].wazaId);

				Creature enemy = (Creature) battle.enemies.elementAt(0);
				battle.queuedSkills.removeAllElements();
				battle.queueSkill(fire.wazaId, new Creature[] { enemy });
				exchange(hero, battle);
				BattleAction strike = (BattleAction) battle.queuedSkills.elementAt(0);
				// half as much again as the better of attack (20) and magic, less the defence
				assertEquals(30 - enemy.def, strike.exps[0][0]);

				hero.level = 1;
				hero.maxHealth = 100;
				String[] message = new String[1];
				hero.mp = 30;
				assertTrue(ItemUtil.canEquip(fire, 1, message));
				hero.mp = 9;
				assertFalse(ItemUtil.canEquip(fire, 1, message));
				assertEquals(MessageLog.getMessage(415), message[0]);
			} finally {
				NameTable.instance = names;
				SkillTable.list.removeAllElements();
				SkillTable.list.addAll(list);
				SkillTable.emptyTable.clear();
				SaveData2.instance.selectedIds.removeAllElements();
				SaveData2.instance.missingIds.removeAllElements();
			}
		});
	}

	interface Fight {
		void play(Player hero, Battle2 battle) throws Exception;
	}

	/**
	 * Starts the server's battle with its monster of the level, the character having 100 HP and
	 * attack 20, and plays it.
	 */
	static void againstServer(int level, Fight fight) throws Exception {
		againstServer(level, 0, false, fight);
	}

	/**
	 * With a number other than 0, the battle is not with a monster of the field but the one of
	 * that number, asked for as Battle.setOutcome asks for it, to be lost when lose is set.
	 */
	static void againstServer(int level, int number, boolean lose, Fight fight) throws Exception {
		GameServer server = new GameServer(0).start();
		String setting = System.getProperty("unnamed.server");
		SkillTable table = SkillTable.instance;
		ResourceLoader loader = ResourceLoader.instance;
		ItemUtil2 items = ItemUtil2.instance;
		String url = ServerProtocol.currentUrl;
		long state = PacketUtil.packedState;
		try {
			// no field was entered: the area the server knows for a new character
			PacketUtil.packedState = 0;
			ResourceLoader.instance = FileSource.current;
			System.setProperty("unnamed.server", server.getAddress());
			ServerProtocol.currentUrl = ServerConfig.server("gs1.service.example") + "/s1/";
			SkillTable.instance = new SkillTable(FileSource.current, "waza/sys_skill_data.bin", "waza/sys_skill_effect.bin");
			StageCameraTable.INSTANCE.load(FileSource.current);
			ItemUtil2.instance = new ItemUtil2(new float[0][], new float[0][]);
			Player hero = new Player();
			Player.instance = hero;
			PlayerData.instance = new PlayerData();
			PlayerStatus.instance = new PlayerStatus();
			assertEquals(0, ServerProtocol.submitEntry(0, "Hero", 0, 0, 0, 0, 0, 0));
			NpcSet field = new NpcSet(hero);
			exchange(hero, new PacketDelegate(1, field));
			Creature monster = null;
			for (int i = 0; i < field.size(); i++) {
				monster = field.get(i).level == level ? field.get(i) : monster;
			}
			assertTrue(number != 0 || monster.isIdle);

			Battle2 battle = new Battle2(field);
			hero.pathTarget = new BattleLimits();
			hero.maxHp = 100;
			hero.setEnergy(100);
			hero.atk = 20;
			hero.skillIds = new long[0];
			hero.controller = battle;
			battle.leader = hero;
			battle.partner = monster;
			battle.targetIndex = number;
			battle.hasOutcome = lose;
			battle.state = 4;
			battle.elapsedTime = 0;
			battle.aliveMembers.addElement(hero);
			exchange(hero, battle);
			fight.play(hero, battle);
		} finally {
			server.stop();
			SkillTable.instance = table;
			ResourceLoader.instance = loader;
			ItemUtil2.instance = items;
			ServerProtocol.currentUrl = url;
			PacketUtil.packedState = state;
			if (setting == null) {
				System.clearProperty("unnamed.server");
			} else {
				System.setProperty("unnamed.server", setting);
			}
		}
	}

	/** The character attacks the enemy; the server's answer to the attack is applied. */
	static BattleAction attack(Player hero, Battle2 battle, Creature enemy) throws IOException {
		battle.queuedSkills.removeAllElements();
		battle.queueSkill(22, new Creature[] { enemy });
		exchange(hero, battle);
		BattleAction attack = (BattleAction) battle.queuedSkills.elementAt(0);
		assertEquals(hero.comboCount, attack.owner);
		battle.pendingEffects.removeAllElements();
		battle.applyAction(attack);
		return attack;
	}

	/** Sends one request in the character's block and reads the reply into it, as TuusinManager does. */
	static void exchange(Creature hero, Persistable request) throws IOException {
		Vector entries = new Vector();
		entries.addElement(request);
		assertEquals(0, new TuusinProtocol().send(ServerProtocol.currentUrl, hero.comboCount, entries));
	}
}
