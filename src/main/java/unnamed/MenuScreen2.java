/*
 * Runs a storage screen as a chain of windows that the constructor builds up front and onChange
 * shows one after another: a slot list, a two-way menu, a category menu and a paged list of the
 * sharedState.ledger entries that pass matchesFilter. onChange routes each listener event by
 * comparing the sender with the stored windows. onUpdate takes over input while an entry is in
 * quantity mode. Background steps are not run inline: onChange sets flags, draw starts the step on
 * the next frame and then polls sharedState each frame until it ends.
 */
package unnamed;

/**
 * Storage screen. After a save slot is chosen, the stored items can be browsed
 * by category (20 per page) and withdrawn into the bag or discarded, and items
 * from the bag list can be deposited.
 */
public class MenuScreen2 extends ComponentContainer implements CursorListener {

    /**
     * Static, so every instance of the screen reads and changes the same ledger, revision and
     * mode. It is created once, when the class is first initialised, not per screen.
     */
    protected static SaveManager sharedState = new SaveManager();

    /**
     * One entry per row of groupMenu, giving the groupTitles index used as that row's label.
     * onChange also compares the chosen value with 10, 28, 35, 36 and 37 to pick selectedGroup. It
     * must stay the same length as subIndexes, which is read at the same position.
     */
    private static final int[] tabIndexes = new int[] { 0, 32, 37, 33, 36, 35, 34, 10, 28 };

    /**
     * Parallel to tabIndexes. A 0 makes the group menu row open itemList directly, and n > 0 opens
     * subMenus[n - 1]. For example, row 1 (title 32) has 1 and opens subMenus[0], and row 6 (title
     * 34) has 3 and opens subMenus[2].
     */
    private static final int[] subIndexes = new int[] { 0, 1, 0, 2, 0, 0, 3, 0, 0 };

    /**
     * Row g lists the groupTitles indexes of the entries of subMenus[g]. The cursor position
     * becomes the subIndex, and position 0 falls into matchesFilter's whole-category branch. Each
     * row's length minus one must match its range table: 9 for groupRanges, 5 for groupRangeMaps
     * and 11 for groupIdRanges. Otherwise a later position indexes past the table.
     */
    private static final int[][] menuGroupIds = new int[][] { {29,1,2,3,4,5,6,7,8,9}, {30,11,12,13,14,15}, {31,16,17,18,19,20,21,23,24,25,26,27}, {38,39} };

    /**
     * groupTitles index of the header shown on subMenus[g]. The first three equal the labels of
     * the group menu rows that open those submenus.
     */
    private static final int[] menuGroupTitles = new int[] { 32, 33, 34, 37 };

    /**
     * Width of pageLabel. It is computed once, at class initialisation, from the theme line height
     * of that moment.
     */
    private static final int rowHeight = 15 * Theme.getLineHeight();

    /**
     * Each pair is an inclusive [low, high] bound on ItemDef.id. matchesFilter tests id >= [0] and
     * id <= [1].
     */
    private static final int[] rangeGroup40000 = new int[] { 40000, 43999 };

    private static final int[] rangeGroup44000 = new int[] { 44000, 46999 };

    private static final int[] rangeGroup47000 = new int[] { 47000, 48999 };

    private static final int[] rangeGroup80000 = new int[] { 80000, 89999 };

    private static final int[] rangeGroup60000 = new int[] { 60000, 69999 };

    private static final int[] rangeGroup70000 = new int[] { 70000, 79999 };

    private static final int[] rangeGroup50000 = new int[] { 50000, 59999 };

    private static final int[] rangeGroup100000 = new int[] { 100000, 109999 };

    private static final int[] rangeGroup300000 = new int[] { 300000, 359999 };

    /**
     * Each of these maps holds several inclusive id ranges, and an id passes if it falls in any
     * one of them. For example, 161100 passes rangesMapA through its last pair, 161050 to 161599.
     */
    private static final int[][] rangesMapA = new int[][] { {160000,160049}, {160150,160199}, {160250,160299}, {161050,161599} };

    private static final int[][] rangesMapB = new int[][] { {160200,160249}, {160300,160349} };

    private static final int[][] rangesMapC = new int[][] { {160050,160099}, {160100,160149} };

    private static final int[][] rangesMapD = new int[][] { {160400,160449}, {160500,161049} };

    private static final int[][] rangesMapE = new int[][] { {160350,160399}, {160450,160499} };

    /**
     * Inclusive id bounds for the tab 2 submenu, one pair per submenu position from 1 to 11.
     */
    private static final int[] idRange20001 = new int[] { 20001, 20010 };

    private static final int[] idRange20011 = new int[] { 20011, 20020 };

    private static final int[] idRange20021 = new int[] { 20021, 20030 };

    private static final int[] idRange20031 = new int[] { 20031, 20040 };

    private static final int[] idRange20100 = new int[] { 20100, 20129 };

    private static final int[] idRange20130 = new int[] { 20130, 20159 };

    private static final int[] idRange20160 = new int[] { 20160, 20189 };

    private static final int[] idRange20190 = new int[] { 20190, 20219 };

    private static final int[] idRange20220 = new int[] { 20220, 20249 };

    private static final int[] idRange20250 = new int[] { 20250, 20279 };

    private static final int[] idRange20280 = new int[] { 20280, 29999 };

    /**
     * The order here, not numeric order, decides the match: tab 0 with subIndex s uses
     * groupRanges[s - 1]. For example, s = 4 selects 80000 to 89999 and s = 7 selects 50000 to
     * 59999. Reordering it changes what each submenu entry lists.
     */
    private static final int[][] groupRanges = new int[][] { rangeGroup40000, rangeGroup44000, rangeGroup47000, rangeGroup80000, rangeGroup60000, rangeGroup70000, rangeGroup50000, rangeGroup100000, rangeGroup300000 };

    /**
     * Tab 1 with subIndex s tests every pair in groupRangeMaps[s - 1].
     */
    private static final int[][][] groupRangeMaps = new int[][][] { rangesMapA, rangesMapB, rangesMapC, rangesMapD, rangesMapE };

    /**
     * Tab 2 with subIndex s uses groupIdRanges[s - 1]. The last pair covers 20280 to 29999.
     */
    private static final int[][] groupIdRanges = new int[][] { idRange20001, idRange20011, idRange20021, idRange20031, idRange20100, idRange20130, idRange20160, idRange20190, idRange20220, idRange20250, idRange20280 };

    /**
     * Popup built in onUpdate when a quantity is confirmed. Many onChange branches call hide on
     * it, so those branches run only after it has been built at least once.
     */
    private ChoiceWindow popupMenu;

    /**
     * Set by draw after the exit step succeeds. From then on, a finished task or the confirm menu
     * closing reactivates slotMenu instead of moving forward.
     */
    private boolean pendingReload;

    /**
     * Checksum of the bag, taken when confirmMenu opens or after the exit step. Closing
     * confirmMenu compares it with the current value.
     */
    protected long lastTimeA;

    /**
     * Checksum of sharedState.ledger, taken at the same points as lastTimeA and compared in the
     * same check.
     */
    protected long lastTimeB;

    /**
     * Set when a polled task reports failure. It gates every poll in draw, so no later task result
     * is acted on.
     */
    protected boolean busy;

    /**
     * One-shot request for draw to start the step chosen by confirmPending, pendingDelete or
     * exitRequested on the next frame.
     */
    protected boolean pendingAction;

