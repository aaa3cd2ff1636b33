package unnamed;

/**
 * Row of icon tabs with the caption of the tab under the cursor below it. Moving the cursor
 * fires event 2, submit fires 1 with the tab index and cancel fires 4; getValue then holds the
 * submitted index, or cancelValue after a cancel. labels are the help texts of the tabs.
 */
public class ToolBar extends ActionWidget {
    private Border[] icons;
    private Border[] captions;
    private String[] labels;
    private int cancelValue;
    private int cursor;
    private int value;
    private int gap;

    public ToolBar(Border[] icons, int cancelValue, Border[] captions, String[] labels) {
        this.icons = icons;
        this.captions = captions;
        this.labels = labels;
        this.cancelValue = cancelValue;
        this.gap = TextUtil.scaleX(2);
        int rowWidth = 0;
        int iconHeight = 0;
        for (int i = 0; i < icons.length; i++) {
            rowWidth += icons[i].getWidth() + (i > 0 ? this.gap : 0);
            iconHeight = Math.max(iconHeight, icons[i].getHeight());
        }
        int captionHeight = 0;
        for (int i = 0; i < captions.length; i++) {
            captionHeight = Math.max(captionHeight, captions[i].getHeight());
        }
        this.width = rowWidth;
        this.height = iconHeight + this.gap + captionHeight;
        this.setDuration(300);
        this.setInsets(5, 0, 5, 0);
        this.select(0);
    }

    /**
     * The icon of tab index.
     */
    public Border getBounds(int index) {
        return this.icons[index];
    }

    public int getValue() {
        return this.value;
    }

    public void select(int index) {
        this.cursor = index;
        this.value = index;
    }

    @Override
    protected void draw(Graphics g) {
        int alpha = this.fadeAlpha(255);
        int x = this.posX;
        int iconHeight = 0;
        for (int i = 0; i < this.icons.length; i++) {
            Border icon = this.icons[i];
            icon.posX = x;
            icon.posY = this.posY;
            // Tabs other than the cursor are drawn at half strength.
            icon.setAlpha(i == this.cursor ? alpha : alpha / 2);
            icon.render(g);
            if (i == this.cursor && this.cursor < this.captions.length) {
                Border caption = this.captions[i];
                caption.posX = x + (icon.getWidth() - caption.getWidth()) / 2;
                caption.posY = this.posY + icon.getHeight() + this.gap;
                caption.setAlpha(alpha);
                caption.render(g);
            }
            iconHeight = Math.max(iconHeight, icon.getHeight());
            x += icon.getWidth() + this.gap;
        }
    }

    @Override
    protected void handleInput() {
        // The tabs stand in a row.
        int move = InputState.instance.getHorizontal();
        if (move != 0) {
            // The cursor wraps at both ends.
            this.cursor = (this.cursor + move % this.icons.length + this.icons.length) % this.icons.length;
            SoundManager.instance.play("se_cursor2");
            if (this.labels != null && this.cursor < this.labels.length) {
                HelpBar.instance.setLine(0, this.labels[this.cursor]);
            }
            this.notifyListeners(2, this.cursor);
        } else if (InputState.instance.isCancelPressed()) {
            SoundManager.instance.play("se_cancel2");
            this.value = this.cancelValue;
            this.notifyListeners(4, this.value);
        } else if (InputState.instance.isSubmitPressed()) {
            SoundManager.instance.play("se_submit2");
            this.value = this.cursor;
            this.notifyListeners(1, this.value);
        }
    }
}
