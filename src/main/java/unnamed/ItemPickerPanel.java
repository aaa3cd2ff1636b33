/*
 * Shows a ShopData result set as a paged list popup with a header dialog above it. countItems
 * shows the panel, opens a locked loading dialog and starts requestSync. draw polls the returned
 * task each frame and draws the list only after it is ready. On success with more than one entry,
 * setResults fills the header, builds page labels and loads page 0; other outcomes open an error
 * dialog whose close event hides the panel. Tab changes reload rows through loadPage, and the
 * selected accessors map the cursor row back to its entry index.
 */
package unnamed;

// Paged list popup filled from ShopData, ten rows per page.
public class ItemPickerPanel extends ArrowSelector implements MenuListener {

    /**
     * Filled by requestSync or by setResults; every row and accessor indexes its parallel entry
     * arrays.
     */
    private ShopData results;
    private ChoiceWindow loadingMenu;
    private ChoiceWindow errorMenu;
    private CallRecord loadTask;
    private boolean listReady;

    private int rowHeight = Theme.defaultFont.getHeight();
    private int charWidth = Theme.getLineHeight();

    private String[][] labels = ViewStrings.getStrings(12);

    private TextLabel summaryLabel;
    private TextLabel valueLabel;
    private ChoiceWindow pager;

    public ItemPickerPanel() {
        ScrollBar scrollBar = new ScrollBar(TextUtil.scaleX(16), TextUtil.scaleX(0));
        scrollBar.setBounds(TextUtil.scaleX(19), TextUtil.scaleX(4), TextUtil.scaleX(12), TextUtil.scaleX(16));
        TextLabel label1 = new TextLabel(labels[2][0], charWidth * 13, rowHeight);
        TextLabel label2 = new TextLabel(labels[2][1], charWidth * 12, rowHeight);
        TextLabel label3 = new TextLabel(labels[2][2], charWidth * 10, rowHeight);
        label3.align = 96;
        LinearLayout2 layout1 = new LinearLayout2(new Object[]{ label1, label2, label3 }, null);
        super.setupWithListener(10, TextUtil.scaleX(210), scrollBar, layout1, 0);
        addListener(this);
        cursorStyle = 0;
        contentY = TextUtil.scaleX(-14);
        arrowY = TextUtil.scaleX(-14);
        arrowRight = TextUtil.scaleX(14);
        subOffsetY = TextUtil.scaleX(-16);
        setBounds(4, 4, 3, 0);
        drawEvenIfCovered = true;
        animated = true;
        Button2 button = new Button2(0, 0, TextUtil.scaleX(160), 0, Theme.OLIVE, 1);
        summaryLabel = new TextLabel("", charWidth * 14, rowHeight);
        summaryLabel.align = 96;
        valueLabel = new TextLabel("", charWidth * 10, rowHeight);
        LinearLayout2 rowA = new LinearLayout2(new Object[]{ summaryLabel }, null);
        LinearLayout2 rowB = new LinearLayout2(new Object[]{ labels[1][0], valueLabel }, null);
        pager = UiBuilder.newDialogWithListener(0, 0,
                new LinearLayout2(new Object[]{ rowA, button, rowB }, new int[]{
                    TextUtil.scaleX(2), TextUtil.scaleX(3)
                }, 1, 1), null);
        pager.enabled = false;
        pager.hidden = true;
        pager.setAlpha(224);
        addChild(pager);
        // The list and the header dialog are centered together on screen; when the logger is
        // enabled the header sits at the top instead, with the list just below it.
        if (!GameLoop.instance.getLogger().isEnabled()) {
            setPosition((Screen2.screenWidth() - width) / 2, (Screen2.screenHeight() - height + subOffsetY - pager.getHeight()) / 2 + pager.getHeight() - subOffsetY);
            pager.setPosition((Screen2.screenWidth() - pager.getWidth()) / 2, y + subOffsetY - pager.getHeight());
        } else {
            pager.setPosition((Screen2.screenWidth() - width) / 2, 0);
            setPosition((Screen2.screenWidth() - width) / 2, pager.getHeight() + TextUtil.scaleX(14));
        }
    }

