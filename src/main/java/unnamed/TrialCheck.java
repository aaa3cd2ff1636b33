package unnamed;

/**
 * The trial ticket of this install. Only a granted trial makes one, and the program grants none,
 * so without it trades cost their price and the full menus show.
 */
public class TrialCheck {
	private static TrialCheck instance;
	/** The arena tier the save recorded for the trial. */
	public int tier;

	private TrialCheck() {
	}

	public static boolean hasInstance() {
		return instance != null;
	}

	public static TrialCheck getInstance() {
		return instance;
	}

	/** True while a trial ticket is in force. */
	public static boolean isTrial() {
		return instance != null;
	}
}
