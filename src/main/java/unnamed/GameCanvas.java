package unnamed;

/**
 * The canvas the game shows, which screenshots are taken from.
 */
public class GameCanvas {
    public static KeyListener canvas;
}
