package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules a battle turn rests on: combo damage, statuses landing, ticking and being cured,
 * binding, stats under statuses, level-ups from the tnl table, reward scaling and target rules.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleRulesTest {
	GameMain game;
	Battle2 battle;
	Creature hero;
	Creature mob;

	@Before
	public void setUp() throws Exception {
		game = BattleJobTest.bringUp();
		battle = new Battle2(new NpcSet(null));
		hero = BattleJobTest.fighter(battle, 100);
		mob = BattleJobTest.fighter(battle, 200);
		mob.isIdle = true;
	}

	@After
	public void tearDown() {
		BattleJobTest.bringDown();
	}

	/** Starts hero's action on mob with the given effect entries (id, value) as its result. */
	BattleAction2 resultOn(Creature target, int... entries) {
		BattleAction2 turn = hero.stateMachine;
		hero.enabled = true;
		assertTrue(turn.start(BattleJobTest.skill(null), new Creature[0], 1, false));
		for (int i = 0; i < entries.length; i += 2) {
			turn.addTarget(target, entries[i], entries[i + 1]);
		}
		return turn;
	}

	@Test
	public void aComboSplitsEachStrikeByTheHitCount() {
		hero.atk = 80;
		mob.spd = 30;
		BattleAction2 turn = hero.stateMachine;
		assertTrue(turn.start(BattleJobTest.skill(BattleJobTest.STRIKE), new Creature[] { mob }, 3, false));
		turn.repeatCount = 2;
		ScriptHandler.instance.setSlot3();
		game.simulateBattle(turn);
		// two strikes of 65..77, each at 55% for a two-hit combo
		assertArrayEquals(new int[] { 1, 1 }, turn.targetDataA[0]);
		for (int d : turn.targetDataB[0]) {
			assertTrue("damage " + d, d >= 35 && d <= 42);
		}
		assertFalse(turn.isTargetFlagged(0));
	}

	@Test
	public void statusesLandOnceThenTickAway() {
		// sleep for the table's 3 turns, sleep again for 5 (kept at 3), poison for 2 turns
		BattleAction2 turn = resultOn(mob, 100, 0, 100, 5, 101, 2);
		for (int i = 0; i < 3; i++) {
			game.applyTurn(turn, i);
		}
		assertEquals(3, mob.pathTarget.statusTurns[0]);
		assertEquals(2, mob.pathTarget.statusTurns[1]);
		int changes = mob.pathTarget.changeCount;

		// poison takes 5% of max HP a tick
		StatusEffects.tickEffects(mob);
		StatusEffects.tickEffects(mob);
		assertEquals(180, mob.getEnergy());
		assertEquals(0, mob.pathTarget.statusTurns[1]);
		assertEquals(1, mob.pathTarget.statusTurns[0]);
		assertEquals(changes, mob.pathTarget.changeCount);
		StatusEffects.tickEffects(mob);
		assertFalse(StatusEffects.hasEffect(mob, 0));
		assertEquals("a waking target is redrawn", changes + 1, mob.pathTarget.changeCount);
		StatusEffects.tickEffects(mob);
		assertEquals(180, mob.getEnergy());

		// statuses 12 and 13 wear off by the tick too, each redrawn as it ends
		mob.pathTarget.statusCounts[12] = 2;
		mob.pathTarget.statusCounts[13] = 1;
		StatusEffects.tickEffects(mob);
		StatusEffects.tickEffects(mob);
		assertEquals(0, mob.pathTarget.statusCounts[12]);
		assertEquals(changes + 3, mob.pathTarget.changeCount);
	}

	@Test
	public void curesClearOneStatusOrAllButTheKeptOnes() {
		mob.pathTarget.statusTurns[1] = 3;
		mob.pathTarget.statusTurns[5] = 3;
		mob.pathTarget.statusTurns[12] = 3;
		// cure poison (status 1), then a partial cure of everything the table does not keep
		BattleAction2 turn = resultOn(mob, 11, 1, 15, 0);
		game.applyTurn(turn, 0);
		assertEquals(0, mob.pathTarget.statusTurns[1]);
		assertEquals(3, mob.pathTarget.statusTurns[5]);
		game.applyTurn(turn, 1);
		assertEquals(0, mob.pathTarget.statusTurns[5]);
		assertEquals(3, mob.pathTarget.statusTurns[12]);
		// a full cure takes the kept ones too
		StatusEffects.clearAllEffects(mob);
		assertEquals(0, mob.pathTarget.statusTurns[12]);
	}

	@Test
	public void aBindLinksBothSidesUntilItRunsOut() {
		game.applyTurn(resultOn(mob, 113, 0), 0);
		assertEquals(3, mob.pathTarget.statusTurns[14]);
		assertSame(hero, mob.boundBy);
		assertSame(mob, hero.boundTarget);
		for (int i = 0; i < 3; i++) {
			StatusEffects.tickEffects(mob);
		}
		assertNull(mob.boundBy);
		assertNull(hero.boundTarget);
	}

	@Test
	public void statusesWeakenStatsButLeaveHealthAlone() {
		StatBlock base = mob.pathTarget.statBlock;
		base.maxHp = 200;
		base.def = 40;
		base.mdef = 30;
		base.spd = 40;
		base.matk = 50;
		base.rank = 10;
		mob.setEnergy(80);
		// armour break (0), slow (2), silence (6) and a rank buff of 15 (12)
		mob.pathTarget.statusTurns[0] = 3;
		mob.pathTarget.statusTurns[2] = 3;
		mob.pathTarget.statusTurns[6] = 3;
		mob.pathTarget.statusTurns[12] = 3;
		mob.pathTarget.limitA = 15;
		battle.notifyChanged(mob);
		assertEquals(20, mob.def);
		assertEquals(0, mob.mdef);
		assertEquals(34, mob.spd);
		assertEquals(15, mob.matk);
		assertEquals("rank is capped at 20", 20, mob.rank);
		assertEquals(80, mob.getEnergy());

		// paralysis (7) stops defence and speed altogether
		mob.pathTarget.statusTurns[7] = 3;
		battle.notifyChanged(mob);
		assertEquals(0, mob.def);
		assertEquals(0, mob.spd);
		assertEquals(80, mob.getEnergy());
	}

	@Test
	public void experienceRaisesLevelsByTheTnlTable() {
		int cap = PlayerStatus.maxLevel;
		try {
			levelUps();
		} finally {
			PlayerStatus.maxLevel = cap;
		}
	}

	void levelUps() {
		PlayerStatus.loadExpTable(new BattleJobTest.Data(), "status/tnl.csv", 99);
		PlayerStatus status = PlayerStatus.instance = new PlayerStatus();
		// what start-up makes for the stat recalculation that follows a level-up
		IndexKeys.instance = new IndexKeys(1);
		PlayerData.instance = new PlayerData();
		SkillTable.base = new SkillTable(FileSource.current, "waza/sys_skill_data.bin", "waza/sys_skill_effect.bin");
		Creature pet = BattleJobTest.fighter(battle, 100);
		pet.level = 1;
		pet.maxLevel = 1;
		// level 1 needs 10, level 2 needs 40, level 3 needs 90
		status.addExp(pet, 45);
		assertEquals(2, pet.level);
		assertEquals(35, pet.currentHealth);
		status.addExp(pet, 100);
		assertEquals(4, pet.level);
		assertEquals(5, pet.currentHealth);

		// a level below the highest reached costs half again
		pet.level = 2;
		pet.currentHealth = 0;
		pet.spawnDelay = 1;
		status.addExp(pet, 20);
		assertEquals(3, pet.level);
		assertEquals(0, pet.currentHealth);

		// the last level takes no more
		pet.level = 98;
		status.addExp(pet, 1000000);
		assertEquals(99, pet.level);
		assertEquals(0, pet.currentHealth);
		status.addExp(pet, 500);
		assertEquals(0, pet.currentHealth);
	}

	@Test
	public void rewardsShrinkWithTheLevelSpreadAndTheLeadersLead() {
		PlayerStatus status = PlayerStatus.instance = new PlayerStatus();
		status.groupA = 100;
		status.groupB = 100;
		status.groupC = 100;
		// min level 6 of average 20: spread 70, full reward
		assertEquals(1000, expAfter(20, 6, 25, 25));
		// min 11 of 20: spread 45, 40%
		assertEquals(400, expAfter(20, 11, 25, 25));
		// a leader 12 levels above the battle gets 70%, 16 above 40%
		assertEquals(700, expAfter(20, 6, 37, 25));
		assertEquals(400, expAfter(20, 6, 41, 25));
		// below 15 on average, the spread does not count
		assertEquals(1000, expAfter(14, 1, 25, 25));
	}

	/** A fighter leaves the battle unmounted (the leader is mounted by beginBattle, where its growth type applies). */
	@Test
	public void aFighterLeavesTheBattleUnmounted() {
		battle.aliveMembers.addElement(hero);
		hero.isMounted = true;
		battle.onRemoved(hero);
		assertFalse(hero.isMounted);
	}

	int expAfter(int average, int min, int leaderLevel, int baseLevel) {
		Battle2 b = new Battle2(new NpcSet(null));
		b.leader = BattleJobTest.fighter(b, 100);
		b.leader.level = leaderLevel;
		b.baseLevel = baseLevel;
		b.averageLevel = average;
		b.minLevel = min;
		b.totalExp = 1000;
		b.computeFactors();
		return b.totalExp;
	}

	/**
	 * A battle's drops go into the bag as far as it has room (free slots and the room of the
	 * stacks of the item); the rest goes to the result panel's swap list.
	 */
	@Test
	public void dropsFillTheBagsRoomAndTheRestGoesToTheSwapList() {
		PlayerStatus.instance = new PlayerStatus();
		PlayerData.instance = new PlayerData();
		CommandBuffer.instance = new CommandBuffer();
		ItemDef gem = ItemJobTest.def(20001, true);
		battle.leader = new GameSettings();
		// at the top level the battle pays no exp, so no level-up runs
		battle.leader.level = PlayerStatus.maxLevel;
		battle.itemList.addNewStack(gem, 5);
		java.util.Vector swap = new java.util.Vector();
		battle.settle(swap);
		assertEquals("a new item fits a free slot", 5, PlayerData.instance.container.countOf(gem));
		assertTrue(swap.isEmpty());

		PlayerData.instance.container.capacity = 1;
		PlayerData.instance.container.getItem(0).count = 96;
		battle.itemList.addNewStack(gem, 5);
		battle.settle(swap);
		assertEquals(99, PlayerData.instance.container.countOf(gem));
		assertEquals(1, swap.size());
		assertEquals(2, ((ItemStack) swap.elementAt(0)).getCount());
	}

	@Test
	public void targetsFollowTheSkillsTargetKind() {
		GameSettings player = new GameSettings();
		GameSettings.player = player;
		Creature fallen = BattleJobTest.fighter(battle, 100);
		fallen.isIdle = true;
		fallen.isDead = true;
		Creature dazed = BattleJobTest.fighter(battle, 100);
		dazed.isIdle = true;
		dazed.isStunned = true;
		Creature bound = BattleJobTest.fighter(battle, 100);
		bound.isIdle = true;
		for (Creature c : new Creature[] { player, mob, fallen, dazed, bound }) {
			battle.aliveMembers.addElement(c);
		}
		TargetSelector selector = new TargetSelector(game, battle, new PlayerStatusBar[0]);
		Waza w = new Waza();
		// target flag bit 1: the living, standing mobs of the battle
		w.targetFlags = 2;
		selector.applyActionFlags(w);
		assertArrayEquals(new Creature[] { mob, bound }, selector.collectTargets());

		// target kind 10: only a bound mob
		w.targetFlags = 0;
		w.targetType = 10;
		selector.applyActionFlags(w);
		assertEquals(0, selector.countTargets());
		game.applyTurn(resultOn(bound, 113, 0), 0);
		assertArrayEquals(new Creature[] { bound }, selector.collectTargets());
	}
}
