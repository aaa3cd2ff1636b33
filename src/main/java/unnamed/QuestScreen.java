/*
 * Shows the active quests as a six-row selection list, with reward, target and description panels
 * for the selected row, and lets the player abort an eligible quest after a confirmation dialog.
 * Rows come from QuestEntry.activeQuests; slot 0 has its own colour and placeholder text. After
 * each rebuild a locked dialog stays up until draw sees ensureItemsLoaded return true. Confirming
 * an abort calls QuestManager, then reloads QuestEntry and rebuilds the list in that order.
 */
package unnamed;

public class QuestScreen extends ActionWidget implements CursorListener {
    /** Quest IDs that cannot be aborted. */
    private static final int[] exemptQuestIds = {1004};

    /**
     * Confirmation window; non-null only from opening until its type 5 event disposes it.
     */
    private ChoiceWindow dialog;
    private SelectionList questList = null;
    private final int screenWidth = Screen2.getWidth();
    private final int screenHeight = Screen2.getHeight();
    private final int listWidth = TextUtil.scaleX(232);
    private final int listX = (screenWidth - listWidth) / 2;
    private Bitmap2[] icons;
    /**
     * The QuestEntry.activeQuests array as of the last rebuild; a reload replaces the static
     * array, so rebuildQuestList must run again to see it.
     */
    private QuestEntry[] quests;
    private String[][] labels;
    /**
     * Row shown in the panels; set on a type 2 list event and when an abort dialog opens, and 0 at
     * start.
     */
    private int selectedIndex;
    private ChoiceWindow actionButton;
    /**
     * Set by each rebuild; cleared by draw once item definitions are loaded.
     */
    private boolean listDirty;

    public QuestScreen() {
        // Icon set 11 is loaded here and unloaded in dispose; icons[0] feeds the frame border and
        // icons[1] the description image.
        UiImages.loadIconSet(11);
        icons = UiImages.getIconSet(11);
        labels = ViewStrings.getStrings(20);
        Border border = new Border(
                icons[0], 0, 0,
                38, 10,
                0, 0, 38, 10,
                38, 10);
        frame = new EquipFrame(border, TextUtil.scaleX(10));
        frame.applyBounds(this);
        drawEvenIfCovered = true;
        rebuildQuestList();
        setDelay(300);
        setPadding(6, 0, 6, 0);
    }

    /**
     * Callers pass the screen alpha as row, so this gives the fixed line colour at that
     * transparency.
     */
    private int getRowColor(int row) {
        return Graphics.rgb(89, 101, 79, row);
    }

    /**
     * Draws five 14-unit rows with a reward name each; getRewards(false) includes both unlocked
     * flag rewards and held items, and only the first five are shown.
     */
    private void drawRewardPanel(int x, int y, Graphics g, int row) {
        g.translate(x, y);
        g.setColor(getRowColor(row));

        for (int i = 0; i < 5; i++) {
            int lineY = i * 14;
            TextUtil.drawRect(g, 0, lineY, 101, lineY);
        }

        g.setColor(Theme.getSageWithAlpha(row));
        TextUtil.fillRect(g, 0, 0, 101, 70);

        ItemDef[] rewards = null;
        if (quests[selectedIndex] != null) {
            rewards = quests[selectedIndex].getRewards(false);
        }

        for (int i = 0; i < 5; i++) {
            // The placeholder message appears while rewards is null (definitions still loading, or
            // nothing earned) or has fewer than i + 1 entries.
            if (rewards == null || i > rewards.length - 1 || rewards[i] == null) {
                g.setColor(getRowColor(row));
                TextUtil.drawTextLine(g, MessageLog.getMessage(452), 19, i * 14 + 2);
            } else {
                g.setColor(Theme.getWhiteWithAlpha(row));
                TextUtil.drawTextLine(g, rewards[i].name, 3, i * 14 + 2);
            }
        }
    }

