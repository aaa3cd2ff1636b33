/*
 * Paged list screen showing the names held in a UnitList, one single-column row per entry, with
 * each row's userData set to the matching id. Rows are built on demand through createEmptyRow. A
 * page-change event from the panel itself (event 10) refills the items from fitToScreen up to
 * model.count.
 */
package unnamed;

class NameListPanel extends PagedListScreen
    implements CursorListener
{
    UnitList model;
    
    public NameListPanel(final UnitList model) {
        this.model = model;
        final ScrollBar scrollBar = new ScrollBar(MenuFrame.scale(16), MenuFrame.scale(0));
        scrollBar.setMargins(MenuFrame.scale(19), MenuFrame.scale(4), MenuFrame.scale(12), MenuFrame.scale(16));
        final int columnUnit = MenuFrame.scale(6);
        final int rowHeight = MenuFrame.scale(12);
        final TextLabel textLabel = new TextLabel(MessageLog.getMessage(328), columnUnit * 12, rowHeight);
        textLabel.align = 96;
        final LinearLayout2 header = new LinearLayout2(new Object[] { textLabel }, null);
        super.setupWithListener(10, MenuFrame.scale(210), scrollBar, header, 0);
        this.setCursorListener((CursorListener)this);
        this.initFields(14, 28);
    }
    
    @Override
    protected LinearLayout2 createEmptyRow(final int n) {
        final int columnUnit = MenuFrame.scale(6);
        final int rowHeight = MenuFrame.scale(12);
        // n must be below model.count; the width of 12 columns matches the 12-character limit
        // ConnectFlow applies to its labels.
        final TextLabel textLabel = new TextLabel(this.model.names[n], columnUnit * 12, rowHeight);
        final LinearLayout2 linearLayout2 = new LinearLayout2(new Object[] { textLabel }, null);
        linearLayout2.userData = new Integer(this.model.ids[n]);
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
        this.setFirstText(MessageLog.getMessage(456));
        // The second header text is message 455 followed by the entry count.
        this.setSecondText(MessageLog.getMessage(455) + this.model.count);
        super.show();
    }
}