    /**
     * Phase flag for the step started after a slot is chosen. It stays set until that step
     * succeeds with a non-null ledger.
     */
    protected boolean confirmPending;

    protected boolean waitingInput;

    /**
     * Set when confirmMenu closes with a changed bag or ledger checksum. draw then runs
     * beginVerify and polls isLoadPending.
     */
    protected boolean pendingDelete;

    /**
     * Progress popup from showConfirmPopup. draw hides it when a polled task finishes.
     */
    protected ChoiceWindow activeDialog;

    /**
     * Error popup shown when a polled task fails.
     */
    protected ChoiceWindow pendingDialog;

    /**
     * Current confirmation or notice from buildButtonRow. Its delay field holds the mode it was
     * built with, and onChange switches on that value.
     */
    protected ChoiceWindow secondaryDialog;

    /**
     * Becomes true once any step has removed SaveData.INSTANCE from TuusinManager, so hide adds it
     * back.
     */
    private boolean hasSaved;

    /**
     * Three-entry action list, rebuilt each time the action popup opens.
     */
    private SelectionList actionMenu;

    private String infoFileName;

    /**
     * When true after a successful verify, draw queues the exit step.
     */
    protected boolean dirty;

    /**
     * Zero-based page of itemList. It is kept across rebuilds and reset only by itemList event 6
     * or changed by paging.
     */
    private int pageIndex;

    /**
     * Recomputed by each refreshItemList as the number of 20-item pages.
     */
    private int pageCount;

    /**
     * Number of nonzero cooldown entries. slotMenu holds one more row than this.
     */
    private int slotCount;

    /**
     * Tab passed to matchesFilter on every rebuild. A value of -1 lists every ledger entry.
     */
    private int selectedGroup;

    /**
     * Sub-index passed with selectedGroup. It is ignored when selectedGroup is -1.
     */
    private int selectedSubGroup;

    /**
     * subLabel text saved in show and written back in hide.
     */
    private String savedText;

    private boolean exitRequested;

    private ScrollingText headerPanel;

    /**
     * Rows of so_menu.txt. Row 0 holds the group titles, row 1 the slot list labels, rows 2 and 3
     * the slot help texts, row 4 the confirm labels and rows 5 and 6 the confirm help texts.
     */
    private String[][] menuTexts;

    private String[] slotLabels;

    /**
     * First holds the slot list help rows, then is replaced in the constructor by the confirm menu
     * help rows.
     */
    private String[][] slotTexts;

    private MessageDialog slotMenu;

    private String[] confirmTexts;

    protected MessageDialog confirmMenu;

    /**
     * Rows of st_menu.txt. [6][5] is the progress text, and [18] holds the two error lines.
     */
    protected String[][] statusTexts;

    private String[] groupTitles;

    private SelectionList groupMenu;

    /**
     * One list per row of menuGroupIds, built in the same order.
     */
    private SelectionList[] subMenus;

    private TextLabel titleLabel;

    private TextLabel pageLabel;

    /**
     * Paged storage list with the title row as its header and the three count rows as its footer.
     */
    private ArrowSelector itemList;

    /**
     * Shows the ledger's size over its capacity.
     */
    private TextLabel countLabelA;

    /**
     * Shows the cursor entry's count over its source's stackLimit, or 0/0 when the cursor is on no
     * entry.
     */
    private TextLabel countLabelB;

    /**
     * Shows the bag's size over its capacity.
     */
    private TextLabel countLabelC;

    /**
     * Storage entry in quantity mode. It starts as a blank ItemSlot with selectMode 0 so that
     * onUpdate can call isSelected before any entry is chosen.
     */
    ItemSlot selectedEntry;

    /**
     * Bag list over PlayerData.instance.container. Its events deposit into the ledger.
     */
    private ItemMenu listMenu;

