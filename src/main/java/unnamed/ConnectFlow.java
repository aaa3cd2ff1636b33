/*
 * Runs a modal flow over the shared UnitList. It shows a waiting dialog until the list has loaded,
 * then lists the names, lets the user pick one, confirm an action on it and wait for the request's
 * result. Each dialog's tagIndex doubles as the flow's state, and activate dispatches on the tag
 * of the deepest selected child combined with the current input. Dialogs are stacked as children
 * and closed with removeLastChild, so each step assumes the dialog it closes is the newest child.
 */
package unnamed;

public class ConnectFlow extends ComponentContainer
    implements CursorListener
{
    /**
     * Pending request started from the tag 50 confirm; it is polled in the tag 60 state until
     * isDone and cleared afterwards.
     */
    CallRecord waitDialog;
    NameListPanel playerList;
    UnitList store;
    
    /**
     * Starts in the tag 20 waiting state and asks the store to reload; activate leaves that state
     * once store.loaded turns true.
     */
    public ConnectFlow(final ComponentContainer componentContainer) {
        this.store = UnitList.current;
        UiBuilder.newHiddenDialog(20, this, MessageLog.getMessage(326)).show();
        this.store.requestRefresh();
        componentContainer.addChild(this);
        this.show();
        this.setListener((CursorListener)this);
    }
    
    @Override
    public void onChange(final Component component, final int n, final int n2) {
        // Event 5 from the name list closes the whole flow, not just the list.
        if (component instanceof NameListPanel && n == 5) {
            this.parent.removeChild(this);
        }
    }
    
    void showMessage(final String s) {
        UiBuilder.newCenteredDialog(1, this, s).show();
    }
    
    void resetDialog() {
        UiBuilder.newHiddenDialog(20, this, MessageLog.getMessage(326)).show();
        this.store.requestRefresh();
    }
    
    @Override
    public void activate() {
        final InputState input = InputState.instance;
        final Component selected = this.getDeepestSelected();
        if (selected != null) {
            if (selected.tagIndex == 1 && input.isConfirmPressed()) {
                UiBuilder.removeLastChild(this);
            }
            else if (selected.tagIndex == 20 && this.store.loaded) {
                UiBuilder.removeLastChild(this);
                // A nonzero retryCount after loading counts as failure; the count is appended to
                // the message only when Debug.enabled is set.
                if (this.store.retryCount != 0) {
                    this.showMessage(MessageLog.getMessage(327) + (Debug.enabled ? ("" + this.store.retryCount) : ""));
                }
                else {
                    this.playerList = new NameListPanel(this.store);
                    this.playerList.setCursorListener((CursorListener)this);
                    this.playerList.tagIndex = 30;
                    this.addChild(this.playerList);
                    for (int i = 0; i < this.store.count; ++i) {
                        // Names are cut to 12 columns, the width NameListPanel gives its name
                        // column; each label keeps the entry's id as userData for the later steps.
                        final String name = ArrayUtil.fitWidth(this.store.names[i], 12);
                        UiBuilder.newLabelInList(0, this.playerList, name).userData = new Integer(this.store.ids[i]);
                    }
                    this.playerList.show();
                }
            }
            else if (selected.tagIndex == 30 && input.isCancelPressed()) {
                selected.hide();
            }
            else if (selected.tagIndex == 30 && input.isConfirmPressed()) {
                final Component selectedComponent = UiBuilder.selectedComponent((SelectionList)selected);
                if (selectedComponent != null) {
                    // The action menu opens below and to the right of the chosen row, offset by
                    // the row height on both axes, and inherits the row's id.
                    final SelectionList listBox = UiBuilder.newListBox(40, this, 0, selectedComponent.posX + selectedComponent.height, selectedComponent.posY + selectedComponent.height);
                    UiBuilder.newLabelInList(41, listBox, MessageLog.getMessage(330));
                    listBox.recalcSize();
                    listBox.userData = selectedComponent.userData;
                }
            }
            else if (selected.tagIndex == 40 && input.isBackPressed()) {
                this.removeChild(this.getChild(this.getChildCount() - 1));
                this.playerList.countItems();
            }
            else if (selected.tagIndex == 40 && input.isConfirmPressed()) {
                if (UiBuilder.selectedComponent((SelectionList)selected).tagIndex == 41) {
                    this.removeChild(this.getChild(this.getChildCount() - 1));
                    UiBuilder.newTitledDialog(50, this, MessageLog.getMessage(331)).userData = selected.userData;
                }
            }
            else if (selected.tagIndex == 50 && input.isConfirmPressed()) {
                // Cursor 0 is the confirming choice; any other cursor just closes the dialog.
                final boolean confirmed = ((ChoiceWindow)selected).cursor == 0;
                final int intValue = (int)((ChoiceWindow)selected).userData;
                this.removeChild(this.getChild(this.getChildCount() - 1));
                if (confirmed) {
                    // A null record means the request could not be started, so an error box is
                    // shown instead of the tag 60 wait.
                    if ((this.waitDialog = this.store.requestOpAlt(intValue)) != null) {
                        UiBuilder.newHiddenDialog(60, this, MessageLog.getMessage(332));
                    }
                    else {
                        this.showMessage(MessageLog.getMessage(355));
                    }
                }
            }
            else if (selected.tagIndex == 60 && this.waitDialog.isDone()) {
                UiBuilder.removeLastChild(this);
                if (this.waitDialog.getStatus() == 0) {
                    // The wait box is already gone, so the name list is now the last child and the
                    // second removeLastChild drops it before the flow restarts at the tag 20 wait.
                    if (this.playerList != null) {
                        this.playerList.clearItems();
                        UiBuilder.removeLastChild(this);
                        this.playerList = null;
                    }
                    this.resetDialog();
                }
                else {
                    this.showMessage(MessageLog.getMessage(334) + (Debug.enabled ? ("" + this.store.retryCount) : ""));
                }
                this.waitDialog = null;
            }
            else {
                super.activate();
            }
        }
        // Runs after every branch, so dismissing the final box also removes the flow from its
        // parent.
        if (this.getChildCount() == 0) {
            this.parent.removeChild(this);
        }
    }
}
