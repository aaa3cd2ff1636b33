package unnamed;

/**
 * Settings of the stage (refine) menu read from the game's ini.
 */
public class StageMenu {
	/** Nonzero when refining may go on after a result (ini key can_fefine_continue). */
	public static int refineContinue;
}
