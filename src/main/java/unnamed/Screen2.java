package unnamed;

/**
 * The display: its size, taken from the device through ScreenMetrics, and the scene it shows
 * now, which the game's canvas or a dialog becomes when it is shown.
 */
public class Screen2 {
	private static Scene current;

	/**
	 * Shows the game's canvas: a renderer of the platform is made for it and puts its views up,
	 * and the keypad's touches and keys and the device's keys go to it.
	 */
	public static void attach(GameRenderer canvas) {
		Scene scene = new Scene(canvas);
		scene.renderer = DojaSystem.instance.createInput();
		scene.renderer.attach(scene);
		if (scene.renderer instanceof AndroidDrawer) {
			AndroidDrawer drawer = (AndroidDrawer) scene.renderer;
			((VirtualKeypadView) drawer.keypad).setListener(scene);
			drawer.keypad.setOnKeyListener(scene);
			drawer.view.setOnKeyListener(scene);
		}
		current = scene;
	}

	/**
	 * Shows a dialog; the platform shows it above the canvas until one of its buttons is pressed.
	 */
	public static void show(Dialog dialog) {
		Scene scene = new Scene(dialog);
		if (current != null) {
			scene.renderer = current.renderer;
		}
		current = scene;
		dialog.show();
	}

	/**
	 * The scene shown now, or null before anything is shown.
	 */
	public static Scene getInstance() {
		return current;
	}

	public static Scene current() {
		return current;
	}

	public static Scene get() {
		return current;
	}

	public static Scene instance() {
		return current;
	}

	public static Scene getScreen() {
		return current;
	}

	/** Width of the drawing area, which the settings may fix (DojaSystem palette). */
	public static int getWidth() {
		return AndroidDojaSystem.getScreenSize().getWidth();
	}

	public static int getHeight() {
		return AndroidDojaSystem.getScreenSize().getHeight();
	}

	public static int width() {
		return getWidth();
	}

	public static int height() {
		return getHeight();
	}

	public static int screenWidth() {
		return getWidth();
	}

	public static int screenHeight() {
		return getHeight();
	}

	public static int getScreenWidth() {
		return getWidth();
	}

	public static int getScreenHeight() {
		return getHeight();
	}

	public static float getAspect() {
		return AndroidDojaSystem.getScreenSize().getAspectRatio();
	}

	/**
	 * Room right of the game view (on the keypad side), in device pixels.
	 */
	public static int getRightMargin() {
		return AndroidDojaSystem.getScreenSize().getScreenHeight() - AndroidDojaSystem.getInstance().getClipRect().right;
	}

	/**
	 * Room below the game view, down to the bottom of the usable screen, in device pixels.
	 */
	public static int getBottomMargin() {
		return AndroidDojaSystem.getScreenSize().getUsableWidth() - AndroidDojaSystem.getInstance().getClipRect().bottom;
	}
}
