/*
 * SelectionList that also draws and feeds input to extra widgets kept in a ChildList. addItem
 * inserts the widgets, and paintItems draws them with the list's fade alpha. handleInput offers
 * them the first EffectSlot before it checks the cancel key. Their visibility follows the list:
 * activate shows them, dismiss and deactivate hide them, and a refresh releases them.
 */
package unnamed;

public class ListingPanel
        extends SelectionList {
    private ChildList items2 = new ChildList();

    public ListingPanel(Object[] items, Placement placement, Component owner, String[] cmds) {
        super(items, placement, owner, cmds);

        items2.setCapacity(30);

    }

    @Override
    protected void onRefreshed() {
        items2.releaseAll();

        super.onRefreshed();
    }

    public void addItem(Widget w, int index) {
        items2.add(index, w);
    }

    /**
     * Runs every frame while the panel takes the input; its widgets are shown when it comes up, so
     * the ones its owner hides stay hidden.
     */
    @Override
    public void activate() {
        // Shows the widgets only when the panel was not already both active and self-selected
        // before this call.
        boolean shown = this.active && this.isSelfSelected();
        super.activate();

        if (!shown) {
            items2.setVisible(true);
        }

    }

    @Override
    protected void paintItems(Graphics w) {
        // Each widget takes the list's current fade alpha before drawing, in list order.
        int c = fadeAlpha(255);

        for (int i = 0; i < items2.getCount(); i++) {
            ChildEntry co = items2.getEntry(i);
            co.widget.setAlpha(c);
            co.widget.draw(w);
        }
    }

    @Override
    public void handleInput() {
        EffectSlot[] slots = EffectSlot.getSlots();

        // Only the first slot is examined.
        for (int slotIdx = 0; slotIdx < 1; slotIdx++) {
            EffectSlot slot = slots[slotIdx];

            for (int i = 0; i < items2.getCount(); i++) {
                ChildEntry co = items2.getEntry(i);

                if (co.widget.isEnabled()) {
                    int t = co.widget.handleInput(slot);

                    // the first widget that reacts consumes the input
                    if (t != 0) {
                        // Only result 1 fires event 1 with the entry's id; any other nonzero
                        // result consumes the input without an event. Event 4 for cancel fires
                        // only when no widget reacted.
                        if (t == 1) {
                            this.fireEvent(1, co.id);
                        }
                        return;
                    }
                }

            }
        }

        if (InputState.instance.isCancelPressed()) {
            this.fireEvent(4, 0);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // items2 is null if dismiss runs during the SelectionList constructor, before this class's
        // field initializers.
        if (items2 != null) {
            items2.setVisible(false);
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();

        items2.setVisible(false);
    }

}
