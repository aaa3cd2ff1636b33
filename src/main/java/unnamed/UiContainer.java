package unnamed;

/**
 * Scrolling list window of the UI kit: a SelectionList with a header row, a description line
 * under it and optional touch arrows. insetLeft/Top/Right/Bottom widen the frame around the
 * list, footerHeight keeps room below it. A modal list dims the screen behind it. With pageable set, left and right fire event
 * 12 with -1 or 1 to turn pages.
 */
public class UiContainer extends SelectionList {
    public int footerHeight;
    public int insetLeft;
    public int insetTop;
    public int insetRight;
    public int insetBottom;
    public boolean pageable;
    /**
     * The header row above the list.
     */
    protected Component listView;

    /**
     * count rows visible, contentWidth wide, framed by renderer. Its dialogs open as its children:
     * it stays drawn under them, so a paint that polls goes on.
     */
    public void setupList(int count, int contentWidth, Placement renderer, Component header, int titleField) {
        this.setupWithListener(count, contentWidth, renderer, header, titleField);
        this.drawEvenIfCovered = true;
    }

    /**
     * Lays the header items out in a row above the list.
     */
    public void setHeaderItems(Object[] items) {
        this.listView = new LinearLayout2(items, new int[0], 0, 1);
        this.listView.active = true;
        this.setHeader(this.listView);
    }

    /**
     * Centres the list with its header, footer and insets on the screen.
     */
    public void applyLayout() {
        int headerHeight = this.listView != null ? this.listView.getHeight() : 0;
        int fullWidth = this.width - this.insetLeft + this.insetRight;
        int fullHeight = headerHeight + this.height + this.footerHeight - this.insetTop + this.insetBottom;
        this.setPosition((Screen2.getWidth() - fullWidth) / 2 - this.insetLeft, (Screen2.getHeight() - fullHeight) / 2 - this.insetTop + headerHeight);
    }

    /**
     * Appends a row.
     */
    public void addItem(Object item) {
        this.insert(item, this.itemCount);
    }

    public void setSelectedIndex(int index) {
        this.cursor = index;
        this.onCursorChanged();
    }

    public int getSelectedIndex() {
        return this.getCursorIndex();
    }

    public Object getSelectedItem() {
        return this.getCursorItem();
    }

    /**
     * Shows text on the description line; null empties it.
     */
    public void setDescription(String text) {
        if (this.tooltip == null) {
            this.tooltip = new ListStyle(38, 2);
        }
        this.tooltip.setText(text == null ? "" : text, true);
    }

    /**
     * The UI kit's lists tell the end of their opening as event 6 (ActionWidget's 11).
     */
    @Override
    protected void notifyListeners(int event, int index) {
        super.notifyListeners(event == 11 ? 6 : event, index);
    }

    @Override
    protected void handleInput() {
        int page = this.pageable ? InputState.instance.getScrollX() : 0;
        if (page != 0) {
            this.notifyListeners(12, page < 0 ? -1 : 1);
        } else {
            super.handleInput();
        }
    }

    @Override
    protected void draw(Graphics g) {
        this.paint(g);
    }

    /**
     * Draws the list; a modal one dims the screen first.
     */
    @Override
    protected void paint(Graphics g) {
        super.draw(g);
    }
}