    /**
     * Builds every window up front, but shows only slotMenu. The other windows are shown later by
     * onChange.
     */
    public MenuScreen2()
    {
        this.infoFileName = "so_info.txt";
        this.dirty = false;
        this.pageIndex = 0;
        this.pageCount = 0;
        this.slotCount = 0;
        this.selectedGroup = 0;
        this.selectedSubGroup = 0;
        this.savedText = "";
        this.exitRequested = false;
        GameLoop.runGc();
        UiImages.loadIconSet(5);
        SpriteCache.loadTileSheets();
        // Borrowed from WorldScreen. buildSubMenu mode 2 reads its height.
        this.headerPanel = WorldScreen.instance.scrollText;
        this.menuTexts = TextUtil.wrapTextRows("ui/txt/so_menu.txt", ResourceLoader.getInstance());
        // Counts the slots with a nonzero cooldown entry. This count sizes both label arrays.
        int savedCount = 0;
        for (int i = 0; i < SaveData2.instance.cooldowns.length; ++i)
        {
            if (SaveData2.instance.cooldowns[i] != 0)
            {
                ++savedCount;
            }
        }
        this.slotCount = savedCount;
        this.slotLabels = new String[this.slotCount + 1];
        this.slotTexts = new String[this.slotCount + 1][];
        int labelSlot = 0;
        // Gives each nonzero slot a label. With a single slot the plain label is used; otherwise
        // the label gets a separator and the 1-based slot number. For example, cooldowns {0,5,3}
        // give slotCount 2 and labels for slots 2 and 3, and slotForLabel maps position 1 back to
        // index 2.
        for (int slot = 0; slot < SaveData2.instance.cooldowns.length; ++slot)
        {
            if (SaveData2.instance.cooldowns[slot] != 0)
            {
                if (this.slotCount == 1)
                {
                    this.slotLabels[labelSlot] = this.menuTexts[1][0];
                }
                else
                {
                    this.slotLabels[labelSlot] = this.menuTexts[1][0] + "\u30fb" + (slot + 1);
                }
                this.slotTexts[labelSlot] = this.menuTexts[2];
                ++labelSlot;
            }
        }
        // The last row comes after all the slots. onChange acts only on values below slotCount, so
        // choosing this row starts no slot step.
        this.slotLabels[this.slotCount] = this.menuTexts[1][1];
        this.slotTexts[this.slotCount] = this.menuTexts[3];
        this.slotMenu = new MessageDialog(this.slotLabels, this.slotTexts, this.infoFileName, this, this);
        this.slotMenu.show();
        this.confirmTexts = this.menuTexts[4];
        // Reassigned for confirmMenu. slotMenu was built from the earlier array.
        this.slotTexts = new String[][] { this.menuTexts[5], this.menuTexts[6] };
        // confirmMenu value 0 opens the bag list and value 1 opens groupMenu.
        this.confirmMenu = new MessageDialog(this.confirmTexts, this.slotTexts, null, this, this);
        this.statusTexts = TextUtil.wrapTextRows("ui/txt/st_menu.txt", ResourceLoader.getInstance());
        this.groupTitles = this.menuTexts[0];
        // Labels for groupMenu, taken through tabIndexes from groupTitles.
        String[] tabNames = new String[tabIndexes.length];
        for (int t = 0; t < tabNames.length; ++t)
        {
            tabNames[t] = this.groupTitles[tabIndexes[t]];
        }
        // One scroll bar style shared by groupMenu and every submenu.
        ScrollBar scrollBarStyle = new ScrollBar(TextUtil.scaleX(16), TextUtil.scaleX(0));
        // Mode 0 places groupMenu at the top left, and the submenus below use mode 1, which
        // centres them.
        this.groupMenu = this.buildSubMenu(tabNames, MessageLog.getMessage(264), scrollBarStyle, 0);
        String[][] groupNames = new String[menuGroupIds.length][];
        for (int g = 0; g < groupNames.length; ++g)
        {
            groupNames[g] = new String[menuGroupIds[g].length];
            for (int item = 0; item < groupNames[g].length; ++item)
            {
                groupNames[g][item] = this.groupTitles[menuGroupIds[g][item]];
            }
        }
        this.subMenus = new SelectionList[menuGroupIds.length];
        for (int g = 0; g < menuGroupIds.length; ++g)
        {
            this.subMenus[g] = this.buildSubMenu(groupNames[g], this.groupTitles[menuGroupTitles[g]], scrollBarStyle, 1);
        }
        // Title row: titleLabel shows the chosen category name and pageLabel shows page over
        // pageCount.
        int lineHeight = Theme.defaultFont.getHeight();
        this.titleLabel = new TextLabel("", lineHeight * 12, lineHeight);
        this.titleLabel.align = 96;
        this.pageLabel = new TextLabel("1/1", rowHeight, lineHeight);
        this.pageLabel.align = 96;
        LinearLayout2 titleRow = new LinearLayout2(new Object[] { titleLabel, pageLabel },
        new int[] { TextUtil.scaleX(1) }, 1, 1);
        int itemW = TextUtil.scaleX(28);
        int itemH = TextUtil.scaleX(28);
        final ScrollBar scrollBarList = new ScrollBar(itemW, itemH);
        final int[] insets = scrollBarList.getInsets();
        // List width is 208 scaled pixels plus the two side insets, and the page arrows are placed
        // at those insets.
        int itemListW = TextUtil.scaleX(208) + insets[2] + insets[3];
        this.itemList = new ArrowSelector(new Object[] { titleRow }, 8, scrollBarList, itemListW, 0);
        // A negative contentY lifts the title row above the list body by its own height plus one
        // scaled pixel.
        this.itemList.contentY = -(titleRow.getHeight() + TextUtil.scaleX(1));
        this.itemList.arrowY = TextUtil.scaleX(-14);
        this.itemList.arrowLeft = insets[2];
        this.itemList.arrowRight = insets[3];
        this.itemList.setAlpha(192);
        this.itemList.subOffsetY = 1;
        // Centred on screen, then raised by one item height.
        this.itemList.setPosition((Screen2.getWidth() - this.itemList.getWidth()) / 2, (Screen2.getHeight() - this.itemList.getHeight()) / 2 - itemH);
        this.itemList.setListener(this);
        this.addChild(this.itemList);
        this.itemList.drawEvenIfCovered = true;
        // Footer labels are 5 line heights wide, less one for the two count labels that follow a
        // caption.
        int footerW = lineHeight * 5;
        this.countLabelA = new TextLabel(null, footerW, lineHeight);
        this.countLabelB = new TextLabel(null, footerW - lineHeight, lineHeight);
        this.countLabelC = new TextLabel(null, footerW - lineHeight, lineHeight);
        this.countLabelC.align = 4;
        this.countLabelB.align = 4;
        this.countLabelA.align = 4;
        String storageCaption = MessageLog.getMessage(232);
        String countCaption = MessageLog.getMessage(265);
        LinearLayout2 row1 = new LinearLayout2(new Object[] { storageCaption, this.countLabelA, countCaption, this.countLabelB },
        new int[] { TextUtil.scaleX(6), TextUtil.scaleX(12), TextUtil.scaleX(6) });
        String bagCaption = MessageLog.getMessage(266);
        LinearLayout2 row2 = new LinearLayout2(new Object[] { bagCaption, this.countLabelC },
        new int[] { TextUtil.scaleX(6) });
        this.itemList.footer = new LinearLayout2(new Object[] { row1, row2 }, new int[] { TextUtil.scaleX(1) }, 1, 0);
        // Placeholder entry with selectMode 0, so onUpdate and the paging check work before the
        // first choice.
        this.selectedEntry = new ItemSlot();
        this.selectedEntry.selectMode = 0;
        // The bag list is built by the window factory over the player's container and placed on
        // the left edge.
        this.listMenu = GameLoop.getWindowFactory().createBattlePanel(2, PlayerData.instance.container, GameLoop.instance);
        this.listMenu.setPosition(TextUtil.scaleX(1), (Screen2.getHeight() - this.listMenu.getHeight()) / 2 - TextUtil.scaleX(22));
        this.listMenu.setListener(this);
        this.addChild(this.listMenu);
        // Each bag row is enabled only where ItemUtil2.needsRefresh holds for its item against the
        // bag.
        for (int i = 0; i < this.listMenu.getItemCount(); ++i)
        {
            ItemSlot slot = (ItemSlot)this.listMenu.getItem(i);
            this.listMenu.setItemEnabled(i, ItemUtil2.needsRefresh(slot.item, PlayerData.instance.container));
        }
        new TextLabel(MessageLog.getMessage(242), lineHeight * 12, lineHeight).align = 96;
        new TextLabel(MessageLog.getMessage(267), lineHeight * 12, lineHeight).align = 96;
        new TextLabel(MessageLog.getMessage(268), lineHeight * 12, lineHeight).align = 96;
        // The lists made after the box list came up selected before they were added; the box
        // list takes the input back until a box is chosen.
        this.slotMenu.select();
        this.active = true;
    }

    /**
     * Builds a dialog around contents and stores mode in delay so onChange knows which dialog
     * answered. Mode 0 uses dialog type 0 with submit turned off and cancel allowed. Mode 2 uses
     * type 2 and is cancelable. Mode 3 uses type 0 and is not cancelable. Mode 4 reuses the first
     * layout with type 2. Mode 5 uses type 2 when Platform.isEnabled() holds and type 0 otherwise.
     * Any other mode keeps the dialog built from layout.
     */
    private ChoiceWindow buildButtonRow(final Object[] contents, final int mode)
    {
        final LinearLayout2 layout = new LinearLayout2(contents, new int[] { TextUtil.scaleX(4), TextUtil.scaleX(6), TextUtil.scaleX(4) }, 1, 1);
        layout.enabled = true;
        ChoiceWindow popup = UiBuilder.newDialogWithListener(0, 0, layout, this);
        if (mode == 0)
        {
            final LinearLayout2 layout2 = new LinearLayout2(contents, new int[] { TextUtil.scaleX(4), TextUtil.scaleX(6), TextUtil.scaleX(4) }, 1, 1);
            layout2.enabled = true;
            popup = UiBuilder.newDialogWithListener(0, 0, layout2, this);
            popup.submitEnabled = false;
            popup.cancelable = true;
        }
        else if (mode == 2)
        {
            final LinearLayout2 layout2 = new LinearLayout2(contents, new int[] { TextUtil.scaleX(4), TextUtil.scaleX(6), TextUtil.scaleX(4) }, 1, 1);
            layout2.enabled = true;
            popup = UiBuilder.newDialogWithListener(2, 0, layout2, this);
            popup.cancelable = true;
        }
        else if (mode == 3)
        {
            final LinearLayout2 layout2 = new LinearLayout2(contents, new int[] { TextUtil.scaleX(4), TextUtil.scaleX(6), TextUtil.scaleX(4) }, 1, 1);
            layout2.enabled = true;
            popup = UiBuilder.newDialogWithListener(0, 0, layout2, this);
            popup.cancelable = false;
        }
        else if (mode == 4)
        {
            popup = UiBuilder.newDialogWithListener(2, 0, layout, this);
            popup.cancelable = true;
        }
        else if (mode == 5)
        {
            final LinearLayout2 layout2 = new LinearLayout2(contents, new int[] { TextUtil.scaleX(4), TextUtil.scaleX(6), TextUtil.scaleX(4) }, 1, 1);
            layout2.enabled = true;
            if (Platform.isEnabled())
            {
                popup = UiBuilder.newDialogWithListener(2, 0, layout2, this);
            }
            else
            {
                popup = UiBuilder.newDialogWithListener(0, 0, layout2, this);
            }
            popup.cancelable = true;
        }
        popup.delay = mode;
        // The dialog stays open after a choice; each onChange branch hides it itself.
        popup.closeOnSelect = false;
        popup.setListener((MenuListener) this);
        this.addChild(popup);
        return popup;
    }

