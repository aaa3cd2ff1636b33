package unnamed;

public class BounceSprite extends ActionWidget {
	// bounce direction 0..3, or -1 for none
	public int direction = -1;
	public int amplitude = 4;

	/**
	 * Empty hooks that SelectableButton overrides.
	 */
	public void setHitArea(int x, int y, int width, int height) {

	}

	public void updateTouch() {

	}
}
