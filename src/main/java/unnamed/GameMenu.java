/*
 * Builds and drives a menu screen in two forms. Kind 0 takes fixed text rows from bs_menu. Any
 * other kind assembles its rows through addSection, with some sections depending on
 * ConfigHolder.loaded and Session.clientVersion, and kind 1 also builds a side list (mainMenu)
 * with a nested subMenu. onChange is the listener for every child widget: it routes select events
 * (1) and close events (5) by source, opening panels or dialogs as children and removing them on
 * close. Boolean flags outlive each panel and are packed by getFlags. dispose unloads the assets
 * the constructor loads.
 */
package unnamed;

import java.lang.reflect.Array;

public class GameMenu extends MenuWidget implements MenuListener {
    /**
     * While this is 0, every mainMenu pick opens a detail panel directly, whatever the current
     * mode.
     */
    public static int tutorialDone;
    /**
     * Row of infoPanel that, in kind 0, opens the help dialog built from texts[12].
     */
    private static int helpIndex = 2;
    /**
     * Section id of the last infoPanel row chosen (0 to 3); it decides what a mainMenu pick opens
     * and is passed to each ItemShopScene.
     */
    private int mode;
    private CraftMenu itemPanel;
    private TradeScreen optionsPanel;
    private CraftMenu confirmItemPanel;
    private ItemShopScene detailPanel;
    /**
     * Records which parent detailPanel was added to, so that its close event removes it from that
     * same parent.
     */
    private boolean detailInSubMenu;
    private ChoiceWindow popup;
    /**
     * Row index of the last mainMenu pick; it indexes iconIds and menuTitles, and subMenu picks
     * reuse it.
     */
    private int selectedIndex;
    /**
     * One icon per mainMenu row; the main menu is built with menuTitles.length rows, so menuTitles
     * must have at most five entries or iconIds[i] goes out of range.
     */
    private final int[] iconIds = { KindTable.firstKind, KindTable.secondKind, KindTable.thirdKind, KindTable.fourthKind, KindTable.fifthKind };
    /**
     * lockedFlag, musicOn and optionsFlag are copied into the panels opened from onChange;
     * itemSelected and optionsFlag are read back when those panels close.
     */
    public boolean lockedFlag = false;
    public boolean musicOn = true;
    public boolean itemSelected = false;
    public boolean optionsFlag = false;
    /**
     * restartFlag, reloadFlag and rebuildFlag are one-shot: each is cleared the first time its
     * section opens, and that is the only time messageBox pops up for it.
     */
    public boolean restartFlag = false;
    public boolean reloadFlag = false;
    public boolean rebuildFlag = false;
    /**
     * texts[0] holds the main-menu titles and texts[1..4] the kind-0 options; other rows supply
     * section titles, descriptions and dialog texts.
     */
    private String[][] texts = Dimens.wrapTextRows("ui/txt/bs_menu.txt", FileSource.getInstance());
    private String[] menuTitles = texts[0];
    private String[][] menuOptions = new String[][] { texts[1], texts[2], texts[3], texts[4] };
    private int kind;
    private String[] titles;
    private ScrollingText label;
    private MessageDialog infoPanel;
    /**
     * options, descriptions, details and kinds are parallel arrays indexed by infoPanel row and
     * grown together by addSection; they are filled only for non-zero kinds.
     */
    private String[][] options;
    private String[][] descriptions;
    private String[][] details;
    /**
     * Maps a row to its section id, which can differ from the row; for example, with neither
     * optional section added, the rows carry ids 0, 1 and 4.
     */
    private int[] kinds;
    private SelectionList mainMenu;
    private SelectionList subMenu;
    private ItemList2 messageBox;

