package unnamed;

/**
 * Battle state of one unit: the remaining turns and parameters of the 15 statuses, the buff and
 * debuff rank shifts, the list of skill effect entries and the stat blocks sent with the member.
 * The status and entry arrays are known under several names; each pair below is one array.
 */
public class BattleLimits {
    /** Remaining turns of each status, by status id. */
    public final int[] limits = new int[15];
    public final int[] statusCounts = limits;
    public final int[] statusTurns = limits;
    public final int[] remaining = limits;
    /** Parameter of each status, by status id. */
    public final int[] limitsExt = new int[15];
    public final int[] statusParams = limitsExt;
    /** Rank added while status 12 lasts. */
    public byte limitA;
    /** Rank taken while status 13 lasts. */
    public byte limitB;
    public short limitShort;
    public boolean flagged;
    public byte stance;
    public int range;
    public boolean active;
    public boolean dirty;
    public int pauseTicks;
    /** Bumped on every change, so callers can tell whether the status display needs a refresh. */
    public int changeCount;

    /** Skill effect entries, entryCount of them, held in parallel arrays. */
    public int entryCount;
    public final int[] entryIds = new int[Limits.MAX_EFFECTS];
    public final int[] skillIds = entryIds;
    /** Turns left for each entry; an entry at 0 has expired. */
    public final int[] entryValues = new int[Limits.MAX_EFFECTS];
    public final int[] levels = entryValues;
    public final int[] cooldowns = entryValues;
    public final boolean[] entryFlags = new boolean[Limits.MAX_EFFECTS];
    public final boolean[] isBuff = entryFlags;
    public final byte[][] entryCodes = new byte[Limits.MAX_EFFECTS][];
    public final int[] iconIds = new int[Limits.MAX_EFFECTS];

    /** Base stats, and the stats that entry effects are applied over when hasExtra is set. */
    public final StatBlock statBlock = new StatBlock();
    public final StatBlock extraStats = new StatBlock();
    public boolean hasExtra;

    /**
     * Removes entry index; later entries move down by one in every parallel array.
     */
    public void removeEntry(int index) {
        int tail = this.entryCount - index - 1;
        System.arraycopy(this.entryIds, index + 1, this.entryIds, index, tail);
        System.arraycopy(this.entryValues, index + 1, this.entryValues, index, tail);
        System.arraycopy(this.entryFlags, index + 1, this.entryFlags, index, tail);
        System.arraycopy(this.entryCodes, index + 1, this.entryCodes, index, tail);
        System.arraycopy(this.iconIds, index + 1, this.iconIds, index, tail);
        --this.entryCount;
        this.entryCodes[this.entryCount] = null;
    }
}
