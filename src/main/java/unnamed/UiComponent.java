package unnamed;

/**
 * A component of the UI kit that reports its events to a UiListener.
 */
public interface UiComponent {
}