    public GameMenu(int kind, String name) {
        this.kind = kind;
        String infoPrefix;
        String[][] sourceOptions;
        // Kind 0 leaves options, descriptions, details and kinds null; its branch of onChange
        // never reads them.
        if (this.kind == 0) {
            this.titles = this.texts[10];
            infoPrefix = "bs";
            sourceOptions = this.menuOptions;
        } else {
            String[] lines = Dimens.readLinesFrom("ui/txt/first_msg.txt", FileSource.getInstance());
            // Every parallel array starts empty (Array.newInstance with dims {0,0} gives a 0x0
            // String[][]) so addSection can grow them in step.
            this.titles = new String[0];
            int[] dims = new int[2];
            dims[1] = 0;
            dims[0] = 0;
            this.options = (String[][]) Array.newInstance(String.class, dims);
            int[] dims_1 = new int[2];
            dims_1[1] = 0;
            dims_1[0] = 0;
            this.descriptions = (String[][]) Array.newInstance(String.class, dims_1);
            int[] dims_2 = new int[2];
            dims_2[1] = 0;
            dims_2[0] = 0;
            this.details = (String[][]) Array.newInstance(String.class, dims_2);
            this.kinds = new int[0];
            this.addSection(0, this.texts[11][0], this.texts[5], this.texts[8], Dimens.wrapText(lines[2], -1, true));
            this.addSection(1, this.texts[11][1], this.texts[6], this.texts[9], Dimens.wrapText(lines[3], -1, true));
            // The section with id 2 is added only when configuration is loaded, and id 3 only for
            // client versions at or above the threshold; either may be absent, shifting later
            // rows.
            if (ConfigHolder.loaded) {
                this.addSection(2, this.texts[15][0], this.texts[16], this.texts[17], Dimens.wrapText(lines[4], -1, true));
            }
            if (Session.clientVersion >= 14012300) {
                this.addSection(3, this.texts[18][0], this.texts[19], new String[0], new String[0]);
            }
            this.addSection(4, this.texts[11][2], this.texts[7], new String[0], new String[0]);
            infoPrefix = "wg";
            sourceOptions = this.options;
        }
        // The icon set and tile sheets loaded here are released in dispose, with a collection run
        // on each side.
        GameLoop.runGc();
        UiImages.loadIconSet(14);
        SpriteCache.loadTileSheets();
        SpriteCache.loadSmallTiles();
        // label is taken from WorldScreen.instance rather than created, so clearing and refilling
        // it in onChange changes that shared widget.
        this.label = WorldScreen.instance.scrollText;
        // infoPanel reports to this object, so its close event reaches onChange and hides the
        // whole menu.
        this.infoPanel = new MessageDialog(this.titles, sourceOptions, infoPrefix + "_info.txt", this, this);
        this.infoPanel.setBorderSides(new boolean[] { true, true, false, false });
        BorderedBackgroundRenderer backRenderer = new BorderedBackgroundRenderer();
        if (this.kind == 1) {
            LabelWindow[] labels = new LabelWindow[this.menuTitles.length];
            for (int i = 0; i < labels.length; ++i) {
                // Rows are stacked Dimens.scale(18) apart; index records the row so the pick can
                // be read back from the chosen LabelWindow.
                labels[i] = new LabelWindow(SpriteCache.getIconTile(this.iconIds[i], false), this.menuTitles[i], null, Dimens.scale(0x5f));
                labels[i].spacing = Dimens.scale(3);
                labels[i].index = i;
                labels[i].setRenderer(backRenderer);
                labels[i].posY = Dimens.scale(i * 18);
                labels[i].focused = true;
            }
            this.mainMenu = new SelectionList(labels);
            this.mainMenu.recalcSize();
            this.mainMenu.setListener((MenuListener) this);
            this.mainMenu.cursorStyle = -1;
            // (screenHeight - scale(240))/2 centres a 240-unit band vertically, and scale(0x16)
            // drops the list below its top edge.
            this.mainMenu.setPosition(Display3.screenWidth() - Dimens.scale(0x59), (Display3.screenHeight() - Dimens.scale(240)) / 2 + Dimens.scale(0x16));
            this.mainMenu.setInsets(4, 8, 3, 0);
            // Nesting puts mainMenu inside infoPanel and subMenu inside mainMenu, so each level is
            // drawn over its parent.
            this.infoPanel.addChild(this.mainMenu);
            this.subMenu = this.createMenu(this.texts[14], backRenderer);
            this.mainMenu.addChild(this.subMenu);
            this.mainMenu.setBorderSides(new boolean[] { true, true, false, false });
            this.subMenu.setBorderSides(new boolean[] { true, true, false, false });
        }
        PanelBorder panelBorder = new PanelBorder();
        panelBorder.setBounds(Dimens.scale(8), Dimens.scale(8), Dimens.scale(28), Dimens.scale(28));
        this.messageBox = new ItemList2(36, 15, panelBorder);
        // Horizontally centred, with its bottom one scaled unit above the bottom of the same
        // centred 240-unit band.
        this.messageBox.setPosition((Display3.screenWidth() - this.messageBox.getWidth()) / 2, Display3.screenHeight() - (Display3.screenHeight() - Dimens.scale(240)) / 2 - this.messageBox.getHeight() - Dimens.scale(1));
        this.messageBox.setInsets(4, 4, 3, 0);
        this.messageBox.setAlpha(255);
        this.messageBox.setListener((MenuListener) this);
        this.addChild(this.messageBox);

    }

