package unnamed;

/**
 * The key listener the loop's own dialogs wait with: it passes events to the scene the display
 * shows and draws with its graphics.
 */
public class CursorStyle implements KeyListener {
	public static final CursorStyle instance = new CursorStyle();

	@Override
	public void onKeyEvent(int type, int param) {
		Scene scene = Screen2.getInstance();
		if (scene != null) {
			scene.onKeyEvent(type, param);
		}
	}

	@Override
	public Graphics getGraphics() {
		Scene scene = Screen2.getInstance();
		return scene != null ? scene.getGraphics() : GameLoop.instance.graphics;
	}
}
