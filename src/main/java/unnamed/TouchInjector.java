package unnamed;

/**
 * Last touch point in panel coordinates, set by the keypad; -1, -1 when nothing is touched.
 */
public class TouchInjector {
	private static int x = -1;
	private static int y = -1;

	public static synchronized void setTouchPoint(int x, int y) {
		TouchInjector.x = x;
		TouchInjector.y = y;
	}

	public static synchronized int getX() {
		return x;
	}

	public static synchronized int getY() {
		return y;
	}
}