    private void loadPage(int page) {
        clearItems();
        // Page p covers entries 10p up to but not including 10p + 10, cut at entryCount; with 23
        // entries page 2 shows indices 20 to 22.
        int index = page * 10;
        int limit = index + 10;
        if (limit > results.entryCount) {
            limit = results.entryCount;
        }
        while (index < limit) {
            TextLabel label1 = new TextLabel(results.entryNames[index], charWidth * 12, rowHeight);
            TextLabel label2 = new TextLabel(GameConfig.instance.jobDescs[results.entryKinds[index]], charWidth * 4, rowHeight);
            TextLabel label3 = new TextLabel(Messages.getMessage(460), charWidth * 2, rowHeight);
            TextLabel label4 = new TextLabel(String.valueOf(results.entryLevels[index]), charWidth * 3, rowHeight);
            label4.align = 4;
            String desc = results.entryTexts[index];
            // A null or empty text shows the labels[3][0] placeholder; selectedDescription returns
            // null for the same cases.
            if (desc == null || desc.equals("")) {
                desc = labels[3][0];
            }
            TextLabel label5 = new TextLabel(desc, charWidth * 14, rowHeight);
            label5.align = 96;
            LinearLayout2 row = new LinearLayout2(new Object[]{ label1, label2, label3, label4, label5 }, null);
            // Keeps the absolute entry index so that the selected accessors can find it from any
            // page.
            row.userData = new Integer(index);
            add((Object) row);
            index++;
        }
    }

    public void countItems() {
        super.show();
        results = new ShopData();
        loadingMenu = UiBuilder.newDialog(0, 0, labels[0][0], this, this);
        loadingMenu.inputLocked = true;
        loadingMenu.animated = true;
        TuusinManager.instance.reset();
        loadTask = results.requestSync();
    }

    // MenuListener callback.
    @Override
    public void onChange(Component caller, int event, int code) {
        if (caller == this) {
            if (event == 10) {
                loadPage(fitToScreen());
            }
        } else if (caller == errorMenu && event == 5) {
            hide();
        }
    }

    public void setResults(ShopData data) {
        results = data;
        summaryLabel.setText(results.name);
        for (int i = 0; i < results.entryCount; i++) {
            // The value label shows the name of the first entry whose id equals code; if none
            // matches, it keeps its text.
            if (results.entryIds[i] == results.code) {
                valueLabel.setText(results.entryNames[i]);
                break;
            }
        }
        pager.refresh();
        int pages;
        if (results.entryCount > 0) {
            // Rounds up to whole pages, for example 23 entries give (22 / 10) + 1 = 3 pages and
            // labels "1/3" to "3/3"; an empty result still gets one page.
            pages = (results.entryCount - 1) / 10 + 1;
        } else {
            pages = 1;
        }
        String[] pageLabels = new String[pages];
        for (int i = 0; i < pages; i++) {
            pageLabels[i] = i + 1 + "/" + pages;
        }
        resetOptions(pageLabels);
        loadPage(0);
        super.show();
        listReady = true;
    }

    @Override
    protected void draw(Graphics sb1) {
        if (loadTask != null) {
            if (loadTask.isDone()) {
                int code = loadTask.getResult();
                loadTask = null;
                loadingMenu.hide();
                if (code == 0) {
                    // One entry or none counts as a failure and opens the labels[4][0] dialog.
                    if (results.entryCount > 1) {
                        setResults(results);
                        refresh();
                        listReady = true;
                    } else {
                        errorMenu = UiBuilder.newDialog(0, 0, labels[4][0], this, this);
                    }
                } else {
                    // Result code 11 has its own message; every other nonzero code shows
                    // labels[6][0].
                    errorMenu = UiBuilder.newDialog(0, 0, code == 11 ? labels[5][0] : labels[6][0], this, this);
                }
            }
        } else if (listReady) {
            super.draw(sb1);
        }
    }

    public int selectedIndex() {
        // Expects the cursor to be on a row built by loadPage, whose userData holds the entry
        // index.
        return ((Integer) ((Component) getCursorItem()).userData).intValue();
    }

    public int selectedId() {
        return results.entryIds[selectedIndex()];
    }

    public String selectedName() {
        return results.entryNames[selectedIndex()];
    }

    public String selectedDescription() {
        String desc = results.entryTexts[selectedIndex()];
        return desc == null || desc.equals("") ? null : desc;
    }

    @Override
    public void hide() {
        // The header dialog is a separate child, so it is dismissed here as well.
        super.hide();
        pager.dismiss();
    }
}
