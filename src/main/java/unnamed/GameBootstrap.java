package unnamed;

import com.celes.app.AndroidBootActivity;

/**
 * What the login task needs from the activity that starts the game.
 */
public interface GameBootstrap {
	AndroidBootActivity getActivity();

	/**
	 * The URL scheme that brings the browser back to the game.
	 */
	String buildAppCallUrl();

	void handleError(int code, Exception e);
}
