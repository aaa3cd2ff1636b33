/*
 * Runs a small menu flow for one item. showEdit opens an option list, and its choices lead to
 * BattleUtils.showMessage, showConfirm or showDelete. The two show methods open a ChoiceWindow
 * whose delay field is set to a stage tag from 2 to 5, and onChange reads that tag to pick the
 * next step. Confirming stage 2 queues a command through BattleUtils, and draw then polls
 * UnitList.current.pendingRequest each frame to finish or fail it. draw also polls the TextInput
 * opened in stage 4 and turns its text into a stage-5 dialog. itemId, itemName, itemPath and
 * itemText carry the item between these steps.
 */
package unnamed;

public class ConfirmMenu extends ActionWidget implements CursorListener {
    private SelectionList subMenu;
    private ChoiceWindow confirmDialog;
    private ChoiceWindow progressDialog;
    private ChoiceWindow resultDialog;
    /**
     * finished and result hold the unit count seen right after a successful request, and draw
     * compares that count with the current one each frame.
     */
    public boolean finished;
    public int result;
    private int mode;
    /**
     * Set to true just before close() when the flow ends through the result dialog, a failed
     * request or a changed unit count; hideMenu resets it.
     */
    public boolean closed;
    /**
     * Rows read from cm_menu.txt. Row 0 labels the option list and row 1 fills the stage-2 dialog.
     * Rows 2 to 4 build the showDelete dialogs and row 6 the mode-1 stage-4 dialog. The first
     * entries of rows 5 and 7 caption the stage-5 dialogs.
     */
    private String[][] text;
    /**
     * When set, an event 5 from the option list or from a stage 3 or 5 dialog closes this menu;
     * showEdit and the decline choices set it, and hideMenu clears it.
     */
    private boolean pending;
    private TextInput dialog = null;
    private int itemId;
    private String itemName;
    private String itemPath;
    private String itemText;

    /**
     * Static, so each new ConfirmMenu replaces the labels that every instance's option list uses.
     */
    private static String[] labels;

    public ConfirmMenu(int m) {
        this.mode = m;
        this.finished = false;

        this.text = TextUtil.wrapTextRows("ui/txt/cm_menu.txt", ResourceLoader.getInstance());

        labels = this.text[0];
    }

    /**
     * Clears both flags so a new flow starts without a pending close, then shows this widget
     * unless it is already selected.
     */
    private void hideMenu() {
        this.closed = false;

        this.pending = false;

        if (!this.isSelected()) {
            super.show();
        }
    }

    public void showConfirm(int cmd, String name) {
        this.hideMenu();

        this.itemId = cmd;
        this.itemName = name;

        // The delay field tags the dialog's stage for onChange; 2 marks this plain confirmation.
        this.confirmDialog = UiBuilder.newDialog(2, 0, this.text[1], this, this);
        this.confirmDialog.setAlpha(224);
        this.confirmDialog.delay = 2;
    }

    /**
     * Stores the item before hideMenu, which leaves the item fields untouched. It then opens the
     * option list centred vertically: a 240-pixel screen and a 100-pixel list give y = 70.
     */
    public void showEdit(int cmd, String name, String msg) {
        this.itemId = cmd;
        this.itemName = name;
        this.itemPath = msg;

        this.hideMenu();

        this.subMenu = new SelectionList(labels, new ScrollBar());
        this.subMenu.drawEvenIfCovered = false;
        this.subMenu.addListener((CursorListener) this);
        this.subMenu.setPosition(TextUtil.scaleX(2), (Screen2.getHeight() - this.subMenu.getHeight()) / 2);

        this.addChild(this.subMenu);

        // Cancelling the list before choosing anything now closes the menu through event 5.
        this.pending = true;

        this.subMenu.activate();

    }

