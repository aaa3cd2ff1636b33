package unnamed;

/**
 * The drawing state a game loop hands to the steps it updates.
 */
public class RenderContext {
}
