package unnamed;

/**
 * A state during which the scene draws its creatures after the ground instead of before it.
 * While instance is set and active, RenderStep uses the pass order 0, 1, 2, 3.
 */
public class ShadowState {
    public static ShadowState instance;
    public boolean active;

    public boolean isActive() {
        return active;
    }
}
