/*
 * Holds one character's numeric stats: scalar attributes, nine base/bonus stat pairs, three
 * base/bonus trait pairs, and per-status slot arrays sized by GameConfig.statusCount.
 * toDebugString renders the trait and stat arrays as labelled text, and copyFrom overwrites this
 * block from another.
 */
package unnamed;

public class StatBlock {
    public boolean active;
    public int hp;
    public int atk;
    public int def;
    public int spd;
    public int matk;
    public int mdef;
    public int mspd;
    public int crit;
    public int dodge;
    public int elemA;
    public int elemB;
    public int guard;
    public int resist;
    public int rank;
    public int level = 1;
    /**
     * All arrays are final and are sized when the block is constructed, so copyFrom fills them
     * element by element instead of replacing them.
     */
    public final int[] slotLevels = new int[GameConfig.statusCount];
    public final int[] baseStats = new int[9];
    public final int[] baseTraits = new int[3];
    public final int[] bonusStats = new int[9];
    public final int[] bonusTraits = new int[3];
    public final int[] slotBonus = new int[GameConfig.statusCount];
    public int maxHp = 999;
    public int maxMp = 999;

    /**
     * Builds the text from a header (message 133) followed by three base then three bonus trait
     * lines. A second header (message 134) follows, then nine base and nine bonus stat lines. Each
     * line is label, separator message (135 for base, 136 for bonus), value and a newline.
     */
    public String toDebugString() {
        String out = MessageLog.getMessage(133) + "\n";

        int i;
        for(i = 0; i < 3; ++i) {
            out = out + GameConfig.instance.categoryLabels[i] + MessageLog.getMessage(135) + this.baseTraits[i] + "\n";
        }

        for(i = 0; i < 3; ++i) {
            out = out + GameConfig.instance.categoryLabels[i] + MessageLog.getMessage(136) + this.bonusTraits[i] + "\n";
        }

        out = out + MessageLog.getMessage(134) + "\n";

        for(i = 0; i < 9; ++i) {
            out = out + GameConfig.instance.emotionLabelsA[i] + MessageLog.getMessage(135) + this.baseStats[i] + "\n";
        }

        for(i = 0; i < 9; ++i) {
            out = out + GameConfig.instance.emotionLabelsA[i] + MessageLog.getMessage(136) + this.bonusStats[i] + "\n";
        }

        return out;
    }

    /**
     * Copies every scalar except active, which keeps its current value. The status-slot loop
     * assumes both blocks were built with the same GameConfig.statusCount.
     */
    public void copyFrom(StatBlock other) {
        this.hp = other.hp;
        this.level = other.level;
        this.mdef = other.mdef;
        this.def = other.def;
        this.matk = other.matk;
        this.mspd = other.mspd;
        this.atk = other.atk;
        this.spd = other.spd;
        this.maxHp = other.maxHp;
        this.maxMp = other.maxMp;
        this.rank = other.rank;
        this.crit = other.crit;
        this.dodge = other.dodge;
        this.guard = other.guard;
        this.resist = other.resist;
        this.elemA = other.elemA;
        this.elemB = other.elemB;

        int i;
        for(i = 0; i < 9; ++i) {
            this.baseStats[i] = other.baseStats[i];
            this.bonusStats[i] = other.bonusStats[i];
        }

        for(i = 0; i < 3; ++i) {
            this.baseTraits[i] = other.baseTraits[i];
            this.bonusTraits[i] = other.bonusTraits[i];
        }

        for(i = 0; i < GameConfig.statusCount; ++i) {
            this.slotBonus[i] = other.slotBonus[i];
            this.slotLevels[i] = other.slotLevels[i];
        }

    }
}
