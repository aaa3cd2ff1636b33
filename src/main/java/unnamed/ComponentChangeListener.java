package unnamed;

/**
 * Listener of changes in the components of a screen; same callback as CursorListener.
 */
public interface ComponentChangeListener extends CursorListener {
}
