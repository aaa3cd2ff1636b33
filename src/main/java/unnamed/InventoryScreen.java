/*
 * Runs a character inventory and edit screen on top of CharacterMenuScreen; when
 * PlatformBridge.isEnabled2() holds it adds its own widget layer of a main menu (ScreenLayout), a
 * preset list (LayoutHolder over the EntryList) and an edit panel (ComponentHolder over the
 * ListingPanel). The widget ids given while building are the values that handleCommand,
 * confirmSelection and onPageChanged switch on, so ids and switches must change together. Most
 * overrides call super first and then show, hide or refresh these widgets, while drawing, input
 * polling and camera placement replace super outright. Without the flag most overrides only run
 * the superclass behaviour, and initialize instead sets up a navigator on tabBar.
 */
package unnamed;

public class InventoryScreen extends CharacterMenuScreen {

    /**
     * Size that createButton gives every button (110 by 40); right-aligned and centred x positions
     * subtract it.
     */
    private static final Vec2 buttonSize = new Vec2(110.0F, 40.0F);
    /**
     * Size given to the title button items[1] in the edit panel (170 by 40).
     */
    private static final Vec2 wideButtonSize = new Vec2(170.0F, 40.0F);
    /**
     * Size of the bottom button items[2] in the edit panel (120 by 50).
     */
    private static final Vec2 largeButtonSize = new Vec2(120.0F, 50.0F);
    /**
     * Gap kept from the screen edges; the selector grids cast its x to int, which gives 2.
     */
    private static final Vec2 margin = new Vec2(2.0F, 2.0F);
    /**
     * Main menu layer: buttons with ids 0, 8 and 9 plus the character panel with id 10. Its
     * itemList is what drawItems draws and pollInput polls, and the overrides toggle its
     * visibility. It is built only when the flag holds.
     */
    private ScreenLayout menuLayout;
    /**
     * Preset list layer: buttons with ids 0 and 9 and the status window with id 11, all inserted
     * into the EntryList; confirmSelection and refreshList read its handler.
     */
    private LayoutHolder listPanel;
    /**
     * Edit panel layer: seven buttons and four selector groups, all added to the ListingPanel and
     * driven by onPageChanged and assignUnit.
     */
    private ComponentHolder panelGroup;

    public InventoryScreen(GameSession session) {
        super(session);
        this.initialize();
    }

    /**
     * Without the flag it sets the default text and, only while ViewHandler is paused, gives
     * tabBar a navigator built from four offsets; unitList keeps only its first two directions.
     * With the flag it builds the three layers. buildListLayout and buildDetailLayout cast
     * unitList and tabBar, which works when those came from the EntryList and ListingPanel
     * branches of createList and createTabs.
     */
    private void initialize() {
        if (!PlatformBridge.isEnabled2()) {
            StringTable.setDefaultText(texts[6][0]);
            if (ViewHandler.instance.paused) {
                int[][] offsets = new int[4][];
                int gap = TextUtil.scaleX(28);
                int pad = TextUtil.scaleX(2);
                // Taking gap 28 and pad 2 before scaling, offsets[0] is (0, -30) and offsets[1] is
                // pad below the bar's height.
                offsets[0] = new int[] {0, -gap - pad};
                int baseY = tabBar.getHeight() + pad;
                offsets[1] = new int[] {0, baseY};
                // rightX is the bar width less one gap, and offsets[2] sits gap plus pad to its
                // left; a bar 200 wide gives x 172 and 142.
                int rightX = tabBar.getWidth() - gap + 0;
                offsets[2] = new int[] {rightX - gap - pad, baseY};
                offsets[3] = new int[] {rightX, baseY};
                tabBar.setNavigator(ViewHandler.instance.resolve(
                            new boolean[] {true, true, true, true}, offsets, 0, tabBar));
                tabBar.hasNavigator = true;
                unitList.setDirections(new boolean[] {true, true, false, false});
            }
        } else {
            this.buildMainLayout();
            this.buildListLayout();
            this.buildDetailLayout();
        }
    }

