/*
 * Edits nine numbered presets kept in GameLoop.instance, each made of a text (actionTexts), an
 * item id (actionIds) and an emotion value (actionValues). buildLayout must run first: it makes
 * this component the window and builds a page selector (tag 11), a three-row list (tag 16) with
 * value labels tagged 12, 13 and 14, and a help field (tag 15). processInput, called from
 * activate, dispatches on the tag of the selected child; the text (21), item (22) and emotion (23)
 * sub-menus write only into the labels. Changes reach GameLoop only through saveChanges, when the
 * user leaves the list with cancel and isModified finds a difference.
 */
package unnamed;

public class PresetPage extends ComponentContainer
    implements CursorListener
{
    /**
     * Equal to this after buildLayout; set to null when the page is closed from the selector.
     */
    ComponentContainer window;
    /**
     * Current preset number, kept in 1..9 and used as the index into the GameLoop arrays.
     */
    int page;
    
    public void processInput() {
        final InputState input = InputState.instance;
        final ListStyle textLabel2 = (ListStyle)UiBuilder.findComponent(this.window, 15);
        final SelectionList list = (SelectionList)UiBuilder.findComponent(this.window, 16);
        // Captured before handling, so the help update at the end still knows which control the
        // input went to after focus moves.
        final int tagIndex = this.window.getSelectedChild().tagIndex;
        final Component selectedChild = this.window.getSelectedChild();
        // Set only when a step changed focus or a field; the help texts at the end are refreshed
        // only then.
        boolean handled = false;
        if (tagIndex == 11) {
            if (input.isCancelPressed()) {
                // Closing leaves handled false, so the help update below, which reads this.window,
                // is skipped.
                this.window.parent.removeChild(this.window);
                this.window = null;
            }
            else if (input.isConfirmPressed()) {
                list.select();
                handled = true;
            }
            else if (input.getHorizontalInput() != 0) {
                // The page is clamped, not wrapped: right on page 9 stays 9, left on page 1 stays
                // 1; switching page reloads the labels and overwrites unsaved edits.
                this.moveToFront(this.page = ArrayUtil.clamp(this.page + input.getHorizontalInput(), 1, 9));
            }
            else {
                super.activate();
            }
        }
        else if (tagIndex == 16) {
            if (input.isCancelPressed()) {
                // Leaving the list returns focus to the selector and clears the list cursor; edits
                // are saved only if isModified finds a difference.
                UiBuilder.findComponent(this.window, 11).select();
                list.setCursor(-1);
                if (handled = true) {
                    if (this.isModified()) {
                        this.saveChanges();
                    }
                }
            }
            else if (input.isConfirmPressed()) {
                if (list.getCursorIndex() == 0) {
                    // Row 0: a tag 21 box holds the TextInput in its userData, and the tag 21
                    // branch polls it until finished.
                    final TextInput listener = new TextInput();
                    final TextLabel textLabel3 = (TextLabel)UiBuilder.findComponent(this.window, 12);
                    UiBuilder.newSizedListBox(21, this.window, 0, textLabel3.posX + MenuFrame.scale(32), textLabel3.posY + textLabel3.height, MenuFrame.scale(0), MenuFrame.scale(0)).userData = listener;
                    listener.open(2, 30);
                }
                else if (list.getCursorIndex() == 1) {
                    final ItemTable items = ItemTable.instance;
                    final TextLabel textLabel4 = (TextLabel)UiBuilder.findComponent(this.window, 13);
                    final SelectionList list2 = new SelectionList(null, 8, Theme.session, null, null);
                    int width = MenuFrame.scale(80);
                    // The menu is at least scale(80) wide and widens for the longest item name,
                    // estimated as its length times the line height plus scale(30).
                    for (int i = 0; i < items.count; ++i) {
                        final int n = items.names[i].length() * Theme.getLineHeight() + MenuFrame.scale(30);
                        if (n > width) {
                            width = n;
                        }
                    }
                    list2.width = width;
                    list2.drawEvenIfCovered = true;
                    list2.tagIndex = 22;
                    list2.left = textLabel4.posX + MenuFrame.scale(32);
                    list2.top = textLabel4.posY + textLabel4.height;
                    this.addChild(list2);
                    list2.show();
                    // Entry 0 is the none text 318, so menu index i maps to item i - 1.
                    UiBuilder.newLabelInList(-1, list2, MessageLog.getMessage(318));
                    for (int j2 = 0; j2 < items.count; ++j2) {
                        UiBuilder.newLabelInList(-1, list2, items.names[j2]);
                    }
                    HelpBar.instance.setLine(0, MessageLog.getMessage(461));
                }
                else if (list.getCursorIndex() == 2) {
                    final TextLabel textLabel5 = (TextLabel)UiBuilder.findComponent(this.window, 14);
                    // Row 2: the emotion menu lists every emotion name with no none entry, so its
                    // cursor indexes emotionNames directly.
                    final SelectionList listBox = UiBuilder.newListBox(23, this.window, 6, textLabel5.posX + MenuFrame.scale(32), textLabel5.posY + textLabel5.height);
                    listBox.width = MenuFrame.scale(80);
                    for (int k = 0; k < GameConfig.emotionIds.length; ++k) {
                        UiBuilder.newLabelInList(-1, listBox, GameConfig.emotionNames[k]);
                    }
                    HelpBar.instance.setLine(0, MessageLog.getMessage(461));
                }
                handled = true;
            }
            else if (input.getVerticalInput() != 0) {
                // Vertical moves in the list count as handled so the help text follows the new
                // row.
                handled = true;
                super.activate();
            }
            else {
                super.activate();
            }
        }
        else if (tagIndex == 22) {
            if (input.isCancelPressed()) {
                handled = true;
                UiBuilder.removeLastChild(this.window);
            }
            else if (input.isConfirmPressed()) {
                final ItemTable items = ItemTable.instance;
                final int cursorIndex = ((SelectionList)selectedChild).getCursorIndex();
                UiBuilder.removeLastChild(this.window);
                // cursor 0 is the "none" entry, the items follow it
                ((TextLabel)UiBuilder.findComponent(this.window, 13)).setText((cursorIndex > 0) ? items.names[cursorIndex - 1] : MessageLog.getMessage(318));
                handled = true;
            }
            else {
                super.activate();
            }
        }
        else if (tagIndex == 23) {
            if (input.isCancelPressed()) {
                UiBuilder.removeLastChild(this.window);
                handled = true;
            }
            else if (input.isConfirmPressed()) {
                final int cursorIndex2 = ((SelectionList)selectedChild).getCursorIndex();
                UiBuilder.removeLastChild(this.window);
                ((TextLabel)UiBuilder.findComponent(this.window, 14)).setText(GameConfig.emotionNames[cursorIndex2]);
                handled = true;
            }
            else {
                super.activate();
            }
        }
        else if (tagIndex == 21) {
            // The text box stays open until the TextInput reports finished; a null text closes it
            // without change.
            final TextInput textInput = (TextInput)selectedChild.userData;
            if (handled = textInput.finished) {
                final String text = textInput.getText();
                UiBuilder.removeLastChild(this.window);
                if (text != null) {
                    // An invalid name shows message 319 and leaves label 12 as it was.
                    if (NameValidator.isInvalid(text)) {
                        UiBuilder.newCenteredDialog(-1, this.window, MessageLog.getMessage(319));
                    }
                    else {
                        ((TextLabel)UiBuilder.findComponent(this.window, 12)).setText(text);
                    }
                }
            }
        }
        else {
            super.activate();
        }
        if (handled) {
            if (this.window.getSelectedChild().tagIndex == 11) {
                textLabel2.setText(MessageLog.getMessage(320));
                HelpBar.instance.setLine(0, MessageLog.getMessage(461));
            }
            else if (tagIndex == 16) {
                final int cursorIndex3 = list.getCursorIndex();
                if (cursorIndex3 == 0) {
                    textLabel2.setText(MessageLog.getMessage(321));
                }
                if (cursorIndex3 == 1) {
                    textLabel2.setText(MessageLog.getMessage(322));
                }
                if (cursorIndex3 == 2) {
                    textLabel2.setText(MessageLog.getMessage(323));
                }
            }
            else {
                HelpBar.instance.setLine(0, this.isModified() ? MessageLog.getMessage(324) : MessageLog.getMessage(461));
            }
            HelpBar.instance.setLine(1, "");
        }
    }
    
    /**
     * Loads preset newPage from GameLoop into the selector and labels; an item id or emotion value
     * of 0 or less shows the none text 318, and any unsaved label text is replaced.
     */
    void moveToFront(final int newPage) {
        final ItemTable items = ItemTable.instance;
        this.page = newPage;
        ((ArrowSelector)UiBuilder.findComponent(this.window, 11)).resetOptions(new String[] { ArrayUtil.replace(MessageLog.getMessage(325), "$Num", "" + newPage), "" });
        UiBuilder.findComponent(this.window, 16);
        ((TextLabel)UiBuilder.findComponent(this.window, 12)).setText(GameLoop.instance.actionTexts[newPage]);
        ((TextLabel)UiBuilder.findComponent(this.window, 13)).setText((GameLoop.instance.actionIds[newPage] > 0) ? items.getName(GameLoop.instance.actionIds[newPage]) : MessageLog.getMessage(318));
        ((TextLabel)UiBuilder.findComponent(this.window, 14)).setText((GameLoop.instance.actionValues[newPage] > 0) ? GameConfig.getEmotionName(GameLoop.instance.actionValues[newPage]) : MessageLog.getMessage(318));
        ((ListStyle)UiBuilder.findComponent(this.window, 15)).setText(MessageLog.getMessage(320));
    }
    
    @Override
    public void onChange(final Component component, final int n, final int step) {
        // Step events from the selector (event 10, step 1 or more) move the page by the selector's
        // step, clamped to 1..9.
        if (component.tagIndex == 11 && n == 10 && step >= 1) {
            this.moveToFront(ArrayUtil.clamp(this.page + ((ArrowSelector)UiBuilder.findComponent(this.window, 11)).getStep(), 1, 9));
        }
    }
    
    public void buildLayout(final ComponentContainer window) {
        // The page itself acts as the window; the given container, if any, only hosts it.
        this.window = this;
        this.window.drawEvenIfCovered = true;
        this.window.tagIndex = 1;
        if (window != null) {
            window.addChild(this.window);
        }
        final ComponentContainer window2 = this.window;
        final ArrowSelector panelWithLines = UiBuilder.newPanelWithLines(11, window2, new String[] { "CCC", "" }, MenuFrame.scale(0), MenuFrame.scale(20), Screen2.getWidth(), MenuFrame.scale(20));
        panelWithLines.cursorStyle = -1;
        panelWithLines.setCursorListener(this);
        panelWithLines.marginLeft = MenuFrame.scale(20);
        final SelectionList listBox = UiBuilder.newListBox(16, window2, 0, 0, panelWithLines.top + panelWithLines.height + MenuFrame.scale(4));
        listBox.cursorStyle = -1;
        listBox.marginLeft = MenuFrame.scale(8);
        listBox.marginRight = MenuFrame.scale(8);
        final int rowHeight = MenuFrame.scale(28);
        UiBuilder.newLabelInList(-1, listBox, MessageLog.getMessage(315)).height = rowHeight;
        final TextLabel newLabel = UiBuilder.newLabel(12, listBox, "", MenuFrame.scale(0), MenuFrame.scale(0));
        newLabel.width = MenuFrame.scale(180);
        // Each value label sits scale(32) right of the list and is placed down by its row index
        // times rowHeight, so labels 12, 13 and 14 line up with rows 0, 1 and 2.
        newLabel.posX = listBox.left + listBox.marginRight + MenuFrame.scale(32);
        newLabel.posY = listBox.top + listBox.marginLeft + MenuFrame.scale(16) + rowHeight * 0;
        UiBuilder.newLabelInList(-1, listBox, MessageLog.getMessage(316)).height = rowHeight;
        final TextLabel newLabel2 = UiBuilder.newLabel(13, listBox, "", MenuFrame.scale(0), MenuFrame.scale(0));
        newLabel2.width = MenuFrame.scale(180);
        newLabel2.posX = listBox.left + listBox.marginRight + MenuFrame.scale(32);
        newLabel2.posY = listBox.top + listBox.marginLeft + MenuFrame.scale(16) + rowHeight * 1;
        UiBuilder.newLabelInList(-1, listBox, MessageLog.getMessage(317)).height = rowHeight;
        final TextLabel newLabel3 = UiBuilder.newLabel(14, listBox, "", MenuFrame.scale(0), MenuFrame.scale(0));
        newLabel3.width = MenuFrame.scale(180);
        newLabel3.posX = listBox.left + listBox.marginRight + MenuFrame.scale(32);
        newLabel3.posY = listBox.top + listBox.marginLeft + MenuFrame.scale(16) + rowHeight * 2;
        listBox.setCursor(-1);
        listBox.layoutForCount(4);
        listBox.width = Screen2.getWidth();
        listBox.height = MenuFrame.scale(120);
        UiBuilder.newTextField(15, window2, MenuFrame.scale(0), listBox.top + listBox.height + MenuFrame.scale(4), Screen2.getWidth(), MenuFrame.scale(32), "");
        // Fills the labels from preset 1 and focuses the selector, the state the tag 11 branch
        // handles.
        this.moveToFront(1);
        panelWithLines.select();
        window2.show();
        HelpBar.instance.setLine(0, MessageLog.getMessage(461));
        HelpBar.instance.setLine(1, "");
    }
    
    boolean isModified() {
        final int page = this.page;
        final ItemTable items = ItemTable.instance;
        // Each label is compared with the stored value; labels are mapped back to ids by name, and
        // a name that is not found, such as the none text, counts as 0, so a stored item id 0
        // shown as text 318 is unchanged.
        boolean b = false | !GameLoop.instance.actionTexts[page].equals(((TextLabel)UiBuilder.findComponent(this.window, 12)).getText());
        final TextLabel textLabel = (TextLabel)UiBuilder.findComponent(this.window, 13);
        final int b2 = ArrayUtil.indexOfString(items.names, 0, items.count, textLabel.getText());
        b |= (GameLoop.instance.actionIds[page] != ((b2 >= 0) ? ((short)items.ids[b2]) : 0));
        final TextLabel textLabel2 = (TextLabel)UiBuilder.findComponent(this.window, 14);
        // emotionNames is searched over emotionIds.length entries, so both arrays must match index
        // by index.
        final int b3 = ArrayUtil.indexOfString(GameConfig.emotionNames, 0, GameConfig.emotionIds.length, textLabel2.getText());
        return b | GameLoop.instance.actionValues[page] != ((b3 >= 0) ? GameConfig.emotionIds[b3] : 0);
    }
    
    /**
     * Uses the same label-to-id mapping as isModified, writes text, item id (narrowed to short)
     * and emotion id for the current page, then calls saveSafely.
     */
    void saveChanges() {
        final int page = this.page;
        final ItemTable items = ItemTable.instance;
        GameLoop.instance.actionTexts[page] = ((TextLabel)UiBuilder.findComponent(this.window, 12)).getText();
        final TextLabel textLabel = (TextLabel)UiBuilder.findComponent(this.window, 13);
        final int b = ArrayUtil.indexOfString(items.names, 0, items.count, textLabel.getText());
        GameLoop.instance.actionIds[page] = ((b >= 0) ? ((short)items.ids[b]) : 0);
        final TextLabel textLabel2 = (TextLabel)UiBuilder.findComponent(this.window, 14);
        final int b2 = ArrayUtil.indexOfString(GameConfig.emotionNames, 0, GameConfig.emotionIds.length, textLabel2.getText());
        GameLoop.instance.actionValues[page] = ((b2 >= 0) ? GameConfig.emotionIds[b2] : 0);
        GameLoop.instance.saveSafely();
    }
    
    @Override
    public void activate() {
        this.processInput();
    }
}