    /**
     * All rows share one width, the widest label's scaled text width plus scale(0x16); with an
     * empty names array the width is 0 and the list has no rows.
     */
    private SelectionList createMenu(String[] names, Placement painter) {
        int maxWidth = 0;
        for (int k = 0; k < names.length; ++k) {
            int w = Dimens.scaleY(Display2.defaultFont.stringWidth(names[k])) + Dimens.scale(0x16);
            if (w > maxWidth) { maxWidth = w; }
        }
        LabelWindow[] labels = new LabelWindow[names.length];
        for (int row = 0; row < labels.length; ++row) {
            labels[row] = new LabelWindow(null, names[row], null, maxWidth);
            labels[row].spacing = Dimens.scale(3);
            labels[row].index = row;
            labels[row].setRenderer(painter);
            labels[row].posY = Dimens.scale(row * 18);
            labels[row].focused = true;
        }
        SelectionList list = new SelectionList(labels);
        list.recalcSize();
        list.setListener((MenuListener) this);
        list.cursorStyle = -1;
        // The list's left edge is set maxWidth - scale(6) in from the right edge of the screen, so
        // longer labels push the list further left.
        list.setPosition(Display3.screenWidth() - (maxWidth - Dimens.scale(6)), (Display3.screenHeight() - Dimens.scale(240)) / 2 + Dimens.scale(0x16));
        list.setInsets(4, 8, 3, 0);
        return list;
    }

    private void addSection(int id, String title, String[] optionLines, String[] descLines, String[] detailLines) {
        // Appends one entry to each of the five parallel arrays by copy-and-grow, keeping them the
        // same length; id is stored as given and need not match the row.
        int[] grownKinds = new int[this.kinds.length + 1];
        System.arraycopy(this.kinds, 0, grownKinds, 0, this.kinds.length);
        grownKinds[this.kinds.length] = id;
        this.kinds = grownKinds;
        String[] grownTitles = new String[this.titles.length + 1];
        System.arraycopy(this.titles, 0, grownTitles, 0, this.titles.length);
        grownTitles[this.titles.length] = title;
        this.titles = grownTitles;
        String[][] grownOptions = new String[this.options.length + 1][];
        System.arraycopy(this.options, 0, grownOptions, 0, this.options.length);
        grownOptions[this.options.length] = optionLines;
        this.options = grownOptions;
        String[][] grownDescs = new String[this.descriptions.length + 1][];
        System.arraycopy(this.descriptions, 0, grownDescs, 0, this.descriptions.length);
        grownDescs[this.descriptions.length] = descLines;
        this.descriptions = grownDescs;
        String[][] grownDetails = new String[this.details.length + 1][];
        System.arraycopy(this.details, 0, grownDetails, 0, this.details.length);
        grownDetails[this.details.length] = detailLines;
        this.details = grownDetails;
    }

