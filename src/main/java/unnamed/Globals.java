package unnamed;

/**
 * Short names for the running system and game loop, taken when first used (after start-up).
 */
public class Globals {
    public static DojaSystem system = DojaSystem.instance;
    public static GameLoop game = GameLoop.instance;
}
