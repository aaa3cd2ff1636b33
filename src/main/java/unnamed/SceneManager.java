package unnamed;

import java.util.Vector;

/**
 * The stack of modes the scene is in over the field, such as an open shop. Each push is paired
 * with a pop of the same mode. While a mode is up the field's periodic save (SaveData) is held
 * back, as a script holds it, since the mode's own requests go without it.
 */
public class SceneManager {
	public static final SceneManager instance = new SceneManager();
	private final Vector modes = new Vector();

	public void push(SceneMode mode) {
		modes.addElement(mode);
		TuusinManager.instance.hold(SaveData.INSTANCE);
	}

	/**
	 * Removes the last push of the mode; once no mode is left the save goes back into the send.
	 */
	public void pop(SceneMode mode) {
		int i = modes.lastIndexOf(mode);
		if (i >= 0) {
			modes.removeElementAt(i);
		}
		if (modes.isEmpty()) {
			TuusinManager.instance.release(SaveData.INSTANCE);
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
