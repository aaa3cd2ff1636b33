/*
 * Shows a framed caption, a value, an optional negated cost and two plus/minus buttons, and turns
 * button input into results. A button result of 1 is reported as 1 at once and then as 100 plus
 * that button's index after a short timer. init must run before handleInput, render or release,
 * because it creates the buttons.
 */
package unnamed;

public class ChoicePanel extends Widget {
	private PlusMinusButton[] buttons;
	private int value;
	private int offset2;
	private boolean visible;
	private PlusMinusFrame frame;
	private int pendingResult;

	private int pendingTimer;

	public ChoicePanel(String caption) {
		value = 0;
		visible = true;
		frame = new PlusMinusFrame();
		offset2 = 0;

		frame.init();
		frame.setCaption(caption);

		pendingResult = 0;
		pendingTimer = 0;
	}

	@Override
	public int handleInput(EffectSlot slot) {
		int result = 1;

		// deliver a delayed result once its timer runs out
		if (pendingResult != 0) {
			// While a result is pending, each call returns 1 and counts down. With frame rate 2, a
			// timer of 6 goes 4, 2, 0, -2, so the fourth call returns 100 + i.
			pendingTimer -= GameLoop.getFrameRate();

			if (pendingTimer < 0) {
				result     = pendingResult;
				pendingResult = 0;
				pendingTimer     = 0;
			}

			return result;
		}

		// feed input to buttons
		for (int i = 0; i < buttons.length; i++) {
			PlusMinusButton btn = buttons[i];
			// send input to current button
			result = btn.handleInput(slot);
			// if a result is provided, update the button's visual state
			// and return the result immediately
			if (result != 0) {				
				// only reset the button state if it's not in a special state
				if (!btn.updateOffset()) {
					int wanted = 1;
					// Result 3 puts the button on row 0; any other result puts it on row 1.
					if (result == 3) {
						wanted = 0;
					}
					btn.setRow(wanted);
				}
				// generate result value encoding button index
				if (result == 1) {
					pendingResult = 100 + i;
					pendingTimer = 6;
				} else if (result == 2 && slot.expired) {
					return 100 + i;
				}
				return result;
			}
		}
		return 0;
	}

	@Override
	public void init() {
		super.init();
		setPosition(210, 40);

		// Button 0 shows column 0 and button 1 shows column 1 of the button sheet.
		final int[] ids = new int[] {
				0, 1
		};
		buttons = new PlusMinusButton[ids.length];
		for (int i = 0; i < buttons.length; i++) {
			int targetRow = ids[i];
			PlusMinusButton next = new PlusMinusButton();
			next.init();
			next.setAlignX(1);
			next.setAlignY(1);
			next.setColumn(targetRow);
			buttons[i] = next;
		}
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		frame.setPosition(x, y);
	}

	public void setValue(int v) {
		value = v;
	}

	public void setButtonState(int index, int stage) {
		buttons[index].setRow(stage);
	}

	@Override
	protected void render(Widget2 gfx) {
		Vec32 pos = getPosition();
		Vec2 size = getSize();
		
		int clampVal = 10;
		// Frame, numbers and buttons are laid out from the position inset by 10, and the buttons
		// sit 40 and 120 left of the inset right edge.
		int x0 = (int)(pos.x + (clampVal));
		int y0 = (int)(pos.y + (clampVal));

		frame.setPosition(x0, y0, 0);
		frame.draw(gfx);

		if (visible) {
			DigitRenderer.drawNumberFlagged(
					-offset2, x0 + 60, y0 + 40, 1, 1, true, (Graphics) gfx
					);
		}

		int lx = (int) (x0 + size.x);
		DigitRenderer.drawNumberDefault(
				value, lx-80, y0 + 22, 4, 7, (Graphics) gfx
				);

		buttons[0].setPosition(lx-40,  y0 + 12, 0);
		buttons[1].setPosition(lx-120, y0 + 12, 0);

		for (int i = 0; i < buttons.length; i++) {
			buttons[i].draw(gfx);
		}
	}

	public void setVisible(boolean v) {
		visible = v;
	}
	
	@Override
	public void release() {
		for (int i = 0; i < buttons.length; i++) {
			PlusMinusButton btn = buttons[i];
			btn.release();
			buttons[i] = null;
		}

		frame.release();

		super.release();
	}

	public void setCost(int status) {
		this.offset2 = status;
	}

	@Override
	public void setAlpha(int nextAlpha) {
		frame.setAlpha(nextAlpha);
		for (int i = 0; i < buttons.length; i++) {
			PlusMinusButton btn = buttons[i];
			btn.setAlpha(nextAlpha);
		}
	}
}
