package unnamed;

/**
 * What the UI kit needs of the running game: the player, the level table and memory cleanup.
 */
public class GameContext {
    public static final GameContext instance = new GameContext();

    public static void releaseMemory() {
        GameLoop.runGc();
    }

    public Creature getPlayer() {
        return GameLoop.instance.getPlayer();
    }

    public int expForLevel(int level, int a, int b) {
        return PlayerStatus.instance.expForLevel(level, a, b);
    }
}
