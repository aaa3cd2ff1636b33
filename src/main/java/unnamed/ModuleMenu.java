package unnamed;

/**
 * Menu of a loaded module, opened over the world screen.
 */
public class ModuleMenu extends SelectionList {
	/**
	 * The kind of menu the factory was asked for; the world screen opens kind 1, its core menu.
	 */
	public final int mode;

	public ModuleMenu(int mode) {
		this.mode = mode;
	}
}