    /**
     * The ids 0, 8, 9 and 10 passed to addItem are the cases in handleCommand, and
     * updateCursorButton finds the top-right button by id 8. The buttons array index is not the
     * id: buttons[1] has id 8.
     */
    private void buildMainLayout() {
        this.menuLayout = new ScreenLayout(this);
        this.menuLayout.buttons = new ButtonWidget[3];
        ButtonWidget button1 = this.createButton(
                margin.x, margin.y, texts[8][0]);
        this.menuLayout.addItem(button1, 0);
        this.menuLayout.buttons[0] = button1;
        ButtonWidget button2 = this.createButton(
                Screen2.getWidth() - buttonSize.x - margin.x, margin.y, texts[8][1]);
        this.menuLayout.addItem(button2, 8);
        this.menuLayout.buttons[1] = button2;
        // Centres the button horizontally and sets it margin.y above the bottom; on an 800 by 480
        // screen it sits at (345, 438).
        ButtonWidget button3 = this.createButton(
                Screen2.getWidth() * 0.5F - buttonSize.x * 0.5F,
                Screen2.getHeight() - buttonSize.y - margin.y,
                texts[15][0]);
        button3.setColumn(0);
        this.menuLayout.addItem(button3, 9);
        this.menuLayout.buttons[2] = button3;
        // On wide layouts the bottom button moves right of centre, to x = width / 2 + 12.
        if (GameLoop.instance.getLogger().isWide()) {
            button3.setPosition(Screen2.getWidth() * 0.5F + margin.x + 10.0F,
                                Screen2.getHeight() - buttonSize.y - margin.y, 0.0F);
        }
        CharacterListPanel panel = new CharacterListPanel();
        panel.init();
        panel.setSize(240.0F, 300.0F);
        // The panel is 240 by 300. On wide layouts its right edge touches the screen centre and
        // its y is h/2 - 130, 20 below true vertical centring. Otherwise it sits at the left
        // margin and is vertically centred at h/2 - 150.
        if (GameLoop.instance.getLogger().isWide()) {
            panel.setPosition(Screen2.getWidth() * 0.5F - 240.0F,
                              Screen2.getHeight() * 0.5F - 150.0F + 20.0F, 0.0F);
        } else {
            panel.setPosition(margin.x, Screen2.getHeight() * 0.5F - 150.0F, 0.0F);
        }
        panel.setHeaderText(texts[17][0]);
        panel.setSelectedIndex(6);
        this.menuLayout.addItem(panel, 10);
        this.menuLayout.panel = panel;
    }

    /**
     * Ids 0, 9 and 11 are the cases that confirmSelection handles. The status window gets one line
     * per preset from 0 to save.presetIndex - 1, with flags and ids taken from the parallel arrays
     * at the same index; a presetIndex of 0 leaves it empty. refreshList rewrites these lines
     * later, and the cursor is reset to the first entry at the end.
     */
    private void buildListLayout() {
        this.listPanel = new LayoutHolder(this);
        this.listPanel.items = new ButtonWidget[2];
        ButtonWidget button1 = this.createButton(
                margin.x, margin.y, texts[8][2]);
        this.getOptionLayout().insertEntry(button1, 0);
        this.listPanel.items[0] = button1;
        ButtonWidget button2 = this.createButton(
                Screen2.getWidth() * 0.5F - buttonSize.x * 0.5F,
                                              Screen2.getHeight() - buttonSize.y - margin.y, texts[14][0]);
        button2.setColumn(0);
        this.getOptionLayout().insertEntry(button2, 9);
        this.listPanel.items[1] = button2;
        if (GameLoop.instance.getLogger().isWide()) {
            button2.setPosition(Screen2.getWidth() * 0.5F + margin.x + 10.0F,
                                Screen2.getHeight() - buttonSize.y - margin.y, 0.0F);
        }
        SaveData2 save = SaveData2.instance;
        String[][] strings = ViewStrings.getStrings(22);
        StatusWindow statusWindow = new StatusWindow();
        statusWindow.init();
        statusWindow.setSize(240.0F, 300.0F);
        if (GameLoop.instance.getLogger().isWide()) {
            statusWindow.setPosition(Screen2.getWidth() * 0.5F - 240.0F,
                                              Screen2.getHeight() * 0.5F - 150.0F + 20.0F, 0.0F);
        } else {
            statusWindow.setPosition(margin.x,
                                              Screen2.getHeight() * 0.5F - 150.0F, 0.0F);
        }
        statusWindow.setTitle(strings[1][0]);
        statusWindow.setLineSpacing(6);
        for (int index = 0; index < save.presetIndex; ++index) {
            statusWindow.addText(formatUnitLabel(save, index),
                              save.presetFlags[index], save.presetIds[index]);
        }
        statusWindow.setTextSize(0);
        this.getOptionLayout().insertEntry(statusWindow, 11);
        this.listPanel.handler = statusWindow;
        this.getOptionLayout().setCursor(0);
    }