    @Override
    public void onChange(Component source, int event, int index) {
        // Event 1 is a pick and event 5 a close; the sources are compared by reference against the
        // children this object created.
        if (source == this.infoPanel) {
            if (event == 5) { this.hide(); } else if (event == 1) {
                // The availability set by setItemEnabled gates every pick; a disabled row is
                // ignored.
                boolean itemEnabled = ((LabelWindow) this.infoPanel.getItem(index)).available;
                if (this.kind == 0) {
                    if ((index == 0) && itemEnabled) {
                        // A new CraftMenu is built on each open; needsRebuild is seeded from
                        // itemSelected and copied back when the panel closes.
                        this.itemPanel = new CraftMenu(GameSettings.instance.pendingAction, 0);
                        this.itemPanel.needsRebuild = this.itemSelected;
                        this.itemPanel.setListener((MenuListener) this);
                        this.infoPanel.addChild(this.itemPanel);
                        this.itemPanel.onOpen();
                    } else if ((index == 1) && itemEnabled) {
                        this.optionsPanel = new TradeScreen(KindTable.firstKind);
                        this.optionsPanel.canTrade = this.musicOn;
                        this.optionsPanel.showIntro = this.optionsFlag;
                        this.optionsPanel.setListener((MenuListener) this);
                        this.infoPanel.addChild(this.optionsPanel);
                        this.optionsPanel.onEnter();
                    } else if ((index == helpIndex) && itemEnabled) {
                        // The result of this dialog arrives as a close event from popup, handled
                        // below.
                        this.popup = UiBuilder.newDialog(0, 1, this.texts[12], this, this);
                    }
                } else if ((this.kinds[index] == 0) && itemEnabled) {
                    // The section's description goes to the shared label and its detail lines to
                    // messageBox.
                    this.mode = 0;
                    this.mainMenu.activate();
                    this.label.clear();
                    this.label.appendLines(this.descriptions[index], Display2.WHITE);
                    this.messageBox.clearItems();
                    for (int row = 0; row < this.details[index].length; ++row) {
                        this.messageBox.appendString(this.details[index][row], Display2.WHITE);
                    }
                    // On the first open only, messageBox is shown and focused, and mainMenu keeps
                    // drawing beneath it until messageBox closes.
                    if (this.restartFlag) {
                        this.mainMenu.drawEvenIfCovered = true;
                        this.restartFlag = false;
                        this.messageBox.show();
                        this.selectChild(this.messageBox);
                    }
                } else if ((this.kinds[index] == 1) && itemEnabled) {
                    this.mode = 1;
                    this.mainMenu.activate();
                    this.label.clear();
                    this.label.appendLines(this.descriptions[index], Display2.WHITE);
                    this.messageBox.clearItems();
                    for (int row = 0; row < this.details[index].length; ++row) {
                        this.messageBox.appendString(this.details[index][row], Display2.WHITE);
                    }
                    // This mirrors section 0, with reloadFlag as the one-shot trigger.
                    if (this.reloadFlag) {
                        this.reloadFlag = false;
                        this.mainMenu.drawEvenIfCovered = true;
                        this.messageBox.show();
                        this.selectChild(this.messageBox);
                    }
                } else if ((this.kinds[index] == 2) && itemEnabled) {
                    this.mode = 2;
                    this.mainMenu.activate();
                    this.label.clear();
                    this.label.appendLines(this.descriptions[index], Display2.WHITE);
                    this.messageBox.clearItems();
                    for (int row = 0; row < this.details[index].length; ++row) {
                        this.messageBox.appendString(this.details[index][row], Display2.WHITE);
                    }
                    // This mirrors section 0, with rebuildFlag as the one-shot trigger.
                    if (this.rebuildFlag) {
                        this.rebuildFlag = false;
                        this.mainMenu.drawEvenIfCovered = true;
                        this.messageBox.show();
                        this.selectChild(this.messageBox);
                    }
                } else if ((this.kinds[index] == 3) && itemEnabled) {
                    // Section 3 only activates mainMenu; label and messageBox keep whatever the
                    // previous section left.
                    this.mode = 3;
                    this.mainMenu.activate();
                }
            }
        } else if (source == this.mainMenu) {
            if (event == 1) {
                // The pick is read from the stored index of the chosen row rather than from its
                // list position.
                this.selectedIndex = ((LabelWindow) this.mainMenu.getValue()).index;
                // Example: with tutorialDone 0, any mode opens the detail panel here; with
                // tutorialDone 1, mode 0 activates subMenu instead, and modes 2 and 3 open the
                // panel below.
                if ((this.mode == 1) || (tutorialDone == 0)) {
                    this.detailPanel = new ItemShopScene(this.mode, this.iconIds[this.selectedIndex], this.menuTitles[this.selectedIndex]);
                    this.detailPanel.hardMode = this.lockedFlag;
                    this.detailPanel.setListener((MenuListener) this);
                    this.mainMenu.addChild(this.detailPanel);
                    this.detailPanel.onShow();
                } else if (this.mode != 0) {
                    if ((this.mode == 2) || (this.mode == 3)) {
                        this.detailPanel = new ItemShopScene(this.mode, this.iconIds[this.selectedIndex], this.menuTitles[this.selectedIndex]);
                        this.detailPanel.hardMode = this.lockedFlag;
                        this.detailPanel.setListener((MenuListener) this);
                        this.mainMenu.addChild(this.detailPanel);
                        this.detailPanel.onShow();
                    }
                } else { // mode != 1 && mode != 2 && mode == 0
                    this.subMenu.activate();
                }
            }
        } else if (source == this.subMenu) {
            if (event == 1) {
                int subIndex = this.subMenu.getIndex();
                // A pick from the sub-menu opens the detail panel with its mode overwritten by the
                // sub-row index, parented to subMenu.
                this.detailPanel = new ItemShopScene(this.mode, this.iconIds[this.selectedIndex], this.menuTitles[this.selectedIndex]);
                this.detailPanel.mode = subIndex;
                this.detailPanel.hardMode = this.lockedFlag;
                this.detailPanel.setListener((MenuListener) this);
                this.subMenu.addChild(this.detailPanel);
                this.detailInSubMenu = true;
                this.detailPanel.onShow();
            }
        } else if (source == this.popup) {
            // Only a close with delay 1 continues; the panel needs at least one of item 14930 in
            // the container, and otherwise the texts[13] dialog replaces popup.
            if ((this.popup.delay == 1) && (event == 5)) {
                if (Game2.instance.container.countById(14930) > 0) {
                    this.confirmItemPanel = new CraftMenu(GameSettings.instance.pendingAction, 1);
                    this.confirmItemPanel.setListener((MenuListener) this);
                    this.infoPanel.addChild(this.confirmItemPanel);
                    this.confirmItemPanel.onOpen();
                } else {
                    this.popup = UiBuilder.newDialog(0, 0, this.texts[13], this, this);
                }
            }
        } else if (source == this.messageBox) {
            // Closing messageBox ends the forced drawing of mainMenu set when the section opened.
            if (event == 5) { this.mainMenu.drawEvenIfCovered = false; }
        } else if (event == 5) { // 終了処理
            // Each panel is removed from the parent it was added to and its reference is dropped,
            // so the next open builds a fresh one.
            if (source == this.itemPanel) {
                this.itemSelected = this.itemPanel.needsRebuild;
                this.infoPanel.removeChild(this.itemPanel);
                this.itemPanel = null;
            } else if (source == this.optionsPanel) {
                this.optionsFlag = this.optionsPanel.showIntro;
                this.infoPanel.removeChild(this.optionsPanel);
                this.optionsPanel = null;
            } else if (source == this.confirmItemPanel) {
                this.infoPanel.removeChild(this.confirmItemPanel);
                this.confirmItemPanel = null;
            } else if (source == this.detailPanel) {
                if (this.detailInSubMenu) {
                    this.subMenu.removeChild(this.detailPanel);
                } else {
                    this.mainMenu.removeChild(this.detailPanel);
                }
                this.detailInSubMenu = false;
                this.detailPanel = null;
            } else if (source == this.subMenu) {
                this.mainMenu.add(this.subMenu);
                this.subMenu = null;
            }
        }
    }

