/*
 * Describes one battle action: either queued locally with a skill, an acting creature and its
 * targets, or decoded by readFrom from a stream with per-target results. readFrom consumes fields
 * in a fixed order, discarding some, and resolves the skill id through a chain of skill tables. It
 * fills the result arrays only when the stream says results are present. The status and level
 * bytes are then read bit by bit through the small accessors.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class BattleAction
{
    /**
     * The arrays exps, damages, extras, levels, flags and hitFlags are indexed by the target's
     * position in targets.
     */
    public boolean isMissing; public boolean[][] hitFlags; public Waza skill; public short skillId;
    public int owner; public int[] targets; public Creature[] members; public Creature member;
    public int count; public int[][] extras; public int[][] exps; public int[][] damages; public byte[] levels;
    public int turnIndex; public byte[] flags; public byte statusByte; public int startTime;
    public ItemStack item; public int power;
    public BattleAction() {
        this.skillId = -1;
    }
    /**
     * power starts as the skill's targetType; readFrom overwrites it with the value read.
     */
    public BattleAction(final short skillId, final int owner, final Waza skill, final int[] targets, final int startTime) {
        this.skillId = -1;
        this.owner = owner;
        this.skill = skill;
        this.targets = targets;
        this.startTime = startTime;
        this.power = skill.targetType;
        this.skillId = skillId;
    }
    /**
     * The skill comes from the table entry at the item's asSkill index.
     */
    public BattleAction(final short skillId, final Creature member, final ItemStack item, final Creature[] members, final int startTime) {
        this(skillId, member, SkillTable.instance.getById(item.asSkill().index), members, startTime);
        this.item = item;
    }
    /**
     * The owner is the creature's comboCount. Targets are kept as creatures, and the int target
     * array stays null.
     */
    public BattleAction(final short skillId, final Creature member, final Waza skill, final Creature[] members, final int startTime) {
        this(skillId, member.comboCount, skill, (int[])null, startTime);
        this.member = member;
        this.members = members;
    }
    /**
     * Fields must be read in exactly this order; the values read and dropped still consume their
     * bytes.
     */
    static BattleAction readFrom(final DataInputStream dataInputStream, final Waza[] skills) throws IOException {
        dataInputStream.readBoolean();
        final int owner = dataInputStream.readInt();
        final int wazaId = dataInputStream.readUnsignedShort();
        dataInputStream.readInt();
        final short skillId = dataInputStream.readShort();
        final int count = dataInputStream.readUnsignedByte();
        final byte statusByte = dataInputStream.readByte();
        dataInputStream.readByte();
        dataInputStream.readBoolean();
        final int startTime = dataInputStream.readInt();
        final boolean hasResults = dataInputStream.readBoolean();
        int power = dataInputStream.readUnsignedByte();
        PacketUtil.readString(dataInputStream);
        final int targetCount = dataInputStream.readUnsignedByte();
        final int[] targets = new int[targetCount];
        final Creature[] members = new Creature[targetCount];
        final int[][] exps = new int[targetCount][];
        final int[][] damages = new int[targetCount][];
        final int[][] extras = new int[targetCount][];
        final byte[] levels = new byte[targetCount];
        final byte[] flags = new byte[targetCount];
        final boolean[][] hitFlags = new boolean[targetCount][];
        int filled = 0;
        // Per target: an id, a count of value entries (each an unsigned short exp and an int
        // damage, plus an unsigned byte extra when clientVersion is at least 13031424), a level
        // byte, a flag byte, a count of hit booleans, then an end marker.
        for (int i = 0; i < targetCount; ++i) {
            dataInputStream.readBoolean();
            final int targetId = dataInputStream.readInt();
            final int valueCount = dataInputStream.readUnsignedByte();
            final int[] targetExps = new int[valueCount];
            final int[] targetDamages = new int[valueCount];
            final int[] targetExtras = new int[valueCount];
            for (int j = 0; j < valueCount; ++j) {
                targetExps[j] = dataInputStream.readUnsignedShort();
                targetDamages[j] = dataInputStream.readInt();
                if (ServerProtocol.clientVersion >= 13031424) {
                    targetExtras[j] = dataInputStream.readUnsignedByte();
                }
            }
            final byte level = dataInputStream.readByte();
            final byte flag = dataInputStream.readByte();
            final int hitCount = dataInputStream.readUnsignedByte();
            if (hitCount > 0) {
                hitFlags[i] = new boolean[hitCount];
                for (int k = 0; k < hitCount; ++k) {
                    hitFlags[i][k] = dataInputStream.readBoolean();
                }
            }
            PacketUtil.checkEndMarker(dataInputStream);
            targets[filled] = targetId;
            members[filled] = null;
            levels[filled] = level;
            exps[filled] = targetExps;
            damages[filled] = targetDamages;
            extras[filled] = targetExtras;
            flags[filled] = flag;
            ++filled;
        }
        PacketUtil.checkEndMarker(dataInputStream);
        if (filled != targetCount) {
            System.arraycopy(members, 0, new Creature[filled], 0, filled);
        }
        Waza waza = null;
        // When bit 1 of statusByte is set, the supplied skills are searched first. After that come
        // SkillTable.instance, empty, cache, the supplied skills again, and base. An id found
        // nowhere throws.
        if (ArrayUtil.isBitSet(statusByte, 1)) {
            waza = Waza.findById(skills, wazaId);
        }
        if (waza == null) {
            waza = SkillTable.instance.findById(wazaId);
        }
        if (waza == null) {
            waza = SkillTable.empty.findById(wazaId);
        }
        if (waza == null) {
            waza = SkillTable.cache.findById(wazaId);
        }
        if (waza == null) {
            waza = Waza.findById(skills, wazaId);
        }
        if (waza == null) {
            waza = SkillTable.base.findById(wazaId);
        }
        if (waza == null) {
            throw new RuntimeException(String.valueOf(wazaId) + ":NoSuchSkillId");
        }
        final BattleAction battleAction = new BattleAction(skillId, owner, waza, targets, startTime);
        // Without results the result arrays stay null and isMissing is set; hitFlags, power, count
        // and statusByte are set either way.
        if (hasResults) {
            battleAction.damages = damages;
            battleAction.exps = exps;
            battleAction.extras = extras;
            battleAction.levels = levels;
            battleAction.flags = flags;
        }
        else {
            battleAction.isMissing = true;
        }
        battleAction.power = power;
        battleAction.count = count;
        battleAction.statusByte = statusByte;
        battleAction.hitFlags = hitFlags;
        return battleAction;
    }
    /**
     * Tests the same statusByte bit that makes readFrom search the supplied skills first.
     */
    public boolean isDefend() {
        return ArrayUtil.isBitSet(this.statusByte, 1);
    }
    public boolean hasFlag(final int index) {
        // Reads levels, which is filled only when results were read, so call it only for those
        // actions.
        return ArrayUtil.isBitSet(this.levels[index], 2);
    }
    public boolean isEscape() {
        return ArrayUtil.isBitSet(this.statusByte, 5);
    }
}
