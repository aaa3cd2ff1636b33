package unnamed;

/**
 * A text entry a script waits for: opened by begin, done once the player answered.
 */
public class InputWait extends TextInput {
	/** True once the entry has been opened. */
	public volatile boolean opened;

	/**
	 * Opens the platform's text entry for the input mode, taking at most maxLength characters.
	 */
	public void begin(int mode, int maxLength) {
		open(mode, maxLength);
		opened = true;
	}
}
