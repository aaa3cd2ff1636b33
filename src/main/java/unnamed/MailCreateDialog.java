/*
 * A compose form with a name row, a title row, a body text area and a confirm button, all hosted
 * in an ArrowSelector. Picking a row opens text input or a player picker. draw polls each frame
 * and copies finished input into the fields and into PlayerSave.instance. Confirm validates the
 * form, fills PlayerSave, creates a node and shows a waiting dialog. draw replaces that dialog
 * with a result message once no save is pending.
 */
package unnamed;

public class MailCreateDialog extends ActionWidget implements CursorListener {
    private PlayerDialog playerDialog;
    private ChoiceWindow pendingDialog;
    private ChoiceWindow popupDialog;
    private final int slotZero = 0;
    private final int slotOne = 1;
    private final int slotTwo = 2;
    /**
     * Set after confirm, so that draw keeps polling until PlayerSave reports no pending save.
     */
    private boolean pendingSend = false;
    /**
     * draftId and draftSlot are copied into PlayerSave on confirm. When draftSlot is above zero,
     * draw later removes draftSlot of the item whose uid is draftId.
     */
    private long draftId = 0;
    private int draftSlot = 0;
    private String[][] texts;
    private LabelWindow[] fields;
    private TextInput textInput;
    private TextLabel bodyField;
    private LabelWindow confirmButton;
    private ArrowSelector menuList;
    /**
     * When true, selecting the name row does not open the player picker.
     */
    private boolean fromMenu;

    public MailCreateDialog() {
        // With every argument null, the note is cleared and the title falls back to texts[0][4].
        this(null, null, null, null, false);
    }

    public MailCreateDialog(String nodeId, String body, String displayName, String targetName, boolean fromMenu) {
        texts = TextUtil.wrapTextRows("ui/txt/mail_create.txt", ResourceLoader.getInstance());
        // Row 0 of the text file supplies, in order, the two row labels, the confirm text, the
        // header text and the default title.
        String[] labelTexts = {texts[0][0], texts[0][1]};
        String[] values = {displayName, nodeId};
        BorderedBackgroundRenderer renderer = new BorderedBackgroundRenderer();
        LabelWindow[] labelWindows = new LabelWindow[labelTexts.length];
        fields = new LabelWindow[values.length];

        for (int i = 0; i < labelTexts.length; i++) {
            labelWindows[i] = new LabelWindow(null, labelTexts[i], null, TextUtil.scaleX(64));
            labelWindows[i].setRenderer(renderer);
            labelWindows[i].posY = TextUtil.scaleX(i * 18);
            labelWindows[i].posX = 0;
            labelWindows[i].enabled = false;
        }

        for (int i = 0; i < values.length; i++) {
            // Each value field is as wide as the panel minus the label column, so label and field
            // together span the panel.
            fields[i] = new LabelWindow(null, values[i], null, Theme.panelWidth - labelWindows[0].width);
            fields[i].setRenderer(renderer);
            fields[i].posY = TextUtil.scaleX(i * 20);
            fields[i].posX = labelWindows[0].width;
            fields[i].focused = true;
        }

        textInput = new TextInput();
        bodyField = new TextLabel("", fields[0].width + labelWindows[0].width, TextUtil.scaleX(104) + TextUtil.scaleX(8));
        GaugeRenderer gauge = new GaugeRenderer();
        gauge.setBounds(TextUtil.scaleX(4), TextUtil.scaleX(4), TextUtil.scaleX(4), TextUtil.scaleX(4));
        bodyField.setRenderer(gauge);
        bodyField.setAlpha(63);
        bodyField.highlighted = true;
        bodyField.enabled = true;
        bodyField.maxLines = 8;
        bodyField.marginBottom = TextUtil.scaleX(6);
        bodyField.marginRight = TextUtil.scaleX(12);
        // Places the body 2 pixels below the bottom of the last field.
        bodyField.setY(fields[values.length - 1].posY + fields[values.length - 1].height + 2);
        confirmButton = new LabelWindow(null, texts[0][2], null, TextUtil.scaleX(18) * 2);
        confirmButton.setRenderer(renderer);
        confirmButton.focused = true;
        int lineHeight = Theme.defaultFont.getHeight();
        TextLabel headerLabel = new TextLabel(texts[0][3], lineHeight * 12, lineHeight + 16);
        headerLabel.align = 96;
        headerLabel.marginLeft = 8;
        LinearLayout2 rowLayout = new LinearLayout2(new Object[]{headerLabel}, new int[]{TextUtil.scaleX(1)}, 1, 1);
        int scrollWidth = TextUtil.scaleX(32);
        int scrollHeight = TextUtil.scaleX(32);
        ScrollBar scrollBar = new ScrollBar(scrollWidth, scrollHeight);
        int menuX = fields[0].width + labelWindows[0].width;
        menuList = new ArrowSelector(new Object[]{rowLayout}, 10, scrollBar, menuX + 20, -1);
        addChild(menuList);
        menuList.addListener(this);
        menuList.childrenRelative = true;
        // The label windows are drawn beside the selector's items, each at its field's y and
        // shifted 16 to the left. The loop relies on labelWindows and fields both having two
        // entries.
        menuList.extras = labelWindows;
        menuList.extraY = new int[labelWindows.length];
        menuList.extraX = new int[labelWindows.length];

        for (int i = 0; i < labelWindows.length; i++) {
            menuList.extraY[i] = fields[i].posY;
            menuList.extraX[i] = -16;
        }

        // A negative contentY lifts the contents above the header row by its height plus one.
        menuList.contentY = -(rowLayout.getHeight() + TextUtil.scaleX(1));
        confirmButton.posX = menuX / 2 - confirmButton.width / 2;
        bodyField.width = menuX;

        if (body != null) {
            // The body is cut to width 288, the same limit the body text input uses.
            body = TextUtil.truncateToWidth(body, 288);
            bodyField.setText(body);
        }

        // This insertion order sets the cursor indexes onMenuItem expects: 0 name, 1 title, 2
        // body, 3 confirm.
        menuList.resetItems(fields);
        menuList.add(bodyField);
        menuList.add(confirmButton);
        menuList.height = fields[0].height * values.length + bodyField.height + 10;
        menuList.setPosition(Theme.panelX, Screen2.getHeight() / 2 - menuList.getHeight() / 2);
        // The confirm button sits below the selector, centred vertically in a gap of scrollHeight.
        confirmButton.posY = menuList.posY + menuList.height + scrollHeight / 2 - confirmButton.height / 2;
        menuList.show();

        // A missing body clears the saved note, and a missing nodeId sets the default title.
        if (body == null) {
            PlayerSave.instance.note = "";
        }

        if (nodeId == null) {
            PlayerSave.instance.title = texts[0][4];
        }

        this.fromMenu = fromMenu;
    }

