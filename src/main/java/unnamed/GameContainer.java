package unnamed;

import android.view.View;

/**
 * The game view and the overlay (the virtual keypad) drawn above it.
 */
public class GameContainer {
	public final GameView view;
	public final View overlay;

	public GameContainer(GameView view, View overlay) {
		this.view = view;
		this.overlay = overlay;
	}
}