    @Override
    public void onChange(Component component, int event, int arg) {
        if (component == this.confirmDialog) {
            // Stage 2: index 0 rejects an id already in UnitList.current with message 363.
            // Otherwise it shows a hidden progress dialog with message 329 and queues the command,
            // leaving the outcome to draw.
            if (this.confirmDialog.delay == 2) {
                if (event == 1) {
                    if (this.confirmDialog.getIndex() == 0) {
                        if (UnitList.current.hasMember(this.itemId)) {
                            UiBuilder.newDialog(0, 0, MessageLog.getMessage(363), WorldScreen.instance.root, null);
                            this.confirmDialog.hide();
                            this.close();
                        } else {
                            this.progressDialog = UiBuilder.newHiddenDialog(
                                    60,
                                    this,
                                    MessageLog.getMessage(329)
                            );

                            BattleUtils.queueCommand(this.itemId);
                        }
                    } else {
                        this.confirmDialog.hide();
                        this.close();
                    }
                }

            } else if (this.confirmDialog.delay == 3) {
                // Stage 3 comes only from showDelete. Index 0 goes on to stage 4 in mode 1; in
                // other modes it goes to a stage-5 dialog showing itemPath wrapped to a scaled
                // width of 168.
                if (event == 1) {
                    if (this.confirmDialog.getIndex() == 0) {
                        if (this.mode == 1) {
                            this.confirmDialog = UiBuilder.newDialog(2, 0, this.text[6], this, this);
                            this.confirmDialog.setAlpha(224);
                            this.confirmDialog.delay = 4;
                        } else {
                            TextLabel label = new TextLabel(TextUtil.wrapText(this.itemPath, TextUtil.scaleX(168)));
                            LinearLayout2 v = new LinearLayout2(new Object[]{this.text[7][0], label}, new int[]{TextUtil.scaleX(8), TextUtil.scaleX(8)}, 1, 1);

                            this.confirmDialog = UiBuilder.newDialog(2, 0, v, this, this);
                            this.confirmDialog.setAlpha(224);
                            this.confirmDialog.delay = 5;
                        }

                    } else {
                        // Declining marks the menu so that the dialog's following event 5 closes
                        // it.
                        this.pending = true;
                    }
                }

                if (event == 5) {
                    if (this.pending) {
                        this.close();
                    }
                }

            } else if (this.confirmDialog.delay == 4) {
                // Stage 4: index 0 opens a TextInput that draw polls, and the other choice logs an
                // empty text. resultDialog is non-null here because stages 3 to 5 start only in
                // showDelete, which creates it.
                if (event == 1) {
                    if (this.confirmDialog.getIndex() == 0) {
                        this.dialog = new TextInput();
                        this.dialog.open(2, 100);

                    } else {
                        TraceLog.shared.logTagged(this.itemId, this.mode, "");

                        // Attaching the listener lets the result dialog's event 5 end the flow
                        // with closed set.
                        this.resultDialog.setListener((DialogListener) this);
                    }
                }
            } else if (this.confirmDialog.delay == 5) {
                if (event == 1) {
                    if (this.confirmDialog.getIndex() == 0) {
                        // Mode 1 logs the filtered text typed after stage 4; other modes log
                        // itemPath, which the stage-3 branch displayed.
                        String str = this.mode == 1 ? TextFilter.instance.filter(this.itemText) : this.itemPath;

                        TraceLog.shared.logTagged(this.itemId, this.mode, str);

                        this.resultDialog.setListener((DialogListener) this);

                    } else {
                        this.pending = true;
                    }
                }

                if (event == 5) {
                    if (this.pending) {
                        this.close();
                    }
                }

            }
        }

        if (component == this.resultDialog) {
            if (event == 5) {
                this.closed = true;

                this.close();
            }
        }

        // Event 1 runs the chosen action and deactivates the list. Only choice 0 leaves pending
        // set, so the list's later event 5 closes the menu. Choices 1 and 2 keep the menu open for
        // the dialog they create.
        if (component == this.subMenu) {
            if (event == 1) {
                switch (this.subMenu.getIndex()) {
                    case 0:
                        BattleUtils.showMessage(this.itemId, this.itemName);

                        this.pending = true;
                        break;

                    case 1:
                        this.showConfirm(this.itemId, this.itemName);
                        this.pending = false;
                        break;

                    case 2:
                        this.showDelete(this.itemId, this.itemName);
                        this.pending = false;

                        break;
                }

                this.subMenu.deactivate();
            }

            if (event == 5) {
                if (this.pending) {
                    this.close();
                }
            }

        }

    }

