package unnamed;

import android.app.Activity;

/**
 * A step of the game that shows a screen while it is active; holds the activity the screens
 * are shown in.
 */
public abstract class GameScreen extends ConditionalStep {
	/** The activity the game runs in. */
	public static Activity activity = AndroidDojaSystem.activity;
}
