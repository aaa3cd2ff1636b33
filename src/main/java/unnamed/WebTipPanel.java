/*
 * Shows a tip panel made of two child widgets in a two-slot ChildList: a WebTipLayout marking the
 * text area and an Icon505Widget whose input closes the panel. show sends request 17 with the text
 * and the inner text rectangle, and hide sends request 18. Each draw first polls input, then
 * renders the children.
 */
package unnamed;

public class WebTipPanel extends ComponentContainer {
	private static int ROTATION_SLOT = 0;
	private static int OFFSET_SLOT = 1;
	int left;
	int top;
	int width3;
	int height3;
	String text;
	int textOffsetX;
	int textOffsetY;
	private ChildList renderer2;
	final int padX;
	final int padY;

	public WebTipPanel(int id, String text, int left, int top, int width, int height) {
		this.padX = -32;
		this.padY = 16;
		this.initialize(id, text, left, top, width, height);
	}
	/* Lays out the text area and stores its inner offsets. */
	private void updateTextTransform() {
		WebTipLayout rotator = new WebTipLayout();
		rotator.onInputEnd();
		rotator.setPosition(left, top, 0.0f);
		rotator.setPosition(width3, height3);
		float[] metrics = rotator.getBorderSizes();
		textOffsetX = (int)metrics[2];
		textOffsetY = (int)metrics[0];
		renderer2.add(ROTATION_SLOT, rotator);
	}
	/* Places the widget that hides the panel near its top right corner. */
	private void updateOffsetTransform() {
		Icon505Widget widget = new Icon505Widget();
		widget.onInputEnd();
		widget.setPosition(left + width3 - 32, top - 16, 0.0f);
		renderer2.add(OFFSET_SLOT, widget);
	}



	/**
	 * Stores the bounds first, because both child builders read them; a fresh ChildList replaces
	 * any earlier one.
	 */
	public void initialize(int id, String text, int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width3 = width;
		this.height3 = height;
		this.text = text;
		this.renderer2 = new ChildList();
		this.renderer2.setCapacity(2);
		this.renderer2.setVisible(true);
		this.updateTextTransform();
		this.updateOffsetTransform();
	}

	@Override
	public void show() {
		super.show();

		// The text rectangle is the outer one inset by the layout's borders on each side; for
		// example, left 10, width 100 and textOffsetX 4 give x 14 and width 92.
		RequestQueue.getInstance().send(17, new String[] { this.text, "" + (this.left + this.textOffsetX), "" + (this.top + this.textOffsetY), "" + (this.width3 - this.textOffsetX * 2), "" + (this.height3 - this.textOffsetY * 2) });
	}

	@Override
	protected void draw(Graphics g) {
		this.handleInput();
		this.drawRenderer(g);
	}

	public void handleInput() {
		Widget widget = renderer2.getEntry(OFFSET_SLOT).widget;
		EffectSlot[] slots = EffectSlot.getSlots();
		// Only the first input slot is checked, and a result of 1 from the close widget hides the
		// panel.
		for (int i = 0; i < 1; ++i) {
			int result = widget.handleInput(slots[i]);
			if (result != 0 && result == 1) {
				this.hide();
			}
		}
		if (InputState.instance.isBackPressed()) {
			this.hide();
		}
	}

	public void drawRenderer(Graphics g) {
		renderer2.render(g);
	}

	@Override
	public void refresh() {
		System.out.println("Webtips:onDispose");
		// Releases both child widgets before the base refresh.
		renderer2.releaseAll();
		super.refresh();
	}

	@Override
	public void hide() {
		// Request 18 is sent and key 1000 consumed before the base hide runs.
		RequestQueue.getInstance().send(18, new String[] { "0" });
		InputState.instance.consumeKey(1000, false);
		super.hide();
	}
}