    /**
     * Builds a list at least 120 scaled pixels wide, with a header label 10 scaled pixels narrower
     * than the list. Mode 0 places it at (2, 50) scaled. Mode 1 centres it but caps anchorY at 70
     * scaled. Mode 2 places it at the bottom right above headerPanel, capped at 90 scaled. Any
     * other mode leaves its position unset.
     */
    private SelectionList buildSubMenu(final String[] items, final String title, final ScrollBar scrollBar, final int mode)
    {
        int minWidth = TextUtil.scaleX(120);
        int baseY = TextUtil.scaleX(50);
        int nextY = TextUtil.scaleX(20);
        final SelectionList menu = new SelectionList(items, scrollBar);
        menu.setAlpha(208);
        if (menu.getWidth() < minWidth)
        {
            menu.width = minWidth;
        }
        menu.drawEvenIfCovered = true;
        menu.subOffsetY = TextUtil.scaleX(2);
        switch (mode)
        {
        case 0:
            menu.setPosition(TextUtil.scaleX(2), baseY);
            break;
        case 1:
            menu.setPosition((Screen2.getWidth() - menu.getWidth()) / 2, (Screen2.getHeight() - menu.getHeight()) / 2);
            // Keeps a tall centred list from starting below 70 scaled pixels by moving it up to
            // that line.
            if (menu.anchorY > baseY + nextY)
            {
                menu.anchorY = baseY + nextY;
            }
            break;
        case 2:
            menu.setPosition(Screen2.getWidth() - menu.getWidth() - TextUtil.scaleX(2), Screen2.getHeight() - menu.getHeight() - this.headerPanel.getHeight());
            if (menu.anchorY > nextY * 2 + baseY)
            {
                menu.anchorY = nextY * 2 + baseY;
            }
            break;
        default:
            break;
        }
        menu.setPadding(4, 8, 3, 0);
        menu.setListener(this);
        TextLabel header = new TextLabel(title, menu.getWidth() - TextUtil.scaleX(10), Theme.defaultFont.getHeight());
        header.align = 96;
        menu.setHeader(header);
        this.addChild(menu);
        return menu;
    }

    /**
     * Optionally refills the list for its current tab, then marks each row usable only when it
     * holds an item and ItemUtil2.needsRefresh holds against bag. Empty rows always end up
     * unusable.
     */
    private void updateEntryFlags(final ItemMenu list, final ItemBag bag, final boolean reload)
    {
        if (reload)
        {
            list.fillList(list.tabIndex);
        }
        for (int i = 0; i < list.getItemCount(); ++i)
        {
            ItemSlot item = (ItemSlot)list.getItem(i);
            item.usable = (item.item != null && ItemUtil2.needsRefresh(item.item, bag));
        }
    }

    /**
     * Finds component id 51 anywhere under this screen and updates its rows against the player's
     * bag. If no such component exists, nothing happens.
     */
    private void refreshEntryFlags(final boolean reload)
    {
        final ItemMenu menu = (ItemMenu) UiBuilder.findComponentRecursive(this, 51);
        if (menu != null)
        {
            this.updateEntryFlags(menu, PlayerData.instance.container, reload);
        }
    }

    /**
     * With subIndex 0, the tab chooses a whole category by KindTable.kindOf, category 16 or
     * isType18. Tab 13 takes kind 3 minus those two. Sub-indexes above 0 test def.id against the
     * tab's range table, except tab 3, which checks kind 6 either way. Tabs not listed return
     * false. For example, tab 0 with subIndex 2 uses 44000 to 46999, so id 45000 matches.
     */
    private boolean matchesFilter(final ItemDef def, final int tabIndex, final int subIndex)
    {
        boolean matched = false;
        // -1 comes from the first groupMenu row (tab 0, sub 0), which therefore lists every ledger
        // entry.
        if (tabIndex == -1)
        {
            matched = true;
        }
        else
        {
            int kind = KindTable.kindOf(def);
            if (subIndex == 0)
            {
                if (tabIndex == 0)
                {
                    if (kind == 2 || kind == 1)
                    {
                        matched = true;
                    }
                }
                else if (tabIndex == 1)
                {
                    if (def.getCategory() == 16)
                    {
                        matched = true;
                    }
                }
                else if (tabIndex == 2)
                {
                    if (kind == 4)
                    {
                        matched = true;
                    }
                }
                else if (tabIndex == 10)
                {
                    if (kind == 0)
                    {
                        matched = true;
                    }
                }
                else if (tabIndex != 11)
                {
                    if (tabIndex == 12)
                    {
                        if (KindTable.isType18(def))
                        {
                            matched = true;
                        }
                    }
                    else if (tabIndex == 13)
                    {
                        if (kind == 3 && def.getCategory() != 16 && !KindTable.isType18(def))
                        {
                            matched = true;
                        }
                    }
                    else if (tabIndex == 3 && kind == 6)
                    {
                        matched = true;
                    }
                }
            }
            else
            {
                int defId = def.id;
                if (tabIndex == 0)
                {
                    // subIndex minus one indexes the table. A subIndex past the table's length
                    // throws, which menuGroupIds row lengths prevent.
                    if (defId >= groupRanges[subIndex - 1][0] && defId <= groupRanges[subIndex - 1][1])
                    {
                        matched = true;
                    }
                }
                else if (tabIndex == 1)
                {
                    int[][] rangeMap = groupRangeMaps[subIndex - 1];
                    for (final int[] range : rangeMap)
                    {
                        if (defId >= range[0] && defId <= range[1])
                        {
                            matched = true;
                            break;
                        }
                    }
                }
                else if (tabIndex == 2)
                {
                    if (defId >= groupIdRanges[subIndex - 1][0] && defId <= groupIdRanges[subIndex - 1][1])
                    {
                        matched = true;
                    }
                }
                else if (tabIndex == 3 && kind == 6)
                {
                    matched = true;
                }
            }
        }
        return matched;
    }

