/*
 * Runs the title screen: a fading overlay, a choice list, a news panel, a help dialog that drives
 * the loader, and a submenu for picking units. Every child reports back through onChange, which
 * dispatches by source component and event number, and list positions map through choiceIds to the
 * ids that onChoice acts on. Starting goes onStart, checkDownloads, routeNext, which either opens
 * a ChoiceWindow whose delay field tags its purpose or calls submitScore. When units are not
 * loaded yet, hideHelp sets state 1 and updateState calls startGame on each update until the game
 * has units.
 */
package unnamed;

import java.io.DataInputStream;

public class TitleMenu extends ActionWidget implements CursorListener {

    /**
     * Assigned to list.itemLocked; only the first entry's flag is true.
     */
    private static final boolean[] BUTTON_FLAGS = { true, false, false, false, false, false};
    protected FadeOverlay menu;
    protected SelectionList list;
    protected ItemList2 scrollbar;
    private ChoiceWindow helpDialog;
    protected Bitmap2 background;
    protected String[][] texts;
    protected StringTable titleText;
    private CharacterMenuScreen submenu;
    private ChoiceWindow dialog;
    /**
     * Maps a list position to its choice id; addChoice grows it by one per call.
     */
    private int[] choiceIds;
    /**
     * 1 while waiting for the game's units; startGame sets it back to 0.
     */
    private int state = 0;
    private GameSession game;

    public TitleMenu(GameLoop gameLoop, GameSession game) {
        this.game = game;
        loadImages();
        loadTexts();
        // Starts at duration 0. Its event 11 raises that to 500, and its event 5 opens the list
        // and loads the news.
        this.menu = new FadeOverlay(200);
        this.menu.color = -1;
        this.menu.setDuration(0);
        this.menu.setListener(this);
        addChild(this.menu);
        PanelBorder border = new PanelBorder();
        border.setBounds(TextUtil.scaleX(6), TextUtil.scaleX(6), TextUtil.scaleX(28), TextUtil.scaleX(28));
        this.list = createList(1, 1, border, 3);
        // Add order sets the mapping: choiceIds becomes {0, 4, 3, 2, 5}, so picking position 1
        // gives id 4 and calls showAlert.
        addChoice(this.texts[1][0], 0);
        addChoice(this.texts[1][4], 4);
        addChoice(this.texts[1][3], 3);
        addChoice(this.texts[1][2], 2);
        addChoice(this.texts[1][5], 5);
        this.list.recalcSize();
        this.list.itemLocked = BUTTON_FLAGS;
        this.list.setPosition((Screen2.getWidth() - this.list.getWidth()) / 2,
                (Screen2.getHeight() - TextUtil.scaleX(240)) / 2 + TextUtil.scaleX(140));
        this.list.setInsets(5, 0, 5, 0);
        this.list.wrap = false;
        this.list.setListener(this);
        this.list.setDuration(300);
        addChild(this.list);
        PanelBorder listBorder = new PanelBorder();
        listBorder.setBounds(TextUtil.scaleX(6), TextUtil.scaleX(6), TextUtil.scaleX(22), TextUtil.scaleX(22));
        this.scrollbar = new ItemList2(32, 17, listBorder);
        this.scrollbar.setListener(this);
        this.scrollbar.setPosition((Screen2.getWidth() - this.scrollbar.getWidth()) / 2,
                (Screen2.getHeight() - this.scrollbar.getHeight()) / 2);
        this.scrollbar.setAlpha(224);
        this.scrollbar.highlightEnabled = true;
        this.list.addChild(this.scrollbar);
        this.helpDialog = new ChoiceWindow(0, ViewStrings.getStrings(32)[0][0]);
        this.helpDialog.setRenderer(border);
        this.helpDialog.setListener((MenuListener) this);
        // The dialog takes no input; it is closed from startGame once units exist.
        this.helpDialog.inputLocked = true;
        this.helpDialog.animated = true;
        // Opened in the title at once: its open event starts the loader.
        this.helpDialog.openIn(this);
        this.drawEvenIfCovered = true;
        setDuration(500);
        setInsets(6, 0, 6, 0);
        start();
    }

    /**
     * Called when the submenu sends event 7, just before the title closes.
     */
    private void markStarted() {
        ItemMenu.showWarning = true;
        if (BaseMailScreen.useNetwork) {
            PostMenuScreen.enabled3 = true;
        }
        ItemListScreen.enabled2 = true;
    }

