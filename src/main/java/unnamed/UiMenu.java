package unnamed;

/**
 * Strip of icon buttons with a caption, the UI kit's context menu. The buttons sit side by side
 * (layoutMode 0) or stacked, each with its label icon; the cursor moves over them and a choice
 * fires event 1 with the button's index, cancel event 4. owner is the window dialogs of the menu
 * are opened in.
 */
public class UiMenu extends ActionWidget {
    /**
     * Highlight over the button under the cursor.
     */
    public static class Cursor {
        public boolean visible = true;
    }

    public final Cursor cursor = new Cursor();
    public int layoutMode;
    public DialogOwner owner = this;
    private LayoutBounds[] buttons;
    private LayoutBounds[] icons;
    private String[] labels;
    private int selectedIndex;
    private int defaultIndex;

    /**
     * Sets the buttons, their label icons and the texts; defaultIndex is taken on cancel.
     */
    public void setItems(LayoutBounds[] buttons, int defaultIndex, LayoutBounds[] icons, String[] labels) {
        this.buttons = buttons;
        this.icons = icons;
        this.labels = labels;
        this.defaultIndex = defaultIndex;
        this.selectedIndex = Math.max(0, defaultIndex);
        this.layout();
    }

    public void layout() {
        int w = 0;
        int h = 0;
        for (int i = 0; i < this.buttons.length; i++) {
            if (this.layoutMode == 0) {
                w += this.buttons[i].getWidth();
                h = Math.max(h, this.buttons[i].getHeight());
            } else {
                w = Math.max(w, this.buttons[i].getWidth());
                h += this.buttons[i].getHeight();
            }
        }
        this.width = w;
        this.height = h;
    }

    public void setFadeDuration(int ms) {
        this.setTransitionTime(ms);
    }

    public void select(int index) {
        if (this.buttons != null && index >= 0 && index < this.buttons.length) {
            this.selectedIndex = index;
        }
    }

    /**
     * Closes the menu and every window opened in it.
     */
    public void closeAll() {
        for (int i = this.getChildCount() - 1; i >= 0; i--) {
            Object child = this.getChild(i);
            if (child instanceof ActionWidget) {
                ((ActionWidget) child).close();
            }
        }
        this.close();
    }

    @Override
    protected void paint(Graphics g) {
        if (this.buttons == null) {
            return;
        }
        int alpha = this.fadeAlpha(255);
        int x = this.posX;
        int y = this.posY;
        for (int i = 0; i < this.buttons.length; i++) {
            LayoutBounds button = this.buttons[i];
            button.posX = x;
            button.posY = y;
            button.setAlpha(i == this.selectedIndex && this.cursor.visible ? alpha : alpha * 3 / 4);
            button.render(g);
            if (this.icons != null && i < this.icons.length) {
                LayoutBounds icon = this.icons[i];
                icon.posX = x + (button.getWidth() - icon.getWidth()) / 2;
                icon.posY = y + (button.getHeight() - icon.getHeight()) / 2;
                icon.setAlpha(alpha);
                icon.render(g);
            }
            if (this.layoutMode == 0) {
                x += button.getWidth();
            } else {
                y += button.getHeight();
            }
        }
    }

    @Override
    protected void handleInput() {
        int move = this.layoutMode == 0 ? InputState.instance.getHorizontal() : InputState.instance.getVertical();
        if (move != 0 && this.buttons.length > 0) {
            this.selectedIndex = ((this.selectedIndex + move) % this.buttons.length + this.buttons.length) % this.buttons.length;
            SoundManager.instance.play("se_cursor2");
            if (this.labels != null && this.selectedIndex < this.labels.length) {
                UiUtil.showHint(this.labels[this.selectedIndex], "");
            }
            this.fireEvent(2, this.selectedIndex);
        } else if (InputState.instance.isCancelPressed()) {
            SoundManager.instance.play("se_cancel2");
            this.selectedIndex = Math.max(0, this.defaultIndex);
            this.fireEvent(4, 0);
            this.close();
        } else if (InputState.instance.isSubmitPressed()) {
            SoundManager.instance.play("se_submit2");
            this.fireEvent(1, this.selectedIndex);
        }
    }
}