    /**
     * Scans the whole ledger into filtered, sized to the ledger so every entry can match, then
     * shows the slice for pageIndex. If pageIndex is past the last page, the slice is empty;
     * callers step it back. The footer counts are also updated here.
     */
    private void refreshItemList(final int tabIndex, final int subIndex)
    {
        this.itemList.clearItems();
        final int totalItems = sharedState.ledger.size();
        final ItemStack[] filtered = new ItemStack[totalItems];
        this.pageCount = 0;
        int filteredCount = 0;
        for (int i = 0; i < totalItems; ++i)
        {
            if (this.matchesFilter(sharedState.ledger.getItem(i).def, tabIndex, subIndex))
            {
                filtered[filteredCount] = sharedState.ledger.getItem(i);
                ++filteredCount;
            }
        }
        // one page per 20 matching items
        for (int i = 0; i < filteredCount; ++i)
        {
            if (i % 20 == 0)
            {
                ++this.pageCount;
            }
        }
        // Shows entries pageIndex * 20 up to the smaller of filteredCount and the next page start.
        // For example, page 2 of 41 shows only entry 40.
        for (int i = this.pageIndex * 20; i < filteredCount && i < (this.pageIndex + 1) * 20; ++i)
        {
            int elemW = Theme.getLineHeight();
            int elemH = Theme.defaultFont.getHeight();
            final ItemSlot slot = new ItemSlot(filtered[i], 32 * elemW, elemH);
            slot.enabled = true;
            slot.active3 = false;
            slot.showPrimary = false;
            this.itemList.add((Object)slot);
        }
        int displayPage = this.pageIndex + 1;
        // With no matches the label reads 0/0 rather than 1/0.
        if (this.pageCount <= 0)
        {
            displayPage = 0;
        }
        this.pageLabel.setText(displayPage + "/" + this.pageCount);
        // Page arrows stay visible only when there is more than one page.
        this.itemList.alwaysArrows = (this.pageCount > 1);
        ItemBag bagC = PlayerData.instance.container;
        this.countLabelC.setText(bagC.size() + "/" + bagC.capacity);
        ItemBag bagA = sharedState.ledger;
        this.countLabelA.setText(bagA.size() + "/" + bagA.capacity);
    }

    /**
     * Removes the chosen count from the ledger, rebuilds the page and the bag flags, then moves
     * the cursor. The cursor index is read before the rebuild so it can be compared with the new
     * row count.
     */
    private void reloadAfterAction()
    {
        int newIndex = this.itemList.getIndex();
        this.popupMenu.hide();
        this.selectedEntry.hide();
        sharedState.ledger.removeCount(this.selectedEntry.item, this.selectedEntry.selectedCount);
        this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
        this.refreshEntryFlags(true);
        // If the old row no longer exists and the page is now empty, the list steps back a page
        // and puts the cursor on its last row; otherwise the cursor moves up one. For example,
        // removing the only entry on page index 1 goes back to page 0 with the cursor on row 19.
        if (this.itemList.getItemCount() <= newIndex)
        {
            if (this.itemList.getItemCount() <= 0)
            {
                if (this.pageIndex > 0)
                {
                    --this.pageIndex;
                }
                this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
                this.itemList.setCursor(this.itemList.getItemCount() - 1);
            }
            else
            {
                this.itemList.setCursor(newIndex - 1);
            }
        }
        else
        {
            this.itemList.setCursor(this.itemList.getIndex());
        }
    }

    /**
     * Builds the three-row action list shown inside the action popup.
     */
    private SelectionList buildSidebar()
    {
        final int lineHeight = Theme.defaultFont.getHeight();
        TextLabel withdrawLabel = new TextLabel(MessageLog.getMessage(242), lineHeight * 12, lineHeight);
        withdrawLabel.align = 96;
        TextLabel discardLabel = new TextLabel(MessageLog.getMessage(267), lineHeight * 12, lineHeight);
        discardLabel.align = 96;
        TextLabel cancelLabel = new TextLabel(MessageLog.getMessage(268), lineHeight * 12, lineHeight);
        cancelLabel.align = 96;
        SelectionList sidebar = new SelectionList();
        sidebar.setupWithListener(3, TextUtil.scaleX(144), Theme.session, null, 0);
        sidebar.setListener(this);
        sidebar.subOffsetY = TextUtil.scaleX(2);
        sidebar.clearItems();
        // The order of these three entries gives the values 0, 1 and 2 that onChange handles
        // for actionMenu. Reordering them changes which action runs.
        sidebar.add((Object)withdrawLabel);
        sidebar.add((Object)discardLabel);
        sidebar.add((Object)cancelLabel);
        sidebar.setPadding(-1, 1, -1, 1);
        return sidebar;
    }

    /**
     * Types 1 and 2 turn off slotMenu before the dialog is built, so the slot list takes no input
     * while it is up. The error popup in draw uses type 1.
     */
    protected ChoiceWindow createPopup(final int n, final int n2, final Object o)
    {
        if (n2 == 1 || n2 == 2)
        {
            this.slotMenu.enabled = false;
        }
        return UiBuilder.newDialog(n, n2, o, this, this);
    }

    /**
     * Inverse of the constructor's label numbering: it counts only nonzero cooldown entries until
     * the count reaches label. A label at or past that count comes back unchanged.
     */
    private int slotForLabel(final int label)
    {
        int seen = 0;
        for (int slot = 0; slot < SaveData2.instance.cooldowns.length; ++slot)
        {
            if (SaveData2.instance.cooldowns[slot] != 0)
            {
                if (seen == label)
                {
                    return slot;
                }
                ++seen;
            }
        }
        return label;
    }

