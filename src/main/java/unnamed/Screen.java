package unnamed;

/**
 * A debug screen, run as a step of the field. It keeps two stacks: its own menus (push, getMenu),
 * which the cursor keys move in, confirm opens deeper and cancel closes again; and the screens
 * pushed over it (pushScreen), the top one taking the keys. args holds the pushed menus in which an
 * entry was chosen, and mode is 1 in the frame an entry was chosen.
 */
public class Screen implements GameStep {
	/** The screen opened last, whose size the scripts read. */
	public static Screen main;
	public final MenuList[] menus;
	/** The same menus, as the two-step screens reach them. */
	public final MenuList[] slots;
	public int depth;
	public final Screen[] screens;
	public int screenCount;
	/** The pushed menus an entry was chosen in, from the first pushed on. */
	public MenuList[] args = new MenuList[0];
	/** 1 in the frame an entry of a pushed menu was chosen, else 0. */
	public int mode;
	/** The frame the menus are drawn in. */
	public int frameStyle;
	public int delay;
	/** The state a screen goes to once it is done; -1 closes it on the next key. */
	public int nextState;
	/** True once the screen's last menu was closed. */
	public boolean closed;

	/**
	 * @param capacity how many menus, and how many pushed screens, it holds at most
	 */
	public Screen(int capacity) {
		this.menus = new MenuList[capacity];
		this.slots = this.menus;
		this.screens = new Screen[capacity];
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

	/** Replaces the menu on top, or opens the first. */
	public void setMenu(MenuList menu) {
		if (this.depth == 0) {
			this.push(menu);
		} else {
			this.menus[this.depth - 1] = menu;
		}
	}

	public MenuList getMenu() {
		return this.depth > 0 ? this.menus[this.depth - 1] : null;
	}

	/** Shows a screen over this one; it takes the keys until it closes. */
	public void pushScreen(Screen screen) {
		this.screens[this.screenCount++] = screen;
		main = screen;
	}

	/** True while a screen is shown over this one. */
	public boolean isTransitioning() {
		return this.screenCount > 0;
	}

	/**
	 * True when as many menus were chosen in as the pattern has elements and each non-null
	 * element is the label of the entry chosen in the menu at its place.
	 */
	public boolean matchesArgs(Object[] pattern) {
		if (pattern.length != this.args.length) {
			return false;
		}
		for (int i = 0; i < pattern.length; i++) {
			if (pattern[i] != null && (this.args[i] == null || !this.args[i].isSelected((String) pattern[i]))) {
				return false;
			}
		}
		return true;
	}

	public boolean matchesArgs(String label) {
		return this.matchesArgs(new Object[] { label });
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
			this.handleCommand(loop, InputState.instance);
			this.draw(loop.graphics);
		}
	}

	/**
	 * Gives the keys to the screen on top. On a pushed menu confirm chooses its entry (mode 1)
	 * and cancel closes it; a pushed screen closes once its last menu did.
	 */
	public void handleCommand(GameLoop loop, InputState input) {
		this.mode = 0;
		if (this.screenCount == 0) {
			this.handleInput(loop, input);
			return;
		}
		Screen top = this.screens[this.screenCount - 1];
		if (top instanceof MenuList) {
			MenuList menu = (MenuList) top;
			menu.handleInput(loop, input);
			if (input.isConfirmed()) {
				MenuList[] chosen = new MenuList[this.screenCount];
				System.arraycopy(this.args, 0, chosen, 0, Math.min(this.args.length, this.screenCount));
				chosen[this.screenCount - 1] = menu;
				this.args = chosen;
				this.mode = 1;
			} else if (input.isCancelled() || (menu.nextState == -1 && input.isAnyPressed())) {
				this.popScreen();
			}
		} else {
			top.handleInput(loop, input);
			top.onUpdate(loop, input);
			if (top.closed) {
				this.popScreen();
			}
		}
	}

	private void popScreen() {
		this.screens[--this.screenCount] = null;
		if (this.args.length > this.screenCount) {
			MenuList[] kept = new MenuList[this.screenCount];
			System.arraycopy(this.args, 0, kept, 0, this.screenCount);
			this.args = kept;
		}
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