    /**
     * Button ids 0 to 6 are onPageChanged cases 0 to 6, where ids 3 to 6 are the category tabs for
     * selectCategory 1 to 4. Selector ids 20–21, 30–35, 40–45 and 50–52 turn back into array
     * indices by subtracting 20, 30, 40 or 50. index is used only by the cursor loops at the end,
     * and since only one branch runs it starts at 0 there.
     */
    private void buildDetailLayout() {
        int index = 0;
        int halfWidth = Screen2.getWidth() / 2;
        int halfHeight = Screen2.getHeight() / 2;
        this.panelGroup = new ComponentHolder(this);
        this.panelGroup.items = new ButtonWidget[7];
        ButtonWidget button1 = this.createButton(
                margin.x, margin.y, texts[8][2]);
        this.getListLayout().addItem(button1, 0);
        this.panelGroup.items[0] = button1;
        // Centred with a margin shift, then resized to the wide size. On non-wide layouts it moves
        // to the right edge, one button row down (y = 2 + 40 = 42).
        ButtonWidget button2 = this.createButton(
                margin.x + Screen2.getWidth() * 0.5F - wideButtonSize.x * 0.5F, margin.y, texts[4][0]);
        button2.setSize(wideButtonSize);
        this.getListLayout().addItem(button2, 1);
        this.panelGroup.items[1] = button2;
        if (!GameLoop.instance.getLogger().isWide()) {
            button2.setPosition(Screen2.getWidth() - wideButtonSize.x - margin.x, margin.y + buttonSize.y, 0.0F);
        }
        ButtonWidget button3 = this.createButton(
                margin.x + Screen2.getWidth() * 0.5F - largeButtonSize.x * 0.5F,
                                              Screen2.getHeight() - largeButtonSize.y - margin.y,
                                              texts[8][4]);
        button3.setSize(largeButtonSize);
        button3.setColumn(0);
        this.getListLayout().addItem(button3, 2);
        this.panelGroup.items[2] = button3;
        // The four category tabs stack 50 apart at y 82, 132, 182 and 232 and are created
        // disabled; selectCategory marks the chosen one with setRow.
        ButtonWidget button4 = this.createButton(
                margin.x, 80.0F + margin.y, texts[4][1]);
        button4.setEnabled(false);
        this.getListLayout().addItem(button4, 3);
        this.panelGroup.items[3] = button4;
        ButtonWidget button5 = this.createButton(
                margin.x, 130.0F + margin.y, texts[4][3]);
        button5.setEnabled(false);
        this.getListLayout().addItem(button5, 4);
        this.panelGroup.items[4] = button5;
        ButtonWidget button6 = this.createButton(
                margin.x, 180.0F + margin.y, texts[4][2]);
        button6.setEnabled(false);
        this.getListLayout().addItem(button6, 5);
        this.panelGroup.items[5] = button6;
        ButtonWidget button7 = this.createButton(
                margin.x, 230.0F + margin.y, texts[4][4]);
        button7.setEnabled(false);
        this.getListLayout().addItem(button7, 6);
        this.panelGroup.items[6] = button7;
        this.panelGroup.labels = new CharaEditPartSelector1[2];
        CharaEditPartSelector1 partSelector1 = new CharaEditPartSelector1();
        partSelector1.init();
        partSelector1.setColumn(0);
        this.getListLayout().addItem(partSelector1, 20);
        this.panelGroup.labels[0] = partSelector1;
        CharaEditPartSelector1 partSelector2 = new CharaEditPartSelector1();
        partSelector2.init();
        partSelector2.setColumn(1);
        this.getListLayout().addItem(partSelector2, 21);
        this.panelGroup.labels[1] = partSelector2;
        // Wide screens stack the selectors in columns at the right edge, others in rows at the bottom.
        if (GameLoop.instance.getLogger().isWide()) {
            // baseX is width - 122, so on a screen 800 wide the first column starts at 678. With
            // only two labels, idx / 3 is 0 for both, giving one column (y baseY and baseY + 64)
            // on wide layouts and one row (x baseX and baseX + 64) otherwise.
            int baseX = Screen2.getWidth() - 112 - 8 - (int) margin.x;
            int baseY = halfHeight - 60;
            for (int idx = 0; idx < 2; ++idx) {
                int x = idx / 3 * 64 + baseX;
                int y = idx % 3 * 64 + baseY;
                this.panelGroup.labels[idx].setPosition(x, y, 0.0F);
            }
        } else {
            int baseX = halfWidth - 60;
            int baseY = Screen2.getHeight() - 56 - 130;
            for (int idx = 0; idx < 2; ++idx) {
                int x = idx % 3 * 64 + baseX;
                int y = idx / 3 * 64 + baseY;
                this.panelGroup.labels[idx].setPosition(x, y, 0.0F);
            }
        }
        this.panelGroup.icons = new CharaEditPartSelector2[6];
        // The argument to createRowItem is the column value, not the array slot: icons[1] gets
        // column 4. selectRow and onPageChanged work with the array slot (id - 30).
        CharaEditPartSelector2 rowItem1 = this.createRowItem(0);
        this.getListLayout().addItem(rowItem1, 30);
        this.panelGroup.icons[0] = rowItem1;
        CharaEditPartSelector2 rowItem2 = this.createRowItem(4);
        this.getListLayout().addItem(rowItem2, 31);
        this.panelGroup.icons[1] = rowItem2;
        CharaEditPartSelector2 rowItem3 = this.createRowItem(2);
        this.getListLayout().addItem(rowItem3, 32);
        this.panelGroup.icons[2] = rowItem3;
        CharaEditPartSelector2 rowItem4 = this.createRowItem(1);
        this.getListLayout().addItem(rowItem4, 33);
        this.panelGroup.icons[3] = rowItem4;
        CharaEditPartSelector2 rowItem5 = this.createRowItem(3);
        this.getListLayout().addItem(rowItem5, 34);
        this.panelGroup.icons[4] = rowItem5;
        CharaEditPartSelector2 rowItem6 = this.createRowItem(5);
        this.getListLayout().addItem(rowItem6, 35);
        this.panelGroup.icons[5] = rowItem6;
        if (GameLoop.instance.getLogger().isWide()) {
            int baseX = Screen2.getWidth() - 112 - 8 - (int) margin.x;
            int baseY = halfHeight - 92;
            // For six items, idx 5 lands at (baseX + 64, baseY + 128) on wide layouts and at
            // (baseX + 128, baseY + 64) otherwise, so the grid is 2 columns by 3 rows or 3 columns
            // by 2 rows.
            for (int idx = 0; idx < 6; ++idx) {
                int x = idx / 3 * 64 + baseX;
                int y = idx % 3 * 64 + baseY;
                this.panelGroup.icons[idx].setPosition(x, y, 0.0F);
            }
        } else {
            // baseY is the screen height less 186, the same bottom offset the label grid uses.
            int baseX = halfWidth - 92;
            int baseY = Screen2.getHeight() - 56 - 130;
            for (int idx = 0; idx < 6; ++idx) {
                int x = idx % 3 * 64 + baseX;
                int y = idx / 3 * 64 + baseY;
                this.panelGroup.icons[idx].setPosition(x, y, 0.0F);
            }
        }
        this.panelGroup.images = new CharaEditPartSelector3[6];
        // Columns are handed out in the order 4, 3, 2, 0, 1, 5, while selectColumn is given the
        // array slot (id - 40).
        CharaEditPartSelector3 columnItem1 = this.createColumnItem(4);
        this.getListLayout().addItem(columnItem1, 40);
        this.panelGroup.images[0] = columnItem1;
        CharaEditPartSelector3 columnItem2 = this.createColumnItem(3);
        this.getListLayout().addItem(columnItem2, 41);
        this.panelGroup.images[1] = columnItem2;
        CharaEditPartSelector3 columnItem3 = this.createColumnItem(2);
        this.getListLayout().addItem(columnItem3, 42);
        this.panelGroup.images[2] = columnItem3;
        CharaEditPartSelector3 columnItem4 = this.createColumnItem(0);
        this.getListLayout().addItem(columnItem4, 43);
        this.panelGroup.images[3] = columnItem4;
        CharaEditPartSelector3 columnItem5 = this.createColumnItem(1);
        this.getListLayout().addItem(columnItem5, 44);
        this.panelGroup.images[4] = columnItem5;
        CharaEditPartSelector3 columnItem6 = this.createColumnItem(5);
        this.getListLayout().addItem(columnItem6, 45);
        this.panelGroup.images[5] = columnItem6;
        if (GameLoop.instance.getLogger().isWide()) {
            int baseX = Screen2.getWidth() - 112 - 8 - (int) margin.x;
            int baseY = halfHeight - 92;
            for (int idx = 0; idx < 6; ++idx) {
                int x = idx / 3 * 64 + baseX;
                int y = idx % 3 * 64 + baseY;
                this.panelGroup.images[idx].setPosition(x, y, 0.0F);
            }
        } else {
            int baseX = halfWidth - 92;
            int baseY = Screen2.getHeight() - 56 - 130;
            for (int idx = 0; idx < 6; ++idx) {
                int x = idx % 3 * 64 + baseX;
                int y = idx / 3 * 64 + baseY;
                this.panelGroup.images[idx].setPosition(x, y, 0.0F);
            }
        }
        // Three cursors with columns 0 to 2 and ids 50 to 52; selectGroup marks them with
        // moveToRow instead of setRow.
        this.panelGroup.links = new CharaEditCursor[3];
        CharaEditCursor cursor1 = new CharaEditCursor();
        cursor1.init();
        cursor1.moveToColumn(0);
        this.getListLayout().addItem(cursor1, 50);
        this.panelGroup.links[0] = cursor1;
        CharaEditCursor cursor2 = new CharaEditCursor();
        cursor2.init();
        cursor2.moveToColumn(1);
        this.getListLayout().addItem(cursor2, 51);
        this.panelGroup.links[1] = cursor2;
        CharaEditCursor cursor3 = new CharaEditCursor();
        cursor3.init();
        cursor3.moveToColumn(2);
        this.getListLayout().addItem(cursor3, 52);
        this.panelGroup.links[2] = cursor3;
        if (GameLoop.instance.getLogger().isWide()) {
            int baseX = Screen2.getWidth() - 112 - 8 - (int) margin.x;
            int baseY = halfHeight - 92;
            while (index < 3) {
                int x = index / 3 * 64 + baseX;
                int y = index % 3 * 64 + baseY;
                this.panelGroup.links[index].setPosition(x, y, 0.0F);
                ++index;
            }
        } else {
            int baseX = halfWidth - 92;
            int baseY = Screen2.getHeight() - 56 - 130;
            while (index < 3) {
                int x = index % 3 * 64 + baseX;
                int y = index / 3 * 64 + baseY;
                this.panelGroup.links[index].setPosition(x, y, 0.0F);
                ++index;
            }
        }
    }