    /**
     * Dispatches by sender identity. Event numbers are compared per window, and the final branch
     * handles event 1 from any submenu.
     */
    @Override
    public void onChange(final Component component, final int event, final int value)
    {
        int i = 0;
        if (component == this.slotMenu)
        {
            if (event == 5)
            {
                this.hide();
            }
            else if (event == 1 && value >= 0 && value < this.slotCount)
            {
                // With Platform enabled and PlayerData not clear, only a notice is shown and no
                // step is queued.
                if (Platform.isEnabled() && !PlayerData.instance.isClear())
                {
                    GameLoop.showNotice(MessageLog.getMessage(270));
                }
                else
                {
                    // Queues the slot step for draw, storing the cooldowns index rather than the
                    // list position in revision.
                    this.pendingAction = true;
                    this.confirmPending = true;
                    sharedState.revision = this.slotForLabel(value);
                }
            }
        }
        else if (component == this.confirmMenu)
        {
            if (event == 5)
            {
                // Any change in bag or ledger since confirmMenu opened queues the verify step in
                // draw.
                if (PlayerData.instance.container.checksum() != this.lastTimeA || sharedState.ledger.checksum() != this.lastTimeB)
                {
                    this.pendingAction = true;
                    this.pendingDelete = true;
                }
                // slotMenu is reactivated at once only when no step was just queued. Otherwise
                // draw does it after the task ends.
                if (this.pendingReload)
                {
                    this.slotMenu.active = false;
                    if (!this.pendingAction)
                    {
                        this.slotMenu.messageBox.refresh();
                        this.slotMenu.activate();
                    }
                }
            }
            else if (event == 1)
            {
                if (value == 1)
                {
                    this.groupMenu.show();
                }
                else if (value == 0)
                {
                    this.listMenu.show();
                }
            }
        }
        else if (component == this.groupMenu)
        {
            if (event == 1)
            {
                // The groupMenu cursor position indexes both tables. For example, row 4 gives tab
                // 36 and sub 0, so selectedGroup becomes 13.
                final int tab = MenuScreen2.tabIndexes[this.groupMenu.getIndex()];
                final int sub = MenuScreen2.subIndexes[this.groupMenu.getIndex()];
                this.titleLabel.setText((String) this.groupMenu.getValue());
                // Rows with sub 0 go straight to the list. Tab 0 keeps -1 because it matches none
                // of the tests below.
                if (sub < 1)
                {
                    this.selectedGroup = -1;
                    if (tab == 10)
                    {
                        this.selectedGroup = 10;
                        this.selectedSubGroup = 0;
                    }
                    else if (tab == 28)
                    {
                        this.selectedGroup = 11;
                        this.selectedSubGroup = 0;
                    }
                    else if (tab == 35)
                    {
                        this.selectedGroup = 12;
                        this.selectedSubGroup = 0;
                    }
                    else if (tab == 36)
                    {
                        this.selectedGroup = 13;
                        this.selectedSubGroup = 0;
                    }
                    else if (tab == 37)
                    {
                        this.selectedGroup = 3;
                        this.selectedSubGroup = 0;
                    }
                    // pageIndex is not reset here, so a category keeps the previous page number
                    // until event 6.
                    this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
                    this.itemList.show();
                }
                else
                {
                    this.subMenus[sub - 1].show();
                }
            }
        }
        else if (component == this.itemList)
        {
            if (event == 6)
            {
                // event 6 starts from the first page. Otherwise pageIndex is kept when the list is
                // rebuilt.
                this.pageIndex = 0;
                this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
            }
            // Message 234 is shown on every event from the list.
            Screen2.current().showMessage(1, MessageLog.getMessage(234));
            final ItemSlot slot = (ItemSlot)this.itemList.getCursorItem();
            if (slot != null)
            {
                this.countLabelB.setText(slot.getItem().getCount() + "/" + slot.getSource().stackLimit);
            }
            else
            {
                this.countLabelB.setText("0/0");
            }
            // Paging is skipped while an entry is in quantity mode. A negative value moves back
            // and a positive one forward, both wrapping. For example, with 3 pages, forward from
            // index 2 goes to 0 and back from 0 goes to 2. With 0 pages nothing changes, and the
            // sound plays only on a real page change.
            if (this.selectedEntry.selectMode != 1 && event == 12 && value != 0)
            {
                int oldPage = this.pageIndex;
                if (value < 0)
                {
                    if (this.pageIndex > 0)
                    {
                        --oldPage;
                    }
                    else if (this.pageCount > 0)
                    {
                        oldPage = this.pageCount - 1;
                    }
                }
                if (value > 0)
                {
                    if (this.pageIndex < this.pageCount - 1)
                    {
                        ++oldPage;
                    }
                    else
                    {
                        oldPage = 0;
                    }
                }
                if (oldPage != this.pageIndex)
                {
                    this.pageIndex = oldPage;
                    this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
                    SoundManager.instance.play("se_cursor2");
                }
            }
            // Choosing a row puts it into quantity mode with the full count preselected. onUpdate
            // then runs that mode.
            if (event == 1 && this.itemList.getCursorItem() != null)
            {
                this.selectedEntry = (ItemSlot)this.itemList.getCursorItem();
                if (this.selectedEntry.selectMode != 1)
                {
                    this.selectedEntry.selectMode = 1;
                    this.selectedEntry.minCount = 1;
                    this.selectedEntry.selectedCount = this.selectedEntry.getItem().getCount();
                }
            }
            else if (event == 9)
            {
                sharedState.ledger.refresh();
                this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
            }
        }
        else if (component == this.actionMenu)
        {
            if (event == 1)
            {
                // Values follow the order in buildSidebar. Value 2 closes the popup and rebuilds
                // the page with the cursor kept.
                if (value == 2)
                {
                    this.selectedEntry.hide();
                    this.actionMenu.hide();
                    this.popupMenu.hide();
                    this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
                    this.itemList.setCursor(this.itemList.getIndex());
                }
                else if (value == 1)
                {
                    // Removal goes on only when the source passes isMembers. Otherwise a mode 3
                    // notice ends it.
                    if (!this.selectedEntry.getSource().isMembers())
                    {
                        String missingResources = MessageLog.getMessage(271);
                        String needResource = MessageLog.getMessage(272);
                        this.secondaryDialog = this.buildButtonRow(new Object[] { missingResources, needResource }, 3);
                        this.secondaryDialog.show();
                    }
                    else
                    {
                        final ItemSlot itemSlot = new ItemSlot(this.selectedEntry.item, TextUtil.scaleX(120), TextUtil.scaleX(12));
                        itemSlot.active3 = false;
                        itemSlot.showCount = false;
                        itemSlot.showPrimary = false;
                        String confirmStore = MessageLog.getMessage(273);
                        confirmStore = ArrayUtil.replaceAll(confirmStore, "$Num", "" + this.selectedEntry.selectedCount);
                        this.secondaryDialog = this.buildButtonRow(new Object[] { itemSlot, confirmStore }, 2);
                        this.secondaryDialog.show();
                        this.popupMenu.hide();
                    }
                }
                else if (value == 0)
                {
                    // The move into the bag first checks bag room for the chosen count. A failed
                    // check shows a mode 3 notice and touches no data.
                    if (!PlayerData.instance.container.hasRoomFor(this.selectedEntry.getItem().def, this.selectedEntry.selectedCount))
                    {
                        String bagFull = MessageLog.getMessage(274);
                        String takeOut = MessageLog.getMessage(275);
                        this.secondaryDialog = this.buildButtonRow(new Object[] { bagFull, takeOut }, 3);
                        this.secondaryDialog.show();
                        this.popupMenu.hide();
                    }
                    else
                    {
                        // The cursor index is taken before applyEntry and the rebuild. The cursor
                        // rules that follow match reloadAfterAction.
                        final int newIndex = this.itemList.getIndex();
                        sharedState.applyEntry(this.selectedEntry.item.uid, this.selectedEntry.selectedCount);
                        this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
                        this.popupMenu.hide();
                        this.selectedEntry.hide();
                        if (this.itemList.getItemCount() <= newIndex)
                        {
                            if (this.itemList.getItemCount() <= 0)
                            {
                                if (this.pageIndex > 0)
                                {
                                    --this.pageIndex;
                                }
                                this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
                                this.itemList.setCursor(this.itemList.getItemCount() - 1);
                            }
                            else
                            {
                                this.itemList.setCursor(newIndex - 1);
                            }
                        }
                        else
                        {
                            this.itemList.setCursor(this.itemList.getIndex());
                        }
                    }
                }
            }
            else if (event == 4)
            {
                this.selectedEntry.hide();
                this.actionMenu.hide();
                this.popupMenu.hide();
                this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
                this.itemList.setCursor(this.itemList.getIndex());
            }
        }
        else if (component == this.listMenu)
        {
            // Every bag list event first recomputes each row's enabled state, stopping at the
            // first null row. usable is only ever cleared here.
            for (int slotIndex = 0; slotIndex < this.listMenu.getItemCount(); ++slotIndex)
            {
                if (this.listMenu.getItem(slotIndex) == null)
                {
                    break;
                }
                final ItemSlot slot = (ItemSlot)this.listMenu.getItem(slotIndex);
                if (slot.getItem() == null)
                {
                    this.listMenu.setItemEnabled(slotIndex, false);
                    slot.usable = false;
                }
                else
                {
                    this.listMenu.setItemEnabled(slotIndex, ItemUtil2.needsRefresh(slot.item, PlayerData.instance.container));
                    if (!ItemUtil2.needsRefresh(slot.item, PlayerData.instance.container))
                    {
                        slot.usable = false;
                    }
                }
            }
            if (event == 1 && this.listMenu.getCursorIndex() >= 0)
            {
                final ItemSlot slot = (ItemSlot)this.listMenu.getCursorItem();
                // The first choice enters cursor mode 1 with the full count. A second choice while
                // in mode 1 deposits that count.
                if (this.listMenu.state != 1)
                {
                    slot.minCount = 1;
                    slot.selectedCount = slot.getItem().getCount();
                    slot.label = slot.selectedCount + "/" + slot.maxCount;
                    this.listMenu.setCursorMode(1);
                }
                else if (!sharedState.ledger.hasRoomFor(slot.getItem().def, slot.selectedCount))
                {
                    // A full ledger opens a mode 5 dialog whose second line depends on
                    // Platform.isEnabled(). Answering it runs cancelPopup.
                    this.secondaryDialog = this.buildButtonRow(new Object[] { MessageLog.getMessage(276), Platform.isEnabled() ? MessageLog.getMessage(278) : MessageLog.getMessage(277) }, 5);
                    this.secondaryDialog.show();
                }
                else
                {
                    final int tab = this.listMenu.tabIndex;
                    final int index = this.listMenu.getIndex();
                    // The tab and cursor are read before the refill. If the list shrinks and still
                    // has rows, the cursor moves up one; if it becomes empty, the cursor is left
                    // alone.
                    this.listMenu.setCursorMode(0);
                    sharedState.restoreEntry(slot.item.uid, slot.selectedCount);
                    this.listMenu.fillList(tab);
                    if (this.listMenu.getItemCount() <= index)
                    {
                        if (this.listMenu.getItemCount() > 0)
                        {
                            this.listMenu.setCursor(index - 1);
                        }
                    }
                    else
                    {
                        this.listMenu.setCursor(this.listMenu.getIndex());
                    }
                }
            }
        }
        else if (component == this.popupMenu)
        {
            if (event == 4)
            {
                this.selectedEntry.hide();
                this.actionMenu.hide();
                this.popupMenu.hide();
                this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
                this.itemList.setCursor(this.itemList.getIndex());
            }
        }
        else if (component == this.secondaryDialog)
        {
            // Mode 2 is the first removal confirmation. Row 0 goes on, row 1 aborts and event 4
            // goes back to the action popup.
            if (this.secondaryDialog.delay == 2)
            {
                if (event == 1)
                {
                    if (this.secondaryDialog.getIndex() == 0)
                    {
                        // If the item's source is a members item, a second mode 4
                        // confirmation comes before removal. Otherwise the item is removed at once
                        // and a mode 3 notice is shown.
                        if (this.selectedEntry.getSource().members)
                        {
                            this.secondaryDialog.hide();
                            String itemLabel = this.selectedEntry.item.getLabel();
                            String depositMsg = MessageLog.getMessage(279);
                            depositMsg = ArrayUtil.replaceAll(depositMsg, "$Num", "" + this.selectedEntry.selectedCount);
                            String confirmDep = MessageLog.getMessage(280);
                            this.secondaryDialog = this.buildButtonRow(new Object[] { itemLabel, depositMsg, confirmDep }, 4);
                            this.secondaryDialog.show();
                            this.popupMenu.hide();
                        }
                        else
                        {
                            this.secondaryDialog.hide();
                            String itemLabel2 = this.selectedEntry.item.getLabel();
                            String confirmDep2 = MessageLog.getMessage(281);
                            confirmDep2 = ArrayUtil.replaceAll(confirmDep2, "$Num", "" + this.selectedEntry.selectedCount);
                            // The notice is built before reloadAfterAction, which is where the
                            // ledger count is removed.
                            this.secondaryDialog = this.buildButtonRow(new Object[] { itemLabel2, confirmDep2 }, 3);
                            this.secondaryDialog.show();
                            this.reloadAfterAction();
                        }
                    }
                    else if (this.secondaryDialog.getIndex() == 1)
                    {
                        this.secondaryDialog.hide();
                        this.popupMenu.hide();
                        this.selectedEntry.hide();
                        this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
                        this.itemList.setCursor(this.itemList.getIndex());
                    }
                }
                else if (event == 4)
                {
                    this.secondaryDialog.hide();
                    this.popupMenu.show();
                }
            }
            else if (this.secondaryDialog.delay == 4)
            {
                // Mode 4 is the second confirmation. Event 4 or any row other than 0 aborts with
                // no data change.
                if (event == 4)
                {
                    this.secondaryDialog.hide();
                    this.popupMenu.hide();
                    this.selectedEntry.hide();
                    this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
                    this.itemList.setCursor(this.itemList.getIndex());
                }
                else if (event == 1)
                {
                    if (this.secondaryDialog.getIndex() == 0)
                    {
                        this.secondaryDialog.hide();
                        String itemLabel3 = this.selectedEntry.item.getLabel();
                        String confirmDep3 = MessageLog.getMessage(281);
                        confirmDep3 = ArrayUtil.replaceAll(confirmDep3, "$Num", "" + this.selectedEntry.selectedCount);
                        this.secondaryDialog = this.buildButtonRow(new Object[] { itemLabel3, confirmDep3 }, 3);
                        this.secondaryDialog.show();
                        this.reloadAfterAction();
                    }
                    else
                    {
                        this.secondaryDialog.hide();
                        this.popupMenu.hide();
                        this.selectedEntry.hide();
                        this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
                        this.itemList.setCursor(this.itemList.getIndex());
                    }
                }
            }
            else if (this.secondaryDialog.delay == 3)
            {
                // The mode 3 notice closes only on event 1. It then restores both lists, including
                // taking the bag list out of cursor mode 1.
                if (event == 1)
                {
                    this.secondaryDialog.hide();
                    this.popupMenu.hide();
                    this.selectedEntry.hide();
                    this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
                    this.itemList.setCursor(this.itemList.getIndex());
                    this.listMenu.setCursorMode(0);
                    this.listMenu.fillList(this.listMenu.tabIndex);
                }
            }
            else if (this.secondaryDialog.delay == 5 && event == 1)
            {
                this.cancelPopup();
            }
        }
        else if (event == 1)
        {
            // Event 1 from a submenu: the submenu index becomes the tab and its cursor position
            // the sub-index. Position 0 lists the whole category.
            while (i < this.subMenus.length)
            {
                if (component == this.subMenus[i])
                {
                    this.refreshItemList(i, this.subMenus[i].getIndex());
                    this.selectedGroup = i;
                    this.selectedSubGroup = this.subMenus[i].getIndex();
                    this.itemList.show();
                    return;
                }
                ++i;
            }
            return;
        }
    }

