package unnamed;

/**
 * A debug screen, run as a step of the field. It keeps two stacks: its own menus (push, getMenu),
 * which the cursor keys move in and cancel closes again; and the screens
 * pushed over it (pushScreen), the top one taking the keys. args holds the pushed menus by level
 * (null where the level is empty or not a menu), and mode counts the levels open. While a menu is
 * open the screen holds the input (the field's steps that wait for no step holding it leave the
 * keys to it).
 */
public class Screen extends ConditionalStep {
	/** The screen opened last, whose size the scripts read. */
	public static Screen main;
	public final MenuList[] menus;
	/** The same menus, as the two-step screens reach them. */
	public final MenuList[] slots;
	public int depth;
	public final Screen[] screens;
	public int screenCount;
	/** The pushed menus by level, null above the top one. */
	public final MenuList[] args;
	/** The levels open (pushed screens and own menus), counted each frame and when one closes. */
	public int mode;
	/** The frame the menus are drawn in. */
	public int frameStyle;
	public int delay;
	/** The state a screen goes to once it is done; -1 closes it on the next key. */
	public int nextState;
	/** True once the screen's last menu was closed. */
	public boolean closed;
	/** The index of the entry chosen in this menu, taken at the start of each frame. */
	public int index = -1;

	/**
	 * @param capacity how many menus, and how many pushed screens, it holds at most
	 */
	public Screen(int capacity) {
		this.menus = new MenuList[capacity];
		this.slots = this.menus;
		this.screens = new Screen[capacity];
		this.args = new MenuList[capacity];
	}

	public static int width() {
		return Screen2.getWidth();
	}

	public static int height() {
		return Screen2.getHeight();
	}

	/** Opens a menu over the screen's menus. */
	public void push(MenuList menu) {
		this.menus[this.depth++] = menu;
		this.closed = false;
	}

	/** Opens the menu of the screen's next step. */
	public void setMenu(MenuList menu) {
		this.push(menu);
	}

	public MenuList getMenu() {
		return this.depth > 0 ? this.menus[this.depth - 1] : null;
	}

	/** Shows a screen over this one; it takes the keys until it closes. */
	public void pushScreen(Screen screen) {
		this.args[this.screenCount] = screen instanceof MenuList ? (MenuList) screen : null;
		this.screens[this.screenCount++] = screen;
		main = screen;
	}

	/** True while a screen is shown over this one. */
	public boolean isTransitioning() {
		return this.screenCount > 0;
	}

	/**
	 * True when as many levels are pushed as the pattern has elements and each non-null element
	 * is the label of the entry chosen in the menu of its level.
	 */
	public boolean matchesArgs(Object[] pattern) {
		if (pattern.length != this.screenCount) {
			return false;
		}
		for (int i = 0; i < pattern.length; i++) {
			if (pattern[i] != null && (this.args[i] == null || !this.args[i].matches((String) pattern[i]))) {
				return false;
			}
		}
		return true;
	}

	public boolean matchesArgs(String label) {
		return this.matchesArgs(new Object[] { label });
	}

	/**
	 * The entry chosen in this screen: a menu's cursor entry, or that of the screen's top menu.
	 */
	public MenuEntry chosenEntry() {
		if (this instanceof MenuList) {
			return ((MenuList) this).selectedEntry();
		}
		return this.depth > 0 ? this.menus[this.depth - 1].selectedEntry() : null;
	}

	/** True when the chosen entry has this label. */
	public boolean matches(String label) {
		MenuEntry entry = this.chosenEntry();
		return entry != null && entry.matches(label);
	}

	/** True when the chosen entry's label starts with the prefix. */
	public boolean startsWith(String prefix) {
		MenuEntry entry = this.chosenEntry();
		return entry != null && entry.label != null && entry.label.startsWith(prefix);
	}

	/** The label of the chosen entry, or null. */
	public String text() {
		MenuEntry entry = this.chosenEntry();
		return entry != null ? entry.label : null;
	}

