/*
 * Camera2 with an enabled flag that starts true and an empty per-frame hook taking a Widget2.
 */
package unnamed;

public class Actor2 extends Camera2 {

	private boolean enabled = true;

	public Actor2() {
	}

	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	public void onFrame(Widget2 widget) {
	}

	public boolean isEnabled() {
		return enabled;
	}
}
