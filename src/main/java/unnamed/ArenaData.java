/*
 * Keeps the client's state for one arena in a single shared object. createInstance builds it once,
 * and getInstance throws until that has happened. readFrom fills the fields from a server stream
 * in a fixed order, and readSub later refreshes only the sub block. configure and setCoreValues
 * set values locally, and writeState sends the six core values back out. Ranking rows are read
 * from the ArenaRankingMessage singleton, and an extra block in readFrom credits points to
 * PlayerData.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public class ArenaData {

    public int slot;
    public int kind;
    public byte tier;
    public int extraCount;
    public int extraShort;
    public int subCount;
    public int subKind;
    public int subValue;
    public int subByte;
    public int subShort;
    public int selection;
    public int bestPoints;
    public int totalPoints;
    public int startTime;
    public int endTime;
    public int boundLeft, boundTop, boundRight, boundBottom;
    private int baseValue;
    private byte scale;
    private int offsetValue;
    private short limit;
    private byte modeA;
    private byte modeB;
    private byte stage;
    private short maxLevel;
    private int timeValue;
    private short shortValue;
    private int weight;
    private int xValue;
    private int yValue;
    private byte zCount;
    private int[] ids;
    private int[] levels;
    private int version;
    private Vec3 origin;
    /**
     * Stays null until createInstance runs. hasInstance lets callers test for it first, because
     * getInstance throws a NullPointerException on null.
     */
    public static ArenaData instance = null;

    private ArenaData() {
        reset();
    }

    public static boolean hasInstance() {
        if(instance == null)
            return false;
        return true;
    }

    public static ArenaData getInstance() {
        if(instance == null)
            throw new NullPointerException("Arena instance null");
        return instance;
    }

    public static void createInstance()
    {
        if(instance == null)
            instance = new ArenaData();
    }
    /**
     * levels and ids are only allocated by readFrom when an extra block arrives, with zCount
     * entries each. slot must therefore lie in 0..getZCount()-1.
     */
    public int getLevel(int slot) {
        return levels[slot];
    }

    public int getBaseValue() {
        return baseValue;
    }

    public byte getScale() {
        return scale;
    }

    public byte getModeA() {
        return modeA;
    }

    public int getStage() {
        return stage;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getShortValue() {
        return shortValue;
    }

    public int getTimeValue() {
        return timeValue;
    }

    public int getWeight() {
        return weight;
    }

    public int getXValue() {
        return xValue;
    }

    public int getYValue() {
        return yValue;
    }

    public int getZCount() {
        return zCount;
    }

    public int getId(int slot) {
        return ids[slot];
    }

    /** The boss and phase of the running arena, from the sub block (readSub) the server updates. */
    public int getBossId() {
        return subValue;
    }

    public int getPhase() {
        return subKind;
    }

    /** Name and score of a row of the last ranking reply. */
    public String getMemberName(int i) {
        return ArenaRankingMessage.getInstance().names[i];
    }

    public int getMemberScore(int i) {
        return ArenaRankingMessage.getInstance().scores[i];
    }

    /**
     * Writes int, byte, int, short, byte, byte in the same order setCoreValues assigns them. The
     * returned CommandRecord is new and is not kept by this object.
     */
    public CommandRecord writeState(ChunkWriter writer)
    {
        writer.writeInt(baseValue);
        writer.writeByte(scale);
        writer.writeInt(offsetValue);
        writer.writeShort(limit);
        writer.writeByte(modeA);
        writer.writeByte(modeB);
        return new CommandRecord();
    }

    /**
     * The int arguments are narrowed in setCoreValues. For example, scale 300 is stored as byte 44
     * (300-256), and limit 70000 as short 4464 (70000-65536).
     */
    public void configure(int kind, int baseValue, int scale, int offsetValue, int limit, byte modeA, int modeB, short shortValue, short maxLevel, int weight, byte stage)
    {
        this.kind = kind;
        this.shortValue = shortValue;
        this.maxLevel = maxLevel;
        this.stage = stage;
        this.maxLevel = maxLevel;
        this.weight = weight;
        setCoreValues(baseValue, scale, offsetValue, limit, modeA, modeB);
    }

    public void setCoreValues(int baseValue, int scale, int offsetValue, int limit, int modeA, int modeB)
    {
        this.baseValue = baseValue;
        this.scale = (byte)scale;
        this.offsetValue = offsetValue;
        this.limit = (short)limit;
        this.modeA = (byte)modeA;
        this.modeB = (byte)modeB;
    }

    public void setOrigin(int i, Vec3 vec3)
    {
        version = i;
        origin = vec3;
    }

    public int getVersion()
    {
        return version;
    }

    /**
     * Restores defaults for the core values, counters, slot, version and origin. kind, limit,
     * zCount, the id and level arrays, the extra fields and the sub-block fields keep whatever
     * they held.
     */
    public void reset()
    {
        baseValue = 0;
        scale = 0;
        offsetValue = 0;
        modeA = 0;
        modeB = 0;
        stage = 0;
        maxLevel = 0;
        shortValue = 0;
        weight = 0;
        xValue = 0;
        yValue = 0;
        timeValue = 0;
        slot = 0;
        version = 10962;
        origin = new Vec3(75.87F, 6.2F, 108.13F);
    }

    public Vec3 getOrigin()
    {
        return origin;
    }

    /**
     * The wire order is: stage byte, kind, timeValue and weight ints, maxLevel and shortValue
     * shorts, and an extra-block flag byte. An optional extra block and an optional sub block
     * follow, then an end marker. A short stream fails inside the DataInputStream reads, before
     * any points are credited.
     */
    public void readFrom(DataInputStream datainputstream) throws IOException
    {
        stage = datainputstream.readByte();
        kind = datainputstream.readInt();
        timeValue = datainputstream.readInt();
        weight = datainputstream.readInt();
        // A zero on the wire keeps the previous maxLevel instead of clearing it.
        short value = datainputstream.readShort();
        if(value != 0)
            maxLevel = value;
        shortValue = datainputstream.readShort();
        // The flag is read as a signed byte, so only 1..127 count as present. A flag byte of 0x80
        // reads as -128 and means no extra block.
        boolean hasExtra = datainputstream.readByte() > 0;
        if(hasExtra)
        {
            extraCount = datainputstream.readInt();
            extraShort = datainputstream.readShort();
            xValue = datainputstream.readInt();
            yValue = datainputstream.readInt();
            zCount = datainputstream.readByte();
            // zCount is a signed byte, so at most 127 entries arrive. Each entry is 5 bytes: an
            // int id followed by a byte level.
            if(zCount < 0)
                throw new IOException("inv zCount:" + zCount);
            levels = new int[zCount];
            ids = new int[zCount];
            for(int i = 0; i < zCount; i++)
            {
                ids[i] = datainputstream.readInt();
                levels[i] = datainputstream.readByte();
            }

        }
        // The count is unsigned and only compared with zero. When it is zero, the sub fields keep
        // their earlier values.
        subCount = datainputstream.readUnsignedByte();
        if(subCount > 0)
        {
            subKind = datainputstream.readUnsignedByte();
            subValue = datainputstream.readUnsignedShort();
            subByte = datainputstream.readUnsignedByte();
            subShort = datainputstream.readUnsignedShort();
        }
        PacketUtil.checkEndMarker((DataInput) datainputstream);
        // Points are credited only after the end marker is verified. Without an extra block,
        // nothing is credited.
        if(hasExtra)
            PlayerData.instance.addPoints(xValue);
    }

    /**
     * Reads the same four fields as the sub block in readFrom, but with no leading count and no
     * end marker.
     */
    public void readSub(DataInputStream datainputstream) throws IOException
    {
        subKind = datainputstream.readUnsignedByte();
        subValue = datainputstream.readUnsignedShort();
        subByte = datainputstream.readUnsignedByte();
        subShort = datainputstream.readUnsignedShort();
    }

    String name = "";

}