    /**
     * The cast depends on tabBar having been created by the ListingPanel branch of createTabs.
     */
    private ListingPanel getListLayout() {
        return (ListingPanel) tabBar;
    }

    /**
     * The cast depends on unitList having been created by the EntryList branch of createList.
     */
    private EntryList getOptionLayout() {
        return (EntryList) unitList;
    }

    /**
     * init runs before the label, position and size are set. Every button starts at buttonSize,
     * and callers needing the wide or large size call setSize afterwards.
     */
    private ButtonWidget createButton(float x, float y, String label) {
        ButtonWidget button = new ButtonWidget();
        button.init();
        button.setLabel(label);
        button.setPosition(x, y, 0.0F);
        button.setSize(buttonSize);
        return button;
    }

    /**
     * Clears row 1 from every label and then sets it on one, so exactly one label is marked; index
     * must be 0 or 1. applyPose runs only when select is true, so assignUnit can show the current
     * pose without reapplying it.
     */
    private void selectSlot(int index, boolean select) {
        for (int k = 0; k < this.panelGroup.labels.length; ++k) {
            this.panelGroup.labels[k].setRow(0);
        }
        this.panelGroup.labels[index].setRow(1);
        if (select) {
            this.applyPose(index);
        }
    }

    /**
     * A nonzero result from the widget means it took the input, and returning true stops
     * pollInput; only a result of 1 runs the action for the entry id. Id 8 acts only on an
     * occupied slot. Id 9 opens the cancel dialog when the unit's pathEnd is above 0, shows info
     * otherwise, and reports an empty slot.
     */
    private boolean handleCommand(EffectSlot slot, ChildEntry entry) {
        boolean handled = false;
        int result = entry.widget.handleInput(slot);
        if (result != 0) {
            if (result == 1) {
                switch (entry.id) {
                    case 0:
                        this.cancel();
                        break;
                    case 8:
                        if (this.units[this.selectedIndex] != null) {
                            this.openConfirmDialog();
                        }
                        break;
                    case 9:
                        if (this.units[this.selectedIndex] != null) {
                            SoundManager.instance.play("se_submit2");
                            if (this.units[this.selectedIndex].pathEnd > 0) {
                                this.openCancelDialog();
                            } else {
                                this.showInfo();
                            }
                        } else {
                            this.showNoUnit();
                        }
                        break;
                    case 10:
                        // The new index is read from the panel before selectUnit, and the old
                        // unit's highlight is cleared first, so at most one unit stays
                        // highlighted.
                        int index = this.menuLayout.panel.updateOffset();
                        if (this.units[this.selectedIndex] != null) {
                            this.units[this.selectedIndex].highlighted = false;
                        }
                        this.selectUnit(index);
                        if (this.units[this.selectedIndex] != null) {
                            SoundManager.instance.play("se_submit2");
                            this.units[this.selectedIndex].highlighted = true;
                        } else {
                            this.showNoUnit();
                        }
                        break;
                    default:
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Only the first input slot is read (s < 1). Entries are tried in list order, and the first
     * enabled widget that takes the input ends the poll, so the back key is checked only when no
     * widget took the input.
     */
    private void pollInput() {
        EffectSlot[] slots = EffectSlot.getSlots();
        for (int s = 0; s < 1; ++s) {
            EffectSlot slot = slots[s];
            for (int e = 0; e < this.menuLayout.itemList.getCount(); ++e) {
                ChildEntry entry = this.menuLayout.itemList.getEntry(e);
                if (entry.widget.isEnabled() && this.handleCommand(slot, entry)) {
                    return;
                }
            }
        }
        if (InputState.instance.isBackPressed()) {
            this.cancel();
        }
    }

    /**
     * Id 8 is the top-right main-menu button. It shows row 0 with a white label when the selected
     * slot holds a unit, and row 2 with a grey (137) label when it is empty, which matches
     * handleCommand doing nothing for id 8 on an empty slot.
     */
    private void updateCursorButton() {
        ButtonWidget button = (ButtonWidget) this.menuLayout.itemList.findById(8);
        if (this.units[this.selectedIndex] != null) {
            button.setRow(0);
            button.setLabelColor(255, 255, 255);
        } else {
            button.setRow(2);
            button.setLabelColor(137, 137, 137);
        }
    }

    /**
     * Works like selectSlot for the six body selectors; index must be 0 to 5, and setBodyStyle
     * runs only when select is true.
     */
    private void selectRow(int index, boolean select) {
        for (int k = 0; k < this.panelGroup.icons.length; ++k) {
            this.panelGroup.icons[k].setRow(0);
        }
        this.panelGroup.icons[index].setRow(1);
        if (select) {
            this.setBodyStyle(index);
        }
    }

    /**
     * Works like selectSlot for the six face selectors; index must be 0 to 5, and setFaceStyle
     * runs only when select is true.
     */
    private void selectColumn(int index, boolean select) {
        for (int k = 0; k < this.panelGroup.images.length; ++k) {
            this.panelGroup.images[k].setRow(0);
        }
        this.panelGroup.images[index].setRow(1);
        if (select) {
            this.setFaceStyle(index);
        }
    }

    /**
     * Every menu widget gets the alpha that hintBox.scaleAlpha derives from 255, so the menu fades
     * together with the hint box. The graphics state is reset once before the loop.
     */
    private void drawItems(Graphics graphics) {
        graphics.reset();
        int alpha = this.hintBox.scaleAlpha(255);
        for (int k = 0; k < this.menuLayout.itemList.getCount(); ++k) {
            ChildEntry entry = this.menuLayout.itemList.getEntry(k);
            entry.widget.setAlpha(alpha);
            entry.widget.draw(graphics);
        }
    }

    /**
     * Works like selectSlot for the three colour cursors, but marks them with moveToRow; index
     * must be 0 to 2.
     */
    private void selectGroup(int index, boolean select) {
        for (int k = 0; k < this.panelGroup.links.length; ++k) {
            this.panelGroup.links[k].moveToRow(0);
        }
        this.panelGroup.links[index].moveToRow(1);
        if (select) {
            this.setColorStyle(index);
        }
    }

    private CharaEditPartSelector2 createRowItem(int index) {
        CharaEditPartSelector2 item = new CharaEditPartSelector2();
        item.init();
        item.setColumn(index);
        return item;
    }

    private CharaEditPartSelector3 createColumnItem(int index) {
        CharaEditPartSelector3 item = new CharaEditPartSelector3();
        item.init();
        item.setColumn(index);
        return item;
    }

    // Highlights the category's tab button and shows only that category's selectors.
    private void selectCategory(int category) {
        // The default target of 3 is the tab of category 1 (items[3]). For category 2, items[4]
        // gets row 1, the icons are shown and the labels, images and links are hidden. For -1, 0
        // or any unknown value no tab is marked, and because selected stays null no group matches,
        // so all four groups are hidden.
        int target = 3;
        SpriteWidget[] selected = null;
        Widget[][] groups = new Widget[][] {this.panelGroup.labels, this.panelGroup.icons, this.panelGroup.images, this.panelGroup.links};
        switch (category) {
            case -1:
                target = -1;
                break;
            case 0:
                target = -1;
                break;
            case 1:
                selected = this.panelGroup.labels;
                break;
            case 2:
                selected = this.panelGroup.icons;
                target = 4;
                break;
            case 3:
                selected = this.panelGroup.images;
                target = 5;
                break;
            case 4:
                selected = this.panelGroup.links;
                target = 6;
                break;
            default:
                target = -1;
        }
        // Clears the mark from the four tabs items[3] to items[6] before at most one is set again.
        for (int k = 0; k < 4; ++k) {
            this.panelGroup.items[k + 3].setRow(0);
        }
        if (target > -1) {
            this.panelGroup.items[target].setRow(1);
        }
        for (int g = 0; g < groups.length; ++g) {
            Widget[] group = groups[g];
            boolean isSelected = group == selected;
            for (int k = 0; k < group.length; ++k) {
                group[k].setVisible(isSelected);
            }
        }
    }

    /**
     * After super applies the name, the character panel entry for the selected slot is refreshed
     * so the list shows the new name.
     */
    @Override
    protected void applyName() {
        super.applyName();
        if (PlatformBridge.isEnabled2()) {
            this.menuLayout.panel.setEntry(this.selectedIndex, this.units[this.selectedIndex]);
        }
    }

    /**
     * With the flag this returns an EntryList, which getOptionLayout casts to.
     */
    @Override
    protected SelectionList createList(Object[] items, int x, int y, int width, Placement placement, int style) {
        return PlatformBridge.isEnabled2() ? new EntryList(items, x, y, width, placement, style) : super.createList(items, x, y, width, placement, style);
    }

    /**
     * With the flag this returns a ListingPanel, which getListLayout casts to.
     */
    @Override
    protected SelectionList createTabs(Object[] items, Placement placement, Component component, String[] labels) {
        return PlatformBridge.isEnabled2() ? new ListingPanel(items, placement, component, labels) : super.createTabs(items, placement, component, labels);
    }

    /**
     * With the flag the text box is an EmptyItemPanel, whose draw is empty.
     */
    @Override
    protected ScrollingText createBox(int columns, int visibleLines, Placement placement) {
        return PlatformBridge.isEnabled2() ? new EmptyItemPanel(this, columns, visibleLines, placement) : super.createBox(columns, visibleLines, placement);
    }

    /**
     * With the flag the camera targets a point 0.7 left of and 0.9 above the selected unit
     * position (moveCameraToUnit uses 0.1). An occupied slot gets yOffset -27, and the id 8 button
     * is restyled for the slot's state.
     */
    @Override
    protected void selectUnit(int index) {
        super.selectUnit(index);
        if (PlatformBridge.isEnabled2()) {
            this.camera.target.set(this.unitPositions[this.selectedIndex].getX() - 0.7F,
                                      this.unitPositions[this.selectedIndex].getY() + 0.9F,
                                      this.unitPositions[this.selectedIndex].getZ());
            if (this.units[this.selectedIndex] != null) {
                this.units[this.selectedIndex].yOffset = -27.0F;
            }
            this.updateCursorButton();
        }
    }

    /**
     * With the flag the character panel is rebuilt with one entry per slot, and empty slots are
     * labelled with texts[16][0], the same text tryDismiss writes; the panel then scrolls to
     * selectedIndex.
     */
    @Override
    public void layoutUnits() {
        super.layoutUnits();
        if (PlatformBridge.isEnabled2()) {
            this.menuLayout.itemList.setVisible(true);
            this.menuLayout.panel.clearEntries();
            for (int index = 0; index < this.units.length; ++index) {
                if (this.units[index] != null) {
                    this.menuLayout.panel.addEntry(this.units[index]);
                } else {
                    this.menuLayout.panel.addEntryName(texts[16][0]);
                }
            }
            this.menuLayout.panel.setScrollPosition(this.selectedIndex);
            // Every slot from 1 on now refers to the same position object as slot 0, so all units
            // are placed at one spot and only the selected one is told apart by its highlight.
            for (int index = 1; index < this.units.length; ++index) {
                this.unitPositions[index] = this.unitPositions[0];
            }
            for (int index = 0; index < this.units.length; ++index) {
                if (this.units[index] != null) {
                    this.units[index].position.setPosition(this.unitPositions[0]);
                    this.units[index].highlighted = false;
                }
            }
            // Only an occupied selected slot is highlighted and selected again; an empty one
            // leaves the camera where super put it.
            if (this.units[this.selectedIndex] != null) {
                this.units[this.selectedIndex].highlighted = true;
                this.selectUnit(this.selectedIndex);
            }
        }
    }

    /**
     * With the flag only the main-menu widgets are drawn, in place of the superclass overlay.
     */
    @Override
    protected void drawOverlay(Graphics graphics) {
        if (!PlatformBridge.isEnabled2()) {
            super.drawOverlay(graphics);
        } else {
            this.drawItems(graphics);
        }
    }

    /**
     * With the flag the menu is an EmptyInfoPanel, whose draw is empty.
     */
    @Override
    protected ListStyle createMenu(Placement placement) {
        return PlatformBridge.isEnabled2() ? new EmptyInfoPanel(this, placement) : super.createMenu(placement);
    }

    /**
     * After super removes the unit, the cancel sound plays, the edit panel's tabBar hides and the
     * main menu is shown again.
     */
    @Override
    protected void removeUnit(int index) {
        super.removeUnit(index);
        if (PlatformBridge.isEnabled2()) {
            SoundManager.instance.play("se_cancel2");
            this.tabBar.hide();
            this.menuLayout.itemList.setVisible(true);
        }
    }

    /**
     * With the flag input goes only through pollInput, and the superclass handler is not called.
     */
    @Override
    protected void handleInput() {
        if (!PlatformBridge.isEnabled2()) {
            super.handleInput();
        } else {
            this.pollInput();
        }
    }

    /**
     * The superclass is never called here, so without the flag this does nothing. With the flag,
     * id 0 removes the unit, id 1 enters the name and copies it onto the title button, id 2 opens
     * the delete dialog, ids 3 to 6 open categories 1 to 4, and selector ids lose their base to
     * pick an array slot. Ids not listed are ignored.
     */
    @Override
    protected void onPageChanged(int option) {
        if (PlatformBridge.isEnabled2()) {
            switch (option) {
                case 0:
                    this.removeUnit(option);
                    break;
                case 1:
                    this.enterName();
                    // Reads the name of the selected unit, so the slot must be occupied here.
                    this.panelGroup.items[1].setLabel(this.units[this.selectedIndex].label);
                    break;
                case 2:
                    this.showDeleteDialog(option);
                    break;
                case 3:
                    SoundManager.instance.play("se_submit2");
                    this.selectCategory(1);
                    break;
                case 4:
                    SoundManager.instance.play("se_submit2");
                    this.selectCategory(2);
                    break;
                case 5:
                    SoundManager.instance.play("se_submit2");
                    this.selectCategory(3);
                    break;
                case 6:
                    SoundManager.instance.play("se_submit2");
                    this.selectCategory(4);
                    break;
                case 20:
                case 21:
                    SoundManager.instance.play("se_submit2");
                    this.selectSlot(option - 20, true);
                    break;
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                    SoundManager.instance.play("se_submit2");
                    this.selectRow(option - 30, true);
                    break;
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                    SoundManager.instance.play("se_submit2");
                    this.selectColumn(option - 40, true);
                    break;
                case 50:
                case 51:
                case 52:
                    SoundManager.instance.play("se_submit2");
                    this.selectGroup(option - 50, true);
            }
        }
    }

    /**
     * After super assigns, the title button gets texts[18][0], each selector group is marked from
     * the cursor of its pose, body, face or colour selector without reapplying it, category 1
     * opens and the main menu hides. Those cursors must lie within the group sizes 2, 6, 6 and 3.
     */
    @Override
    protected void assignUnit() {
        super.assignUnit();
        if (PlatformBridge.isEnabled2()) {
            this.panelGroup.items[1].setLabel(texts[18][0]);
            this.selectSlot(this.poseSelector.getCursor(), false);
            this.selectRow(this.bodySelector.getCursor(), false);
            this.selectColumn(this.faceSelector.getCursor(), false);
            this.selectGroup(this.colorSelector.getCursor(), false);
            this.selectCategory(1);
            this.menuLayout.itemList.setVisible(false);
        }
    }

    /**
     * When forceEnd is set, the menu stays hidden and the panel entry is not refreshed.
     */
    @Override
    protected void finishEdit(int index) {
        super.finishEdit(index);
        if (PlatformBridge.isEnabled2() && !this.forceEnd) {
            this.menuLayout.itemList.setVisible(true);
            this.menuLayout.panel.setEntry(this.selectedIndex, this.units[this.selectedIndex]);
        }
    }

    /**
     * The main-menu widgets are released before super.dispose runs.
     */
    @Override
    public void dispose() {
        if (PlatformBridge.isEnabled2()) {
            this.menuLayout.itemList.releaseAll();
        }
        super.dispose();
    }

    /**
     * With the flag the camera targets 0.1 left of and 0.9 above the selected unit, at distance
     * -5, and an occupied slot gets yOffset -27.
     */
    @Override
    protected void moveCameraToUnit() {
        if (!PlatformBridge.isEnabled2()) {
            super.moveCameraToUnit();
        } else {
            this.camera.target.set(this.unitPositions[this.selectedIndex].getX() - 0.1F,
                                      this.unitPositions[this.selectedIndex].getY() + 0.9F,
                                      this.unitPositions[this.selectedIndex].getZ());
            this.camera.distance = -5.0F;
            if (this.units[this.selectedIndex] != null) {
                this.units[this.selectedIndex].yOffset = -27.0F;
            }
        }
    }

    /**
     * After super dismisses the unit, the slot's panel entry falls back to the empty-slot text and
     * button 8 greys out.
     */
    @Override
    protected void tryDismiss() {
        super.tryDismiss();
        if (PlatformBridge.isEnabled2()) {
            this.menuLayout.panel.setEntryName(this.selectedIndex, texts[16][0]);
            this.updateCursorButton();
        }
    }

    /**
     * With the flag the panel is an OwnerAdapter built around this screen.
     */
    @Override
    protected UnitInfoPanel2 createPanel() {
        return PlatformBridge.isEnabled2() ? new OwnerAdapter(this) : super.createPanel();
    }

    /**
     * With the flag and no forceEnd, id 0 cancels the selection, id 9 copies the status window's
     * offset into unitList before super so super sees the chosen preset, id 11 only plays a sound,
     * and other ids do nothing. When forceEnd is set, every id goes to super.
     */
    @Override
    protected void confirmSelection(int index) {
        if (!PlatformBridge.isEnabled2()) {
            super.confirmSelection(index);
        } else if (this.forceEnd) {
            super.confirmSelection(index);
        } else {
            switch (index) {
                case 0:
                    this.onSelectionCancelled(index);
                    break;
                case 9:
                    this.unitList.setSelectedIndex(this.listPanel.handler.updateOffset());
                    super.confirmSelection(index);
                    break;
                case 11:
                    SoundManager.instance.play("se_submit2");
                    break;
                default:
            }
        }
    }

    /**
     * The main menu reappears after super cancels, when the flag holds.
     */
    @Override
    protected void onSelectionCancelled(int index) {
        super.onSelectionCancelled(index);
        if (PlatformBridge.isEnabled2()) {
            this.menuLayout.itemList.setVisible(true);
        }
    }

    /**
     * The main menu hides along with the screen, when the flag holds.
     */
    @Override
    public void onHide() {
        super.onHide();
        if (PlatformBridge.isEnabled2()) {
            this.menuLayout.itemList.setVisible(false);
        }
    }

    /**
     * The main menu hides when the screen closes, when the flag holds.
     */
    @Override
    public void close() {
        super.close();
        if (PlatformBridge.isEnabled2()) {
            this.menuLayout.itemList.setVisible(false);
        }
    }

    @Override
    protected void refreshList(int index) {
        super.refreshList(index);
        if (PlatformBridge.isEnabled2()) {
            SaveData2 save = SaveData2.instance;
            for (int k = 0; k < this.unitList.getItemCount(); ++k) {
                if (k < save.presetIndex) {
                    this.listPanel.handler.addLine(k, formatUnitLabel(save, k),
                                                      save.presetFlags[k], save.presetIds[k]);
                } else {
                    this.listPanel.handler.setLineVisible(k, false);
                }
            }
        }
    }

    /**
     * previousIndex is taken before super, so the edge check runs only when super left the
     * selection unchanged. The first delayed touch that matches moves by one slot, adds a burst
     * over that strip and returns. With a screen 800 wide and an edgeWidth of 60, the right strip
     * is x 740 to 800.
     */
    @Override
    protected void readScroll() {
        int previousIndex = this.selectedIndex;
        super.readScroll();
        // A touch near the left or right screen edge moves to the previous or next unit.
        if (ViewHandler.instance.fullscreen && previousIndex == this.selectedIndex) {
            int edgeWidth = Theme.panelX + TextUtil.scaleX(32);
            int screenHeight = Screen2.getHeight();
            for (int index = 0; index < EffectSlot.getSlots().length; ++index) {
                EffectSlot slot = EffectSlot.getSlots()[index];
                if (slot.delayed) {
                    int x = slot.delayedStartX;
                    int y = slot.delayedStartY;
                    // On wide layouts only touches with y up to half the screen height count.
                    int topInset = GameLoop.instance.getLogger().isWide() ? Screen2.getHeight() / 2 : 0;
                    if (0 <= y && y <= 0 + screenHeight - topInset) {
                        if (this.selectedIndex > 0 && 0 <= x && x <= 0 + edgeWidth) {
                            --this.selectedIndex;
                            BurstRenderer.addBurst(0, 0, edgeWidth, screenHeight);
                            return;
                        }
                        int rightEdge = Screen2.getWidth() - edgeWidth;
                        if (this.selectedIndex < this.units.length - 1 && rightEdge <= x && x <= rightEdge + edgeWidth) {
                            ++this.selectedIndex;
                            BurstRenderer.addBurst(rightEdge, 0, edgeWidth, screenHeight);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * After super, the main menu hides and the status window's alpha is set to 0.
     */
    @Override
    protected void showInfo() {
        super.showInfo();
        if (PlatformBridge.isEnabled2()) {
            this.menuLayout.itemList.setVisible(false);
            this.listPanel.handler.setAlpha2(0);
        }
    }
}