    @Override
    public void show()
    {
        // Saves the current subLabel text so that hide can put it back.
        this.savedText = WorldScreen.instance.subLabel.toString();
        WorldScreen.instance.subLabel.setText(MessageLog.getMessage(231));
        WorldScreen.instance.subLabel.reset();
    }

    /**
     * Starts any queued step, then polls the task, then draws the children.
     */
    @Override
    protected void draw(final Graphics graphics)
    {
        // Each queued step removes SaveData.INSTANCE from TuusinManager and records hasSaved. The
        // slot and exit steps call resetToStart, and the verify step calls beginVerify.
        if (this.pendingAction)
        {
            if (this.confirmPending)
            {
                this.pendingAction = false;
                TuusinManager.instance.remove(SaveData.INSTANCE);
                this.hasSaved = true;
                this.resetToStart();
            }
            else if (this.pendingDelete)
            {
                TuusinManager.instance.remove(SaveData.INSTANCE);
                this.hasSaved = true;
                this.pendingAction = false;
                sharedState.beginVerify();
                this.showConfirmPopup();
            }
            else if (this.exitRequested)
            {
                this.pendingAction = false;
                TuusinManager.instance.remove(SaveData.INSTANCE);
                this.hasSaved = true;
                this.resetToStart();
            }
        }
        else
        {
            boolean succeeded;
            boolean triggerAction;
            // Each draw checks whether the background task started by startSave or beginVerify has
            // finished. The checks are gated by busy, so after one failure they are not checked
            // again. The pendingDelete check waits on isLoadPending rather than isTaskRunning.
            if (((!this.busy && this.confirmPending && !sharedState.isTaskRunning()) || (!this.busy && this.pendingDelete && !sharedState.isLoadPending()) || (!this.busy && this.exitRequested && !sharedState.isTaskRunning()))
                    && (this.confirmPending || this.pendingDelete || this.exitRequested))
            {
                // mode >= 200 counts as success for every phase. Otherwise the slot and exit
                // phases need mode 0 and the verify phase needs saveMode 0.
                if ((this.confirmPending && sharedState.mode == 0) || sharedState.mode >= 200 || (this.pendingDelete && sharedState.saveMode == 0) || (this.exitRequested && sharedState.mode == 0) || sharedState.mode >= 200)
                {
                    succeeded = true;
                    triggerAction = true;
                }
                else
                {
                    succeeded = false;
                    triggerAction = true;
                }
            }
            else
            {
                succeeded = false;
                triggerAction = false;
            }
            if (triggerAction)
            {
                if (this.activeDialog != null && !this.activeDialog.isHidden())
                {
                    this.activeDialog.hide();
                }
                // pendingReload takes precedence over success, and only slotMenu is reactivated.
                if (this.pendingReload)
                {
                    this.slotMenu.messageBox.refresh();
                    this.slotMenu.activate();
                }
                else if (succeeded)
                {
                    if (this.confirmPending)
                    {
                        // With a null ledger, confirmPending stays set, so the poll repeats on the
                        // next frame.
                        if (sharedState.ledger != null)
                        {
                            this.confirmPending = false;
                            this.lastTimeA = PlayerData.instance.container.checksum();
                            this.lastTimeB = sharedState.ledger.checksum();
                            this.confirmMenu.show();
                        }
                    }
                    else if (this.pendingDelete)
                    {
                        // A successful verify queues the exit step only when dirty, and locks the
                        // bag list until that step ends.
                        this.pendingDelete = false;
                        if (this.dirty)
                        {
                            this.exitRequested = true;
                            this.pendingAction = true;
                            this.listMenu.interactive = false;
                        }
                    }
                    else if (this.exitRequested)
                    {
                        if (sharedState.ledger != null)
                        {
                            // A finished exit clears the phase flags, records fresh checksums and
                            // reactivates both lists.
                            this.exitRequested = false;
                            this.dirty = false;
                            this.lastTimeA = PlayerData.instance.container.checksum();
                            this.lastTimeB = sharedState.ledger.checksum();
                            this.pendingReload = true;
                            this.listMenu.interactive = true;
                            this.listMenu.activate();
                            this.confirmMenu.activate();
                        }
                    }
                    else if (this.waitingInput)
                    {
                        this.waitingInput = false;
                    }
                }
                else
                {
                    // busy stays set, which keeps the checks above from firing again while this
                    // error popup is shown.
                    this.busy = true;
                    // Type 1 turns off slotMenu through createPopup as well.
                    this.pendingDialog = this.createPopup(0, 1, new String[] { this.statusTexts[18][0], this.statusTexts[18][1] });
                }
            }
        }
        super.draw(graphics);
    }

