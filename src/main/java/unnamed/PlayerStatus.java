/*
 * Holds the player's stat points, experience rules and server-synced entry lists, shared through a
 * static instance. A static per-level table loaded from CSV drives expForLevel, levelUp and
 * addExp, which keep a creature's experience in its currentHealth field. Stats are written as
 * unsigned shorts by writeEntries and read back in the same layout by readStatus. readEntries
 * fills six parallel arrays that removeEntry and hasEntry work over. updateCount goes up on each
 * local change and is zeroed, with ackCount, after a successful readStatus.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class PlayerStatus {
	public static PlayerStatus instance;
	/**
	 * The value that reset and recalcExp give all five stats; the constructor uses 10 instead.
	 */
	public static int defaultStat = 8;
	public static int maxLevelCap = 258;
	public static boolean expEnabled = true;
	public static float expRate = 3.0F;
	public static int startLevel = 10;
	public static int maxLevel = 35;
	/**
	 * Indexed by level. loadExpTable replaces it with a table of levelCount + 1 entries, and
	 * expForLevel returns 0 past its end.
	 */
	private static int[] expTable = new int[256];
	public static int expLossReduction = 0;
	// bit 0: open to players other than the leader (the world screen's mode 1 test)
	public int flags;
	// The group menus' state: phase is 0 until the player has a group, then basePhase plus its
	// member count as last posted; jobId is the id of the group's master.
	public int phase;
	public int basePhase;
	public int jobId;
	public int hpBonus;
	public int mpBonus;
	public int statusCap;
	public int entryCount;
	public long[] entryKeys;
	public int[] entryFlags;
	public String[] entryNames;
	public int[] entryCodes;
	public int[] entryCounts;
	public long[] entryTimes;
	public int stepCount;
	public short updateCount;
	public short ackCount;
	public int totalExp;
	public int bonusExp;
	public int spare1;
	public int spare2;
	public int spare3;
	public int spare4;
	public short snapshotId;
	public boolean hasSnapshot;
	public int snapshotLevel;
	public int snapshotLow;
	public int snapshotHigh;
	public int snapshotMode;
	public int snapshotRate;
	public String snapshotName;
	public int spare5;
	public boolean spare6;
	public boolean spare7;
	public boolean spare8;
	public boolean spare9;
	public int spare10;
	public int spare11;
	public int spare12;
	public int maxEntries;
	public Vector itemList;
	public int attackStat;
	public int defenseStat;
	public int magicAttackStat;
	public int magicDefenseStat;
	public int hitStat;
	// Percentages (100 is neutral) that BattleUtils adds up from the equipment effects: the
	// experience, money and item rates of the battle rewards, and two more rates.
	public int groupA;
	public int groupB;
	public int groupC;
	public int rateBonus;
	public int extraRate;
	// Battle switches: auto advance, auto end, locked menu, held use and move keys, auto target.
	public boolean advanceAllowed;
	public boolean autoEnd;
	public boolean menuLocked;
	public boolean useHeld;
	public boolean moveHeld;
	public boolean autoTarget;
	// An action or a request of the player still waits for its answer; the battle command bar is locked meanwhile.
	public boolean actionPending;
	public boolean requestPending;
	public int groupId;
	// value last read from a save and how often it has changed between reads
	public int lastValue;
	public int changeCount;
	// the player's own shop as the server last gave it; the index is -1 until one is chosen
	public int shopId;
	public int shopIndex;

	public PlayerStatus() {
		maxEntries = 100;
		itemList = new Vector();
		attackStat = 10;
		defenseStat = 10;
		magicAttackStat = 10;
		magicDefenseStat = 10;
		hitStat = 10;
	}

	/**
	 * Skips two rows, then takes the value for each level 1..levelCount from the column with that
	 * number, stopping at the first missing column. Entries not read stay 0, and maxLevel is set
	 * before reading. Failures are reported under "tnl_init_err".
	 */
	public static void loadExpTable(ResourceLoader loader, String path, int levelCount) {
		try {
			CsvReader reader = new CsvReader(loader, path);
			reader.next();
			reader.next();

			maxLevel = levelCount;
			expTable = new int[levelCount + 1];

			for (int level = 1; level < expTable.length &&
					reader.hasColumn(level); ++level) {
				expTable[level] = reader.getInt(level);
			}
		}
		catch (Exception e) {
			GameLoop.reportError("tnl_init_err", e);
		}
	}

	public static int expStep(int level) {
		// Stat points per level: 4 up to level 10, then 6 plus 2 for each 25 levels above 1. For
		// example, level 11 gives 10/25*2+6 = 6, level 26 gives 8 and level 51 gives 10.
		return level <= 10 ? 4 : (level - 1) / 25 * 2 + 6;
	}

	public static int halfExpStep(int level) {
		// expStep of level minus 7, halved. For example, level 18 gives expStep(11) = 6, so 3.
		return expStep(level - 8 + 1) / 2;
	}

	/**
	 * Returns 0 past the table. On client version 13031419 and later, when delay is positive and
	 * level is below highestLevel, half the entry is needed, so 500 becomes 250.
	 */
	public int expForLevel(int level, int highestLevel, int delay) {
		return level >= expTable.length ? 0 :
				(GameClient.clientVersion >= 13031419 && delay > 0 &&
							level < highestLevel ? expTable[level] / 2 : expTable[level]);
	}

	public void reset() {
		totalExp = 0;
		bonusExp = 0;
		attackStat = defaultStat;
		defenseStat = defaultStat;
		magicAttackStat = defaultStat;
		magicDefenseStat = defaultStat;
		hitStat = defaultStat;
		entryCount = 0;
		hasSnapshot = false;
	}

	/**
	 * Shifts all six parallel arrays the same way, then shrinks the count; index must be below
	 * entryCount.
	 */
	public void removeEntry(int index) {
		ArrayUtil.removeAt(entryKeys, 0, entryCount, index);
		ArrayUtil.removeAt(entryFlags, 0, entryCount, index);
		ArrayUtil.removeAt(entryNames, 0, entryCount, index);
		ArrayUtil.removeAt(entryCodes, 0, entryCount, index);
		ArrayUtil.removeAt(entryCounts, 0, entryCount, index);
		ArrayUtil.removeAt(entryTimes, 0, entryCount, index);
		--entryCount;
	}

	/**
	 * Same as setStatsAndSync except that it records through recordHeader2 instead of
	 * recordHeader.
	 */
	public void setStats(int attack, int defense, int magicAttack, int magicDefense, int hit, int total) {
		attackStat = attack;
		defenseStat = defense;
		magicAttackStat = magicAttack;
		magicDefenseStat = magicDefense;
		hitStat = hit;
		totalExp = total;
		++updateCount;
		CommandBuffer.instance.recordHeader2(this);
	}

	public void reportEvent(int first, int second, long key, int value, String text) {
		BattleUtils.setBattleResult(1, first, second, key, value, text);
	}

	public void levelUp(Creature creature) {
		// The requirement is read before the level goes up, so it is the cost of the level being
		// left.
		int required = expTable[creature.level];
		// below the highest level reached before, only half the exp is needed again
		if (GameClient.clientVersion >= 13031419 && creature.spawnDelay > 0 &&
				creature.level < creature.maxLevel) {
			required /= 2;
		}

		++creature.level;
		if (creature.level > creature.maxLevel) {
			creature.maxLevel = creature.level;
		}

		// At or past the cap the exp counter is zeroed. Otherwise the cost is taken off and
		// clamped at 0. For example, 300 exp with a cost of 200 at level 10 leaves 100 at level
		// 11, and totalExp gains expStep(11) = 6.
		if (creature.level >= maxLevel) {
			creature.currentHealth = 0;
		} else {
			creature.currentHealth = Math.max(0, creature.currentHealth - required);
		}

		stepCount = 0;
		totalExp += expStep(creature.level);
		++updateCount;
		GameLoop.instance.setUnitFlag(creature, true);
		creature.setEnergy(creature.maxHp);
		creature.mp = creature.maxMp;
	}

	public void addExp(Creature creature, int amount) {
		if (creature.getBaseLevel() < maxLevel) {
			creature.currentHealth += amount;

			// Can raise several levels in one call and stops at maxLevel. The cap test uses
			// getBaseLevel, while the cost uses level.
			while (creature.getBaseLevel() < maxLevel && creature.currentHealth >= this
					.expForLevel(creature.level, creature.maxLevel, creature.spawnDelay)) {
				this.levelUp(creature);
			}

		}
	}

	public void readEntries(DataInputStream stream) {
		try {
			// The count is an unsigned byte, so 0..255 entries. Per entry: key, flags, name, code,
			// count, a skipped long, then a time in seconds that is stored in milliseconds. Any
			// failure is rethrown unchecked.
			this.entryCount = stream.readUnsignedByte();
			this.entryKeys = new long[this.entryCount];
			this.entryTimes = new long[this.entryCount];
			this.entryCodes = new int[this.entryCount];
			this.entryFlags = new int[this.entryCount];
			this.entryNames = new String[this.entryCount];
			this.entryCounts = new int[this.entryCount];

			for (int i = 0; i < this.entryCount; ++i) {
				this.entryKeys[i] = stream.readLong();
				this.entryFlags[i] = stream.readInt();
				this.entryNames[i] = PacketUtil.readString(stream);
				this.entryCodes[i] = stream.readInt();
				this.entryCounts[i] = stream.readInt();
				stream.readLong();
				this.entryTimes[i] = stream.readLong() * 1000L;
			}

			PacketUtil.checkEndMarker((DataInput) stream);
		}
		catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * Writes the five stats and totalExp as shorts, plus bonusExp on client version 13031419 and
	 * later, then the end marker.
	 */
	public void writeEntries(DataOutput output) throws IOException {
		output.writeShort(this.attackStat);
		output.writeShort(this.defenseStat);
		output.writeShort(this.magicAttackStat);
		output.writeShort(this.magicDefenseStat);
		output.writeShort(this.hitStat);
		output.writeShort(this.totalExp);
		if (GameClient.clientVersion >= 13031419) {
			output.writeShort(this.bonusExp);
		}

		PacketUtil.writeEndMarker(output);
	}

	/**
	 * totalExp becomes the sum of expStep for levels 2 to the player's level, plus bonusExp. At
	 * level 12 that is nine levels at 4 plus two at 6, which is 48, before bonusExp. All stats
	 * return to defaultStat.
	 */
	public void recalcExp() {
		Creature player = GameLoop.instance.getPlayer();
		this.totalExp = 0;

		for (int level = 2; level <= player.level; ++level) {
			this.totalExp += expStep(level);
		}

		this.totalExp += this.bonusExp;
		this.attackStat = defaultStat;
		this.defenseStat = defaultStat;
		this.magicAttackStat = defaultStat;
		this.magicDefenseStat = defaultStat;
		this.hitStat = defaultStat;
		++this.updateCount;
		GameLoop.instance.setUnitFlag(player, true);
	}

	public void setStatsAndSync(int attack, int defense, int magicAttack, int magicDefense, int hit, int total) {
		this.attackStat = attack;
		this.defenseStat = defense;
		this.magicAttackStat = magicAttack;
		this.magicDefenseStat = magicDefense;
		this.hitStat = hit;
		this.totalExp = total;
		++this.updateCount;
		CommandBuffer.instance.recordHeader(this);
	}

	public void dumpStatus(Creature creature) {
		Vector lines = new Vector();
		lines.addElement("name = " + creature.label);
		lines.addElement("lv = " + creature.level);
		lines.addElement("exp = " + creature.currentHealth);
		lines.addElement("next_exp = " + this.expForLevel(creature.level, creature.maxLevel, creature.spawnDelay));
		lines.addElement("mhp = " + creature.maxHp);
		lines.addElement("mmp = " + creature.maxMp);
		lines.addElement("hit = " + creature.matk);
		lines.addElement("avoid = " + creature.mdef);
		lines.addElement("atk_count = " + creature.actionCount);
		lines.addElement("atk = " + creature.hp);
		lines.addElement("def = " + creature.def);
		lines.addElement("matk = " + creature.atk);
		lines.addElement("mdef = " + creature.spd);
		ErrorReporter.showLines(lines);
	}

	public void readStatus(DataInputStream stream) {
		try {
			this.attackStat = stream.readUnsignedShort();
			this.defenseStat = stream.readUnsignedShort();
			this.magicAttackStat = stream.readUnsignedShort();
			this.magicDefenseStat = stream.readUnsignedShort();
			this.hitStat = stream.readUnsignedShort();
			this.totalExp = stream.readUnsignedShort();
			if (GameClient.clientVersion >= 13031419) {
				this.bonusExp = stream.readUnsignedShort();
			}

			PacketUtil.checkEndMarker((DataInput) stream);
			// Counters are zeroed only after the end marker checks out.
			this.updateCount = 0;
			this.ackCount = 0;
		}
		catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * Always writes the id and the flag. The snapshot body and its end marker follow only when the
	 * flag is set. High and low are shorts on client version 13031425 and later, bytes before
	 * that.
	 */
	public void writeStatus(DataOutput output) throws IOException {
		output.writeShort(this.snapshotId);
		output.writeBoolean(this.hasSnapshot);
		if (this.hasSnapshot) {
			output.writeByte(this.snapshotLevel);
			output.writeByte(this.snapshotRate);
			if (GameClient.clientVersion >= 13031425) {
				output.writeShort(this.snapshotHigh);
				output.writeShort(this.snapshotLow);
			} else {
				output.writeByte(this.snapshotHigh);
				output.writeByte(this.snapshotLow);
			}

			PacketUtil.writeString(output, this.snapshotName);
			output.writeByte(this.snapshotMode);
			PacketUtil.writeEndMarker(output);
		}
	}

	public void flush() {
		BattleUtils.resetBattleState();
	}

	/**
	 * Copies the stats, totalExp, bonusExp and itemList's elements into a new Vector, so both
	 * lists hold the same Waza objects. All other fields keep the constructor's values.
	 */
	@Override
	public Object clone() {
		PlayerStatus copy = new PlayerStatus();
		copy.attackStat = this.attackStat;
		copy.defenseStat = this.defenseStat;
		copy.magicAttackStat = this.magicAttackStat;
		copy.magicDefenseStat = this.magicDefenseStat;
		copy.hitStat = this.hitStat;
		copy.totalExp = this.totalExp;
		copy.bonusExp = this.bonusExp;

		for (int i = 0; i < this.itemList.size(); ++i) {
			Waza waza = (Waza) this.itemList.elementAt(i);
			copy.itemList.addElement(waza);
		}

		return copy;
	}

	/**
	 * Code 1500 matches a stored 500, and a code of 500 matches a stored 1500. When either side is
	 * 1100 only equality counts, so 2100 does not match a stored 1100.
	 */
	public boolean hasEntry(int code) {
		boolean found = false;

		// codes that differ by exactly 1000 count as the same entry, except 1100
		for (int i = 0; i < this.entryCount; ++i) {
			if (code == this.entryCodes[i]) {
				found = true;
				break;
			}

			if (code != 1100 && this.entryCodes[i] != 1100) {
				if (code > 1000) {
					if (code - this.entryCodes[i] == 1000) {
						return true;
					}
				}
				if (this.entryCodes[i] > 1000 && this.entryCodes[i] - code == 1000) {
					return true;
				}
			}
		}

		return found;
	}

	/**
	 * The cast to T is erased, so a checked exception is rethrown without being declared. It never
	 * returns normally; the return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw(T) thrown;
	}
}
