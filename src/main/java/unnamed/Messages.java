package unnamed;

import java.io.ByteArrayInputStream;

/**
 * The game's message texts, loaded from the message file, and the quests that battles report to.
 */
public class Messages extends MessageLog {
	/** The quests, told the outcome of each battle. */
	public static final QuestManager instance = QuestManager.instance;

	/**
	 * Makes the texts of a message file (ui/txt/game_string.msg) the ones getMessage gives.
	 */
	public static void load(byte[] data) {
		StringTable table = new StringTable();
		table.readStrings(new ByteArrayInputStream(data));
		setLogger(table);
	}

	public static String get(int id) {
		return getMessage(id);
	}
}
