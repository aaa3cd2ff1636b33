package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * Android drawer: the game's OpenGL ES view with the virtual keypad above it, held together as
 * the content that ScreenMetrics.setSurface installs.
 */
public class AndroidDrawer extends Drawer {
	/** The drawer made last, whose views the host activity pauses and resumes. */
	public static AndroidDrawer current;
	public final GameView view;
	public final View keypad;
	public final GameContainer container;

	AndroidDrawer(Activity activity) {
		view = new GameView(activity);
		keypad = new VirtualKeypadView(activity);
		container = new GameContainer(view, keypad);
		// Web panels disable the keypad's input while they are shown.
		UiHooks.current = keypad;
		current = this;
	}

	@Override
	public void onPause() {
		view.onPause();
	}

	@Override
	public void onResume() {
		view.onResume();
	}
}
