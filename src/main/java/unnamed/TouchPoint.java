package unnamed;

/**
 * A point the screen is touched at, in panel coordinates, as the keypad reports it.
 */
public class TouchPoint {
	private static final TouchPoint[] NONE = new TouchPoint[0];
	public final int x;
	public final int y;
	/** True while the point is held down. */
	public final boolean pressed;

	public TouchPoint(int x, int y, boolean pressed) {
		this.x = x;
		this.y = y;
		this.pressed = pressed;
	}

	/**
	 * The points touched now: the keypad reports one, or none while nothing is touched.
	 */
	public static TouchPoint[] getAll() {
		int x = TouchInjector.getX();
		int y = TouchInjector.getY();
		if (x < 0 && y < 0) {
			return NONE;
		}
		return new TouchPoint[] { new TouchPoint(x, y, true) };
	}
}