    /**
     * Draws five 14-unit target rows; rows not met show placeholder message 453, met rows show a
     * name and the progress against the required count.
     */
    private void drawTargetPanel(int x, int y, Graphics g, int row) {
        g.translate(x, y);
        g.setColor(getRowColor(row));
        for (int i = 0; i < 5; i++) {
            int lineY = i * 14;
            TextUtil.drawRect(g, 0, lineY, 127, lineY);
        }
        g.setColor(Theme.getSageWithAlpha(row));
        TextUtil.fillRect(g, 0, 0, 127, 70);

        for (int i = 0; i < 5; i++) {
            if (quests[selectedIndex] == null || !quests[selectedIndex].isTargetMet(i)) {
                g.setColor(getRowColor(row));
                TextUtil.drawTextLine(g, MessageLog.getMessage(453), 38, i * 14 + 2);
            } else {
                String text = quests[selectedIndex].getTargetName(i);
                // Item targets carry no name, so it comes from the loaded definition, or stays
                // empty while that definition is missing.
                if (text == null) {
                    ItemDef item = QuestEntry.findItem(quests[selectedIndex].getTargetItemId(i));
                    if (item != null) {
                        text = item.name;
                    } else {
                        text = "";
                    }
                }

                g.setColor(Theme.getWhiteWithAlpha(row));
                TextUtil.drawTextLine(g, text, 3, i * 14 + 2);

                int progress = quests[selectedIndex].getTargetProgress(i);
                // State 0 when the count is reached and 1 otherwise, e.g. progress 3 of 5 gives 1;
                // a count of -1 gives 0 and, not being above zero, draws no "/count" part.
                int state = 1;
                if (progress >= quests[selectedIndex].targetCounts[i]) {
                    state = 0;
                }

                DigitRenderer.drawNumberAt(progress, TextUtil.scaleX(110), TextUtil.scaleX(i * 14 + 12), state, g);
                if (quests[selectedIndex].targetCounts[i] > 0) {
                    DigitRenderer.drawCounter(TextUtil.scaleX(111), TextUtil.scaleX(i * 14 + 6), state, g);
                    DigitRenderer.drawNumberAt(quests[selectedIndex].targetCounts[i], TextUtil.scaleX(126), TextUtil.scaleX(i * 14 + 12), state, g);
                }
            }
        }
    }

    /**
     * Builds one label per slot (message 450 for an empty slot 0, 451 for other empty slots),
     * creates the list on first use and only swaps its items afterwards.
     */
    private void rebuildQuestList() {
        quests = QuestEntry.activeQuests;
        TextLabel[] entries = new TextLabel[quests.length];
        if (quests[0] != null) {
            entries[0] = new TextLabel(quests[0].title);
        } else {
            entries[0] = new TextLabel(MessageLog.getMessage(450));
        }
        entries[0].setTextColor(-8353);

        for (int i = 1; i < quests.length; i++) {
            if (quests[i] != null) {
                entries[i] = new TextLabel(quests[i].title);
            } else {
                entries[i] = new TextLabel(MessageLog.getMessage(451));
            }
        }

        if (questList == null) {
            questList = new SelectionList(entries, 1, TextUtil.scaleX(2), new QuestListRenderer(), listWidth, null);
            questList.drawEvenIfCovered = true;
            questList.skipSound = true;
            questList.setPosition(listX, marginLeft + TextUtil.scaleX(8));
            questList.setPadding(-1, 0, -1, 0);
            questList.setListener(this);
            addChild(questList);
            questList.show();
        } else {
            questList.setItems(entries);
        }

        listDirty = true;
        // A new locked dialog is made on every rebuild. draw hides it once the item definitions
        // are ready; the one an earlier rebuild made goes first, or it would keep the input.
        if (actionButton != null) {
            actionButton.hide();
        }
        actionButton = UiBuilder.newDialog(0, 0, labels[0][0], this, this);
        actionButton.inputLocked = true;
    }

    /**
     * Fills a 41-unit box, draws icons[1] at its right edge and writes the current description
     * page at 12-unit line spacing.
     */
    private void drawDescription(int x, int y, Graphics g, int row) {
        g.translate(x, y);
        int height = TextUtil.scaleX(41);
        g.setColor(Theme.getSageWithAlpha(row));
        g.fillRect(0, 0, listWidth - TextUtil.scaleX(1), height - TextUtil.scaleX(1));
        TextUtil.drawScaledImage(g, icons[1], listWidth - TextUtil.scaleX(22) - TextUtil.scaleX(1), TextUtil.scaleX(1), TextUtil.scaleX(22), TextUtil.scaleX(39), 0, 0, 22, 39, 22, 39);

        if (quests[selectedIndex] != null) {
            String[] lines = quests[selectedIndex].getDescription();
            if (quests[selectedIndex] != null && lines != null) {
                g.setColor(Theme.getWhiteWithAlpha(row));
                for (int i = 0; i < lines.length; i++) {
                    TextUtil.drawTextLine(g, lines[i], 5, i * 12 + 3);
                }
            }
        }
    }

