package unnamed;

/**
 * Plays the emotions the player's action slots start, with the motions of EmotionTable.
 */
public class EncounterManager {
	public static final EncounterManager instance = new EncounterManager();
	/** The motion the unit stands in when no emotion plays. */
	private static final int IDLE_MOTION = 1;

	/**
	 * Ends the emotion the unit plays, back to standing.
	 */
	public void clear(Creature unit) {
		if (unit != null && unit.getMotionIndex() != IDLE_MOTION) {
			unit.setMotionIndex(IDLE_MOTION);
		}
	}

	/**
	 * Plays the emotion on the unit; one the table lacks plays nothing.
	 */
	public void start(int emotionId, Creature unit) {
		if (unit == null || EmotionTable.instance == null) {
			return;
		}
		int motion = EmotionTable.instance.motionOf(emotionId);
		if (motion >= 0) {
			unit.setMotionIndex(motion);
		}
	}
}
