package unnamed;

/**
 * The motion each emotion plays, read from the animation files' emotion table: one row per
 * emotion, its id in column 0 and the motion index in column 1.
 */
public class EmotionTable {
	public static EmotionTable instance;
	private final int[] ids;
	private final int[] motions;

	public EmotionTable(FileSource loader, String path) {
		CsvReader csv = new CsvReader(loader, path);
		ids = new int[csv.rowCount];
		motions = new int[csv.rowCount];
		int n = 0;
		while (csv.next()) {
			ids[n] = csv.getInt(0);
			motions[n] = csv.getInt(1);
			n++;
		}
	}

	/**
	 * The motion index of the emotion, or -1 for an emotion not in the table.
	 */
	public int motionOf(int emotionId) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == emotionId) {
				return motions[i];
			}
		}
		return -1;
	}
}
