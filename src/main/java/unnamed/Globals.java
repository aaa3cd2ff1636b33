package unnamed;

/**
 * Short names for the running system, taken when first used (after start-up); game is the system
 * that runs the game, whose font, image format, UI scale and virtual screen GlGraphics reads.
 */
public class Globals {
    public static DojaSystem system = DojaSystem.instance;
    public static DojaSystem game = DojaSystem.instance;
}
