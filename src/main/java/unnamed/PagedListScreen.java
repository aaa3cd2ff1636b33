/*
 * Runs a paged list screen with a dialog that stacks a title label, a button and a value label in
 * a vertical layout. layoutFields, reached through initFields, must run before show, hide,
 * setFirstText or setSecondText, because all of them use the fields it creates. Each page holds
 * ten rows: buildPageLabels sets one option per page, and addPageItems fills the list for a single
 * page.
 */
package unnamed;

public class PagedListScreen extends ArrowSelector {
    private ChoiceWindow  choiceWindow;
    private TextLabel 	  titleLabel;
    private TextLabel 	  valueLabel;
   
    public PagedListScreen() {
        this.scrollTop = 0;
        this.contentY  = TextUtil.scaleX(-14);
        this.arrowY    = TextUtil.scaleX(-14);
        this.arrowRight = TextUtil.scaleX(14);
        this.subOffsetY = TextUtil.scaleX(-16);
        this.setBounds(4, 4, 3, 0);
        this.drawEvenIfCovered = true;
        this.sizeFixed = true;
    }

    public void countItems() {
        super.show();
    }

    /**
     * Returns a one-item text row for every index.
     */
    protected LinearLayout2 createEmptyRow(int index) {
        return new LinearLayout2(new Object[]{"empty"}, null);
    }

    protected void layoutFields(String title, String value, int titleRows, int valueRows) {
        int line = Theme.defaultFont.getHeight();
        int line2 = Theme.getLineHeight();
        Button2 btn = new Button2(0, 0, TextUtil.scaleX(160), 0, Theme.OLIVE, 1);

        this.titleLabel = new TextLabel(title, titleRows * line2, line);
        this.titleLabel.align = 96;
        this.valueLabel = new TextLabel(value, valueRows * line2, line);
        this.valueLabel.align = 96;

        LinearLayout2 sub = new LinearLayout2(new Object[]{ this.valueLabel}, null);

        // The vertical layout centres its items, and gaps of 2 and 3 separate the three of them.
        this.choiceWindow = UiBuilder.newDialogWithListener(0, 0, new LinearLayout2(new Object[]{
            this.titleLabel, 
            btn, 
            sub
        }, new int[]{
            2, 
            3}, 1, 1), null);

        // The dialog starts disabled and hidden, and this screen's show and hide toggle it
        // together with the list.
        this.choiceWindow.enabled = false;
        this.choiceWindow.hidden = true;
        this.choiceWindow.setAlpha(224);
        this.addChild(this.choiceWindow);

        // Place the dialog above the list, or at the top of the screen with the list below it
        if (!GameLoop.instance.getLogger().isDisabled()) {
            // The list and the dialog are centred together on screen, and the dialog's bottom edge
            // sits subOffsetY from baseY.
            this.setPosition((Screen2.getWidth() - this.width) / 2, (Screen2.getHeight() - this.height + this.subOffsetY - this.choiceWindow.getHeight()) / 2 + this.choiceWindow.getHeight() - this.subOffsetY);
            this.choiceWindow.setPosition((Screen2.getWidth() - this.choiceWindow.getWidth()) / 2, this.baseY + this.subOffsetY - this.choiceWindow.getHeight());
        } else {
            this.choiceWindow.setPosition((Screen2.getWidth() - this.choiceWindow.getWidth()) / 2, 0);
            this.setPosition((Screen2.getWidth() - this.width) / 2, this.choiceWindow.getHeight() + TextUtil.scaleX(14));
        }

    }

    @Override
    public void show() {
        super.show();
        this.choiceWindow.show();
    }

    protected void setFirstText(String text) {
        this.titleLabel.setText(text);
    }

    protected void initFields(int titleRows, int valueRows) {
        this.layoutFields("", "", titleRows, valueRows);
    }

    protected void setSecondText(String text) {
        this.valueLabel.setText(text);
    }

    protected void addPageItems(int page, int total) {
        this.clearItems();
        // Example: page 2 with a total of 25 adds rows 20 to 24, and a page past the end adds
        // none.
        int index = page * 10;

        for(int end = Math.min(index + 10, total); index < end; ++index) {
            LinearLayout2 row = this.createEmptyRow(index);
            this.add((Object) row);
        }

    }

    /**
     * Rounds up: 25 items give 3 pages labelled 1/3, 2/3 and 3/3, while zero or a negative count
     * still gives the single page 1/1.
     */
    protected void buildPageLabels(int count) {
        int pages = 1;
        if (count > 0) {
            pages = (count - 1) / 10 + 1;
        }

        String[] pageLabels = new String[pages];

        for(int page = 0; page < pages; ++page) {
            pageLabels[page] = page + 1 + "/" + pages;
        }

        this.resetOptions(pageLabels);
    }

    @Override
    public void hide() {
        super.hide();
        this.choiceWindow.hide();
    }
}
