/*
 * Holds one skill's definition and the queries battle code makes of it. readWaza parses the base
 * record in either of two layouts, and each of the three readers follows it with readExtra's
 * timing and effect block; readFull then adds an optional block of inline effects. The timing
 * fields feed BattleAction2's strike schedule, while small getters test single bits of category,
 * kindFlags, targetFlags and flagBits2 or match rangeType against fixed sets.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public class Waza {
  public int wazaId;
  public String name = "";
  public int category;
  public float min = 1.0F;
  public float max = 1.0F;
  public int targetType;
  public int kindFlags;
  public int startState;
  public String description = "";
  public int power;
  public byte[] animData4;
  public byte[] animData3;
  public byte[] animData2;
  public byte[] animData;
  /**
   * One 64-bit word of per-index flags, read directly or built by Hasher from four ints;
   * hasUnlockedFlag tests it and reset sets every bit.
   */
  private long[] flagWords = new long[1];
  int flagBits;
  public int maxUses;
  /**
   * Selects how BattleAction2 scatters end effects; it stays -1 until readExtra sets it.
   */
  int hitMode = -1;
  public boolean hidden;
  public int rangeType;
  /**
   * Milliseconds between end effects, stored as the read value times 100.
   */
  int damageStep;
  int hitRepeat;
  public int animIndex = -1;
  public String animName = "";
  public FxEntry startEffect;
  public FxEntry endEffect = null;
  public SoundEffect mainEffect;
  public byte[] alternateEffect;
  public int effectOffset;
  public int lastLevel = -1;
  public int lastLevelAlt = -1;
  public int cost;
  int flagBits2;
  public SoundEffect hitEffect;
  public byte[] hitEffectAlt;
  public int hitCount;
  public String unusedText;
  public int spacing;
  public int effectDelay;
  public int targetKind;
  public int priority;
  public FxEntry chargeSound;
  public SoundEffect castSound;
  /** Bits 0 to 4: self, allies, enemies, a random target, a random subset of the candidates. */
  public int targetFlags;
  public boolean randomSubset;
  /** Icon of the skill's entry in a unit's status list. */
  public int iconId;
  public int effectId;
  /** Casting time in ms before a recited skill takes effect; 0 for the others. */
  public int chargeTime;

  /**
   * Classic layout: the base record with a long flag word and a boolean hidden flag, then the
   * extended block.
   */
  public static Waza read(DataInput in) throws IOException {
    Waza wz = readWaza(in, true);
    readExtra(wz, in);
    return wz;
  }

  /**
   * The other record format: the base record with its flags as four ints, then the extended
   * block.
   */
  public static Waza readCompact(DataInput in) throws IOException {
    Waza wz = readWaza(in, false);
    readExtra(wz, in);
    return wz;
  }

  /**
   * Reads the base record field by field in stream order, so the order of these reads must match
   * the data. classic takes a single long for the flag word and a boolean for hidden; the compact
   * layout hashes four ints into the word and treats a hidden byte of 2 as hidden. The charge and
   * cast effects are fixed lookups, not read from the stream.
   */
  static Waza readWaza(DataInput in, boolean classic) throws IOException {
    FxRegistry fxList = FxRegistry.instance;
    StringPool soundPool = StringPool.instance;
    Waza wz = new Waza();
    wz.wazaId = in.readInt();
    wz.name = AssetReader.readString(in);
    wz.category = in.readUnsignedByte();
    wz.targetFlags = in.readUnsignedByte();
    wz.iconId = in.readUnsignedByte();
    wz.randomSubset = ArrayUtil.hasBit(wz.targetFlags, 4);
    // A recite pose holds 500 ms before the skill takes effect, as BattleAction2 plays it.
    wz.chargeTime = wz.getTargetType() == 2 || wz.getTargetType() == 3 ? 500 : 0;
    wz.targetType = in.readUnsignedByte();
    wz.kindFlags = in.readUnsignedShort();
    wz.startState = in.readUnsignedByte();
    if (classic) {
      wz.flagWords[0] = in.readLong();
    } else {
      int h0 = in.readInt();
      int h1 = in.readInt();
      int h2 = in.readInt();
      int h3 = in.readInt();
      wz.flagWords[0] = Hasher.hash(h0, h1, h2, h3);
    }

    wz.flagBits = in.readInt();
    wz.maxUses = in.readUnsignedShort();
    if (classic) {
      wz.hidden = in.readBoolean();
    } else {
      wz.hidden = in.readUnsignedByte() == 2;
    }

    wz.rangeType = in.readUnsignedByte();
    // min and max arrive as ints and are widened to float.
    wz.min = in.readInt();
    wz.max = in.readInt();
    wz.power = in.readInt();
    // priority is a signed byte, so it runs from -128 to 127; BattleAction2 uses it for maxCharge
    // only when positive.
    wz.priority = in.readByte();
    wz.description = AssetReader.readString(in);
    wz.animData3 = StringReader.readBytes(in);
    wz.animData2 = StringReader.readBytes(in);
    wz.animData = StringReader.readBytes(in);
    wz.animData4 = StringReader.readBytes(in);
    wz.chargeSound = fxList.findByName("efb_003_001");
    wz.castSound = soundPool.find("se_beat1");
    return wz;
  }

  static void readExtra(Waza wz, DataInput in) throws IOException {
    // flagBits is read again here, and this value replaces the one from the base record.
    wz.flagBits = in.readInt();
    wz.lastLevel = in.readInt();
    wz.lastLevelAlt = in.readUnsignedByte();
    wz.cost = in.readInt();
    wz.mainEffect = StringPool.instance.find(AssetReader.readString(in));
    wz.effectOffset = in.readInt();
    wz.hitEffect = StringPool.instance.find(AssetReader.readString(in));
    wz.flagBits2 = in.readUnsignedByte();
    wz.hitMode = in.readUnsignedByte();
    // For example, a stored 3 gives 300 ms between effects.
    wz.damageStep = in.readInt() * 100;
    wz.hitRepeat = in.readUnsignedByte();
    wz.animName = AssetReader.readString(in);
    // animIndex is the NameTable index of animName, used when the named motion cannot be selected.
    wz.animIndex = NameTable.instance.findIndex(wz.animName);
    wz.startEffect = FxRegistry.instance.findById(in.readInt());
    wz.hitCount = in.readInt();
    wz.unusedText = "";
    wz.endEffect = FxRegistry.instance.findById(in.readInt());
    wz.spacing = in.readInt();
    // effectDelay copies spacing, so the cast sound plays spacing ms after hitStart.
    wz.effectDelay = wz.spacing;
    wz.targetKind = in.readUnsignedByte();
  }

  /**
   * Linear search that returns the first match, or null when no entry has the id.
   */
  public static Waza findById(Waza[] list, int id) {
    for (int i = 0; i < list.length; ++i) {
      if (list[i].wazaId == id) {
        return list[i];
      }
    }

    return null;
  }

  /**
   * True for ids 38000 to 38999, since integer division drops the last three digits; negative ids
   * never match.
   */
  public static boolean isSpecialId(int id) {
    return id / 1000 == 38;
  }

  /**
   * Reads the classic record and extended block, then, if a leading boolean is set, inline
   * replacements: a start effect and an end effect each behind its own boolean, plus optional
   * alternate and hit sound bytes. Inline effects override those found by id.
   */
  public static Waza readFull(DataInput in) throws IOException {
    Waza wz = readWaza(in, true);
    readExtra(wz, in);
    if (in.readBoolean()) {
      if (in.readBoolean()) {
        wz.startEffect = FxRegistry.readEntry(in);
      }

      wz.alternateEffect = PacketUtil.readOptionalBytes(in);
      if (in.readBoolean()) {
        wz.endEffect = FxRegistry.readEntry(in);
      }

      wz.hitEffectAlt = PacketUtil.readOptionalBytes(in);
    }

    return wz;
  }

  /**
   * Any id below 1000, negatives included.
   */
  public static boolean isPlayerId(int id) {
    return id < 1000;
  }

  public boolean isAreaType() {
    return ArrayUtil.hasBit(this.kindFlags, 3);
  }

  /**
   * Tests bit pendingAction of the flag words; with one 64-bit word the index must lie in 0 to 63,
   * e.g. index 5 reads bit 5 of flagWords[0].
   */
  public boolean hasUnlockedFlag(Creature cr) {
    int idx = cr.pendingAction;
    return (this.flagWords[idx / 64] >> idx % 64 & 1L) != 0L;
  }

  /**
   * Returns the packed target type ArrayUtil.extractBits takes from category at offset 0 with
   * width 3; it is separate from the targetType field, which BattleAction2 uses as the starting
   * chargeCount.
   */
  public int getTargetType() {
    return ArrayUtil.extractBits(this.category, 0, 3);
  }

  public boolean canTargetSelf() {
    return ArrayUtil.hasBit(this.targetFlags, 0);
  }

  public boolean canTargetAllies() {
    return ArrayUtil.hasBit(this.targetFlags, 1);
  }

  public boolean canTargetEnemies() {
    return ArrayUtil.hasBit(this.targetFlags, 2);
  }

  public boolean isRandomTarget() {
    return ArrayUtil.hasBit(this.targetFlags, 3);
  }

  /** Offensive skills are aimed at enemies, supporting ones at the user's own side. */
  public boolean isAttacking() {
    return this.canTargetEnemies();
  }

  /**
   * A skill with no target bits is neither attacking nor defending.
   */
  public boolean isDefending() {
    return !this.canTargetEnemies() && (this.canTargetAllies() || this.canTargetSelf());
  }

  /** A skill entry from the own side counts as a buff, one from an enemy as a debuff. */
  public boolean isBuff() {
    return this.isDefending();
  }

  /** True when GameConfig's action category table lists the category as an attack (0). */
  public static boolean isAttack(int category) {
    // Out-of-range categories, negative or past the table's end, count as not attacks.
    return category >= 0 && category < GameConfig.actionCategory.length && GameConfig.actionCategory[category] == 0;
  }

  /** The special skills (isSpecialId) spend the gauge, so they add none to it. */
  public static boolean isNoGaugeSkill(int id) {
    return isSpecialId(id);
  }

  /** The skills listed in GameConfig.skillIds add a fixed 1 to the gauge. */
  public static boolean isFixedGaugeSkill(int id) {
    return ArrayUtil.indexOf(GameConfig.skillIds, id) >= 0;
  }

  public boolean isFlag2() {
    return ArrayUtil.hasBit(this.kindFlags, 2);
  }

  public boolean isFlag1() {
    return ArrayUtil.hasBit(this.kindFlags, 1);
  }

  public boolean isFlag0() {
    return ArrayUtil.hasBit(this.kindFlags, 0);
  }

  /**
   * The rangeType sets overlap: 5 and 6 are both magic and physical, 6 is in all four sets, and 0
   * and 7 are in none.
   */
  public boolean isMagicType() {
    return this.rangeType == 4 || this.rangeType == 5 || this.rangeType == 6;
  }

  public boolean isPhysicalType() {
    return this.rangeType == 1
        || this.rangeType == 5
        || this.rangeType == 6
        || this.rangeType == 8
        || this.rangeType == 9;
  }

  public boolean isSpecialType() {
    return this.rangeType == 3 || this.rangeType == 4 || this.rangeType == 6 || this.rangeType == 8;
  }

  public boolean isStatusType() {
    return this.rangeType == 1
        || this.rangeType == 2
        || this.rangeType == 5
        || this.rangeType == 6
        || this.rangeType == 8
        || this.rangeType == 9;
  }

  public boolean hasAttrFlag0() {
    return ArrayUtil.hasBit(this.flagBits2, 0);
  }

  public boolean hasAttrFlag1() {
    return ArrayUtil.hasBit(this.flagBits2, 1);
  }

  public boolean hasAttrFlag2() {
    return ArrayUtil.hasBit(this.flagBits2, 2);
  }

  /**
   * Sets startState to 1 and turns every flag bit on, since -1L has all 64 bits set, so
   * hasUnlockedFlag then returns true for every index 0 to 63; maxUses is cleared.
   */
  public void reset() {
    this.startState = 1;
    int idx = 0;

    while (idx < this.flagWords.length) {
      this.flagWords[idx] = -1L;
      ++idx;
    }

    this.maxUses = 0;
  }
}
