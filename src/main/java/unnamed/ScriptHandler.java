/*
 * Turns numeric script opcodes into game, battle and UI actions, and pushes any result back onto
 * the calling MenuItem. onOptionSelected lets handleBattleOp try each code first, then runs its
 * own large switch, and sends codes it does not know to handleIoCall for stream and CSV work. The
 * class keeps six-slot modifier tables that scripts fill. currentSlot picks which row the ops
 * write and, through getUnit, which Creature they read; the slot setup methods set it and clear
 * that row, so they must run first. attack and applyStatCap read row 3 for the actor side and row
 * 4 for the target side, and queue their results on battle through addTarget with a kind code.
 */
package unnamed;

import android.view.View;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// Dispatches script opcodes to game, battle and UI functions
public class ScriptHandler implements SelectionListener {

    /**
     * Created eagerly when the class loads; the constructor stays public, so other instances can
     * also be made.
     */
    public static ScriptHandler instance = new ScriptHandler();
    // Battles register with the server only while the script side is connected.
    public static boolean connected = true;

    // Damage percentage indexed by forcedLevel - 1
    private static final int[] HERO_STAT_DIVISORS = new int[]{100, 55, 40, 33, 28, 25, 23, 21};

    /**
     * Row of counterAll and counterB that ops 351, 361, 444, 500 and 501 also write. resetSlot
     * sets it to -1, and those ops then skip the shared row.
     */
    public int selectedSlot;
    /**
     * Trait index that computeTargets picked; it is clamped to 0 when no trait qualified.
     */
    public int targetIndex;
    /**
     * Stat index that computeSkillTargets picked; it defaults to 8 when no stat qualified.
     */
    public int targetSkill;
    /**
     * Written by op 404, and set back to -1 by setSlot3.
     */
    public int pendingValue;
    /**
     * Set by initEnemyAt and read by op 434. attack uses it to pick the HERO_STAT_DIVISORS entry,
     * and clamps it to 8 in place.
     */
    private int forcedLevel;
    /**
     * When it is 0 or more, rollChance uses it as the percent chance directly. setSlot3 sets it
     * back to -1, which means it is not set.
     */
    private int forcedChance;
    /**
     * Set by op 412. A landing attack then queues kind 3 instead of kind 1, unless the trait or
     * stat match turns it into kind 2.
     */
    private boolean boostedMode;
    /**
     * Set by op 418. It makes the hit rate 100, and since randomUpTo(100) never goes above 99,
     * every roll hits.
     */
    private boolean guaranteedHit;
    /**
     * Flat amount added after the percent bonus, in both attack and applyStatCap.
     */
    private int bonusFlat;
    /**
     * Percent of the scaled amount that is added on top; 0 skips this step.
     */
    private int bonusPercent;
    /**
     * When it is 0 or more, it replaces the whole computed amount, including the waza min and max
     * clamps.
     */
    private int overrideValue;
    /**
     * When it is 0 or more, it scales the amount as a percent before the bonuses are added; -1
     * leaves the amount as it is.
     */
    private int scalePercent;
    /**
     * Percent of the final damage that attack queues back on the actor as kind 2.
     */
    private int drainPercentA;
    /**
     * Percent of the final damage that attack queues back on the actor as kind 4.
     */
    private int drainPercentB;
    /**
     * Null outside battle. getUnit, setHp, setMp and setGold change their behaviour on this, and
     * many battle ops dereference it without a check, so those ops need a battle.
     */
    public BattleAction2 battle;
    /**
     * Only pushed to scripts by op 446.
     */
    public Creature leaderUnit;
    /**
     * getUnit returns it for slot 4 in battle and, when not null, for slot 1 outside battle. It is
     * also the target of handleBattleOp's ops.
     */
    public Creature partnerUnit;
    /**
     * Ops 433 and 492 pass it to WorldScreen; op 433 also reads stage.def.id, so it must be set
     * before those ops run.
     */
    public ItemStack stage;

    /**
     * Set by ops 433, 492 and 503 when the battle owner is the player.
     */
    public boolean warpRequested;
    /**
     * Scripted results of the hit rolls. When set, attack takes hits from here in order instead of
     * rolling.
     */
    public boolean[] forcedHits;
    /**
     * Next entry of forcedHits to use. An index past the end counts as a miss.
     */
    public int forcedHitIndex;
    /**
     * Selects the row of every per-slot table that the script ops write, and the unit that getUnit
     * returns.
     */
    public int currentSlot;
    public boolean flag = false;
    /**
     * Indexed as [slot][stat], with stats 0 to 8 in getStat's order. attack and applyStatCap read
     * row 3 for the actor and row 4 for the target.
     */
    public int[][] statBonus; // base stats
    /**
     * Offsets against a unit's baseStats (op 345 stores target minus base). Row 3 feeds
     * computeSkillTargets and the stat match in attack.
     */
    public int[][] skillBonus;
    /**
     * Offsets against baseTraits, three wide. Row 3 feeds computeTargets and the trait match in
     * attack.
     */
    public int[][] hpBonus;
    /**
     * Offsets against bonusStats. Row 4 raises the thresholds in computeSkillTargets.
     */
    public int[][] mpBonus;
    /**
     * Offsets against bonusTraits. Row 4 raises the thresholds in computeTargets.
     */
    public int[][] spBonus;
    /**
     * Bit i marks stat i for its slot. In attack, row 4 acts like the bits of target.elemA.
     */
    public int[] buffMaskA;
    /**
     * Bit i marks trait i, for bits 0 to 2. In attack, row 4 acts like the bits of target.elemB.
     */
    public int[] buffMaskB;
    /**
     * Offsets against a unit's slotLevels, per slot. Ops 351, 361 and 444 change it.
     */
    public int[][] counterA;
    /**
     * Nine rows indexed by selectedSlot, not by currentSlot. They mirror the counterA changes and
     * are cleared only when slot 0 is reset.
     */
    public int[][] counterAll;
    /**
     * Nine rows indexed by selectedSlot and written only by ops 500 and 501. Like counterAll, they
     * are cleared only when slot 0 is reset.
     */
    public int[][] counterB;
    /**
     * Offset against the unit's guard; op 352 with type 0 and op 362 with index 0 change it.
     */
    public int[] slotCounterA;
    /**
     * Offset against the unit's resist; op 352 with type 1 and op 362 with index 1 change it.
     */
    public int[] slotCounterB;
    /**
     * Added to the unit's slotBonus. Row 3 raises the actor's chance in tryApplyStatBoost.
     */
    public int[][] extraStat;
    /**
     * Row 3 is added into rollChance's effective term. Ops 374 and 376 with kind 0 change it.
     */
    public int[] slotStatA;
    /**
     * Changed by ops 374 and 376 with kind 1; op 376 measures it against secondaryRate.
     */
    public int[] slotStatB;
    /**
     * Only op 493 adds to it, and resetSlot clears it.
     */
    public int[] slotExtra;

    /**
     * Makes six rows for every per-slot table. counterAll and counterB get nine rows because
     * selectedSlot, not currentSlot, indexes them. The status width is read from
     * GameConfig.statusCount once, at construction.
     */
    public ScriptHandler() {
        this.statBonus = new int[6][9];
        this.skillBonus = new int[6][9];
        this.hpBonus = new int[6][3];
        this.mpBonus = new int[6][9];
        this.spBonus = new int[6][3];
        this.buffMaskA = new int[6];
        this.buffMaskB = new int[6];
        this.counterA = new int[6][GameConfig.statusCount];
        this.counterAll = new int[9][GameConfig.statusCount];
        this.counterB = new int[9][GameConfig.statusCount];
        this.slotCounterA = new int[6];
        this.slotCounterB = new int[6];
        this.extraStat = new int[6][GameConfig.statusCount];
        this.slotStatA = new int[6];
        this.slotStatB = new int[6];
        this.slotExtra = new int[6];
    }

    /**
     * Hit percent is accuracy * 170 / (accuracy + target mdef), capped at 95, with a floor of 40
     * for idle attackers and 5 otherwise. For example, accuracy 50 against mdef 150 gives 8500 /
     * 200 = 42.
     */
    private float computeHitRate(Creature attacker, Creature target, Waza waza) {
        float hitRate = 95.0F;
        int accuracy = attacker.matk + this.statBonus[3][8] + waza.power;
        // The division is done in int before the float conversion, so fractions are dropped;
        // accuracy 50 against mdef 101 gives 56, not 56.3.
        float rate = accuracy * 170 / (accuracy + target.mdef);
        // A rate above 95 keeps the starting 95; anything else replaces it.
        if(!(rate > 95.0F)) {
            hitRate = rate;
        }

        int floor;
        if(attacker.isIdle) {
            floor = 40;
        } else {
            floor = 5;
        }

        return hitRate < floor ? floor : hitRate;
    }

    /**
     * Works only for Player.instance. Any other unit, and any id outside 0 to 4, gives -1. Op 272
     * pushes the result.
     */
    private int getUnitStat(Creature unit, int statId) {
        return unit == Player.instance ?
                (statId == 0 ?
                        unit.spawnCount :
                        (statId == 1 ?
                                unit.attackCooldown :
                                (statId == 2 ?
                                        unit.moveSpeed :
                                        (statId == 3 ?
                                                unit.turnRate :
                                                (statId == 4 ?
                                                        unit.chargeLevel : -1))))) : -1;
    }

    /**
     * Expects "year/month/day" with two slashes and numeric parts; other input throws from
     * substring or parseInt. The month is made zero-based for toTimeMillis. The milliseconds
     * become whole hours, 9 hours are added, and the total is divided into day numbers.
     */
    private int parseDateDays(String dateString) {
        int firstSlash = dateString.indexOf("/", 0);
        String year = dateString.substring(0, firstSlash);
        int offset = year.length() + 1 + 0;
        int secondSlash = dateString.indexOf("/", offset);
        String month = dateString.substring(offset, secondSlash);
        offset += month.length() + 1;
        String day = dateString.substring(offset);
        int y = Integer.parseInt(year);
        int m = Integer.parseInt(month) - 1;
        int d = Integer.parseInt(day);
        long millis = (GameLoop.instance.getLogger().toTimeMillis(y, m, d, 0, 0, 0, 0)) / 1000L / 60L / 60L + 9L;
        // The cast applies to the hour count before the division by 24.
        return (int) millis / 24;
    }

    /**
     * Looks up the table for index and marks unlocked the entry at the position that indexOfCore
     * returns for count. Op 208 calls it.
     */
    private void setInventoryCount(int index, int count) {
        CoreNodeTable table = PlayerData.instance.findEntry(index);
        table.markUnlocked(table.indexOfCore(count));
    }

    /**
     * Ids below 9 add to the statBonus row of target. Id 102 changes the unit's bonusHealth
     * directly. Ids 103 and 104 go through setHp and setMp, which act on currentSlot's unit rather
     * than target. Id 105 gives experience only to the player. Every other id is ignored.
     */
    private void addStat(int statId, int amount, int target) {
        if(statId < 9) {
            this.statBonus[target][statId] += amount;
        } else {
            Creature unit = this.getUnit(target);
            if(statId != 102) {
                if(statId == 103) {
                    this.setHp(amount);
                } else if(statId == 104) {
                    this.setMp(amount);
                } else if(statId == 105 && unit == Player.instance) {
                    PlayerStatus.instance.addExp(Player.instance, amount);
                }
            } else {
                unit.bonusHealth += amount;
            }
        }
    }

    /**
     * Inserts one entry at position loadedCount in each of QuestManager's parallel arrays, then
     * raises loadedCount. Every array has to receive the entry at the same position, or later
     * lookups and removeSpawn would mix entries. Priority is MapGuide.startIndex narrowed to a
     * byte when isMissionUnlocked accepts the area id with index -1, and 0 otherwise.
     */
    private void recordSpawn(int areaId, int param, Vec3 position, float radius, float scale, int targetId, boolean reverse) {
        int index = -1;
        QuestManager mgr = QuestManager.instance;
        int i = mgr.loadedCount;
        ArrayUtil.insertInt(mgr.areaIds, areaId, i);
        ArrayUtil.insertInt(mgr.param, param, i);
        ArrayUtil.insertObject(mgr.targets, new int[]{targetId}, i);
        ArrayUtil.insertFloat(mgr.radius, radius, i);
        ArrayUtil.insertFloat(mgr.scale, scale, i);
        ArrayUtil.insertFloat(mgr.posX, position.getX(), i);
        ArrayUtil.insertFloat(mgr.posY, position.getY(), i);
        ArrayUtil.insertFloat(mgr.posZ, position.getZ(), i);
        if(MapGuide.INSTANCE.isMissionUnlocked(Integer.toString(mgr.areaIds[i]), index)) {
            ArrayUtil.insertInt(mgr.priority, (byte) MapGuide.startIndex, i);
        } else {
            ArrayUtil.insertInt(mgr.priority, 0, i);
        }

        int direction;
        // reverse stores -1 as the direction; otherwise 1 is stored.
        if(!reverse) {
            direction = 1;
        } else {
            direction = -1;
        }

        ArrayUtil.insertInt(mgr.direction, direction, i);
        ++mgr.loadedCount;
    }

