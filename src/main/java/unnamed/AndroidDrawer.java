package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * The input of the system on Android: the game's OpenGL ES view with the virtual keypad above it,
 * held together as the content of the scene it is attached to.
 */
public class AndroidDrawer extends SceneBase2 {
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

	/** Shows the scene with this drawer's views as its content. */
	@Override
	public void attach(Scene scene) {
		scene.content = container;
		AndroidDojaSystem.getScreenSize().setSurface(scene);
	}

	/** Pauses drawing while the host is in the background. */
	public void onPause() {
		view.onPause();
	}

	public void onResume() {
		view.onResume();
	}
}
