package unnamed;

/**
 * A camera effect among the loop's effects: the zoom it holds is eased by a fade.
 */
public class Effect {
    public float zoom;
}
