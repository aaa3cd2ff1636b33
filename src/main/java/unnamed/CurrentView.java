package unnamed;

/**
 * The camera view of the field; version counts its changes, and reset puts the camera back to
 * its default view.
 */
public class CurrentView {
	public static final CurrentView instance = new CurrentView();
	public int version;

	public void reset() {
		if (Camera.instance != null) {
			Camera.instance.reset();
		}
	}
}
