package unnamed;

/**
 * Listener of the windows and lists a screen opens; same callback as CursorListener.
 */
public interface ComponentListener extends CursorListener {
}
