package unnamed;

/**
 * Listener of cursor moves and choices in menus and of the dialogs they open; same callback as
 * MenuListener.
 */
public interface CursorListener extends DialogListener {
}
