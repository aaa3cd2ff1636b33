package unnamed;

/**
 * Position of a sliding popup, moved by a TweenTask, and whether it is fully shown.
 */
public class PopupState {
    public Vec32 value;
    public boolean shown;
}
