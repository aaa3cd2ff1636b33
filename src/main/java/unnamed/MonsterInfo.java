package unnamed;

/**
 * A monster of the player's party. values holds level, hit points and experience in that order;
 * statBonus and statGrowth hold one entry per stat modifier slot.
 */
public class MonsterInfo {
    public int id;
    public String name;
    public int speciesId;
    public int kind;
    public int rank;
    public int plusLevel;
    public int[] values = new int[3];
    public int[] statBonus = new int[9];
    public float[] statGrowth = new float[9];

    public int getKind() {
        return this.kind;
    }
}