	/** Measures the top menu again. */
	public void refreshMenu() {
		if (this.screenCount > 0 && this.screens[this.screenCount - 1] instanceof MenuList) {
			((MenuList) this.screens[this.screenCount - 1]).refresh();
		} else if (this.depth > 0) {
			this.menus[this.depth - 1].refresh();
		}
	}

	@Override
	public void update(GameLoop loop) {
		if (this.screenCount > 0 || this.depth > 0) {
			this.mode = this.screenCount + this.depth;
			for (int i = 0; i < this.screenCount; i++) {
				if (this.args[i] != null) {
					this.args[i].index = this.args[i].selected;
				}
			}
			this.handleCommand(loop, InputState.instance);
			// A command that sets mode 0 is done: the menus pushed over the screen close.
			if (this.mode == 0) {
				while (this.screenCount > 0) {
					this.popScreen();
				}
			}
			this.draw(loop.graphics);
		}
	}

	/**
	 * Gives the keys to the screen on top: a pushed menu runs its frame, moves its cursor and closes
	 * on cancel; a pushed screen closes once its last menu did.
	 */
	public void handleCommand(GameLoop loop, InputState input) {
		if (this.screenCount == 0) {
			this.handleInput(loop, input);
			return;
		}
		Screen top = this.screens[this.screenCount - 1];
		if (top instanceof MenuList) {
			MenuList menu = (MenuList) top;
			// A pushed menu runs its own frame too (one that loads its entries fills them then).
			menu.update(loop);
			menu.handleInput(loop, input);
			if (input.isCancelled() || (menu.nextState == -1 && input.isAnyPressed())) {
				this.popScreen();
			}
		} else {
			top.mode = top.screenCount + top.depth;
			// A pushed screen that shows screens of its own passes the keys on to its top one.
			top.handleCommand(loop, input);
			top.onUpdate(loop, input);
			if (top.closed) {
				this.popScreen();
			}
		}
	}

	/** The menu on top: the last pushed menu, else the screen's own top menu. */
	public MenuList currentMenu() {
		return this.screenCount > 0 ? this.args[this.screenCount - 1] : this.getMenu();
	}

	/** Closes the menu on top, as cancel would. */
	public void closeMenu() {
		if (this.screenCount > 0) {
			this.popScreen();
		} else if (this.depth > 0) {
			this.menus[--this.depth] = null;
			this.closed = this.depth == 0;
		}
	}

	private void popScreen() {
		this.screens[--this.screenCount] = null;
		this.args[this.screenCount] = null;
		this.mode = this.screenCount + this.depth;
		main = this.screenCount > 0 ? this.screens[this.screenCount - 1] : this;
	}

	/**
	 * Moves in the screen's own menus: cancel closes the top one, and the screen is closed with
	 * its last.
	 */
	public void handleInput(GameLoop loop, InputState input) {
		if (this.depth == 0) {
			return;
		}
		MenuList top = this.menus[this.depth - 1];
		if (top != this) {
			top.handleInput(loop, input);
		}
		if (input.isCancelled()) {
			this.menus[--this.depth] = null;
			this.closed = this.depth == 0;
		}
	}

	/** Closes the screen with all its menus; the screen under it drops it. */
	public void close() {
		this.depth = 0;
		this.closed = true;
	}

	@Override
	public boolean isActive() {
		return this.screenCount > 0 || this.depth > 0;
	}

	@Override
	public void onActive(GameLoop loop, InputState input) {
	}

	/** Runs each frame the screen has the keys, after handleInput. */
	public void onUpdate(GameLoop loop, InputState input) {
	}

	/** Draws the menus, each a little right and below the one before, the pushed screens last. */
	public void draw(Graphics g) {
		int step = TextUtil.scaleX(8);
		int x = step;
		int y = step;
		for (int i = 0; i < this.depth; i++, x += step, y += step) {
			this.menus[i].draw(g, x, y);
		}
		for (int i = 0; i < this.screenCount; i++, x += step, y += step) {
			if (this.screens[i] instanceof MenuList) {
				((MenuList) this.screens[i]).draw(g, x, y);
			} else {
				this.screens[i].draw(g);
			}
		}
	}

	@Override
	public void dispose() {
		this.depth = 0;
		this.screenCount = 0;
	}
}