    private ChoiceWindow createDialog(int type, int mode, Object data) {
        return UiBuilder.newDialog(type, mode, data, this, this);
    }

    private void showConfirm() {
        // Keeps at most one open waiting dialog.
        if (pendingDialog == null || pendingDialog.isClosed()) {
            pendingDialog = createDialog(0, 0, texts[4]);
            pendingDialog.inputLocked = true;
            pendingDialog.animated = true;
        }
    }

    /**
     * Does nothing while no item is under the cursor. Text input opens in mode 2 with limit 288
     * for the body or 24 for the title. Its result is read back in draw, not here.
     */
    private void onMenuItem(int index, int event) {
        if (menuList.getCursorIndex() >= 0) {
            if (index == 2) {
                if (!textInput.active) {
                    textInput.open(2, 288, bodyField.getText(), null);
                }
            } else if (index == 1) {
                if (!textInput.active) {
                    textInput.open(2, 24, fields[1].text, null);
                }
            } else if (index == 0 && !fromMenu) {
                playerDialog = new PlayerDialog(this, 1, true);
                playerDialog.allowEmpty = true;
            } else if (index == 3) {
                // Confirm needs a body that is non-empty after normalising and a non-null name.
                // PlayerSave is filled before createDeleteNode, and pendingSend then lets draw
                // watch for completion.
                if (bodyField.getText() != null && NameValidator.instance.normalize(bodyField.getText()).length() > 0 && fields[0].text != null) {
                    PlayerSave.instance.slot = 0;
                    PlayerSave.instance.note = bodyField.getText();

                    // A blank second field falls back to the default text
                    if (fields[1].text != null) {
                        if (NameValidator.instance.normalize(fields[1].text).length() > 0) {
                            PlayerSave.instance.title = fields[1].text;
                        } else {
                            PlayerSave.instance.title = texts[0][4];
                        }
                    }

                    PlayerSave.instance.stamp = draftId;
                    PlayerSave.instance.variant = draftSlot;

                    PlayerSave.instance.playerLabel = Player.instance.label;

                    PlayerSave.instance.createDeleteNode();
                    showConfirm();
                    pendingSend = true;
                } else if (bodyField.getText() != null && NameValidator.instance.normalize(bodyField.getText()).length() > 0) {
                    if (fields[0].text == null) {
                        popupDialog = createDialog(0, 0, texts[3][1]);
                    }
                } else {
                    popupDialog = createDialog(0, 0, texts[3][0]);
                }
            }
        }
    }

