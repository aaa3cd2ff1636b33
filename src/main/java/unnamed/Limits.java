package unnamed;

/**
 * Fixed capacities of the battle state.
 */
public class Limits {
    /** Skill effect entries one unit can carry at once. */
    public static final int MAX_EFFECTS = 16;
}