    @Override
    protected void draw(Graphics g) {
        if (UnitList.current.pendingRequest != null) {
            if (UnitList.current.pendingRequest.isComplete()) {
                int rc = UnitList.current.pendingRequest.getStatus();

                // Status 0 counts as done only once clearFinishedRequest returns true; the count
                // after requestRefresh is then kept in result for the check below.
                if (rc == 0) {
                    if (UnitList.current.clearFinishedRequest()) {
                        UnitList.current.requestRefresh();

                        this.result = UnitList.current.count;
                        this.finished = true;
                    }

                } else {
                    // Any nonzero status ends the flow and hides the progress and confirmation
                    // dialogs. Status 40 then shows message 364, and every other status shows
                    // message 363.
                    this.progressDialog.hide();

                    UnitList.current.clearFinishedRequest();

                    this.closed = true;
                    this.close();

                    this.confirmDialog.hide();
                    this.close();

                    if (rc == 40) {
                        String t = MessageLog.getMessage(364);

                        UiBuilder.newDialog(0, 0, t, WorldScreen.instance.root, null);

                    } else {
                        String t = MessageLog.getMessage(363);

                        UiBuilder.newDialog(0, 0, t, WorldScreen.instance.root, null);
                    }

                }
            }

        }

        // the list changed after the request finished
        if (this.finished) {
            // Example: with result 5, nothing happens while count reads 5. Once the refreshed list
            // reports another value, the progress dialog is hidden, the menu closes and message
            // 362 appears. finished is cleared so this fires once.
            if (this.result != UnitList.current.count) {
                this.progressDialog.hide();

                this.closed = true;
                this.close();
                this.finished = false;

                UiBuilder.newDialog(0, 0, MessageLog.getMessage(362), WorldScreen.instance.root, null);
            }
        }

        if (this.dialog != null) {
            // The text is read only after acceptance, and dialog is nulled afterwards so the
            // stage-5 dialog is built once.
            if (this.dialog.done && this.dialog.accepted) {
                this.itemText = this.dialog.getText();

                // Cut to a width of 100; a null result becomes an empty string so that the stage-5
                // filter and display receive a string.
                this.itemText = TextUtil.truncateToWidth(this.itemText, 100);

                if (this.itemText == null) {
                    this.itemText = "";
                }

                ItemList2 label = new ItemList2(26, 4, Theme.session);
                label.wrapText = true;
                label.autoScroll = false;
                label.setMaxLines(-1);
                label.appendString(this.itemText, Theme.WHITE);
                label.activate();

                LinearLayout2 label22 = new LinearLayout2(new Object[] {this.text[5][0], label}, new int[] {TextUtil.scaleX(8), TextUtil.scaleX(8)}, 1,
                        1);
                label22.enabled = true;

                this.confirmDialog = UiBuilder.newDialog(2, 0, label22, this, this);
                this.confirmDialog.setAlpha(224);
                this.confirmDialog.delay = 5;

                this.dialog = null;
            }
        }

    }

    public void showDelete(int commandId, String projectName) {
        this.hideMenu();

        this.itemId = commandId;
        this.itemName = projectName;

        // In a Japanese locale "XX" is prefixed, so the name leads the message. In any locale
        // every "XX" in text[2][0] and text[2][1] becomes itemName before the text is split at
        // each <br>. Example: "Remove XX" and "OK?" give the lines "Remove Name" and "OK?".
        String[] strings = TextUtil.splitString(ArrayUtil.replace((TextUtil.isJapaneseLocale() ? "XX" : "") + this.text[2][0] + "<br>" + this.text[2][1], "XX", this.itemName),
                "<br>");
        TextLabel label = new TextLabel(strings);
        label.align = 96;
        TextLabel label2 = new TextLabel(this.text[3]);
        label2.align = 96;
        label2.setTextColor(-3205597);

        LinearLayout2 douneti = new LinearLayout2(new Object[]{label, label2}, new int[]{TextUtil.scaleX(8), TextUtil.scaleX(8)}, 1,
                1);
        this.confirmDialog = UiBuilder.newDialog(2, 0, douneti, this, this);

        this.confirmDialog.setAlpha(224);
        // Stage 3 leads to stage 4 or stage 5 in onChange.
        this.confirmDialog.delay = 3;

        // The result dialog repeats the message lines and adds text[4][0] last. With two lines,
        // items2 has length 3 and the loop leaves index at 2 for that slot.
        String[] items2 = new String[strings.length + 1];

        int index;

        for (index = 0; index < strings.length; index++) {
            items2[index] = strings[index];
        }

        items2[index] = this.text[4][0];

        // Stages 4 and 5 attach this menu through setListener before this dialog's event 5 ends
        // the flow.
        this.resultDialog = UiBuilder.newDialogWithListener(0, 0, items2, this);
        this.resultDialog.setAlpha(224);
    }

}
