package unnamed;

import java.util.Vector;

/**
 * The stack of modes the scene is in over the field, such as an open shop. Each push is paired
 * with a pop of the same mode.
 */
public class SceneManager {
	public static final SceneManager instance = new SceneManager();
	private final Vector modes = new Vector();

	public void push(SceneMode mode) {
		modes.addElement(mode);
	}

	/**
	 * Removes the last push of the mode.
	 */
	public void pop(SceneMode mode) {
		int i = modes.lastIndexOf(mode);
		if (i >= 0) {
			modes.removeElementAt(i);
		}
	}

	/** Leaves every mode. */
	public void reset() {
		modes.removeAllElements();
	}

	/** The mode entered last, or null over the plain field. */
	public SceneMode current() {
		return modes.isEmpty() ? null : (SceneMode) modes.lastElement();
	}
}
