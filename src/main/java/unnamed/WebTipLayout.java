/*
 * A WindowPanel whose handleInput always returns 0; every other override just calls the
 * superclass.
 */
package unnamed;

public class WebTipLayout extends WindowPanel {

	@Override
	public int handleInput(EffectSlot slot) {
		return 0;
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
	}

	@Override
	protected void render(Widget2 container) {
		super.render(container);
	}

	@Override
	public void release() {
		super.release();
	}
}
