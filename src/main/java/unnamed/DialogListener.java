package unnamed;

/**
 * Listener of dialogs; same callback as MenuListener.
 */
public interface DialogListener extends MenuListener {
}
