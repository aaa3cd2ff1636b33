package unnamed;

/**
 * The animated cursor shown while a battle runs: it steps through its frames with the loop's
 * time.
 */
public class CursorView {
	public static final CursorView instance = new CursorView();
	/** Frames of the cursor and how long each shows, in ms. */
	private static final int FRAMES = 4;
	private static final int FRAME_MS = 100;

	public int currentCursorFrame() {
		return (GameLoop.tickCount / FRAME_MS) % FRAMES;
	}
}