    /**
     * Among the entries with a positive value, finds the smallest threshold minus value and
     * returns {index, gap}. When no value is positive it returns {-1, 0}. Ties keep the earlier
     * index. For example, values {0, 5, 3} against thresholds {4, 9, 10} give gaps of 4 and 7, so
     * the result is {1, 4}.
     */
    private int[] findMinGap(int[] values, int[] thresholds) {
        int index = -1;
        int gap;
        int minGap = Integer.MAX_VALUE;

        for(int i = 0; i < values.length; ++i) {
            if(values[i] > 0) {
                gap = thresholds[i] - values[i];
                if(gap < minGap) {
                    minGap = gap;
                    index = i;
                }
            }
        }

        if(index < 0) {
            gap = 0;
        } else {
            gap = minGap;
        }

        return new int[]{index, gap};
    }

    /**
     * Returns the first party member whose displayName equals name, or null when none matches.
     */
    private Creature findUnitByName(String name) {
        NpcSet party = FieldScene.instance.partyList;

        Creature item;
        for(int i = 0; i < party.size(); ++i) {
            item = party.get(i);
            if(item.displayName.equals(name)) {
                return item;
            }
        }

        item = null;
        return item;
    }

    /**
     * Percent chance is actor slotBonus + extraStat row 3 + threshold - target slotLevels.
     * Example: 30 + 0 + 20 - 10 gives 40. Stats that statIndexToId leaves at -1 never apply.
     */
    private void tryApplyStatBoost(int stat, int threshold) {
        BattleAction2 battle = this.battle;
        Creature actor = battle.owner;
        Creature target = this.getUnit(this.currentSlot);
        // statIndexToId always returns 0 as the second element, so effectValue is 0 for every
        // stat.
        int[] effect = this.statIndexToId(stat);
        int effectId = effect[0];
        int effectValue = effect[1];
        if(effectId >= 0) {
            int total = actor.slotBonus[stat] + this.extraStat[3][stat];
            // randomUpTo(100) yields 0 to 99, so a total of 100 or more always applies and 0 or
            // less never does.
            if(this.randomUpTo(100) < total + threshold - target.slotLevels[stat]) {
                battle.addTarget(target, effectId, effectValue);
            }
        }
    }

    /**
     * Clears status counter from the current unit with a chance of threshold percent.
     */
    private void tryApplyCounter(int counter, int threshold) {
        if(this.randomUpTo(100) < threshold) {
            StatusEffects.clearEffect(this.getUnit(this.currentSlot), counter, true);
        }
    }

