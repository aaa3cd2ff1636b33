/*
 * Window showing a centred title label above a RatingList of text lines, forwarding input, line
 * edits, visibility, selection and alpha to the list. render draws the window first. It then
 * places the title at half the window's width right of position plus offset, 4 units down, and the
 * list 25 units in from the position. Those per-frame positions replace the one setPosition gives
 * the list.
 */
package unnamed;

public class StatusWindow extends WindowPanel {
	private RatingList textPanel;
	private TextLabel2 iconPanel;

	public StatusWindow() {
		this.textPanel = new RatingList();
		this.iconPanel = new TextLabel2();
		this.iconPanel.setAlignH(1);
		this.iconPanel.setAlignV(0);
	}

	@Override
	public int handleInput(EffectSlot input) {
		return this.textPanel.handleInput(input);
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		this.textPanel.setPosition(x - 50.0f, y - 50.0f);
	}

	public void setTextSize(int size) {
		this.textPanel.selectItem(size);
	}

	public void addLine(int index, String text, boolean highlight, int align) {
		this.textPanel.updateEntry(index, text, highlight, align);
	}

	public void setLineVisible(int index, boolean visible) {
		this.textPanel.setEntryFlag(index, visible);
	}

	public void setTitle(String title) {
		this.iconPanel.setText(title);
	}

	public void addText(String text, boolean highlight, int align) {
		this.textPanel.addEntry(text, highlight, align);
	}

	@Override
	protected void render(Widget2 g) {
		super.render(g);
		Vec32 pos = this.getPosition();
		Vec2 offset = this.getOffset();
		TextLabel2 textLabel = this.iconPanel;
		float n = this.getSize().x * 0.5f + (pos.x + offset.x);
		float n2 = pos.y;
		textLabel.setPosition(n, n2 + offset.y + 4.0f);
		this.iconPanel.draw(g);
		this.textPanel.setPosition(pos.x + 25.0f, pos.y + 25.0f, pos.z);
		this.textPanel.render(g);
	}

	@Override
	public void release() {
		// Clears the title layout and releases the list before the window releases itself.
		this.iconPanel.clearLayout();
		this.textPanel.release();
		super.release();
	}

	public void setLineSpacing(int spacing) {
		this.textPanel.setVisibleCount(spacing);
	}

	public int updateOffset() {
		return this.textPanel.updateOffset();
	}

	@Override
	public void setAlpha(int alpha) {
		super.setAlpha(alpha);
		this.textPanel.setAlpha(alpha);
		this.iconPanel.setAlpha(alpha);
	}

	/**
	 * Changes only the list's alpha, leaving the window and title unchanged.
	 */
	public void setAlpha2(int alpha) {
		this.textPanel.setAlpha(alpha);
	}
}
