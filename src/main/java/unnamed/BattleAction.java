package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One battle action, built locally from a chosen skill or item or read from the stream. Per-target
 * result arrays share the targets index.
 */
public class BattleAction
{
    public boolean isMissing; public boolean[][] hitFlags; public Waza skill; public short skillId;
    public int owner; public int[] targets; public Creature[] members; public Creature member;
    public int count; public int[][] extras; public int[][] exps; public int[][] damages; public byte[] levels;
    public int turnIndex; public byte[] flags; public byte statusByte; public int startTime;
    public ItemStack item; public int power;
    public BattleAction() {
        this.skillId = -1;
    }
    /**
     * power starts as the skill's targetType. readFrom overwrites it with the streamed value.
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
    public BattleAction(final short n, final Creature creature, final ItemStack item, final Creature[] array, final int n2) {
        this(n, creature, SkillTable.instance.getById(item.asSkill().index), array, n2);
        this.item = item;
    }
    public BattleAction(final short n, final Creature member, final Waza waza, final Creature[] members, final int n2) {
        this(n, member.comboCount, waza, (int[])null, n2);
        this.member = member;
        this.members = members;
    }
    /**
     * Fields must be read in this exact order. Unused fields are still consumed. Each target is
     * followed by an end marker, and so is the whole target list.
     */
    static BattleAction readFrom(final DataInputStream dataInputStream, final Waza[] array) throws IOException {
        DataInput dataInput = dataInputStream;
        dataInputStream.readBoolean();
        final int int1 = dataInputStream.readInt();
        final int unsignedShort = dataInputStream.readUnsignedShort();
        dataInputStream.readInt();
        final short short1 = dataInputStream.readShort();
        final int unsignedByte = dataInputStream.readUnsignedByte();
        final byte byte1 = dataInputStream.readByte();
        dataInputStream.readByte();
        dataInputStream.readBoolean();
        final int int3 = dataInputStream.readInt();
        final boolean boolean1 = dataInputStream.readBoolean();
        int n2 = dataInputStream.readUnsignedByte();
        PacketUtil.readString(dataInputStream);
        final int unsignedByte2 = dataInputStream.readUnsignedByte();
        final int[] array2 = new int[unsignedByte2];
        final Creature[] array3 = new Creature[unsignedByte2];
        final int[][] array4 = new int[unsignedByte2][];
        final int[][] array5 = new int[unsignedByte2][];
        final int[][] array6 = new int[unsignedByte2][];
        final byte[] array7 = new byte[unsignedByte2];
        final byte[] array8 = new byte[unsignedByte2];
        final boolean[][] array9 = new boolean[unsignedByte2][];
        int n3 = 0;
        for (int i = 0; i < unsignedByte2; ++i) {
            dataInputStream.readBoolean();
            final int int4 = dataInputStream.readInt();
            final int unsignedByte3 = dataInputStream.readUnsignedByte();
            final int[] array10 = new int[unsignedByte3];
            final int[] array11 = new int[unsignedByte3];
            final int[] array12 = new int[unsignedByte3];
            for (int j = 0; j < unsignedByte3; ++j) {
                array10[j] = dataInputStream.readUnsignedShort();
                array11[j] = dataInputStream.readInt();
                // Older protocols omit this byte, so the extras stay 0.
                if (ServerProtocol.clientVersion >= 13031424) {
                    array12[j] = dataInputStream.readUnsignedByte();
                }
            }
            final byte byte2 = dataInputStream.readByte();
            final byte byte3 = dataInputStream.readByte();
            final int unsignedByte4 = dataInputStream.readUnsignedByte();
            if (unsignedByte4 > 0) {
                array9[i] = new boolean[unsignedByte4];
                for (int k = 0; k < unsignedByte4; ++k) {
                    array9[i][k] = dataInputStream.readBoolean();
                }
            }
            PacketUtil.checkEndMarker(dataInput);
            array2[n3] = int4;
            // Creature references are never filled in here. Only target ids are kept.
            array3[n3] = null;
            array7[n3] = byte2;
            array4[n3] = array10;
            array5[n3] = array11;
            array6[n3] = array12;
            array8[n3] = byte3;
            ++n3;
        }
        PacketUtil.checkEndMarker(dataInput);
        if (n3 != unsignedByte2) {
            System.arraycopy(array3, 0, new Creature[n3], 0, n3);
        }
        Waza waza = null;
        // When bit 1 of the status byte is set, the given array is searched first. After that the
        // order is overlay, empty, shared, the array and base. An unknown id throws.
        if (ArrayUtil.isBitSet(byte1, 1)) {
            waza = Waza.findById(array, unsignedShort);
        }
        if (waza == null) {
            waza = SkillTable.instance.findById(unsignedShort);
        }
        if (waza == null) {
            waza = SkillTable.empty.findById(unsignedShort);
        }
        if (waza == null) {
            waza = SkillTable.cache.findById(unsignedShort);
        }
        if (waza == null) {
            waza = Waza.findById(array, unsignedShort);
        }
        if (waza == null) {
            waza = SkillTable.base.findById(unsignedShort);
        }
        if (waza == null) {
            throw new RuntimeException(String.valueOf(unsignedShort) + ":NoSuchSkillId");
        }
        final BattleAction battleAction = new BattleAction(short1, int1, waza, array2, int3);
        // Result arrays are attached only when the flag is set. Otherwise levels stays null, and
        // hasFlag must not be called.
        if (boolean1) {
            battleAction.damages = array5;
            battleAction.exps = array4;
            battleAction.extras = array6;
            battleAction.levels = array7;
            battleAction.flags = array8;
        }
        else {
            battleAction.isMissing = true;
        }
        battleAction.power = n2;
        battleAction.count = unsignedByte;
        battleAction.statusByte = byte1;
        battleAction.hitFlags = array9;
        return battleAction;
    }
    public boolean isDefend() {
        return ArrayUtil.isBitSet(this.statusByte, 1);
    }
    public boolean hasFlag(final int n) {
        return ArrayUtil.isBitSet(this.levels[n], 2);
    }
    public boolean isEscape() {
        return ArrayUtil.isBitSet(this.statusByte, 5);
    }
}
