/*
 * Small confirm widget with one button. Each draw recomputes locked[0] from the player's pending
 * flags, then paints the background and the button. Over the button it paints a pulsing highlight
 * when the button is usable and selected, or a grey shadow when it is locked, and a text box
 * beneath. update plays a sound, fires event 1 and hides on confirm when unlocked, and hides and
 * fires event 4 on cancel. submitted makes sure the text box is revealed once per opening and
 * hidden when the widget closes.
 */
package unnamed;

public class TextInputMenu extends BaseScreen {
	private int selectedIndex;
	private Bitmap2 highlightLabel = null;
	private Bitmap2 shadowLabel = null;
	private Bitmap2 menuBackground = UiImages.iconSets[2][0];
	private String[][] labelTable;
	private String[] currentLabels;
	private boolean submitted;
	private Border[] buttons;
	public boolean[] locked;
	private ListStyle textBox;
	// ---- コンストラクター ----
	public TextInputMenu(BattleScreen listener) {
		labelTable = StringTable.getStrings(6);
		currentLabels = labelTable[0];
		super.width = Dimens.scale(0x31);
		super.height = Dimens.scale(0x14);
		buttons = new Border[3];
		Bitmap2 actionBtn = UiImages.iconSets[2][2];
		buttons[0] = new Border(actionBtn, 0, 0, 16, 16, 0, 0x20, 0x10, 0x10, 0x10, 0x80);
		locked = new boolean[] { false, false };
		// Tinted snapshots of the button let the cursor overlay match the button's shape exactly.
		highlightLabel = Dimens.snapshot(buttons[0], 0xfff45c);
		shadowLabel = Dimens.snapshot(buttons[0], 0x404040);
		textBox = new ListStyle(new TabRenderer());
		textBox.setMargins(0, 0, 0, 0);
		textBox.active = true;
		textBox.setText(currentLabels[0]);
		setTransitionTime(300);
	}
	// ---- 描画 ----
	private void drawSelection(Graphics g, Bitmap2 srcImage, int alpha) {
		// Blends the tinted snapshot over the selected button at the given alpha, then restores
		// normal blending.
		TintedGraphics tg = (TintedGraphics) g;
		int w = srcImage.getWidth();
		int h = srcImage.getHeight();
		tg.setBlend(1, 255 - alpha, alpha);
		// 色付きカーソル描画
		Dimens.drawScaledImage(tg, srcImage, buttons[selectedIndex].posX, buttons[selectedIndex].posY, w, h, 0, 0, w, h, w, h);
		tg.setBlend(0, 255, 0);
	}
	@Override
	protected void draw(Graphics g) {
		// The button is locked while either an action or a request is pending.
		if (!PlayerStatus.instance.actionPending && !PlayerStatus.instance.requestPending)
			locked[0] = false;
		else
			locked[0] = true;
		// background
		Dimens.drawScaledImage(g, menuBackground, super.posX, super.posY, Dimens.scale(0x20), Dimens.scale(0x14), 0, 0x76, 0x20, 0x14, 0x53, 0x8a);
		buttons[0].posX = super.posX + 2;
		buttons[0].posY = super.posY + 2;
		buttons[0].paint(g);
		// selectedIndex indexes both locked and buttons, so it must stay within the buttons that
		// exist.
		if (!locked[selectedIndex]) {
			if (isSelected() && getState() == 0) {
				long flashRate = 180L * (System.currentTimeMillis() % 1000L) / 1000L;
				drawSelection(g, highlightLabel, (int) (128F * MathUtil.sin(flashRate) + 64F));
			}
		} else
			drawSelection(g, shadowLabel, 64);
		if ((getState() == 0) || (getState() == 2)) {
			// Once the widget starts closing (state 2), the text box is hidden and submitted is
			// cleared so the next opening reveals it again.
			if ((getState() == 2) && (textBox.getState() != 2)) {
				textBox.hide();
				submitted = false;
			}
			textBox.setPosition(0, baseY + Dimens.scale(0x15));
			textBox.paint(g);
		}
	}
	// ---- アップデート ----
	@Override
	protected void update() {
		if (Input.instance.isConfirmPressed() && !locked[selectedIndex]) {
			Sound.instance.play("se_submit2");
			if (selectedIndex == 0)
				fireEvent(1, 0x0);
			hide();
		} else if (Input.instance.isCancelPressed()) {
			hide();
			fireEvent(4, 0x0);
		}
		// The text box is revealed once per opening; submitted stops the call from repeating every
		// frame.
		if ((getState() == 0) && !submitted && (getState() != 2)) {
			textBox.reveal();
			submitted = true;
		}
	}
	public void resetSelection() {
		if (isSelected())
			hide();
	}
	// ---- 破壊 ----
	@Override
	public void dispose() {
		// Each snapshot is released once and nulled, so a second dispose call skips it.
		if (highlightLabel != null) {
			highlightLabel.release();
			highlightLabel = null;
		}
		if (shadowLabel != null) {
			shadowLabel.release();
			shadowLabel = null;
		}
	}
}
