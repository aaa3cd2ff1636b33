package unnamed;

/**
 * Message dialog of the UI kit: lines of text over a row of buttons. buttonMode 0 has an OK
 * button, 1 OK and Cancel, 2 Yes and No; showConfirm and showCancel tell which of the two are
 * drawn. A choice fires event 1 with the tag as value (getSelectedIndex is 0 for the confirm
 * button), cancel fires event 4; both close the dialog, which then fires event 5. A persistent
 * dialog takes no input and closes only when the code closes it.
 */
public class UiDialog extends UiWindow {
    public int tag;
    public boolean showConfirm;
    public boolean showCancel;
    public boolean persistent;
    private final int buttonMode;
    private String[] lines = new String[0];
    private int selectedIndex;

    public UiDialog(int buttonMode) {
        this.buttonMode = buttonMode;
        this.showConfirm = true;
        this.showCancel = buttonMode != 0;
        this.modal = true;
        this.setFadeDuration(200);
    }

    public UiDialog(int buttonMode, String message) {
        this(buttonMode);
        this.setMessage(new String[]{message});
    }

    /**
     * Sets the lines shown and sizes the dialog to them, centred on the screen.
     */
    public void setMessage(String[] lines) {
        this.lines = lines;
        int w = UiUtil.scale(120);
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, UiStyle.font.stringWidth(lines[i]));
        }
        this.width = w + UiUtil.scale(16);
        this.height = (lines.length + 1) * this.lineHeight() + UiUtil.scale(20);
        this.applyLayout();
    }

    /**
     * The button chosen last: 0 confirm, 1 cancel.
     */
    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    @Override
    public void show() {
        this.selectedIndex = 0;
        super.show();
    }

    private int lineHeight() {
        return UiStyle.font.getHeight() + UiUtil.scale(2);
    }

    private String buttonLabel(int index) {
        if (this.buttonMode == 2) {
            return LocalizedStrings.getString(index == 0 ? 28 : 29);
        }
        return LocalizedStrings.getString(index == 0 ? 27 : 30);
    }

    @Override
    protected void paint(Graphics g) {
        super.paint(g);
        int alpha = this.fadeAlpha(255);
        int line = this.lineHeight();
        int y = this.contentTop + UiUtil.scale(8) + UiStyle.font.getAscent();
        g.setColor(UiStyle.textColor(alpha));
        for (int i = 0; i < this.lines.length; i++) {
            g.drawString(this.lines[i], this.posX + (this.width - UiStyle.font.stringWidth(this.lines[i])) / 2, y);
            y += line;
        }
        if (this.persistent) {
            return;
        }
        // The buttons share the bottom row, the one under the cursor in the accent colour.
        y += UiUtil.scale(4);
        int shown = (this.showConfirm ? 1 : 0) + (this.showCancel ? 1 : 0);
        int slot = 0;
        for (int i = 0; i < 2; i++) {
            if (i == 0 ? !this.showConfirm : !this.showCancel) {
                continue;
            }
            String label = this.buttonLabel(i);
            int x = this.posX + this.width * (2 * slot + 1) / (2 * shown) - UiStyle.font.stringWidth(label) / 2;
            g.setColor(i == this.selectedIndex ? UiStyle.accentColor(alpha) : UiStyle.textColor(alpha));
            g.drawString(label, x, y);
            slot++;
        }
    }

    @Override
    protected void handleInput() {
        if (this.persistent) {
            return;
        }
        int move = InputState.instance.getHorizontal();
        if (move != 0 && this.showConfirm && this.showCancel) {
            this.selectedIndex = 1 - this.selectedIndex;
            SoundManager.instance.play("se_cursor2");
        } else if (InputState.instance.isCancelPressed()) {
            SoundManager.instance.play("se_cancel2");
            this.selectedIndex = 1;
            this.fireEvent(4, this.tag);
            this.close();
        } else if (InputState.instance.isSubmitPressed()) {
            SoundManager.instance.play("se_submit2");
            if (!this.showConfirm) {
                this.selectedIndex = 1;
            }
            this.fireEvent(1, this.tag);
            this.close();
        }
    }
}