    /**
     * If flags is shorter than the row count, the remaining rows keep their current availability.
     */
    public void setItemEnabled(boolean[] flags) {
        // flags must not be longer than the number of infoPanel rows.
        for (int i = 0; i < flags.length; ++i) { ((LabelWindow) this.infoPanel.getItem(i)).available = flags[i]; }
    }
    /**
     * infoPanel is not added as a child of this menu, so it is shown here explicitly.
     */
    @Override
    public void show() {
        super.show();
        this.infoPanel.show();
    }
    /**
     * Bit layout: 1 itemSelected, 2 optionsFlag, 4 restartFlag, 8 reloadFlag, 0x10 rebuildFlag;
     * for example, itemSelected with reloadFlag gives 9.
     */
    public int getFlags() {
        int flags = 0;
        if (this.itemSelected) { flags = 1; }
        if (this.optionsFlag) { flags |= 2; }
        if (this.restartFlag) { flags |= 4; }
        if (this.reloadFlag) { flags |= 8; }
        return this.rebuildFlag ? flags | 0x10 : flags;
    }
    @Override
    public void dispose() {
        super.dispose();
        UiImages.unloadIconSet(14);
        SpriteCache.unloadTiles();
        SpriteCache.unloadSmallTiles();
        GameLoop.runGc();
    }
}