    /**
     * Hands control to the submenu: closes the list, stops drawing the title while covered and
     * plays the submit sound.
     */
    private void submitScore() {
        this.list.close();
        this.submenu.checkEmpty();
        this.drawEvenIfCovered = false;
        SoundManager.instance.play("se_submit1");
    }

    /**
     * Returns true only when the game has units; the submenu is then created once and reused. A
     * dirty save shows dialog 0 instead. With no units, an error is reported, worded by whether
     * errorCode is -1, and the unit list is cleared.
     */
    private boolean checkDownloads() {
        boolean result = false;
        Creature[] units = this.game.collectUnits(true);
        if (SaveData2.instance.dirty) {
            showDialog(0, this.texts[4]);
        } else if (units != null && units.length > 0) {
            if (this.submenu == null) {
                this.submenu = createSubmenu(this.game);
                this.submenu.setListener(this);
                addChild(this.submenu);
            }
            this.submenu.setUnits(units);
            result = true;
        } else {
            if (SaveData2.instance.errorCode == -1) {
                ErrorReporter.report(this.texts[22][0] + '\n' + this.texts[22][1], SaveData2.instance.saveError);
            } else {
                ErrorReporter.report(this.texts[11][0], SaveData2.instance.saveError);
            }
            this.game.clearUnits();
        }
        return result;
    }

    /**
     * Picks the next step from the save flags in order: dirty, then paused, then tutorialSeen. The
     * dialog tag (0, 1 or 2) decides what onChange does when that dialog sends event 5.
     */
    private void routeNext() {
        if (SaveData2.instance.dirty) {
            showDialog(0, this.texts[4]);
        } else if (SaveData2.instance.paused) {
            submitScore();
        } else if (SaveData2.instance.tutorialSeen) {
            showDialog(1, this.texts[2]);
        } else {
            showDialog(2, this.texts[3]);
        }
    }

    /**
     * Enters the wait state: list input goes off and the help dialog opens until startGame closes
     * it.
     */
    private void hideHelp() {
        setState(1);
        this.list.inputEnabled = false;
        this.helpDialog.open();
    }

    /**
     * The delay value doubles as the tag that onChange reads from this.dialog.
     */
    private void showDialog(int delay, String[] lines) {
        this.dialog = new ChoiceWindow(0);
        this.dialog.delay = delay;
        this.dialog.setRenderer(UiBuilder.defaultStyle);
        this.dialog.setLines(lines);
        this.dialog.setListener((MenuListener) this);
        this.dialog.attachTo(this);
    }