    @Override
    public void handleInput()
    {
        // Key 21 drops quantity mode on the chosen entry.
        if (InputState.instance.isPressed(21))
        {
            this.selectedEntry.hide();
        }
    }

    /**
     * Closes the mode 5 dialog and refills the bag list in cursor mode 0, which drops the pending
     * quantity.
     */
    protected void cancelPopup()
    {
        this.secondaryDialog.hide();
        this.listMenu.setCursorMode(0);
        this.listMenu.fillList(this.listMenu.tabIndex);
    }

    @Override
    public void onUpdate()
    {
        // While an entry is in quantity mode, it gets onActivate in place of super.onUpdate, so
        // the other windows get no update.
        if (this.selectedEntry.isSelected())
        {
            this.selectedEntry.onActivate();
            if (InputState.instance.isPressed(21))
            {
                this.selectedEntry.hide();
                this.refreshItemList(this.selectedGroup, this.selectedSubGroup);
                this.itemList.setCursor(this.itemList.getIndex());
                this.selectedEntry.selectMode = 0;
            }
            // Key 20 confirms the count. It builds a fresh action list and a mode 0 popup showing
            // the item and the count, then leaves quantity mode.
            if (InputState.instance.isPressed(20))
            {
                this.actionMenu = this.buildSidebar();
                final ItemSlot itemSlot = new ItemSlot(this.selectedEntry.item, TextUtil.scaleX(120), TextUtil.scaleX(12));
                itemSlot.active3 = false;
                itemSlot.showCount = false;
                itemSlot.showPrimary = false;
                String countMessage = MessageLog.getMessage(269);
                countMessage = ArrayUtil.replaceAll(countMessage, "$Num", "" + this.selectedEntry.selectedCount);
                this.popupMenu = this.buildButtonRow(new Object[] { itemSlot, countMessage, this.actionMenu }, 0);
                this.popupMenu.show();
                this.actionMenu.show();
                this.selectedEntry.deselect();
                this.selectedEntry.selectMode = 0;
            }
        }
        else
        {
            super.onUpdate();
        }
    }

    /**
     * The progress popup is shown before startSave begins, so draw has it ready to hide when
     * polling ends.
     */
    protected void resetToStart()
    {
        this.showConfirmPopup();
        sharedState.startSave(0, 0);
    }

    /**
     * Builds a new progress popup only when none is showing, so queued steps that follow each
     * other share one popup.
     */
    protected void showConfirmPopup()
    {
        if (this.activeDialog == null || this.activeDialog.isHidden())
        {
            this.activeDialog = this.createPopup(0, 0, this.statusTexts[6][5]);
            this.activeDialog.setDimBackground(true);
            this.activeDialog.inputLocked = true;
            this.activeDialog.animated = true;
        }
    }

    @Override
    public void hide()
    {
        // Puts SaveData.INSTANCE back only if a step removed it.
        if (this.hasSaved)
        {
            TuusinManager.instance.add(SaveData.INSTANCE);
        }
        WorldScreen.instance.subLabel.setText(this.savedText);
        WorldScreen.instance.subLabel.reset();
        super.hide();
    }
}