    @Override
    public void onChange(Component component, int type, int index) {
        if (component == questList) {
            if (type == 2) {
                selectedIndex = index;
            } else if (type == 4) {
                hide();
            } else if (type == 1 && PacketUtil.getMiddleByte() == 0) {
                if (quests[index] != null && quests[index].type == 0) {
                    boolean allowed = true;

                    for (int i = 0; i < exemptQuestIds.length; i++) {
                        if (quests[index].questId == exemptQuestIds[i]) {
                            allowed = false;
                            break;
                        }
                    }

                    if (allowed) {
                        QuestManager manager = QuestManager.instance;
                        for (int i = 0; i < manager.questIds.length; i++) {
                            if (manager.questIds[i] == quests[index].questId) {
                                try {
                                    allowed = QuestManager.instance.canCancel(i);
                                } catch (Exception e) {
                                    GameLoop.log(labels[2][0], e);
                                }
                                break;
                            }
                        }
                    }

                    if (allowed) {
                        SoundManager.instance.play("se_submit2");
                        selectedIndex = index;
                        dialog = GameLoop.getModuleCache().createChoiceWindow();
                        PanelBorder border = new PanelBorder();
                        border.setBounds(8, 8, 28, 28);
                        dialog.setBorder(border);
                        dialog.setButtonMode(2);
                        dialog.setAlpha(255);
                        dialog.setListener((MenuListener) this);
                        // In a Japanese locale XX is prepended so the title leads; replaceAll
                        // swaps XX for the quest title and the text is split at <br> into the two
                        // dialog lines.
                        String message = TextUtil.isJapaneseLocale() ? "XX" : "";
                        message += labels[1][0];
                        message += "<br>";
                        message += labels[1][1];
                        message = ArrayUtil.replaceAll(message, "XX", quests[selectedIndex].title);
                        String[] split = TextUtil.splitString(message, "<br>");
                        dialog.setLines(new String[]{split[0], split[1]});
                        dialog.setHeight(Theme.defaultFont.getHeight() * 5);
                        questList.addChild(dialog);
                        dialog.show();
                    }
                }
            }
        } else if (component == dialog) {
            if (type == 1) {
                // Only choice 0 aborts; the dialog is disposed later on its type 5 event.
                if (dialog.getIndex() == 0) {
                    QuestManager.instance.abortQuest(quests[selectedIndex].questId);
                    // The reload must come before rebuildQuestList, which reads activeQuests.
                    QuestEntry.reloadActiveQuests();
                    rebuildQuestList();
                }
            } else if (type == 5) {
                questList.removeItem(dialog);
                dialog.dispose();
                dialog = null;
            }
        }
    }

    @Override
    public void show() {
        super.show();
        // Rebuilding on show picks up quests that changed while the screen was hidden.
        rebuildQuestList();
    }

    @Override
    protected void draw(Graphics g) {
        // Polled each frame until the definitions arrive, then the locked dialog is hidden once.
        if (listDirty) {
            if (QuestEntry.ensureItemsLoaded()) {
                listDirty = false;
                actionButton.hide();
            }
        }

        int alpha = applyAlpha(255);
        for (int i = 0; i < icons.length; i++) {
            icons[i].setAlpha(alpha);
        }

        UiImages.buttonBase.setAlpha(alpha);
        setAlpha(alpha);
        frame.paint(this, g);
        int y = questList.top + questList.getHeight() + TextUtil.scaleX(8);
        drawRewardPanel(listX, y, g, alpha);
        // The target panel is 128 units wide and placed so its right edge mirrors listX, on the
        // same row as the reward panel.
        drawTargetPanel(screenWidth - TextUtil.scaleX(128) - listX, questList.top + questList.getHeight() + TextUtil.scaleX(8), g, alpha);
        drawDescription(listX, screenHeight - marginTop - TextUtil.scaleX(4) - TextUtil.scaleX(42), g, alpha);
        g.translate(0, 0);
        // Restores the shared buttonBase alpha, which draw changed, so other screens draw it
        // opaque.
        UiImages.buttonBase.setAlpha(255);
    }

    @Override
    public void dispose() {
        super.dispose();
        icons = null;
        // Releases the icon set loaded in the constructor.
        UiImages.unloadIconSet(11);
        GameLoop.runGc();
        UiImages.buttonBase.setAlpha(255);
    }
}