    // Tries each server tag until one answers, and keeps the news of its reply for the title
    private void loadAssetData(int flag) {
        // Only one reply is read; ds stays null when every tag fails.
        DataInputStream ds = null;
        try {
            for (int i = 0; i < ServerProtocol.tags.length; ++i) {
                try {
                    ds = new DataInputStream(PacketUtil.fetchWithRetry(1, ServerProtocol.tags[i],
                            ServerProtocol.buildStartupBody(flag)));
                } catch (Exception ex) {
                    // The error is recorded only when the last tag fails, so earlier failures just
                    // move on to the next tag.
                    if (i > ServerProtocol.tags.length - 2) {
                        SaveData2.instance.loadError = ex;
                        SaveData2.instance.frameCount = -2;
                    }
                }
                if (ds != null)
                    break;
            }
            if (ds != null) {
                // The reply: its result, whether there is news, then the news' date, title and
                // text and whether it opens by itself.
                TuusinProtocol.checkHeader(ds);
                PacketUtil.expectChunkId(ds, 1067);
                SaveData2 save = SaveData2.instance;
                // A nonzero result skips the news fields and leaves the save's news values
                // unchanged.
                if (ds.readUnsignedByte() == 0) {
                    save.muted = ds.readBoolean();
                    if (save.muted) {
                        save.shopId = PacketUtil.readString(ds);
                        save.shopTag = PacketUtil.readString(ds);
                        save.shopName = PacketUtil.readString(ds);
                        save.debugMode = ds.readBoolean();
                    }
                }
                PacketUtil.checkEndMarker(ds);
                TuusinProtocol.checkFooter(ds);
            }
        } catch (Exception ex) {
            // Any read or protocol error clears muted, so no news is shown for this reply.
            ex.printStackTrace();
            SaveData2.instance.muted = false;
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
    }

    protected int getChoiceCount() {
        return this.choiceIds.length;
    }

    /**
     * Does nothing until the game reports units, so the state-1 poll keeps calling it. Then it
     * leaves the wait state and resumes the usual start path.
     */
    protected void startGame() {
        if (this.game.hasUnits()) {
            setState(0);
            this.list.inputEnabled = true;
            this.helpDialog.close();
            this.game.joinLoader();
            this.game.collectUnits(false);
            if (checkDownloads()) {
                routeNext();
            }
        }
    }

    protected CharacterMenuScreen createSubmenu(GameSession gameSession) {
        return new CharacterMenuScreen(gameSession);
    }

    protected SelectionList createList(int x, int y, Placement placement, int layout) {
        return new SelectionList(x, y, placement, layout);
    }

    /**
     * Ids 0 and 2 to 5 come from the constructor's choices; id 6 is acted on only if it was added
     * through addChoice.
     */
    protected void onChoice(int index) {
        if (index == 0) {
            onStart();
        } else if (index == 2) {
            this.scrollbar.open();
            TextUtil.setStatus(this.texts[0][0], "");
        } else if (index == 3) {
            showMessage(buildSaveKey());
        } else if (index == 6) {
            showHelp();
        } else if (index == 4) {
            showAlert(buildSaveKey());
        } else if (index == 5) {
            showRanking();
        }
    }

    @Override
    public void onChange(Component component, int eventType, int data) {
        if (eventType == 4) {
            TextUtil.setStatus("", this.texts[0][2]);
        } else if (component == this.list) {
            if (eventType == 1) {
                // Without a choiceIds table, the list position itself is used as the id.
                onChoice(this.choiceIds != null ? this.choiceIds[data] : data);
            } else if (eventType == 9) {
                BattleUtils.resetView();
            } else if (eventType == 6) {
                onBack();
            } else if (eventType == 15) {
                onCancel();
            }
        } else if (component == this.submenu) {
            if (eventType == 7) {
                markStarted();
                close();
            } else if (eventType == 5) {
                this.drawEvenIfCovered = true;
                resume();
                this.list.open();
            }
        } else if (component == this.dialog) {
            if (eventType == 1) {
                // Event 1 from the dialog acts on tags 1 and 3; tag 1 disables the list.
                if (this.dialog.delay == 1) {
                    this.list.enabled = false;
                } else if (this.dialog.delay == 3) {
                    BattleUtils.resetView();
                }
            } else if (eventType == 5) {
                // Tag 2 starts the submenu, and tag 1 loads the preset save and closes the title.
                // Other tags just dispose the dialog.
                if (this.dialog.delay == 2) {
                    submitScore();
                } else if (this.dialog.delay == 1) {
                    TextUtil.setStatus("", "");
                    this.game.loadFile(SaveData2.instance.presetCount, SaveData2.instance.presetName);
                    close();
                } else if (this.dialog.delay == 4) {
                }

                // Dropping the reference makes later events from the old window fall to
                // onUnhandled.
                this.dialog.dispose();
                this.dialog = null;
            }
        } else if (component == this.scrollbar) {
            if (eventType == 11) {
                this.scrollbar.configure();
            }

            if (eventType == 5) {
                this.list.open();
                // Reopening after the news panel closes asks for the news again with flag 20000;
                // the overlay's first open uses 10000.
                loadAssetData(20000);
            }
        } else if (component == this.menu) {
            if (eventType == 11) {
                this.menu.setDuration(500);
            } else if (eventType == 5) {
                this.list.open();
                loadAssetData(10000);
                TextUtil.setStatus("", this.texts[0][2]);
                SaveData2 saveData = SaveData2.instance;
                // News lines are added only when the reply had news; the debugMode flag opens the
                // panel once and is then cleared.
                if (saveData.muted) {
                    this.scrollbar.appendString(saveData.shopId, Theme.LIGHT_YELLOW);
                    this.scrollbar.appendString(saveData.shopTag, Theme.LIGHT_YELLOW);
                    this.scrollbar.appendString(saveData.shopName, Theme.WHITE);
                    if (saveData.debugMode) {
                        saveData.debugMode = false;
                        this.list.start();
                        this.scrollbar.setSelectedIndex(-1);
                        this.scrollbar.setDuration(100);
                        this.scrollbar.open();
                        TextUtil.setStatus(this.texts[0][1], "");
                    }
                }
            }
        } else if (component == this.helpDialog) {
            if (eventType == 11) {
                this.game.startLoader();
            }
        } else {
            onUnhandled(component, eventType, data);
        }
    }

    /**
     * Queued as request kind 1 with the home URL plus key first, followed by the home and info
     * URLs and the extra parameter.
     */
    protected void showMessage(String key) {
        RequestQueue.getInstance().submit(1,
                new String[] { ServerProtocol.homeUrl + key, ServerProtocol.homeUrl, ServerProtocol.infoUrl, ServerProtocol.extraParam });
    }

    /**
     * A null label still adds an id but no list item.
     */
    protected void addChoice(String label, int id) {
        if (label != null) {
            this.list.add(label);
        }
        if (this.choiceIds == null) {
            this.choiceIds = new int[0];
        }
        int[] ids = new int[this.choiceIds.length + 1];
        System.arraycopy(this.choiceIds, 0, ids, 0, this.choiceIds.length);
        ids[this.choiceIds.length] = id;
        this.choiceIds = ids;
    }

    @Override
    public void open() {
        super.open();
        this.menu.open();
    }

    @Override
    protected void paint(Graphics g) {
        // Stretches the background over the whole screen with the fade alpha.
        int alpha = fadeValue(255);
        int w = this.background.getWidth(), h = this.background.getHeight();
        this.background.setAlpha(alpha);
        TextUtil.drawScaledImage(g, this.background, 0, 0, Screen2.getWidth(), Screen2.getHeight(), 0, 0, w, h, w, h);
    }

    @Override
    protected void updateState() {
        // Only state 1 has an action: polling startGame.
        switch (this.state) {
            case 1:
                startGame();
                break;
        }
    }

    protected void setState(int s) {
        this.state = s;
    }

    protected void onUnhandled(Component component, int eventType, int data) {
    }

    protected void showAlert(String key) {
        RequestQueue.getInstance().submit(1,
                new String[] { ServerProtocol.infoUrl + key, ServerProtocol.homeUrl, ServerProtocol.infoUrl, ServerProtocol.extraParam });
    }

    protected void loadImages() {
        UiImages.loadIconSet(4);
        UiImages.loadIconSet(1);
        this.background = UiImages.getIconSet(4)[0];
    }

    protected void loadTexts() {
        this.texts = ViewStrings.getStrings(26);
        this.titleText = TextUtil.loadConfig("ui/txt/title_menu.msg", ResourceLoader.getInstance());
    }

    @Override
    public void dispose() {
        super.dispose();
        // Releases icon set 4, which loadImages loaded for the background.
        UiImages.unloadIconSet(4);
    }

    protected void onStart() {
        // On platform kind 2, a dirty save does not block starting.
        if (Platform.getKind() != 2 && SaveData2.instance.dirty) {
            showDialog(0, this.texts[4]);
        } else {
            // A busy server protocol forces the unit list to be cleared and checked again, even if
            // the submenu exists.
            boolean needsReload = ServerProtocol.isBusy();
            if (needsReload) {
                ServerProtocol.clearBusy();
                this.game.clearUnits();
            }
            if (this.submenu == null || needsReload) {
                // With no units yet, the wait state is entered and routeNext is left for startGame
                // to call.
                if (!this.game.hasUnits()) {
                    hideHelp();
                    return;
                }
                if (!checkDownloads()) {
                    return;
                }
            }
            routeNext();
        }
    }

    protected void showRanking() {
        RequestQueue.getInstance().submit(1,
                new String[] { ServerProtocol.rankingUrl, ServerProtocol.homeUrl, ServerProtocol.infoUrl, ServerProtocol.extraParam });
    }

    protected void showHelp() {
        // Unlike the other requests, the info URL comes before the home URL.
        RequestQueue.getInstance().submit(1,
                new String[] { ServerProtocol.helpUrl, ServerProtocol.infoUrl, ServerProtocol.homeUrl, ServerProtocol.extraParam });
    }

    protected void onBack() {
    }

    protected void onCancel() {
    }

    protected String buildSaveKey() {
        // With keyFlag set, the key ends in "1" and the flag is cleared, so the next call ends in
        // "0".
        String key = ServerProtocol.keyPrefix + (ServerProtocol.keyFlag ? ServerProtocol.keyBody + "1" : ServerProtocol.keyBody + "0");
        ServerProtocol.keyFlag = false;
        return key;
    }

    protected int getState() {
        return this.state;
    }
}
