/*
 * Runs the dialogs around the shared ChatLog: listing its entries, picking one, removing one, and
 * answering an add request for a given id and name. The constructor chooses the flow, and every
 * later step is a child dialog whose tagIndex names the state that activate dispatches on. Waiting
 * dialogs (tags 20, 1000, 1100) stay until model.loaded is true, and request dialogs (60, 110)
 * stay until the CallRecord in waitDialog reports isDone. model.dirty, set by markReady once a
 * load has been seen, lets later flows skip the wait. Children close newest first, and the dialog
 * removes itself once it has none.
 */
package unnamed;

public class PlayerDialog extends ComponentContainer
    implements CursorListener
{
    /**
     * Capacity limit shared by all instances; confirmAdd, tryAdd and the list header compare
     * model.count against it.
     */
    public static int maxPlayers;
    TableList listPanel;
    /**
     * Filled only in mode 1 when the user picks an acceptable row; selectedName and selectedLevel
     * are set together with it.
     */
    public int selectedId;
    public String selectedName;
    CallRecord waitDialog;
    public int selectedLevel;
    /**
     * When false, mode 1 refuses rows whose text is empty.
     */
    public boolean allowEmpty;
    ChatLog model;
    /**
     * Mode 1 turns the list into a picker that stores the chosen row; any other mode opens the
     * remove menu on confirm.
     */
    int mode;
    public boolean autoStart;
    
    /**
     * Add-request flow: if the model was already seen loaded, the confirm appears at once;
     * otherwise a tag 1000 wait dialog keeps the id and name until loading ends.
     */
    public PlayerDialog(final int n, final String s) {
        this.allowEmpty = false;
        this.model = ChatLog.instance;
        if (this.model.dirty) {
            this.confirmAdd(n, s);
        }
        else {
            this.moveToFront(1000).userData = new Object[] { new Integer(n), s };
            this.model.requestRefresh();
        }
        this.show();
    }
    
    /**
     * Shows a tag 200 confirm for the named player without any capacity check; handleResult takes
     * over once it is confirmed.
     */
    public PlayerDialog(final int n, final String s, final String s2) {
        this.allowEmpty = false;
        this.model = ChatLog.instance;
        final ChoiceWindow titledDialog = UiBuilder.newTitledDialog(200, this, ArrayUtil.replace(MessageLog.getMessage(336), "$Player", s));
        titledDialog.hidden = true;
        titledDialog.userData = new Object[] { new Integer(n), s };
        this.show();
    }
    
    /**
     * List flow: starts the tag 20 wait and attaches itself to the given container after showing.
     */
    public PlayerDialog(final ComponentContainer componentContainer, final int mode, final boolean autoStart) {
        this.allowEmpty = false;
        this.mode = mode;
        this.model = ChatLog.instance;
        this.autoStart = autoStart;
        this.requestList();
        this.show();
        componentContainer.addChild(this);
    }
    
    /**
     * Result notice: n picks the message, with 3 and 4 sharing one text, 5 using a text without
     * the name, and any other value falling back to message 344; the notice is a tag 1 box that
     * confirm dismisses.
     */
    public PlayerDialog(final String s, final int n) {
        this.allowEmpty = false;
        this.model = ChatLog.instance;
        ((n == 0) ? this.createWaitDialog(ArrayUtil.replace(MessageLog.getMessage(337), "$Player", s)) : ((n == 1) ? this.createWaitDialog(ArrayUtil.replace(MessageLog.getMessage(338), "$Player", s)) : ((n == 2) ? this.createWaitDialog(ArrayUtil.replace(MessageLog.getMessage(340), "$Player", s)) : ((n == 3) ? this.createWaitDialog(ArrayUtil.replace(MessageLog.getMessage(342), "$Player", s)) : ((n == 4) ? this.createWaitDialog(ArrayUtil.replace(MessageLog.getMessage(342), "$Player", s)) : ((n == 5) ? this.createWaitDialog(MessageLog.getMessage(343)) : this.createWaitDialog(ArrayUtil.replace(MessageLog.getMessage(344), "$Player", s)))))))).hidden = true;
        this.show();
    }
    
    /**
     * Creates a visible wait dialog with the given tag and asks the model to reload; the tag
     * decides what activate does once loading finishes.
     */
    private ChoiceWindow moveToFront(final int n) {
        final ChoiceWindow choiceWindow = UiBuilder.newHiddenDialog(n, this, MessageLog.getMessage(345));
        choiceWindow.show();
        this.model.requestRefresh();
        return choiceWindow;
    }
    
    private void confirmAdd(final int n, final String s) {
        ChoiceWindow choiceWindow;
        // Capacity is checked only when the model is loaded; for example, with maxPlayers 30 and
        // 30 loaded entries the user gets the tag 300 notice instead of the tag 100 yes/no choice.
        if (this.model.loaded && this.model.count >= PlayerDialog.maxPlayers) {
            choiceWindow = UiBuilder.newCenteredDialog(300, this, ArrayUtil.replace(MessageLog.getMessage(339), "$Player", s));
        }
        else {
            choiceWindow = UiBuilder.newTitledDialog(100, this, ArrayUtil.replace(MessageLog.getMessage(335), "$Player", s));
        }
        choiceWindow.hidden = true;
        choiceWindow.userData = new Object[] { new Integer(n), s };
        this.show();
    }
    
    /**
     * Rechecks capacity against the current count without looking at model.loaded; a false result
     * from trySend shows message 360.
     */
    private void tryAdd(final int n, final String s) {
        if (this.model.count >= PlayerDialog.maxPlayers) {
            this.createWaitDialog(MessageLog.getMessage(341));
        }
        else if (!this.model.trySend(n, s)) {
            this.createWaitDialog(MessageLog.getMessage(360));
        }
    }
    
    /**
     * Handles the tag 200 confirm: cursor 0 accepts, and the add then either proceeds or waits in
     * a tag 1100 dialog for a reload, depending on model.dirty.
     */
    private void handleResult(final Component component) {
        UiBuilder.removeLastChild(this);
        if (((ChoiceWindow)component).cursor == 0) {
            final int intValue = (int)((Object[])component.userData)[0];
            final String s = (String)((Object[])component.userData)[1];
            if (this.model.dirty) {
                this.tryAdd(intValue, s);
            }
            else {
                this.moveToFront(1100).userData = new Object[] { new Integer(intValue), s };
                this.model.requestRefresh();
            }
        }
    }
    
    private void showList() {
        // The list is tag 30; each label keeps the entry's typeId, which mode 1 maps back to an
        // index with indexOfInt.
        this.listPanel = new TableList(this.model);
        this.listPanel.setCursorListener((CursorListener)this);
        this.listPanel.tagIndex = 30;
        this.addChild(this.listPanel);
        for (int i = 0; i < this.model.count; ++i) {
            final String name = ArrayUtil.fitWidth(this.model.names[i], 12);
            UiBuilder.newLabelInList(0, this.listPanel, name).userData = new Integer(this.model.typeIds[i]);
        }
        this.listPanel.show();
    }
    
    ChoiceWindow createWaitDialog(final String s) {
        final ChoiceWindow centeredDialog = UiBuilder.newCenteredDialog(1, this, s);
        centeredDialog.show();
        return centeredDialog;
    }
    
    void requestList() {
        this.moveToFront(20);
    }
    
    /**
     * Marks the shared model as seen loaded, so later PlayerDialogs skip their wait step.
     */
    void markReady() {
        this.model.dirty = true;
    }
    
    @Override
    public void onChange(final Component component, final int n, final int n2) {
        if (component instanceof TableList && n == 5) {
            this.parent.removeChild(this);
        }
    }
    
    @Override
    public void activate() {
        final InputState input = InputState.instance;
        final Component selected = this.getDeepestSelected();
        if (selected != null) {
            if (selected.tagIndex == 1 && input.isConfirmPressed()) {
                UiBuilder.removeLastChild(this);
            }
            else if (selected.tagIndex == 11 && input.isBackPressed()) {
                UiBuilder.removeLastChild(this);
            }
            else if (selected.tagIndex == 11 && input.isConfirmPressed()) {
                this.requestList();
            }
            else if (selected.tagIndex == 20 && this.model.loaded) {
                this.markReady();
                UiBuilder.removeLastChild(this);
                // With autoStart, an empty model shows a notice instead of an empty table.
                if (this.autoStart && this.model.count == 0) {
                    this.createWaitDialog(MessageLog.getMessage(346));
                }
                else {
                    this.showList();
                }
            }
            else if (selected.tagIndex == 30 && input.isCancelPressed()) {
                selected.hide();
            }
            else if (selected.tagIndex == 30 && input.isConfirmPressed()) {
                final Component selectedComponent = UiBuilder.selectedComponent((SelectionList)selected);
                if (this.mode == 1) {
                    if (selectedComponent != null) {
                        final int intValue = (int)selectedComponent.userData;
                        // indexOfInt searches only the first model.count typeIds.
                        final int index = ArrayUtil.indexOfInt(this.model.typeIds, 0, this.model.count, intValue);
                        if (!this.allowEmpty && this.model.texts[index].length() == 0) {
                            this.createWaitDialog(MessageLog.getMessage(351));
                        }
                        else {
                            // Only the list is closed here; the childCount check at the end then
                            // removes this dialog, leaving the choice in the public fields.
                            this.selectedId = intValue;
                            this.selectedName = this.model.names[index];
                            this.selectedLevel = this.model.values[index];
                            UiBuilder.removeLastChild(this);
                        }
                    }
                }
                else if (selectedComponent != null) {
                    final SelectionList listBox = UiBuilder.newListBox(40, this, 0, selectedComponent.posX + selectedComponent.height, selectedComponent.posY + selectedComponent.height);
                    UiBuilder.newLabelInList(41, listBox, MessageLog.getMessage(352));
                    listBox.recalcSize();
                    listBox.userData = selectedComponent.userData;
                }
            }
            else if (selected.tagIndex == 40 && input.isCancelPressed()) {
                // Cancel closes only the action menu over the list.
                this.removeChild(this.getChild(this.getChildCount() - 1));
                this.listPanel.countItems();
            }
            else if (selected.tagIndex == 40 && input.isConfirmPressed()) {
                if (UiBuilder.selectedComponent((SelectionList)selected).tagIndex == 41) {
                    this.removeChild(this.getChild(this.getChildCount() - 1));
                    UiBuilder.newTitledDialog(50, this, MessageLog.getMessage(353)).userData = selected.userData;
                }
            }
            else if (selected.tagIndex == 50 && input.isConfirmPressed()) {
                final boolean confirmed = ((ChoiceWindow)selected).cursor == 0;
                final int intValue2 = (int)((ChoiceWindow)selected).userData;
                this.removeChild(this.getChild(this.getChildCount() - 1));
                if (confirmed) {
                    // A null record means removal could not be requested; the list is dropped so
                    // the error box is the only child, and dismissing it ends the dialog.
                    if ((this.waitDialog = this.model.requestRemove(intValue2)) != null) {
                        UiBuilder.newHiddenDialog(60, this, MessageLog.getMessage(354));
                    }
                    else {
                        if (this.listPanel != null) {
                            this.listPanel.clearItems();
                            UiBuilder.removeLastChild(this);
                            this.listPanel = null;
                        }
                        this.createWaitDialog(MessageLog.getMessage(355));
                    }
                }
            }
            else if (selected.tagIndex == 60 && this.waitDialog.isDone()) {
                UiBuilder.removeLastChild(this);
                // On success the wait box and then the list are removed, and a fresh tag 20 wait
                // reloads the list.
                if (this.waitDialog.getStatus() == 0) {
                    UiBuilder.removeLastChild(this);
                    this.requestList();
                }
                else {
                    this.createWaitDialog(MessageLog.getMessage(356));
                }
                this.waitDialog = null;
            }
            else if (selected.tagIndex == 100 && input.isConfirmPressed()) {
                // Cursor 0 accepts the request; the reply is sent either way.
                final boolean accepted = ((ChoiceWindow)selected).cursor == 0;
                final int intValue3 = (int)((Object[])selected.userData)[0];
                final String s = (String)((Object[])selected.userData)[1];
                UiBuilder.removeLastChild(this);
                if ((this.waitDialog = this.model.requestToggle(intValue3, s, accepted)) != null) {
                    // The chat entry for this id is removed only when the reply request was
                    // started.
                    this.model.removeChatByValue(intValue3);
                    UiBuilder.newHiddenDialog(110, this, MessageLog.getMessage(357));
                }
                else {
                    this.createWaitDialog(MessageLog.getMessage(358));
                }
            }
            else if (selected.tagIndex == 110 && this.waitDialog.isDone()) {
                UiBuilder.removeLastChild(this);
                if (this.waitDialog.getStatus() == 0) {
                    this.createWaitDialog(MessageLog.getMessage(359));
                }
                else {
                    this.createWaitDialog(MessageLog.getMessage(360));
                }
                this.waitDialog = null;
            }
            else if (selected.tagIndex == 300 && input.isConfirmPressed()) {
                // Confirming the capacity notice calls requestToggle with true, the same value a
                // cursor-0 answer gives in the tag 100 branch, and drops the chat entry without
                // waiting for a result.
                final int intValue4 = (int)((Object[])selected.userData)[0];
                final String s2 = (String)((Object[])selected.userData)[1];
                UiBuilder.removeLastChild(this);
                this.model.requestToggle(intValue4, s2, true);
                this.waitDialog = null;
                this.model.removeChatByValue(intValue4);
            }
            else if (selected.tagIndex == 1000 && this.model.loaded) {
                // Loading finished for the add flow of the first constructor: record it and show
                // the add confirm.
                this.markReady();
                final int intValue5 = (int)((Object[])selected.userData)[0];
                final String s3 = (String)((Object[])selected.userData)[1];
                UiBuilder.removeLastChild(this);
                this.confirmAdd(intValue5, s3);
            }
            else if (selected.tagIndex == 1100 && this.model.loaded) {
                // Loading finished after a tag 200 confirm: record it and go straight to tryAdd.
                this.markReady();
                final int intValue6 = (int)((Object[])selected.userData)[0];
                final String s4 = (String)((Object[])selected.userData)[1];
                UiBuilder.removeLastChild(this);
                this.tryAdd(intValue6, s4);
            }
            else if (selected.tagIndex == 200 && input.isConfirmPressed()) {
                this.handleResult(selected);
            }
            else {
                super.activate();
            }
        }
        // Runs after every branch, so closing the last child also closes the dialog.
        if (this.getChildCount() == 0) {
            this.parent.removeChild(this);
        }
    }
}
