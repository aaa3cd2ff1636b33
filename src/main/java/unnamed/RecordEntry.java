/*
 * A CallRecord carrying an entry's id, base value, level, name, count, timestamp and flags, plus
 * an extra value. The shorter constructors chain to the full one with an empty name and a zero
 * timestamp. setExtra also sets the superclass record id, which getIdAlias returns and which is
 * separate from the id field set by the constructor.
 */
package unnamed;

public class RecordEntry extends CallRecord {
    int extra;
    int id;
    int baseValue;
    int level;
    String name;
    int count;
    long timestamp;
    int flags;

    public RecordEntry(int id, int baseValue, int level, int count, int flags) {
        this(id, baseValue, level, "", count, flags);
    }

    public RecordEntry(int id, int baseValue, int level, int count, long timestamp, int flags) {
        this(id, baseValue, level, "", count, timestamp, flags);
    }

    public RecordEntry(int id, int baseValue, int level, String name, int count, int flags) {
        this(id, baseValue, level, name, count, 0L, flags);
    }

    public RecordEntry(int id, int baseValue, int level, String name, int count, long timestamp, int flags) {
        this.id = id;
        this.baseValue = baseValue;
        this.level = level;
        this.name = name;
        this.count = count;
        this.timestamp = timestamp;
        this.flags = flags;
    }

    public int getBaseValue() {
        return baseValue;
    }

    /**
     * The id argument goes to the superclass record id, not to this.id.
     */
    public void setExtra(int id, int extra) {
        setRecordId(id);
        this.extra = extra;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getFlags() {
        return flags;
    }

    public int getExtra() {
        return extra;
    }

    public int getId() {
        return id;
    }

    public int getIdAlias() {
        return getRecordId();
    }
}
