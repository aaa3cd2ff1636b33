package unnamed;

/**
 * Receives key and touch events (type 64 is a touch, its parameter packed by the keypad) and
 * offers the graphics it draws with.
 */
public interface KeyListener {
	void onKeyEvent(int type, int param);

	Graphics getGraphics();
}
