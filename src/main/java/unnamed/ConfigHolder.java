package unnamed;

/**
 * Game constants read at start: the attribute count, the effect shown for each buff attribute,
 * the highest enhancement level, and the equipment rank-up rates (one per equipment type, set
 * from game.ini).
 */
public class ConfigHolder {
    public static int attrCount;
    public static int[] buffEffects = new int[0];
    public static int maxLevel;
    public static boolean equipRankupEnabled;
    public static int maxEquipRate;
    public static float[] equipRankRates = new float[EquipType.LEGS + 1];
    /** True once the optional settings file was found. */
    public static boolean loaded;

    /**
     * game/cons.ini: attr_count, buff_effect (one effect id per attribute, 0 for none) and
     * max_level; then the status, emotion, job, hair and face tables of GameConfig.
     */
    public static void load(FileSource source) throws java.io.IOException {
        StatusFile ini = new StatusFile(source, "game/cons.ini");
        attrCount = ini.getInt("attr_count", 0);
        buffEffects = new int[attrCount];
        String[] ids = ini.getStringArray("buff_effect");
        for (int i = 0; ids != null && i < ids.length && i < attrCount; i++) {
            buffEffects[i] = Integer.parseInt(ids[i].trim());
        }
        maxLevel = ini.getInt("max_level", 0);
        GameConfig.loadStatic(source);
    }

    /**
     * game/config.ini, when present, overrides the highest enhancement level.
     */
    public static void loadSettings(ResourceLoader source) throws java.io.IOException {
        loaded = source.exists("game/config.ini");
        if (loaded) {
            maxLevel = new StatusFile(source, "game/config.ini").getInt("max_level", maxLevel);
        }
    }
}