    /**
     * Same scan as findUnitByName, but it only reports whether a member matched.
     */
    private boolean hasUnitNamed(String name) {
        boolean found = false;
        NpcSet party = FieldScene.instance.partyList;

        for(int i = 0; i < party.size(); ++i) {
            if(party.get(i).displayName.equals(name)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Index 0 adds to slotCounterA and index 1 to slotCounterB of the current slot; any other
     * index does nothing.
     */
    private void addSlotCounter(int index, int amount) {
        switch(index) {
        case 0:
            this.slotCounterA[this.currentSlot] += amount;
            break;
        case 1:
            this.slotCounterB[this.currentSlot] += amount;
            break;
        default:
            break;
        }
    }

    /**
     * Uses the table of the player's pendingAction and returns the unlocked state of the first
     * entry whose id equals flagId. It returns false when there is no table or no matching id.
     */
    private boolean isFlagSet(int flagId) {
        boolean result = false;
        CoreNodeTable table = PlayerData.instance.findEntry(Player.instance.pendingAction);
        if(table != null) {
            for(int i = 0; i < table.ids.length; ++i) {
                if(flagId == table.ids[i]) {
                    return table.unlocked[i];
                }
            }
        }

        return result;
    }

    /**
     * Adds amount minus the unit's own guard or resist, so the offset moves by the distance to
     * that value. For example, guard 10 and amount 25 raise slotCounterA by 15. Types other than 0
     * and 1 are ignored.
     */
    private void adjustSlotStat(int type, int amount) {
        switch(type) {
        case 0: {
            int guard = this.getUnit(this.currentSlot).guard;
            this.slotCounterA[this.currentSlot] = amount - guard + this.slotCounterA[this.currentSlot];
            break;
        }
        case 1: {
            int resist = this.getUnit(this.currentSlot).resist;
            this.slotCounterB[this.currentSlot] = amount - resist + this.slotCounterB[this.currentSlot];
            break;
        }
        default:
            break;
        }
    }

    /**
     * True as soon as one EquipItem in the container has a slot whose index equals typeId.
     */
    private boolean hasLinkedBlock(int typeId) {
        boolean result = false;
        ItemBag container = PlayerData.instance.container;

        for(int i = 0; i < container.size(); ++i) {
            ItemStack stack = container.getItem(i);
            if(stack.def instanceof EquipItem) {
                for(int j = 0; j < stack.slots.length; ++j) {
                    if(stack.slots[j].index == typeId) {
                        return true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Finds the first entry with areaId and removes that position from every parallel array that
     * recordSpawn fills. When no entry matches, nothing changes.
     */
    private void removeSpawn(int areaId) {
        int index;

        QuestManager mgr = QuestManager.instance;
        int foundAt = -1;

        for(index = 0; index < mgr.loadedCount; ++index) {
            if(mgr.areaIds[index] == areaId) {
                foundAt = index;
                break;
            }
        }

        if(foundAt >= 0) {
            ArrayUtil.removeInt(mgr.areaIds, foundAt);
            ArrayUtil.removeInt(mgr.param, foundAt);
            ArrayUtil.removeObject(mgr.targets, foundAt);
            ArrayUtil.removeFloat(mgr.radius, foundAt);
            ArrayUtil.removeFloat(mgr.scale, foundAt);
            ArrayUtil.removeFloat(mgr.posX, foundAt);
            ArrayUtil.removeFloat(mgr.posY, foundAt);
            ArrayUtil.removeFloat(mgr.posZ, foundAt);
            ArrayUtil.removeInt(mgr.priority, foundAt);
            ArrayUtil.removeFloat(mgr.direction, foundAt);
            --mgr.loadedCount;
        }
    }

    /**
     * True when some entry has nonzero flagBits and a counter from 7001 to 8000. flagBits is read
     * with the same index, so it must be at least as long as counters.
     */
    private boolean hasMonsterInRange() {
        boolean result = false;
        QuestManager qm = QuestManager.instance;

        for(int i = 0; i < qm.counters.length; ++i) {
            if(qm.flagBits[i] != 0 && 7001 <= qm.counters[i] && qm.counters[i] <= 8000) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Zeroes one slot's row in each per-slot table. Only slot 0 also zeroes all nine rows of
     * counterAll and counterB. Every call sets selectedSlot to -1. The attack modifiers stay as
     * they are; setSlot3 resets those.
     */
    private void resetSlot(int slot) {
        int i;
        for(i = 0; i < 9; ++i) {
            this.statBonus[slot][i] = 0;
        }

        for(i = 0; i < 9; ++i) {
            this.skillBonus[slot][i] = 0;
            this.mpBonus[slot][i] = 0;
        }

        this.buffMaskA[slot] = 0;

        for(i = 0; i < 3; ++i) {
            this.hpBonus[slot][i] = 0;
            this.spBonus[slot][i] = 0;
        }

        this.buffMaskB[slot] = 0;

        for(i = 0; i < GameConfig.statusCount; ++i) {
            this.counterA[slot][i] = 0;
            this.extraStat[slot][i] = 0;
            if(slot == 0) {
                for(int j = 0; j < 9; ++j) {
                    this.counterAll[j][i] = 0;
                    this.counterB[j][i] = 0;
                }
            }
        }

        this.slotCounterA[slot] = 0;
        this.slotCounterB[slot] = 0;
        this.slotStatA[slot] = 0;
        this.slotStatB[slot] = 0;
        this.slotExtra[slot] = 0;
        this.selectedSlot = -1;
    }

    /**
     * True outside battle, or when the current slot resolves to the player. Op 176 only moves in
     * that case.
     */
    private boolean isPlayerOrEmpty() {
        return this.battle == null || this.getUnit(this.currentSlot) == Player.instance;
    }

    /**
     * In battle, slot 3 is the battle owner, slot 4 is partnerUnit (possibly null), and every
     * other slot is the player. Outside battle, slot 1 is partnerUnit with the player as fallback,
     * and every other slot is the player.
     */
    private Creature getUnit(int slot) {
        return this.battle != null ?
                (slot == 3 ?
                        this.battle.owner :
                        (slot == 4 ? this.partnerUnit : Player.instance)) :
                (slot == 1 ? (this.partnerUnit != null ? this.partnerUnit : Player.instance) : Player.instance);
    }

    /**
     * True when any EquipItem in the container has extra above 0.
     */
    private boolean anyTaskRunning() {
        boolean result = false;
        ItemBag container = PlayerData.instance.container;

        for(int i = 0; i < container.size(); ++i) {
            ItemStack stack = container.getItem(i);
            if(stack.def instanceof EquipItem && stack.extra > 0) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Queues a kind 2 amount on the current unit. With total = maxMp + bonusHealth + atk, base is
     * total * 125 / 100 / 3, plus a random 0 to total * 5 / 100. For example, total 300 gives a
     * base of 125 and adds 0 to 15. Then scalePercent, bonusPercent and bonusFlat apply in that
     * order, and the result is clamped to waza min and max.
     */
    private void applyStatCap() {
        BattleAction2 battle = this.battle;
        Waza waza = battle.getWaza();
        Creature actor = battle.owner;
        Creature target = this.getUnit(this.currentSlot);
        int heal;
        if(this.overrideValue >= 0) {
            heal = this.overrideValue;
        } else {
            int atk = actor.atk + this.statBonus[3][3];
            int bonusHealth = actor.bonusHealth;
            int total = actor.maxMp + bonusHealth + atk;
            int base = total * 125 / 100 / 3;
            int amount = this.randomUpTo(total * 5 / 100 + 1) + base;
            if(this.scalePercent >= 0) {
                amount = amount * this.scalePercent / 100;
            }

            heal = (this.bonusPercent != 0 ? amount + this.bonusPercent * amount / 100 : amount) + this.bonusFlat;
            if(heal < waza.min) {
                heal = (int) waza.min;
            }

            if(heal > waza.max) {
                heal = (int) waza.max;
            }
        }

        battle.addTarget(target, 2, heal);
    }

    /**
     * In battle this queues a kind 2 change on the current unit; outside battle it adds energy to
     * the player.
     */
    public void setHp(int amount) {
        if(this.battle != null) {
            this.battle.addTarget(this.getUnit(this.currentSlot), 2, amount);
        } else {
            Player.instance.addEnergy(amount);
        }
    }

    /**
     * In battle this queues a kind 4 change on the current unit; outside battle it adds mp to the
     * player.
     */
    private void setMp(int amount) {
        if(this.battle != null) {
            this.battle.addTarget(this.getUnit(this.currentSlot), 4, amount);
        } else {
            Player.instance.addMp(amount);
        }
    }

    /**
     * In battle this is a kind 27 change on the current unit; outside battle it goes through
     * Battle.addBonus.
     */
    private void setGold(int amount) {
        if(this.battle != null) {
            this.battle.addTarget(this.getUnit(this.currentSlot), 27, amount);
        } else {
            Battle.addBonus(Player.instance, amount);
        }
    }

    /**
     * Maps stat indices 0 to 4, 6, 7, 11 and 14 to ids from 100 up to 113. Every other index gives
     * -1, which tryApplyStatBoost treats as not applicable.
     */
    private int[] statIndexToId(int statId) {
        int id = -1;
        if(statId == 0) {
            id = 100;
        } else if(statId == 1) {
            id = 101;
        } else if(statId == 2) {
            id = 102;
        } else if(statId == 3) {
            id = 103;
        } else if(statId == 4) {
            id = 104;
        } else if(statId == 6) {
            id = 105;
        } else if(statId == 7) {
            id = 106;
        } else if(statId == 11) {
            id = 109;
        } else if(statId == 14) {
            id = 113;
        }

        return new int[]{id, 0};
    }

    /**
     * True only when the counter for index 0 or 1 is nonzero. Op 445 uses this to add just once,
     * while the counter is still zero.
     */
    private boolean hasSlotCounter(int index) {
        boolean result = true;
        switch(index) {
        case 0:
            if(this.slotCounterA[this.currentSlot] == 0) {
                result = false;
            }
            break;
        case 1:
            if(this.slotCounterB[this.currentSlot] == 0) {
                result = false;
            }
            break;
        default:
            result = false;
            break;
        }

        return result;
    }

    /**
     * Type 0 weighs the actor's hp field against def, type 1 weighs atk against spd, and type 2
     * averages both. A hit queues damage on the current unit; a miss queues kind 5. computeTargets
     * and computeSkillTargets run before the roll, so targetIndex and targetSkill are updated even
     * on a miss.
     */
    private void attack(int type) {
        BattleAction2 battle = this.battle;
        Waza waza = battle.getWaza();
        Creature actor = battle.owner;
        Creature target = this.getUnit(this.currentSlot);
        int[] traitGap = this.computeTargets(type);
        int[] statGap = this.computeSkillTargets(type);
        boolean[] forcedHits = this.forcedHits;
        boolean hit;
        if(forcedHits == null) {
            // Type 1 and guaranteedHit both use 100, so they always hit; any other type rolls
            // against computeHitRate.
            float hitRate = !this.guaranteedHit && type != 1 ? this.computeHitRate(actor, target, waza) : 100.0F;
            hit = this.randomUpTo(100) < hitRate;
        } else if(this.forcedHitIndex < forcedHits.length) {
            hit = forcedHits[this.forcedHitIndex];
            this.forcedHitIndex++;
        } else {
            hit = false;
        }

        if(hit) {
            int effect = 1;
            if(this.boostedMode) {
                effect = 3;
            }

            int damage;
            if(this.overrideValue >= 0) {
                damage = this.overrideValue;
            } else {
                // Actor values take statBonus row 3, and target values take row 4.
                int power = actor.hp + this.statBonus[3][2];
                int atk = actor.atk + this.statBonus[3][3];
                int def = target.def + this.statBonus[4][4];
                int spd = target.spd + this.statBonus[4][5];
                int base;
                if(type == 0) {
                    // For example, power 100 and def 40 give a raw value of 80, plus a random 0 to
                    // 10, so 80 to 90.
                    int raw = power - def / 2;
                    base = this.randomUpTo(power * 10 / 100 + 1) + raw;
                } else if(type == 1) {
                    base = atk - spd / 2 + this.randomUpTo(atk * 15 / 100 + 1);
                } else {
                    int raw = (power + atk) / 2 - (def + spd) / 4;
                    base = this.randomUpTo((power + atk) * 15 / 100 + 1) + raw;
                }

                // The multiplier is 100 minus the two gaps, raised by 20 when a critical lands.
                // For example, base 85, a critical, and gaps of 10 and 5 give 85 * 105 / 100 = 89.
                // rollChance is only called when waza.isFlag0() is true, so only then does it draw
                // a random number. Gaps of -50 each can raise the multiplier to 200.
                int scaled = base * (100 - ((waza.isFlag0() && this.rollChance(actor, target, type) ? -20 : 0) + traitGap[1] + statGap[1])) / 100;
                if(this.scalePercent >= 0) {
                    scaled = scaled * this.scalePercent / 100;
                }

                // For example, scaled 89 with bonusPercent 10 becomes 89 + 8 = 97, and bonusFlat
                // is added after that.
                int total = (this.bonusPercent != 0 ? scaled + this.bonusPercent * scaled / 100 : scaled) + this.bonusFlat;
                if(this.forcedLevel > 8) {
                    // The clamp writes the field itself, so later attacks also see 8.
                    this.forcedLevel = 8;
                }

                // For example, forcedLevel 2 keeps 55 percent: 97 * 55 / 100 = 53.
                damage = total * HERO_STAT_DIVISORS[this.forcedLevel - 1] / 100;
                if(damage < waza.min) {
                    damage = (int) waza.min;
                }

                if(damage > waza.max) {
                    damage = (int) waza.max;
                }
            }

            // Kind 2 wins over kinds 1 and 3 when a trait bit the target carries (buffMaskB row 4
            // or elemB) matches a trait the actor has positive (hpBonus row 3 or baseTraits), and
            // computeTargets found an index. Each trait is checked on its own, not only the one at
            // that index.
            for(int i = 0; i < 3; ++i) {
                if(((this.buffMaskB[4] & 1 << i) != 0 || (target.elemB & 1 << i) != 0)
                        && (traitGap[0] >= 0 && this.hpBonus[3][i] > 0 || traitGap[0] >= 0 && actor.baseTraits[i] > 0)) {
                    effect = 2;
                    break;
                }
            }

            // The same match for the nine stats, using buffMaskA, elemA, skillBonus and baseStats.
            // computeSkillTargets replaces a missing index with 8, so its index is never negative
            // here.
            for(int i = 0; i < 9; ++i) {
                if(((this.buffMaskA[4] & 1 << i) != 0 || (target.elemA & 1 << i) != 0)
                        && (statGap[0] >= 0 && this.skillBonus[3][i] > 0 || statGap[0] >= 0 && actor.baseStats[i] > 0)) {
                    effect = 2;
                    break;
                }
            }

            // A forced hit that did not land as a normal hit is not consumed
            if(this.forcedHits != null && effect != 1 && effect != 3) {
                this.forcedHitIndex--;
            }

            // Drains use the final damage and are queued before the target's entry. For example,
            // drainPercentA 20 on 53 damage queues 10.
            if(this.drainPercentA != 0) {
                this.battle.addTarget(actor, 2, this.drainPercentA * damage / 100);
            }

            if(this.drainPercentB != 0) {
                this.battle.addTarget(actor, 4, this.drainPercentB * damage / 100);
            }

            battle.addTarget(target, effect, damage);
            return;
        }

        battle.addTarget(target, 5, 0);
    }

    /**
     * Type 1 returns {-1, 0} without a trait. Otherwise the actor values come from hpBonus row 3
     * when any of them is positive, and from baseTraits when none is. The thresholds are target
     * bonusTraits plus spBonus row 4. The minimum gap is floored at -50, so a matched trait can
     * add at most 50 to the damage multiplier.
     */
    private int[] computeTargets(int type) {
        Creature actor = this.battle.owner;
        Creature target = this.getUnit(this.currentSlot);
        boolean useBonus = false;
        if(type != 1) {
            for(int i = 0; i < 3; ++i) {
                if(this.hpBonus[3][i] > 0) {
                    useBonus = true;
                    break;
                }
            }
        }

        int[] data;
        if(type == 1) {
            data = new int[]{-1, 0};
        } else {
            int[] values = new int[3];
            int[] thresholds = new int[3];

            for(int i = 0; i < values.length; ++i) {
                if(useBonus) {
                    values[i] = this.hpBonus[3][i];
                } else {
                    values[i] = actor.baseTraits[i];
                }
            }

            for(int i = 0; i < thresholds.length; ++i) {
                thresholds[i] = target.bonusTraits[i] + this.spBonus[4][i];
            }

            data = this.findMinGap(values, thresholds);
            if(data[1] < -50) {
                data[1] = -50;
            }
        }

        this.targetIndex = data[0];
        if(this.targetIndex < 0) {
            this.targetIndex = 0;
        }

        return data;
    }

    /**
     * Type 1 always uses skillBonus row 3 and multiplies the gap by 1.7, truncated toward zero. A
     * missing index becomes 8. For example, a gap of 20 becomes 34, and a gap of -40 becomes -68,
     * which the floor raises to -50.
     */
    private int[] computeSkillTargets(int type) {
        Creature actor = this.battle.owner;
        Creature target = this.getUnit(this.currentSlot);
        boolean useBonus = false;
        if(type != 1) {
            for(int i = 0; i < 9; ++i) {
                if(this.skillBonus[3][i] > 0) {
                    useBonus = true;
                    break;
                }
            }
        } else {
            useBonus = true;
        }

        int[] values = new int[9];
        int[] thresholds = new int[9];

        for(int i = 0; i < values.length; ++i) {
            if(useBonus) {
                values[i] = this.skillBonus[3][i];
            } else {
                values[i] = actor.baseStats[i];
            }
        }

        for(int i = 0; i < thresholds.length; ++i) {
            thresholds[i] = target.bonusStats[i] + this.mpBonus[4][i];
        }

        int[] data = this.findMinGap(values, thresholds);
        if(data[0] < 0) {
            data[0] = 8;
        }

        if(type == 1) {
            data[1] = (int) (data[1] * 1.7);
        }

        if(data[1] < -50) {
            data[1] = -50;
        }

        this.targetSkill = data[0];
        return data;
    }

    /**
     * Returns 0 up to limit minus 1; a negative limit gives 0 without drawing a random number.
     */
    public int randomUpTo(int limit) {
        return limit < 0 ? 0 : GameUtil.random.nextInt(limit);
    }

    public void resetToSlot0() {
        this.currentSlot = 0;
        this.resetSlot(0);
    }

    /**
     * Returns true with a percent chance. Without forcedChance, the chance is two parts, each
     * clamped from 0 to 25. The first is slotStatA row 3 + critRate / 4 - guard * 2; the second is
     * crit * 25 / 1000. For example, critRate 40, guard 3 and crit 200 give 4 + 5 = 9 percent.
     */
    public boolean rollChance(Creature attacker, Creature target, int flag) {
        float resist;
        if(this.forcedChance >= 0) {
            resist = (float) this.forcedChance;
        } else {
            int skillA = this.slotStatA[3];
            int critRate = attacker.critRate;
            int guard = target.guard;
            int crit = attacker.crit + this.statBonus[3][6];
            float effective = skillA + critRate / 4.0F - guard * 2;
            // crit * 25 is an int product that is divided as a float, so 210 gives 5.25.
            float result = crit * 25 / 1000.0F;
            if(effective < 0.0F) {
                effective = 0.0F;
            } else if(effective > 25.0F) {
                effective = 25.0F;
            }

            if(result < 0.0F) {
                result = 0.0F;
            } else if(result > 25.0F) {
                result = 25.0F;
            }

            resist = result + effective;
        }

        return this.randomUpTo(100) < resist;
    }

    /**
     * Handles the stream and CSV opcodes, casting argument 0 to the type each op needs. Unknown
     * codes return false. An IOException is swallowed, a DataInputStream argument is closed, and
     * true is still returned. A ClassCastException from a wrong argument is not caught here.
     */
    public boolean handleIoCall(MenuItem item, int op) {
        try {
            switch(op) {
            case 20000:
                item.push(new CsvReader((ResourceLoader) item.objectArg(0), item.stringArg(1)));
                break;
            case 20020:
                AssetReader.writeText((InputStream) item.objectArg(0), item.stringArg(1));
                break;
            case 20021:
                AssetReader.writeInt((InputStream) item.objectArg(0), item.intArg(1));
                break;
            case 20022:
                item.push(((DataInputStream) item.objectArg(0)).readInt());
                break;
            case 20023:
                // The DataInputStream is passed to readUtf through its DataInput interface.
                item.push(AssetReader.readUtf((DataInput) (DataInputStream) item.objectArg(0)));
                break;
            case 20024:
                item.push(((DataInputStream) item.objectArg(0)).readShort());
                break;
            case 20025:
                AssetReader.skipBlock((DataInputStream) item.objectArg(0));
                break;
            case 20026:
                ((DataInputStream) item.objectArg(0)).close();
                break;
            case 20053:
                item.push(((DataInputStream) item.objectArg(0)).readByte());
                break;
            case 20054:
                item.push(((CsvReader) item.objectArg(0)).rowCount());
                break;
            case 20055:
                item.push(((CsvReader) item.objectArg(0)).lookup(item.stringArg(1), item.stringArg(2)));
                break;
            case 20056:
                item.push(((CsvReader) item.objectArg(0)).lookupInt(item.stringArg(1), item.intArg(2)));
                break;
            case 20057:
                item.push(((CsvReader) item.objectArg(0)).lookupFloat(item.stringArg(1), item.floatArg(2)));
                break;
            default:
                return false;
            }
        } catch (IOException e) {
            // On a read failure the stream is closed
            try {
                if(item.objectArg(0) instanceof DataInputStream) {
                    ((DataInputStream) item.objectArg(0)).close();
                }
            } catch (IOException ignored) {
            }
        }

        return true;
    }

    /**
     * handleBattleOp runs first, so any code it accepts never reaches this switch. The grouped
     * codes that only break still count as handled. Unknown codes fall through to handleIoCall,
     * whose false becomes the result.
     */
    @Override
    public boolean onOptionSelected(MenuItem item, int code, int value) {
        if(this.handleBattleOp(item, code)) {
            return true;
        }

        switch(code) {
        case 0:
            ((Creature) item.objectArg(0)).applyPendingMove();
            break;
        case 1:
            GameLoop.log(item.stringArg(0));
            break;
        case 3:
            ((Creature) item.objectArg(0)).setTargetVectorAt(GameUtil.vectorOf(item.intArg(0), item.intArg(1), item.intArg(2)), 50.0F);
            break;
        case 4:
            item.push(((Battle) GameLoop.instance.getStepManager().findStep(Battle.class)).count());
            break;
        case 5:
            item.push(PacketUtil.getHighInt());
            break;
        // These codes are accepted and do nothing.
        case 6:
        case 8:
        case 10:
        case 12:
        case 13:
        case 384:
        case 385:
        case 386:
        case 387:
        case 388:
        case 389:
        case 390:
        case 391:
        case 392:
        case 393:
        case 394:
        case 411:
        case 414:
        case 415:
        case 416:
        case 417:
        case 435:
        case 454:
        case 491:
        case 1104:
        case 1105:
        case 20032:
            break;
        case 7:
            item.push(PacketUtil.getMiddleByte());
            break;
        case 9:
            item.push(PacketUtil.getLowWord());
            break;
        case 11:
            item.push(SceneConfig.instance.landDegree);
            break;
        case 16:
            item.push(this.randomUpTo(item.intArg(0)));
            break;
        case 17:
            item.push(MathUtil.sin(item.floatArg(0)));
            break;
        case 18:
            item.push(MathUtil.cos(item.floatArg(0)));
            break;
        case 19:
            item.push(new Vec3(item.floatArg(0), item.floatArg(1), item.floatArg(2)));
            break;
        case 20:
            item.push(new Vec3((Vec3) item.objectArg(0)));
            break;
        case 21:
            item.push(VectorMath.crossY((Vec3) item.objectArg(0), (Vec3) item.objectArg(1)));
            break;
        case 22:
            item.push(VectorMath.lerp((Vec3) item.objectArg(0), (Vec3) item.objectArg(1), 0.0F));
            break;
        case 23: {
            Vec3 result = new Vec3();
            VectorMath.crossInto(result, (Vec3) item.objectArg(0), (Vec3) item.objectArg(1));
            item.push(result);
            break;
        }
        case 24: {
            Vec3 origin = (Vec3) item.objectArg(0);
            float angle = item.floatArg(1);
            float distance = item.floatArg(2);
            // Moves the origin by distance along angle in the X and Z plane and keeps Y. For
            // example, angle 0 with distance 10 moves Z by +10.
            item.push(new Vec3(origin.getX() + MathUtil.sin(angle) * distance, origin.getY(), origin.getZ() + MathUtil.cos(angle) * distance));
            break;
        }
        case 25:
            item.push(SaveData2.instance.getSeconds());
            break;
        case 26:
            item.push(SaveData2.instance.getLocalDays());
            break;
        case 27:
            item.push(this.parseDateDays(item.stringArg(0)));
            break;
        case 52:
            GameLoop.instance.postText(8, item.stringArg(0));
            break;
        case 53:
            System.out.println(item.stringArg(0));
            break;
        case 59:
            item.push(QuestManager.instance.hasMission());
            break;
        case 60:
            QuestManager.instance.abortQuest(item.intArg(0));
            // The quest change is saved at once, so it survives a restart.
            SaveManager.save();
            break;
        case 62:
            QuestManager.instance.completeQuest(item.intArg(0));
            SaveManager.save();
            SoundManager.instance.play("se_reward");
            break;
        case 63:
            item.push(QuestManager.instance.isStarted(item.intArg(0)));
            break;
        case 64: {
            int id = item.intArg(0);
            // Ids below 2048 are quest flags. Ids from 5001 to 6000 are true once the phase has
            // reached them. Every other id gives false.
            if(id < 2048) {
                item.push(QuestManager.instance.isFlagSet(id));
            } else if(5001 <= id && id <= 6000) {
                item.push(id <= QuestManager.instance.getPhase());
            } else {
                item.push(false);
            }
            break;
        }
        case 66:
            // Sets the phase, saves, plays the reward sound, then refreshes the map guide archive
            // and the first route navigator.
            QuestManager.instance.setMissionPhase(item.intArg(0));
            SaveManager.save();
            SoundManager.instance.play("se_reward");
            MapGuide.INSTANCE.downloadArchive();
            RouteNavigator.instances[0].activate();
            break;
        case 67:
            item.push(QuestManager.instance.isMissionActive(item.intArg(0)));
            break;
        case 68:
            item.push(QuestManager.instance.getPhase());
            break;
        case 69:
            item.push(QuestManager.instance.countFlags());
            break;
        case 71:
            item.push(QuestManager.instance.getCounter(item.intArg(0)));
            break;
        case 72:
            QuestManager.instance.setCounter(item.intArg(0), item.intArg(1));
            break;
        case 73:
            QuestManager.instance.setCounterBit(item.intArg(0), item.intArg(1), true);
            break;
        case 74:
            QuestManager.instance.setCounterBit(item.intArg(0), item.intArg(1), false);
            break;
        case 75:
            item.push(QuestManager.instance.getCounterBit(item.intArg(0), item.intArg(1)));
            break;
        case 76:
            item.push(QuestManager.instance.getQuestVar(item.intArg(0), item.intArg(1)));
            break;
        case 77:
            QuestManager.instance.setQuestVar(item.intArg(0), item.intArg(1), item.intArg(2));
            break;
        case 78:
            QuestManager.instance.setQuestVarBit(item.intArg(0), item.intArg(1), item.intArg(2), true);
            break;
        case 79:
            QuestManager.instance.setQuestVarBit(item.intArg(0), item.intArg(1), item.intArg(2), false);
            break;
        case 80:
            item.push(QuestManager.instance.getQuestVarBit(item.intArg(0), item.intArg(1), item.intArg(2)));
            break;
        case 81:
            item.push(QuestManager.instance.getMissionVar(item.intArg(0), item.intArg(1)));
            break;
        case 82:
            QuestManager.instance.setMissionVar(item.intArg(0), item.intArg(1), item.intArg(2));
            break;
        case 83:
            QuestManager.instance.setMissionVarBit(item.intArg(0), item.intArg(1), item.intArg(2), true);
            break;
        case 84:
            QuestManager.instance.setMissionVarBit(item.intArg(0), item.intArg(1), item.intArg(2), false);
            break;
        case 85:
            item.push(QuestManager.instance.getMissionVarBit(item.intArg(0), item.intArg(1), item.intArg(2)));
            break;
        case 86:
            item.push(Player.instance);
            break;
        case 87:
            item.push(this.findUnitByName(item.stringArg(0)));
            break;
        case 88: {
            Creature unit = (Creature) item.objectArg(0);
            // The unit passed in is removed, but only when some party member has the same display
            // name.
            if(unit != null && this.hasUnitNamed(unit.displayName)) {
                FieldScene.instance.partyList.removeStep((Creature) unit);
            }
            break;
        }
        case 89:
            item.push(this.hasUnitNamed(item.stringArg(0)));
            break;
        case 90:
            ((Creature) item.objectArg(0)).displayName = item.stringArg(1);
            MapGuide.INSTANCE.refresh();
            break;
        case 91:
            ((Creature) item.objectArg(0)).label = item.stringArg(1);
            break;
        case 92:
            ((Creature) item.objectArg(0)).title = item.stringArg(1);
            break;
        case 95: {
            Creature npc = BattleUtils.createNpc();
            npc.skillId = StringHash.of(item.stringArg(0));
            npc.stepSize = 1.0F;
            item.push(npc);
            break;
        }
        case 96:
            ((Creature) item.objectArg(0)).kind = item.intArg(1);
            break;
        case 97:
            ((Creature) item.objectArg(0)).skillName = item.stringArg(1);
            break;
        case 164:
            SoundManager.instance.play(item.stringArg(0));
            break;
        case 165:
            item.push(PacketUtil.getLowWord());
            break;
        case 166:
            item.push(PacketUtil.getMiddleByte());
            break;
        case 167:
            BattleUtils.moveTo(item.intArg(0), item.floatArg(2), (Vec3) item.objectArg(1), item.boolArg(3));
            break;
        case 168:
            // Packs arguments 0 and 4 into the move target; the remaining arguments are read in
            // the order 2, 1, 3.
            BattleUtils.moveTo(PacketUtil.packValue(item.intArg(0), item.intArg(4)), item.floatArg(2), (Vec3) item.objectArg(1), item.boolArg(3));
            break;
        case 169:
            this.recordSpawn(item.intArg(0), item.intArg(1), (Vec3) item.objectArg(2), item.floatArg(3), item.floatArg(4), item.intArg(5), item.boolArg(6));
            break;
        case 170:
            this.removeSpawn(item.intArg(0));
            break;
        case 173:
            if(item.boolArg(0)) {
                BattleUtils.showDialog();
            } else {
                BattleUtils.showDialogIfNeeded();
            }
            break;
        case 174:
            BattleUtils.setMapPosition(PacketUtil.packValue(item.intArg(0), item.intArg(1)), (Vec3) item.objectArg(2));
            break;
        case 175:
            // Fixed map position with the default vector.
            BattleUtils.setMapPosition(30010L, GameConfig.defaultVector);
            break;
        case 176:
            if(this.isPlayerOrEmpty()) {
                BattleUtils.moveTo(SaveData2.instance.timeoutMs, 0.0F, SaveData2.instance.textRenderer, false);
            }
            break;
        case 179:
            Battle2.current().selectAt(item.intArg(0));
            break;
        case 180:
            Battle2.current().clearBattle();
            break;
        case 181:
            item.push(Battle.memberCount);
            break;
        case 183:
            PlayerData.instance.removeFromSlot(item.intArg(0), item.intArg(1));
            break;
        case 184:
        case 185:
            // Codes 184 and 185 both push whether the item count is positive.
            item.push(PlayerData.instance.container.countById(item.intArg(0)) > 0);
            break;
        case 186:
            item.push(PlayerData.instance.container.countById(item.intArg(0)));
            break;
        case 189:
            item.push(PlayerData.instance.container.freeSlots());
            break;
        case 190:
            item.push(ItemUtil.hasItem(item.intArg(0)));
            break;
        case 191:
            ItemMenu.showWarning = item.boolArg(0);
            break;
        // Restores the player and every active pet to full energy and mp, and clears their status
        // effects.
        case 201:
            Player.instance.setEnergy(Player.instance.maxHp);
            Player.instance.mp = Player.instance.maxMp;
            StatusEffects.resetEffects(Player.instance);
            for(int i = 0; i < PetManager.instance.activePets.length; ++i) {
                PetManager.instance.activePets[i].setEnergy(PetManager.instance.activePets[i].maxHp);
                PetManager.instance.activePets[i].mp = PetManager.instance.activePets[i].maxMp;
                StatusEffects.resetEffects(PetManager.instance.activePets[i]);
            }
            break;
        case 202:
            item.push(BattleSlots.instance.count > 0);
            break;
        case 203:
            // Below that client version the flag argument is ignored and true is sent. Both banks
            // are emptied in either case.
            if(ServerProtocol.clientVersion >= 13031419) {
                BattleUtils.sendFlagEvent(item.boolArg(1), item.intArg(0));
            } else {
                BattleUtils.sendFlagEvent(true, item.intArg(0));
            }
            ItemUtil.discardAll(PlayerData.instance.bankA);
            ItemUtil.discardAll(PlayerData.instance.bankB);
            break;
        case 204:
            item.push(Player.instance.pendingAction);
            break;
        case 205:
            item.push(this.isFlagSet(item.intArg(0)));
            break;
        case 206:
            item.push(this.hasLinkedBlock(item.intArg(0)));
            break;
        case 207:
            item.push(this.anyTaskRunning());
            break;
        case 208:
            this.setInventoryCount(item.intArg(0), item.intArg(1));
            break;
        case 212:
            ScreenshotTaker.instance.chatOpen = item.boolArg(0);
            break;
        case 213:
            item.push(Flags.flagTwo);
            break;
        case 214: {
            // Any parse failure leaves 0, so a non-number and "0" give the same result.
            int number = 0;
            try {
                number = Integer.parseInt(item.stringArg(0));
            } catch (Exception e) {
            }
            item.push(number);
            break;
        }
        case 215:
            BattleUtils.selectFromList(item.args.items, item.intArg(0));
            break;
        case 216:
            item.push(PlayerData.instance.getPoints());
            break;
        case 223:
            // True when the day stored in counter 31 is older than today and hasMonsterInRange
            // finds nothing. Op 224 writes today's day into counter 31, so this stays false until
            // the local day changes.
            item.push(QuestManager.instance.getCounter(31) < SaveData2.instance.getLocalDays() && !this.hasMonsterInRange());
            break;
        case 224:
            QuestManager.instance.abortQuest(item.intArg(0));
            SaveManager.save();
            SoundManager.instance.play("se_reward");
            QuestManager.instance.setCounter(31, SaveData2.instance.getLocalDays());
            break;
        case 227:
            if(BaseMailScreen.useNetwork) {
                PostMenuScreen.enabled3 = item.boolArg(0);
            } else {
                ItemListScreen.enabled2 = item.boolArg(0);
            }
            break;
        case 229:
            Creature.labelHeight = item.floatArg(0);
            break;
        case 234:
            BgmPlayer.instance.play(FieldScene.instance.fileSystem, item.stringArg(0));
            break;
        case 235:
            // 0 plays the sub track and 1 the main track; other values do nothing.
            switch(item.intArg(0)) {
            case 0:
                BgmPlayer.instance.playSubTrack();
                break;
            case 1:
                BgmPlayer.instance.playMainTrack();
                break;
            default:
                break;
            }
            break;
        case 245:
            item.push(PetManager.instance.hasPendingItem);
            break;
        case 246: {
            boolean found = false;
            for(int i = 0; i < PlayerData.instance.container.size(); ++i) {
                if(KindTable.isRange14950(PlayerData.instance.container.getItem(i).def)) {
                    found = true;
                    break;
                }
            }
            item.push(found);
            break;
        }
        case 247:
            item.push(PetManager.instance.activePets.length > 0);
            break;
        case 250:
            item.push(Battle.instance.lastMessage);
            break;
        case 251:
            MapArea.instance.enabledFlags[item.intArg(1)] = item.boolArg(0);
            break;
        case 252:
            MapArea.instance.visitedFlags[item.intArg(1)] = item.boolArg(0);
            break;
        case 257:
            item.push(PetManager.instance.activePets[0]);
            // Throws when there is no active pet.
            PetManager.instance.activePets[0].onSelectChanged(false);
            break;
        case 264:
            item.push(QuestManager.instance.getMissionId());
            break;
        case 267:
            BattleUtils.setMuted(item.boolArg(0));
            break;
        case 270: {
            int soundId = SoundManager.instance.play(item.stringArg(0));
            // Argument 1 decides whether argument 2 sets the volume (0) or the pan (anything else)
            // of the sound that just started.
            if(item.intArg(1) == 0) {
                SoundManager.instance.setVolume(soundId, item.intArg(2));
            } else {
                SoundManager.instance.setPan(soundId, item.intArg(2));
            }
            break;
        }
        case 272:
            item.push(this.getUnitStat((Creature) item.objectArg(0), item.intArg(1)));
            break;
        case 273:
            // Pushes only the last three digits of the timestamp, from 0 to 999.
            item.push((int) (SaveData2.instance.timestamp % 1000L));
            break;
        case 278:
            item.push(GameLoop.tickCount);
            break;
        case 283:
            ((NpcBehavior) item.objectArg(0)).setTarget((Creature) item.objectArg(1));
            break;
        case 284:
            ((NpcBehavior) item.objectArg(0)).onSelectChanged(item.boolArg(1));
            break;
        case 286: {
            boolean numeric = false;
            // Pushes true only when the whole string parses as an int.
            try {
                Integer.parseInt(item.stringArg(0));
                numeric = true;
            } catch (Exception e) {
            }
            item.push(numeric);
            break;
        }
        case 288:
            QuestManager.instance.setFlag(item.intArg(0), item.boolArg(1));
            break;
        case 289:
            item.push(Platform.isSupported());
            break;
        case 290:
            BattleUtils.applyItemAndRecord(item.intArg(1), item.intArg(0));
            break;
        case 291:
            BattleUtils.giveStartingItems();
            break;
        case 294:
            item.push(GameLoop.instance.getLogger().now());
            break;
        case 296:
            item.push(InputState.instance.keys[item.intArg(0)]);
            break;
        case 297: {
            Vec3 pos = (Vec3) item.objectArg(0);
            item.push(FieldScene.instance.getCamera().sampleHeightFiltered(pos.getX(), pos.getY(), pos.getZ(), SceneConfig.instance));
            break;
        }
        case 298:
            item.push(InputState.instance.isHeld(item.intArg(0)));
            break;
        case 299:
            item.push(InputState.instance.isPressed(item.intArg(0)));
            break;
        case 300:
            item.push(this.getStat(item.intArg(0)));
            break;
        case 301:
            // Adds the difference, so the stat reaches the target value. For example, a stat of 50
            // with a target of 80 adds 30. getStat reads the unit's own field without statBonus,
            // so running this op twice adds the difference twice.
            this.addStat(item.intArg(0), item.intArg(1) - this.getStat(item.intArg(0)), this.currentSlot);
            break;
        case 302:
            this.addStat(item.intArg(0), item.intArg(1), this.currentSlot);
            break;
        case 303:
            // Adds a percent of the current value. For example, 200 at 15 adds 30.
            this.addStat(item.intArg(0), this.getStat(item.intArg(0)) * item.intArg(1) / 100, this.currentSlot);
            break;
        case 304: {
            int base = this.getStat(item.intArg(0));
            // Scales to a percent by adding percent * base / 100 - base. For example, 200 at 150
            // adds 100.
            this.addStat(item.intArg(0), item.intArg(1) * base / 100 - base, this.currentSlot);
            break;
        }
        case 306:
            this.setHp(item.intArg(0));
            break;
        case 307:
            // Op 307 uses a percent of current energy (stat 103), and op 308 a percent of max hp
            // (stat 0).
            this.setHp(this.getStat(103) * item.intArg(0) / 100);
            break;
        case 308:
            this.setHp(this.getStat(0) * item.intArg(0) / 100);
            break;
        case 309:
            this.setMp(item.intArg(0));
            break;
        case 310:
            this.setMp(this.getStat(104) * item.intArg(0) / 100);
            break;
        case 311:
            this.setMp(this.getStat(1) * item.intArg(0) / 100);
            break;
        // From here to op 329, even codes add a flat amount to statBonus column 0 to 8. Odd codes
        // 313 and 315 add a percent of the stat. Odd codes 317 to 329 scale the stat to a percent,
        // like op 304.
        case 312:
            this.statBonus[this.currentSlot][0] += item.intArg(0);
            break;
        case 313:
            this.statBonus[this.currentSlot][0] += this.getStat(0) * item.intArg(0) / 100;
            break;
        case 314:
            this.statBonus[this.currentSlot][1] += item.intArg(0);
            break;
        case 315:
            this.statBonus[this.currentSlot][1] += item.intArg(0) * this.getStat(1) / 100;
            break;
        case 316:
            this.statBonus[this.currentSlot][2] += item.intArg(0);
            break;
        case 317: {
            int base = this.getStat(2);
            // For example, base 80 at 125 adds 100 - 80 = 20.
            this.statBonus[this.currentSlot][2] += item.intArg(0) * base / 100 - base;
            break;
        }
        case 318:
            this.statBonus[this.currentSlot][3] += item.intArg(0);
            break;
        case 319: {
            int base = this.getStat(3);
            this.statBonus[this.currentSlot][3] += item.intArg(0) * base / 100 - base;
            break;
        }
        case 320:
            this.statBonus[this.currentSlot][4] += item.intArg(0);
            break;
        case 321: {
            int base = this.getStat(4);
            this.statBonus[this.currentSlot][4] += item.intArg(0) * base / 100 - base;
            break;
        }
        case 322:
            this.statBonus[this.currentSlot][5] += item.intArg(0);
            break;
        case 323: {
            int base = this.getStat(5);
            this.statBonus[this.currentSlot][5] += item.intArg(0) * base / 100 - base;
            break;
        }
        case 324:
            this.statBonus[this.currentSlot][6] += item.intArg(0);
            break;
        case 325: {
            int base = this.getStat(6);
            this.statBonus[this.currentSlot][6] += item.intArg(0) * base / 100 - base;
            break;
        }
        case 326:
            this.statBonus[this.currentSlot][7] += item.intArg(0);
            break;
        case 327: {
            int base = this.getStat(7);
            this.statBonus[this.currentSlot][7] += item.intArg(0) * base / 100 - base;
            break;
        }
        case 328:
            this.statBonus[this.currentSlot][8] += item.intArg(0);
            break;
        case 329: {
            int base = this.getStat(8);
            this.statBonus[this.currentSlot][8] += item.intArg(0) * base / 100 - base;
            break;
        }
        case 330: {
            int base = this.getStat(2);
            // The percent shrinks by arg1 times the fraction of max hp held as energy, so
            // getStat(0) must not be 0. For example, 150 - 50 * 30 / 60 = 125, and a base of 80
            // then gains 20.
            int scaled = (item.intArg(0) - item.intArg(1) * this.getStat(103) / this.getStat(0)) * base / 100;
            this.statBonus[this.currentSlot][2] += scaled - base;
            break;
        }
        case 331: {
            int base = this.getStat(3);
            int scaled = (item.intArg(0) - item.intArg(1) * this.getStat(103) / this.getStat(0)) * base / 100;
            this.statBonus[this.currentSlot][3] += scaled - base;
            break;
        }
        case 332: {
            int base = this.getStat(2);
            int percent = item.intArg(0);
            int ratio = item.intArg(1);
            // The opposite ratio of op 330, max hp over energy, so getStat(103) must not be 0.
            int scaled = (percent - this.getStat(0) * ratio / this.getStat(103)) * base / 100;
            this.statBonus[this.currentSlot][2] += scaled - base;
            break;
        }
        case 333: {
            int base = this.getStat(3);
            int percent = item.intArg(0);
            int ratio = item.intArg(1);
            int scaled = (percent - this.getStat(0) * ratio / this.getStat(103)) * base / 100;
            this.statBonus[this.currentSlot][3] += scaled - base;
            break;
        }
        case 338:
            // Ops 338 to 344 read the current unit's arrays at the given index, without any slot
            // bonus.
            item.push(this.getUnit(this.currentSlot).baseStats[item.intArg(0)]);
            break;
        case 339:
            item.push(this.getUnit(this.currentSlot).baseTraits[item.intArg(0)]);
            break;
        case 340:
            item.push(this.getUnit(this.currentSlot).bonusStats[item.intArg(0)]);
            break;
        case 341:
            item.push(this.getUnit(this.currentSlot).bonusTraits[item.intArg(0)]);
            break;
        case 342:
            item.push((this.getUnit(this.currentSlot).elemA & 1 << item.intArg(0)) != 0);
            break;
        case 343:
            item.push((this.getUnit(this.currentSlot).elemB & 1 << item.intArg(0)) != 0);
            break;
        case 344:
            item.push(this.getUnit(this.currentSlot).slotLevels[item.intArg(0)]);
            break;
        case 345: {
            int base = this.getUnit(this.currentSlot).baseStats[item.intArg(0)];
            // Ops 345 to 348 store target minus base, so base plus offset equals argument 1 and
            // any earlier offset is replaced.
            this.skillBonus[this.currentSlot][item.intArg(0)] = item.intArg(1) - base;
            break;
        }
        case 346: {
            int base = this.getUnit(this.currentSlot).baseTraits[item.intArg(0)];
            this.hpBonus[this.currentSlot][item.intArg(0)] = item.intArg(1) - base;
            break;
        }
        case 347: {
            int base = this.getUnit(this.currentSlot).bonusStats[item.intArg(0)];
            this.mpBonus[this.currentSlot][item.intArg(0)] = item.intArg(1) - base;
            break;
        }
        case 348: {
            int base = this.getUnit(this.currentSlot).bonusTraits[item.intArg(0)];
            this.spBonus[this.currentSlot][item.intArg(0)] = item.intArg(1) - base;
            break;
        }
        case 349:
            // A true argument 1 sets the bit for argument 0 and false clears it; op 350 does the
            // same on buffMaskB.
            if(item.boolArg(1)) {
                this.buffMaskA[this.currentSlot] |= 1 << item.intArg(0);
            } else {
                this.buffMaskA[this.currentSlot] &= ~(1 << item.intArg(0));
            }
            break;
        case 350:
            if(item.boolArg(1)) {
                this.buffMaskB[this.currentSlot] |= 1 << item.intArg(0);
            } else {
                this.buffMaskB[this.currentSlot] &= ~(1 << item.intArg(0));
            }
            break;
        case 351: {
            int base = this.getUnit(this.currentSlot).slotLevels[item.intArg(0)];
            // Also mirrored into the counterAll row of selectedSlot when that row is valid.
            this.counterA[this.currentSlot][item.intArg(0)] = item.intArg(1) - base;
            if(this.selectedSlot >= 0 && this.selectedSlot < this.counterAll.length) {
                this.counterAll[this.selectedSlot][item.intArg(0)] = item.intArg(1) - base;
            }
            break;
        }
        case 352:
            this.adjustSlotStat(item.intArg(0), item.intArg(1));
            break;
        case 353:
            // Ops 353 to 362 are the additive forms of 345 to 352; the mask ops always set or
            // always clear.
            this.skillBonus[this.currentSlot][item.intArg(0)] += item.intArg(1);
            break;
        case 354:
            this.hpBonus[this.currentSlot][item.intArg(0)] += item.intArg(1);
            break;
        case 355:
            this.mpBonus[this.currentSlot][item.intArg(0)] += item.intArg(1);
            break;
        case 356:
            this.spBonus[this.currentSlot][item.intArg(0)] += item.intArg(1);
            break;
        case 357:
            this.buffMaskA[this.currentSlot] |= 1 << item.intArg(0);
            break;
        case 358:
            this.buffMaskA[this.currentSlot] &= ~(1 << item.intArg(0));
            break;
        case 359:
            this.buffMaskB[this.currentSlot] |= 1 << item.intArg(0);
            break;
        case 360:
            this.buffMaskB[this.currentSlot] &= ~(1 << item.intArg(0));
            break;
        case 361:
            this.counterA[this.currentSlot][item.intArg(0)] += item.intArg(1);
            if(this.selectedSlot >= 0 && this.selectedSlot < this.counterAll.length) {
                this.counterAll[this.selectedSlot][item.intArg(0)] += item.intArg(1);
            }
            break;
        case 362:
            this.addSlotCounter(item.intArg(0), item.intArg(1));
            break;
        case 371:
            // Ops 371 and 372 clear only the current slot's skillBonus or hpBonus row.
            for(int i = 0; i < this.skillBonus[this.currentSlot].length; ++i) {
                this.skillBonus[this.currentSlot][i] = 0;
            }
            break;
        case 372:
            for(int i = 0; i < this.hpBonus[this.currentSlot].length; ++i) {
                this.hpBonus[this.currentSlot][i] = 0;
            }
            break;
        case 373:
            this.extraStat[this.currentSlot][item.intArg(0)] += item.intArg(1);
            break;
        case 374: {
            int kind = item.intArg(0);
            if(kind == 0) {
                this.slotStatA[this.currentSlot] += item.intArg(1);
            } else if(kind == 1) {
                this.slotStatB[this.currentSlot] += item.intArg(1);
            }
            break;
        }
        case 375: {
            int base = this.getUnit(this.currentSlot).slotBonus[item.intArg(0)];
            // Replaces the bonus so that slotBonus plus extraStat equals the target.
            this.extraStat[this.currentSlot][item.intArg(0)] = item.intArg(1) - base;
            break;
        }
        case 376: {
            int kind = item.intArg(0);
            if(kind == 0) {
                // Kind 0 adds the distance to critRate, and kind 1 the distance to secondaryRate;
                // any other kind does nothing.
                this.slotStatA[this.currentSlot] += item.intArg(1) - this.getUnit(this.currentSlot).critRate;
            } else if(kind == 1) {
                int base = this.getUnit(this.currentSlot).secondaryRate;
                this.slotStatB[this.currentSlot] = item.intArg(1) - base + this.slotStatB[this.currentSlot];
            }
            break;
        }
        case 377:
            item.push(this.getUnit(this.currentSlot).slotBonus[item.intArg(0)]);
            break;
        case 378: {
            int kind = item.intArg(0);
            if(kind == 0) {
                item.push(this.getUnit(this.currentSlot).critRate);
            } else if(kind == 1) {
                // Any kind other than 0 or 1 pushes nothing.
                item.push(this.getUnit(this.currentSlot).secondaryRate);
            }
            break;
        }
        case 379:
            this.tryApplyStatBoost(item.intArg(0), item.intArg(1));
            break;
        case 380:
            this.tryApplyCounter(item.intArg(0), item.intArg(1));
            break;
        case 383:
            // Resets all status effects of the current unit with a chance of argument 0 percent.
            if(this.randomUpTo(100) < item.intArg(0)) {
                StatusEffects.resetEffects(this.getUnit(this.currentSlot));
            }
            break;
        case 395:
            // This op and those up to 426 queue on battle without a null check, so they need a
            // battle.
            this.battle.addTarget(this.getUnit(this.currentSlot), 7, 0);
            break;
        case 396: {
            Creature unit = this.getUnit(this.currentSlot);
            // Queues 1 when the unit is enabled and 0 otherwise.
            this.battle.addTarget(unit, 6, unit.enabled ? 1 : 0);
            break;
        }
        case 397:
            this.attack(0);
            break;
        case 398:
            this.attack(1);
            break;
        case 399:
            this.attack(2);
            break;
        case 400:
            this.applyStatCap();
            break;
        case 403:
            if(this.currentSlot == 3) {
                // When the current slot is 3, this raises the battle's maxCharge instead of a
                // unit's level.
                this.battle.maxCharge += item.intArg(0);
            } else {
                this.getUnit(this.currentSlot).level += item.intArg(0);
            }
            break;
        case 404:
            this.pendingValue = item.intArg(0);
            break;
        case 405:
            this.bonusFlat = item.intArg(0);
            break;
        case 406:
            this.bonusPercent = item.intArg(0);
            break;
        case 407:
            this.overrideValue = item.intArg(0);
            break;
        case 408:
            this.scalePercent = item.intArg(0);
            break;
        case 409:
            this.drainPercentA = item.intArg(0);
            break;
        case 410:
            this.drainPercentB = item.intArg(0);
            break;
        case 412:
            this.boostedMode = true;
            break;
        case 413:
            this.forcedChance = item.intArg(0);
            break;
        case 418:
            this.guaranteedHit = true;
            break;
        case 419:
            this.battle.setStatusFlag(true);
            break;
        case 420: {
            Creature unit = this.getUnit(this.currentSlot);
            if(unit == Player.instance) {
                unit.faceId = item.intArg(0);
                BattleUtils.recalcStats(unit);
            }
            break;
        }
        case 421: {
            Creature unit = this.getUnit(this.currentSlot);
            if(unit == Player.instance) {
                unit.costumeId = item.intArg(0);
                BattleUtils.recalcStats(unit);
            }
            break;
        }
        case 422: {
            Creature unit = this.getUnit(this.currentSlot);
            if(unit == Player.instance) {
                unit.hairId = item.intArg(0);
                BattleUtils.recalcStats(unit);
            }
            break;
        }
        case 423:
            PlayerData.instance.bankA.version = (short) item.intArg(0);
            break;
        case 424:
            PlayerData.instance.bankA.lastSlot = (short) item.intArg(0);
            break;
        case 425: {
            Creature unit = this.getUnit(this.currentSlot);
            if(!unit.active) {
                // An inactive unit gets kind 1 with 99999, and an active one gets kind 5 with 0.
                this.battle.addTarget(unit, 1, 99999);
            } else {
                this.battle.addTarget(unit, 5, 0);
            }
            break;
        }
        case 426:
            this.battle.addTarget(this.getUnit(this.currentSlot), 8, 0);
            break;
        case 428:
            // Resets the status only when the player owns the battle.
            if(this.battle.owner == Player.instance) {
                PlayerStatus.instance.reset();
            }
            break;
        case 431:
            this.battle.addTarget(this.getUnit(this.currentSlot), 9, item.intArg(0));
            break;
        case 433:
            if(this.battle.owner == Player.instance) {
                this.warpRequested = true;
                // Requires stage to be set. Its def id picks one of the two warp lists, whose text
                // the dialog parses.
                WorldScreen.instance.showItemSelect(this.stage, ArrayUtil.join(AssetReader.readLines(ResourceLoader.getInstance(),
                        this.stage.def.id == 17004 ? "ui/txt/warp2.csv" : "ui/txt/warp1.csv"), "\n"), -1);
            }
            break;
        case 434:
            item.push(this.forcedLevel);
            break;
        case 439:
            // Ops 439 to 445 add only while the entry is still zero, so repeated calls apply once
            // until the slot is reset.
            if(this.statBonus[this.currentSlot][item.intArg(0)] == 0) {
                this.addStat(item.intArg(0), this.getStat(item.intArg(0)) * item.intArg(1) / 100, this.currentSlot);
            }
            break;
        case 440:
            if(this.skillBonus[this.currentSlot][item.intArg(0)] == 0) {
                this.skillBonus[this.currentSlot][item.intArg(0)] += item.intArg(1);
            }
            break;
        case 441:
            if(this.hpBonus[this.currentSlot][item.intArg(0)] == 0) {
                this.hpBonus[this.currentSlot][item.intArg(0)] += item.intArg(1);
            }
            break;
        case 442:
            if(this.mpBonus[this.currentSlot][item.intArg(0)] == 0) {
                this.mpBonus[this.currentSlot][item.intArg(0)] += item.intArg(1);
            }
            break;
        case 443:
            if(this.spBonus[this.currentSlot][item.intArg(0)] == 0) {
                this.spBonus[this.currentSlot][item.intArg(0)] += item.intArg(1);
            }
            break;
        case 444:
            if(this.counterA[this.currentSlot][item.intArg(0)] == 0) {
                this.counterA[this.currentSlot][item.intArg(0)] += item.intArg(1);
                if(this.selectedSlot >= 0 && this.selectedSlot < this.counterAll.length) {
                    this.counterAll[this.selectedSlot][item.intArg(0)] += item.intArg(1);
                }
            }
            break;
        case 445:
            if(!this.hasSlotCounter(item.intArg(0))) {
                this.addSlotCounter(item.intArg(0), item.intArg(1));
            }
            break;
        case 446:
            item.push(this.leaderUnit);
            break;
        case 447:
            item.push(this.partnerUnit);
            break;
        case 465:
            item.push((Object) null);
            break;
        case 479: {
            Creature unit = this.getUnit(this.currentSlot);
            if(unit == Player.instance) {
                unit.weaponId = item.intArg(0);
                BattleUtils.recalcStats(unit);
            }
            break;
        }
        case 480:
            this.setGold(item.intArg(0));
            break;
        case 492:
            if(this.battle.owner == Player.instance) {
                this.warpRequested = true;
                WorldScreen.instance.showRecruitOffer(this.stage, item.intArg(0));
            }
            break;
        case 493:
            this.slotExtra[this.currentSlot] += item.intArg(0);
            break;
        case 499: {
            Creature unit = this.getUnit(this.currentSlot);
            if(unit == Player.instance) {
                unit.accessoryId = item.intArg(0);
                BattleUtils.recalcStats(unit);
            }
            break;
        }
        case 500:
            // Ops 500 and 501 do nothing while selectedSlot is -1 or 9 and above.
            if(this.selectedSlot >= 0 && this.selectedSlot < this.counterB.length) {
                this.counterB[this.selectedSlot][item.intArg(0)] += item.intArg(1);
            }
            break;
        case 501:
            if(this.selectedSlot >= 0 && this.selectedSlot < this.counterB.length) {
                this.counterB[this.selectedSlot][item.intArg(0)] = item.intArg(1);
            }
            break;
        case 502:
            if(this.battle.owner == Player.instance) {
                EventLog.instance.post(3, item.intArg(0), item.intArg(1));
            }
            break;
        case 503:
            if(this.battle.owner == Player.instance) {
                boolean hasSlot = false;
                // When any pet slot list is non-empty, the slot given by argument 0 is opened.
                // Otherwise a warp is requested and the view layer is closed.
                for(int i = 0; i < PetManager.instance.slots.length; ++i) {
                    if(PetManager.instance.slots[i].size() > 0) {
                        hasSlot = true;
                        break;
                    }
                }
                if(hasSlot) {
                    PetManager.instance.openSlot(item.intArg(0));
                } else {
                    this.warpRequested = true;
                    ViewLayer.instance.close();
                }
            }
            break;
        case 612:
            item.push(this.getUnit(this.currentSlot).skillBook.slots[item.intArg(0)]);
            break;
        case 613:
            item.push(this.getUnit(this.currentSlot).skillBook.getSlot(item.intArg(0)));
            break;
        case 704:
            QuestManager.instance.setCounter(28, 0);
            break;
        case 1101:
            item.push(Platform.getType() == 3);
            break;
        case 1102:
            item.push(SaveData2.instance.sessionId);
            break;
        case 1112:
            item.push(((Creature) item.objectArg(0)).displayName);
            break;
        case 1113:
            item.push(item.stringArg(0).substring(item.intArg(1), item.intArg(2)));
            break;
        case 1115: {
            QuestManager.instance.completeQuest(item.intArg(0));
            SaveManager.save();
            SoundManager.instance.play("se_reward");
            int flagId = item.intArg(1);
            if(flagId != 30 && flagId != 29) {
                // The quest is already completed and saved before this check, so a bad flag id
                // throws after those changes.
                throw new RuntimeException("flagId error");
            }
            QuestManager.instance.setCounter(flagId, SaveData2.instance.getLocalDays());
            break;
        }
        case 1116: {
            int flagId = item.intArg(0);
            if(flagId != 30 && flagId != 29) {
                throw new RuntimeException("flagId error");
            }
            // True when the day stored in counter 29 or 30 is older than today.
            item.push(QuestManager.instance.getCounter(flagId) < SaveData2.instance.getLocalDays());
            break;
        }
        case 1117: {
            // Daily flags are cleared when the stored day is older than today
            if(QuestManager.instance.getCounter(28) < SaveData2.instance.getLocalDays()) {
                QuestManager.instance.setCounter(20, 0);
                QuestManager.instance.setCounter(21, 0);
                QuestManager.instance.setCounter(22, 0);
            }
            QuestManager.instance.completeQuest(item.intArg(0));
            SaveManager.save();
            SoundManager.instance.play("se_reward");
            // Maps quest ids onto bits of counters 20 to 22. For example, 7001 is counter 20 bit
            // 0, and 7040 (offset 39) is counter 21 bit 7.
            int offset = item.intArg(0) - 7001;
            QuestManager.instance.setCounterBit(offset / 32 + 20, offset % 32, true);
            QuestManager.instance.setCounter(28, SaveData2.instance.getLocalDays());
            break;
        }
        case 1118: {
            if(QuestManager.instance.getCounter(28) < SaveData2.instance.getLocalDays()) {
                QuestManager.instance.setCounter(20, 0);
                QuestManager.instance.setCounter(21, 0);
                QuestManager.instance.setCounter(22, 0);
            }
            int offset = item.intArg(0) - 7001;
            // Pushes true while the quest's bit is unset today, after the same daily clearing as
            // op 1117.
            item.push(!QuestManager.instance.getCounterBit(offset / 32 + 20, offset % 32));
            break;
        }
        case 1119:
            MapArea.instance.lockedFlags[item.intArg(1)] = item.boolArg(0);
            break;
        case 1120:
            BattleUtils.showNotice(item.stringArg(0), item.intArg(1));
            break;
        case 1121:
            BattleUtils.showNotice(String.valueOf(item.floatArg(0)), item.intArg(1));
            break;
        case 1123:
            RequestSender.instance.requestList(item.intArg(0), item.intArg(1));
            break;
        case 1124:
            // Counter 18 holds daily bits and counter 19 the day they were set. An older day
            // clears them before they are read.
            if(QuestManager.instance.getCounter(19) < SaveData2.instance.getLocalDays()) {
                QuestManager.instance.setCounter(18, 0);
            }
            item.push(!QuestManager.instance.getCounterBit(18, item.intArg(0)));
            break;
        case 1125:
            if(QuestManager.instance.getCounter(19) < SaveData2.instance.getLocalDays()) {
                QuestManager.instance.setCounter(18, 0);
            }
            QuestManager.instance.setCounterBit(18, item.intArg(0), true);
            QuestManager.instance.setCounter(19, SaveData2.instance.getLocalDays());
            break;
        case 1127:
            item.push(GameLoop.tickCount);
            break;
        case 1128:
            item.push(BattleSlots.instance.slotAt(item.intArg(0)));
            break;
        case 1129:
            item.push(BattleSlots.instance.count);
            break;
        case 1133:
            item.push(ArenaData.getInstance().getBaseValue());
            break;
        case 1134:
            item.push(ArenaData.getInstance().getScale());
            break;
        case 1135:
            item.push(ArenaData.getInstance().getStage());
            break;
        case 1136:
            item.push(ArenaData.getInstance().getMaxLevel());
            break;
        case 1137:
            // True creates the arena data; false drops the instance.
            if(item.boolArg(0)) {
                ArenaData.createInstance();
            } else {
                ArenaData.instance = null;
            }
            break;
        case 1138:
            item.push(ArenaData.hasInstance());
            break;
        case 1139:
            item.push(ArenaData.getInstance().getShortValue());
            break;
        case 1140:
            item.push(ArenaData.getInstance().getTimeValue());
            break;
        case 1141:
            item.push(ArenaData.getInstance().getWeight());
            break;
        case 1142:
            item.push(ArenaData.getInstance().getMemberName(item.intArg(0)));
            break;
        case 1143:
            item.push(ArenaData.getInstance().getMemberScore(item.intArg(0)));
            break;
        case 1144:
            PlayerData.instance.selectTab(item.intArg(0));
            break;
        case 1145:
            PlayerData.instance.selectedTab = item.intArg(0);
            RequestSender.instance.requestTab(item.intArg(0), item.intArg(1));
            break;
        case 1146:
            item.push(ArenaData.getInstance().kind);
            break;
        case 1148:
            // Replaces every occurrence of the first character's code of argument 1 with that of
            // argument 2.
            item.push(GameUtil.replace(item.stringArg(0), (char) GameUtil.charCode(item.stringArg(1)), (char) GameUtil.charCode(item.stringArg(2))));
            break;
        case 1149:
            item.push(GuildInfo.get().getCount());
            break;
        case 1150:
            item.push(GuildInfo.get().getName(item.intArg(0)));
            break;
        case 1151:
            item.push(GuildInfo.get().getId(item.intArg(0)));
            break;
        case 1153:
            item.push(GuildInfo.get().getLeader());
            break;
        case 1154:
            item.push(GuildInfo.get().getLevel());
            break;
        case 1155:
            item.push(GuildInfo.get().getNotice());
            break;
        case 1156:
            item.push(ArenaData.getInstance().getBossId());
            break;
        case 1158:
            // Tests bit argument 1 of argument 0. For example, 5 with bit 2 gives true.
            item.push((1 << item.intArg(1) & item.intArg(0)) != 0);
            break;
        case 1160:
            item.push(AchievementTable.instance.get(item.intArg(0)));
            break;
        case 1161:
            item.push(PlayerData.instance.container.capacity);
            break;
        case 1162:
            item.push(PlayerData.instance.container.size());
            break;
        case 1163:
            ArrayUtil.setProperty(item.stringArg(0), item.stringArg(1));
            break;
        case 1164:
            item.push(SaveData2.instance.regionId);
            break;
        case 1165:
            item.push(ArenaData.getInstance().getPhase());
            break;
        case 1166:
            PlayerData.instance.flush();
            break;
        case 1167:
            ArenaData.getInstance().setOrigin(item.intArg(0), (Vec3) item.objectArg(1));
            break;
        case 1168:
            item.push(ArenaData.getInstance().getModeA());
            break;
        case 1172:
            BgmPlayer.instance.fadeTo(item.intArg(0), item.floatArg(1));
            break;
        case 1176:
            item.push(ServerProtocol.clientVersion);
            break;
        case 1177:
            item.push(ArenaData.getInstance().bestPoints);
            break;
        case 1178:
            item.push(ArenaData.getInstance().totalPoints);
            break;
        case 1179:
            ArenaData.getInstance().selection = item.intArg(0);
            break;
        case 1180:
            item.push(ArenaData.getInstance().selection);
            break;
        case 1182:
            try {
                item.push(ResourceLoader.instance.exists(item.stringArg(0)));
            } catch (Exception e) {
                item.push(false);
            }
            break;
        case 1183:
            try {
                item.push(ResourceManager.instance.getResources().exists(item.stringArg(0)));
            } catch (Exception e) {
                item.push(false);
            }
            break;
        case 1185:
            try {
                item.push(FieldScene.instance.mapFiles.exists(item.stringArg(0)));
            } catch (Exception e) {
                item.push(false);
            }
            break;
        case 1193:
            BattleUtils.recalcStats(Player.instance);
            break;
        case 1194:
            BattleUtils.recalcStatsWith(Player.instance, true);
            break;
        case 1195:
            item.push(ResourceLoader.instance);
            break;
        case 1196:
            item.push((Object) ArrayUtil.loadResource(item.stringArg(1), (ResourceLoader) item.objectArg(0)));
            break;
        case 1197: {
            ItemSlots bank = null;
            // Needs 0 or 1; any other value leaves bank null and the loop throws. It pushes false
            // when a non-null slot has no def, and null slots are skipped.
            if(item.intArg(0) == 0) {
                bank = PlayerData.instance.bankA;
            } else if(item.intArg(0) == 1) {
                bank = PlayerData.instance.bankB;
            }
            boolean full = true;
            for(int i = 0; i < bank.slots.length; ++i) {
                if(bank.slots[i] != null && bank.slots[i].def == null) {
                    full = false;
                    break;
                }
            }
            item.push(full);
            break;
        }
        case 1202:
            item.push(ArenaData.getInstance().startTime);
            break;
        case 1203:
            item.push(ArenaData.getInstance().endTime);
            break;
        case 1204:
            item.push(RaidInfo.get().total);
            break;
        case 1205:
            item.push(RaidInfo.get().names[item.intArg(0)]);
            break;
        case 1206:
            item.push(RaidInfo.get().values[item.intArg(0)]);
            break;
        case 1207:
            item.push(SystemInfo.freeMemory());
            break;
        case 1208:
            item.push(SystemInfo.totalMemory());
            break;
        case 1209:
            item.push(RaidInfo.get().current);
            break;
        case 1210:
            item.push(RaidInfo.get().max);
            break;
        case 1211:
            ServerProtocol.regionCode = item.intArg(0);
            break;
        case 1213:
            item.push(ArenaData.getInstance().name);
            break;
        case 1214:
            // Bounds in the order left, top, right, bottom.
            item.push(new int[]{ArenaData.getInstance().boundLeft, ArenaData.getInstance().boundTop, ArenaData.getInstance().boundRight, ArenaData.getInstance().boundBottom});
            break;
        case 1216:
            item.push(PlayerData.instance.getBonus());
            break;
        case 1217:
            item.push(InputState.instance.lastKey);
            break;
        case 1218:
            item.push(item.intArg(0) & item.intArg(1));
            break;
        case 1219:
            // True shifts left, false does an arithmetic right shift. For example, 8 and 2 give 32
            // or 2.
            item.push(item.boolArg(2) ? item.intArg(0) << item.intArg(1) : item.intArg(0) >> item.intArg(1));
            break;
        case 1221:
            item.push(PlayerStatus.maxLevel);
            break;
        case 1223:
            BattleUtils.sendFlagEvent(item.boolArg(0), item.intArg(1));
            break;
        case 1224:
            item.push(SaveData2.instance.serverTime);
            break;
        case 1226:
            item.push((Object) PetManager.instance.activePets);
            // The array is pushed first, then every pet in it is deselected.
            for(int i = 0; i < PetManager.instance.activePets.length; ++i) {
                PetManager.instance.activePets[i].onSelectChanged(false);
            }
            break;
        case 1227:
            PetManager.instance.setActive(item.intArg(0), true);
            break;
        case 1228:
            // Player X and Z, truncated toward zero.
            item.push(new int[]{(int) Player.instance.position.getX(), (int) Player.instance.position.getZ()});
            break;
        case 1229:
            PacketDelegate.sessionCount = item.intArg(0);
            PacketDelegate.sessionFlags = item.intArg(1);
            // The session values are stored before packet 110 is queued.
            TuusinManager.instance.add(new PacketDelegate(110, null));
            break;
        case 1330:
            item.push(PacketDelegate.serverName);
            break;
        case 1331:
            // Splits on the first character of argument 1; an empty argument 1 throws.
            item.push((Object) GameUtil.split(item.stringArg(0), item.stringArg(1).toCharArray()[0]));
            break;
        case 1332: {
            int index = item.intArg(0);
            // Five base values for the index, in the order hp, mp, atk, def, spd.
            item.push(new int[]{GameConfig.instance.baseHp[index], GameConfig.instance.baseMp[index], GameConfig.instance.baseAtk[index],
                    GameConfig.instance.baseDef[index], GameConfig.instance.baseSpd[index]});
            break;
        }
        case 1334:
            RequestSender.instance.requestDetail(item.intArg(0), item.intArg(1));
            break;
        case 1335:
            TuusinManager.instance.add(new PacketDelegate(120, null));
            break;
        case 1336:
            item.push(PacketDelegate.currentId);
            break;
        case 20007:
            item.push(new Layout(item.intArg(0)));
            break;
        case 20008:
            Widgets.of(item.objectArg(0)).add(item.objectArg(1));
            break;
        case 20011:
            Widgets.of(item.objectArg(0)).addAll(item.arrayArg(1));
            break;
        case 20012:
            item.push(ArrayUtil.newArray(item.intArg(0)));
            break;
        case 20015:
            Widgets.of(item.objectArg(0)).clear();
            break;
        case 20016:
            item.push(Screen.width());
            break;
        case 20017:
            item.push(Screen.main.height());
            break;
        case 20027:
            ((Widget) item.objectArg(0)).setChildren(item.arrayArg(1));
            break;
        case 20028:
            Widgets.of(item.objectArg(0)).show();
            break;
        case 20029:
            ((Widget) item.objectArg(0)).tagIndex = item.intArg(1);
            break;
        case 20030:
            // Removes the view; other argument types are ignored.
            if(item.objectArg(0) instanceof TextWidget) {
                ViewLayer.instance.layer.removeView(((TextWidget) item.objectArg(0)).getView());
            } else if(item.objectArg(0) instanceof ListWidget) {
                ViewLayer.instance.layer.removeView((View) item.objectArg(0));
            }
            break;
        case 20031:
            // Widget is tested first, so a ListWidget is added through the Widget branch only if
            // it is also a Widget.
            if(item.objectArg(0) instanceof Widget) {
                ViewLayer.instance.layer.addView(((Widget) item.objectArg(0)).view);
            } else if(item.objectArg(0) instanceof ListWidget) {
                ViewLayer.instance.layer.addView((View) item.objectArg(0));
            }
            break;
        case 20034:
            Widgets.of(item.objectArg(0)).hide();
            break;
        case 20036:
            ((Widget) item.objectArg(0)).setAlign(item.intArg(1));
            break;
        case 20039:
            ((Layout) item.objectArg(0)).width = item.intArg(1);
            break;
        case 20041:
            ((Layout) item.objectArg(0)).height = item.intArg(1);
            break;
        case 20042:
            item.push(Colors.rgb(item.intArg(0), item.intArg(1), item.intArg(2)));
            break;
        case 20043:
            ((Widget) item.objectArg(0)).setVisible(item.boolArg(1));
            break;
        case 20048:
            ((Widget) item.objectArg(0)).attach((Widget) item.objectArg(1));
            break;
        case 20049:
            item.push(GameUtil.parseNumber(item.stringArg(0)));
            break;
        case 20050:
            ((Widget) item.objectArg(0)).getStyle().setMargins(item.intArg(1), item.intArg(2), item.intArg(3), item.intArg(4));
            break;
        case 20051:
            ((Widget) item.objectArg(0)).getStyle().setColor(item.intArg(1));
            break;
        case 20052:
            item.push(new ColorBox(item.intArg(0)));
            break;
        case 20058:
            ((ColorBox) item.objectArg(0)).color = Colors.rgb(item.intArg(1), item.intArg(2), item.intArg(3));
            break;
        case 20059:
            item.push(((ListWidget) item.objectArg(0)).getSelected());
            break;
        case 20061:
            ((ScrollBar) item.objectArg(0)).setPosition(item.intArg(1));
            break;
        case 20063:
            item.push(((Widget) item.objectArg(0)).getWidth());
            break;
        case 20064:
            item.push(((ScrollBar) item.objectArg(0)).getPosition());
            break;
        case 20065: {
            // Unboxes each Integer into a plain array; a null element throws.
            Vector vector = (Vector) item.objectArg(1);
            int[] items = new int[vector.size()];
            for(int i = 0; i < items.length; ++i) {
                items[i] = (Integer) vector.elementAt(i);
            }
            ((ListWidget) item.objectArg(0)).setItems(items);
            break;
        }
        case 20066:
            Indicator.show(item.intArg(0));
            break;
        case 20067:
            Indicator.hide(item.intArg(0));
            break;
        case 20068:
            item.push(((Widget) item.objectArg(0)).getHeight());
            break;
        case 20069:
            item.push(((Widget) item.objectArg(0)).getStyle().getColor());
            break;
        case 20070:
            ((Widget) item.objectArg(0)).getStyle().setFont(item.intArg(1));
            break;
        default:
            return this.handleIoCall(item, code);
        }

        return true;
    }

    @Override
    public boolean onPreview(MenuItem item, Object target, int code) {
        // Never handles a preview.
        return false;
    }

    /**
     * Selects slot 1 and clears it, along with selectedSlot.
     */
    public void initEnemy() {
        this.currentSlot = 1;
        this.resetSlot(1);
    }

    /**
     * Slot 2 takes what the scripts of the status's skills add after the equipment's.
     */
    public void clearSlots() {
        this.currentSlot = 2;
        this.resetSlot(2);
    }

    /**
     * Clears every slot and returns to slot 0.
     */
    public void reset() {
        // Going downward leaves currentSlot at 0 and clears counterAll and counterB with slot 0
        // last.
        for(int slot = 5; slot >= 0; --slot) {
            this.currentSlot = slot;
            this.resetSlot(slot);
        }
    }

    /**
     * Always uses slot 4; the argument only becomes forcedLevel, which attack needs in the range 1
     * to 8 after clamping.
     */
    public void initEnemyAt(int slot) {
        this.currentSlot = 4;
        this.resetSlot(4);
        this.forcedLevel = slot;
    }

    /**
     * Op 380 queues kind 11 with argument 0 on partnerUnit, with a chance of argument 1 percent.
     * Ops 436 to 438 do nothing, op 475 pushes 0, and ops 476 and 477 set or read the partner's
     * maxHealth. Any other code returns false, so onOptionSelected keeps going.
     */
    public boolean handleBattleOp(MenuItem item, int code) {
        boolean result = false;
        switch(code) {
        case 380:
            if(GameUtil.randomInt(100) < item.intArg(1)) {
                this.battle.addTarget(this.partnerUnit, 11, item.intArg(0));
            }
            break;
        case 436:
        case 437:
        case 438:
            break;
        case 475:
            item.push(0);
            break;
        case 476:
            this.partnerUnit.maxHealth = item.intArg(0);
            break;
        case 477:
            item.push(this.partnerUnit.maxHealth);
            break;
        default:
            return result;
        }

        return true;
    }

    /**
     * Reads a property chosen by code from a Creature, Vec3, ItemInfo or TextWidget. Code 0 on the
     * player also refreshes the HUD. Vec3 code 3 is the vector's length, for example 5 for (3, 4,
     * 0). Unknown types and codes return false.
     */
    @Override
    public boolean onDrop(MenuItem item, Object target, int code) {
        boolean success;
        if(target instanceof Creature) {
            Creature unit = (Creature) target;
            switch(code) {
            case 0:
                item.push(unit.label);
                if(unit == Player.instance) {
                    GameLoop.instance.refreshHud();
                }
                success = true;
                break;
            case 1:
                item.push(unit.bonusHealth);
                success = true;
                break;
            case 2:
                item.push(unit.getHp() == 0);
                success = true;
                break;
            case 3:
                item.push(unit.kind);
                success = true;
                break;
            case 4:
                item.push(unit.comboCount);
                success = true;
                break;
            case 5:
                item.push(unit.pendingAction);
                success = true;
                break;
            case 1001:
                item.push(unit.active);
                success = true;
                break;
            default:
                success = false;
                break;
            }
        } else if(target instanceof Vec3) {
            Vec3 vec = (Vec3) target;
            switch(code) {
            case 0:
                item.push(vec.getX());
                success = true;
                break;
            case 1:
                item.push(vec.getY());
                success = true;
                break;
            case 2:
                item.push(vec.getZ());
                success = true;
                break;
            case 3: {
                float x = vec.getX();
                float y = vec.getY();
                float z = vec.getZ();
                item.push((float) Math.sqrt(x * x + y * y + z * z));
                success = true;
                break;
            }
            default:
                success = false;
                break;
            }
        } else if(target instanceof ItemInfo) {
            ItemInfo info = (ItemInfo) target;
            switch(code) {
            case 0:
                item.push(info.name);
                success = true;
                break;
            case 1:
                item.push(info.id);
                success = true;
                break;
            case 2:
                item.push(info.options);
                success = true;
                break;
            default:
                success = false;
                break;
            }
        } else if(target instanceof TextWidget) {
            TextWidget widget = (TextWidget) target;
            switch(code) {
            case 0:
                item.push(widget.getText());
                success = true;
                break;
            case 1:
                item.push(widget.getValue());
                success = true;
                break;
            default:
                success = false;
                break;
            }
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Codes 0 to 8 read the current unit's own stat fields without statBonus; codes 100 to 106
     * read its live values. Any other code gives 0.
     */
    public int getStat(int code) {
        Creature target = this.getUnit(this.currentSlot);
        int statValue = 0;
        switch(code) {
        case 0:
            statValue = target.maxHp;
            break;
        case 1:
            statValue = target.maxMp;
            break;
        case 2:
            statValue = target.hp;
            break;
        case 3:
            statValue = target.atk;
            break;
        case 4:
            statValue = target.def;
            break;
        case 5:
            statValue = target.spd;
            break;
        case 6:
            statValue = target.crit;
            break;
        case 7:
            statValue = target.mdef;
            break;
        case 8:
            statValue = target.matk;
            break;
        case 100:
            statValue = target.getHp();
            break;
        case 101:
            statValue = target.pendingAction;
            break;
        case 102:
            statValue = target.bonusHealth;
            break;
        case 103:
            statValue = target.getEnergy();
            break;
        case 104:
            statValue = target.mp;
            break;
        case 105:
            statValue = target.getCurrentHealth();
            break;
        case 106:
            statValue = target.getMaxHealth();
            break;
        default:
            break;
        }

        return statValue;
    }

    /**
     * Must run before an attack's modifier ops. Those fields keep their values between attacks
     * otherwise, and -1 marks forcedChance, overrideValue and scalePercent as not set.
     */
    public void setSlot3() {
        this.currentSlot = 3;
        this.resetSlot(3);
        this.pendingValue = -1;
        this.forcedChance = -1;
        this.boostedMode = false;
        this.guaranteedHit = false;
        this.bonusFlat = 0;
        this.bonusPercent = 0;
        this.overrideValue = -1;
        this.scalePercent = -1;
        this.drainPercentA = 0;
        this.drainPercentB = 0;
    }

    /**
     * Sets X, Y or Z of a Vec3 from float argument 1 for codes 0 to 2; other codes and types
     * return false.
     */
    @Override
    public boolean onDragOver(MenuItem item, Object target, int code) {
        boolean handled = false;
        if(target instanceof Vec3) {
            Vec3 vec = (Vec3) target;
            switch(code) {
            case 0:
                vec.setX(item.floatArg(1));
                break;
            case 1:
                vec.setY(item.floatArg(1));
                break;
            case 2:
                vec.setZ(item.floatArg(1));
                break;
            default:
                return handled;
            }

            handled = true;
        }

        return handled;
    }

    /**
     * Level 1 selects the first divisor, so damage keeps 100 percent.
     */
    public void setSlot4() {
        this.initEnemyAt(1);
    }

    /**
     * Selects slot 5 and clears it; forcedLevel and the attack modifiers stay as they are.
     */
    public void setSlot5() {
        this.currentSlot = 5;
        this.resetSlot(5);
    }
}