    /**
     * A popup whose delay is 1 hides the selector when it closes, and delay 2 hides the player
     * picker. Any close event (5) from the selector hides this dialog.
     */
    @Override
    public void onChange(Component source, int event, int index) {
        if (source == menuList) {
            if (event == 1) {
                onMenuItem(index, event);
            }
        } else if (source == popupDialog) {
            if (popupDialog.delay == 1) {
                if (event == 5) {
                    menuList.hide();
                }
            } else if (popupDialog.delay == 2 && event == 5) {
                playerDialog.hide();
            }
        }

        if (event == 5 && source == menuList) {
            hide();
        }
    }

    /**
     * The branches are exclusive, checked in order: pending save first, then active text input,
     * then a player picker that is active and detached.
     */
    @Override
    protected void draw(Graphics g) {
        if (pendingSend) {
            // Once the save has finished, replace the waiting dialog with the result
            if (!PlayerSave.instance.hasPendingSave()) {
                if (pendingDialog != null && !pendingDialog.isClosed()) {
                    pendingDialog.hide();
                    // formatVersion 0 picks result text texts[1][0], and any other value picks
                    // texts[1][1].
                    if (PlayerSave.instance.formatVersion == 0) {
                        popupDialog = createDialog(0, 1, texts[1][0]);
                    } else {
                        popupDialog = createDialog(0, 1, texts[1][1]);
                    }

                    if (draftSlot > 0) {
                        ItemStack item = PlayerData.instance.container.getByUid(draftId);
                        PlayerData.instance.container.removeCount(item, draftSlot);
                    }
                }

                // Cleared whenever the save is finished, even if the waiting dialog was already
                // closed, so no result is shown then.
                pendingSend = false;
            }
        } else if (textInput.active) {
            if (textInput.done) {
                String input = textInput.getText();
                if (input != null) {
                    input = NameValidator.sanitize(input);
                    // The cursor position decides whether the input goes to the body (2) or the
                    // title (1).
                    if (menuList.getCursorIndex() == 2) {
                        String text = TextUtil.truncateToWidth(input, 288);
                        bodyField.setText(text);
                        PlayerSave.instance.note = text;
                    } else if (menuList.getCursorIndex() == 1) {
                        String text = TextUtil.truncateToWidth(input, 24);
                        // A title that is blank after normalising is shown as typed, but the
                        // default texts[0][4] is saved.
                        if (NameValidator.instance.normalize(text).length() > 0) {
                            PlayerSave save = PlayerSave.instance;
                            fields[1].text = text;
                            save.title = text;
                        } else {
                            PlayerSave.instance.title = texts[0][4];
                            fields[1].text = text;
                        }
                    }
                }
            }
        } else if (playerDialog != null && playerDialog.active && playerDialog.parent == null) {
            // A picked id that is non-zero with level 0 fills the name and stores the id as rank.
            // A level of 1 or more shows the texts[2] popup, unless a popup is already open.
            if (playerDialog.selectedId != 0 && playerDialog.selectedLevel == 0) {
                fields[0].text = playerDialog.selectedName;
                PlayerSave.instance.rank = playerDialog.selectedId;
                playerDialog.hide();
            } else if (playerDialog.selectedLevel >= 1 && (popupDialog == null || popupDialog.isClosed())) {
                popupDialog = createDialog(0, 2, texts[2]);
            }
        }
    }

    /**
     * Activation is held back while text input is open.
     */
    @Override
    public void activate() {
        if (!textInput.active) {
            super.activate();
        }
    }
}
