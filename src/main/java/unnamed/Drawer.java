package unnamed;

/**
 * What the screen draws through on this platform; createDrawer makes it.
 */
public abstract class Drawer {
	/** Pauses drawing while the host is in the background. */
	public abstract void onPause();

	public abstract void onResume();
}
