/*
 * Paged table over a ChatLog with four columns per entry: name, a job description looked up by the
 * entry's flags value, level, and text. Rows are created by createEmptyRow and carry the entry's
 * typeId as userData, which PlayerDialog reads back on selection. A page-change event 10 from the
 * panel refills items from fitToScreen.
 */
package unnamed;

class TableList extends PagedListScreen
    implements CursorListener
{
    ChatLog model;
    
    public TableList(final ChatLog model) {
        this.model = model;
        final ScrollBar scrollBar = new ScrollBar(MenuFrame.scale(16), MenuFrame.scale(0));
        scrollBar.setMargins(MenuFrame.scale(19), MenuFrame.scale(4), MenuFrame.scale(12), MenuFrame.scale(16));
        final int columnUnit = MenuFrame.scale(6);
        final int rowHeight = MenuFrame.scale(12);
        // Column widths are 12, 6, 4 and 12 units of scale(6); createEmptyRow uses the same widths
        // so rows line up under the header.
        final Object[] array = { new TextLabel(MessageLog.getMessage(348), columnUnit * 12, rowHeight), new TextLabel(MessageLog.getMessage(349), columnUnit * 6, rowHeight), new TextLabel("  " + MessageLog.getMessage(460), columnUnit * 4, rowHeight), new TextLabel(MessageLog.getMessage(350), columnUnit * 12, rowHeight) };
        for (int i = 0; i < array.length; ++i) {
            ((TextLabel)array[i]).align = 96;
        }
        final LinearLayout2 header = new LinearLayout2(array, null);
        super.setupWithListener(10, MenuFrame.scale(210), scrollBar, header, 0);
        this.setCursorListener((CursorListener)this);
        this.initFields(14, 28);
    }
    
    @Override
    protected LinearLayout2 createEmptyRow(final int n) {
        final int columnUnit = MenuFrame.scale(6);
        final int rowHeight = MenuFrame.scale(12);
        final String[][] strings = ViewStrings.getStrings(12);
        // flags[n] is used directly as an index into jobDescs, so it must lie within that array.
        final String s = GameConfig.instance.jobDescs[this.model.flags[n]];
        final TextLabel textLabel = new TextLabel(this.model.names[n], columnUnit * 12, rowHeight);
        final TextLabel textLabel2 = new TextLabel(s, columnUnit * 6, rowHeight);
        final TextLabel textLabel3 = new TextLabel(String.valueOf(this.model.levels[n]), columnUnit * 4, rowHeight);
        final String s2 = this.model.texts[n];
        // A null or empty text is shown as the fallback string at [3][0] of ViewStrings group 12.
        final String s3 = (s2 == null || s2.equals("")) ? strings[3][0] : s2;
        final TextLabel textLabel4 = new TextLabel(s3, columnUnit * 12, rowHeight);
        final LinearLayout2 linearLayout2 = new LinearLayout2(new Object[] { textLabel, textLabel2, textLabel3, textLabel4 }, null);
        linearLayout2.userData = new Integer(this.model.typeIds[n]);
        return linearLayout2;
    }
    
    @Override
    public void onChange(final Component component, final int n, final int n2) {
        if (component == this && n == 10) {
            this.addPageItems(this.fitToScreen(), this.model.count);
        }
    }
    
    @Override
    public void show() {
        this.drawEvenIfCovered = true;
        this.buildPageLabels(this.model.count);
        this.addPageItems(0, this.model.count);
        this.setFirstText(MessageLog.getMessage(428));
        // The second header text is message 455 followed by count/limit, such as 12/20 for 12
        // entries and maxPlayers 20.
        this.setSecondText(MessageLog.getMessage(455) + this.model.count + "/" + PlayerDialog.maxPlayers);
        super.show();
    }
}
