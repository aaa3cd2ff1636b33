package unnamed;

/**
 * The chat and log line manager under the name GameMain and the script scene use; see
 * ChatManager.
 */
public class FocusManager extends ChatManager {
	/**
	 * Makes the manager the game logs to, with the channel names of the current messages.
	 */
	public static void init() {
		ChatManager.instance = new ChatManager();
		ChatManager.initChannelNames();
	}

	public static void queue(String[] lines, boolean first) {
		ChatManager.queueLines(lines, first);
	}
}
