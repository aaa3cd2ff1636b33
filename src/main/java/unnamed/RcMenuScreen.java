/*
 * Runs a menu where the player picks an entry from a paged list loaded by MissionTable, checks its
 * rewards and ingredient slots, assigns bag items to each slot and submits a request. Control
 * passes through onChange events from child widgets. Selecting an entry opens a reward panel, and
 * confirming it starts buildSlots, which walks slotIndex from 0 and ends in showSummary or
 * showPlanner. Each frame, draw handles the deferred list opening, polls the pending request and
 * runs fade and slide animations. queuedItems and queuedCounts are shared by these steps and
 * cleared only when slot filling restarts.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class RcMenuScreen extends BaseScreen implements CursorListener {
    /**
     * Width of each list row label and of the list layout.
     */
    private static final int COLUMN_WIDTH = TextUtil.scaleX(221);
    /**
     * Filter codes for typed slots; a code's index here picks its name from slotNames, so both
     * must keep the same order.
     */
    private static final byte[] slotCodes = {1, 2, 3, 10, 11, 12, 13, 14, 15};

    /**
     * pageForward raises and pageBackPressed lowers backFadeFrames between 0 and 3, which slides
     * the selected entry's title bar in draw.
     */
    private boolean pageBackPressed;
    private int backFadeFrames;
    /**
     * Index into MissionTable's filtered arrays, computed as page * 10 + cursor row.
     */
    private int selectedUnit;
    /**
     * Read from filteredIds for the entry, compared with the player's points in loadUnit and
     * passed to the detail drawing.
     */
    private int requiredCost;
    private String[] unitDescLines;
    /**
     * Slot currently being filled by buildSlots; matchesFilter also reads it for filter 0.
     */
    private int slotIndex;
    /**
     * Running total of items assigned across all picker rows for the current slot.
     */
    private int assignedCount;
    /**
     * Parallel to selectedItems: how many of each stack are free for this slot, and how many are
     * assigned to it.
     */
    private int[] availableCounts;
    private int[] assignedCounts;
    /**
     * Ends false when points fall short of requiredCost or any slot holds fewer items than
     * required.
     */
    private boolean canStart;
    /**
     * True when a matching stack or a fixed required item has def.members set; buildSlots then
     * ends in showSummary rather than showPlanner.
     */
    private boolean hasRecruitables;
    /**
     * Guards reads of pendingResult; resultVersion holds TuusinManager's send count recorded when
     * the request was built.
     */
    private boolean waitingResult;
    private NamedRecord pendingResult;
    private int resultVersion;

    /**
     * The same widget sits beside the prompt text in both the confirmation and summary dialogs.
     */
    private Button2 coinIcon = new Button2(0, 0, TextUtil.scaleX(180), 0, Theme.OLIVE, 1);
    private String infoFileName = "rc_info.txt";
    /**
     * Stacks offered in the current slot's picker; indexes line up with availableCounts and
     * assignedCounts.
     */
    private Vector selectedItems = new Vector();
    /**
     * Parallel vectors of stacks and Integer counts committed for the entry across all slots, in
     * slot order.
     */
    private Vector queuedItems = new Vector();
    private Vector queuedCounts = new Vector();

    /**
     * Rows of the menu text file; fixed row indexes throughout pick titles, slot names, prompts
     * and templates.
     */
    private String[][] menuTexts = TextUtil.wrapTextRows("ui/txt/rc_menu.txt", ResourceLoader.getInstance());
    private String[] titleTexts = menuTexts[0];
    private String[][] menuTextPairs = {menuTexts[1], menuTexts[2]};
    /**
     * Mobile platforms take slot names from row 16, others from row 3.
     */
    private String[] slotNames = Platform.isMobile() ? menuTexts[16] : menuTexts[3];

    private Bitmap2[] iconSprites;
    private Bitmap2[] buttonCopy;
    private MissionTable gameData;
    private MessageDialog menu;
    private EquipFrame renderer;
    private ChoiceWindow confirmButton;
    private ArrowSelector pageList;
    private ChoiceWindow itemPanel;
    private ChoiceWindow summaryWidget;
    private ItemList2 slotPanel;
    private ItemMenu assignWidget;
    private ChoiceWindow infoPopup;
    private ChoiceWindow dialog;
    /**
     * Per-slot state for the selected entry, sized for at most five ingredient slots; loadUnit
     * resets and refills all of it.
     */
    private int[] slotFlags;
    private String[] slotLabels;
    private int[] slotRequired;
    private int[] slotHaveCount;
    private boolean[] slotEnabled;
    /**
     * Set when the menu asks to open the list; draw consumes it once gameData reports ready.
     */
    private boolean pendingOpen;
    private boolean listVisible;
    private boolean listClosing;
    /**
     * Panel fade counter from 0 to 3, raised while listVisible and lowered while listClosing.
     */
    private int fadeStep;
    private boolean pageForward;

    public RcMenuScreen(String configFile) {
        GameLoop.runGc();
        // Icon sets 19 and 5 are loaded here and unloaded in dispose.
        UiImages.loadIconSet(19);
        iconSprites = UiImages.getIconSet(19);
        // The first six icons go to the detail drawing; icon 6 is used for the title bar in draw.
        buttonCopy = new Bitmap2[]{
            iconSprites[0], iconSprites[1], iconSprites[2],
            iconSprites[3], iconSprites[4], iconSprites[5]
        };
        UiImages.loadIconSet(5);
        gameData = new MissionTable();
        try {
            // A load failure is logged and construction continues with whatever the table holds.
            gameData.load(FieldScene.instance.mapFiles, configFile);
        } catch (IOException ex) {
            ex.printStackTrace();
            GameLoop.logError(MessageLog.getMessage(216), ex);
        }
        menu = new MessageDialog(titleTexts, menuTextPairs, infoFileName, this, this);
        renderer = new EquipFrame(new TextLabel(menuTexts[0][0]), Theme.defaultFont.getRaw());
        // Header height from the frame's bounds; every anchorY and position set below is offset
        // from it.
        marginLeft = renderer.getBounds()[0];
        slotFlags = new int[5];
        slotLabels = new String[5];
        slotRequired = new int[5];
        slotHaveCount = new int[5];
        slotEnabled = new boolean[5];
    }

    private ChoiceWindow createLabel(int x, int y, Object message) {
        return UiBuilder.newDialog(x, y, message, this, this);
    }

    private void loadPage(int page) {
        pageList.clearItems();
        // Ten entries per page, clipped at the end: with 25 entries, page 2 shows indexes 20 to
        // 24.
        int start = page * 10;
        int end = start + 10;
        if (end > gameData.count) {
            end = gameData.count;
        }
        for (; start < end; start++) {
            TextLabel label = new TextLabel(gameData.filteredNames[start], COLUMN_WIDTH, TextUtil.scaleX(14));
            label.marginLeft = TextUtil.scaleX(2);
            pageList.add((Object) label);
        }
    }

    /**
     * Tests whether a bag stack fits a slot filter, and stacks in the bank never match. Filter 0
     * compares the stack's id with the required item of the current slotIndex. Every other filter
     * needs def.members. Filter 1 accepts any such stack, 2 only equipment, 3 any stack of kind 2,
     * and 10 to 15 a kind-2 stack whose tool type is the KindTable key paired with that code.
     */
    private boolean matchesFilter(ItemStack stack, int filter) {
        boolean result = false;
        if (!PlayerData.instance.isInBank(stack)) {
            if (filter == 0) {
                if (gameData.getRequiredItem(selectedUnit, slotIndex).id == stack.def.id) {
                    result = true;
                }
            } else if (stack.def.members) {
                if (filter == 1 || filter == 2 && stack.isEquipment()) {
                    result = true;
                } else if (KindTable.kindOf(stack.def) == 2
                        && (filter == 3
                        || filter == 14 && stack.asTool().type == KindTable.keyB
                        || filter == 15 && stack.asTool().type == KindTable.keyC
                        || filter == 10 && stack.asTool().type == KindTable.keyD
                        || filter == 11 && stack.asTool().type == KindTable.keyE
                        || filter == 12 && stack.asTool().type == KindTable.keyF
                        || filter == 13 && stack.asTool().type == KindTable.keyH)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Advances through the entry's slots from slotIndex. A slot that is not enabled takes stacks
     * of its required item from the bag in order, up to the required count, queues them and
     * recurses at once. An enabled slot opens the picker and returns; the assign handler in
     * onChange later increments slotIndex and calls back here. Past the last slot, control moves
     * to showSummary or showPlanner.
     */
    private void buildSlots() {
        int i;
        if (slotIndex < gameData.filteredIngredientCounts[selectedUnit]) {
            // Fixed slots are filled automatically; other slots open the item picker.
            if (!slotEnabled[slotIndex]) {
                // needed drops by each taken count: with needed 5 and stacks of 3 and 4, counts 3
                // and then 2 are queued and the loop stops.
                int needed = slotRequired[slotIndex];
                byte qty = gameData.filteredIngredientFlags[selectedUnit][slotIndex];
                i = 0;
                while (i < PlayerData.instance.container.size()) {
                    ItemStack stack = PlayerData.instance.container.getItem(i);
                    // When qty is positive the stack's extra must reach it, the same test loadUnit
                    // uses when counting.
                    if (stack.def.id == gameData.getRequiredItem(selectedUnit, slotIndex).id
                            && (qty <= 0 || stack.extra >= qty)
                            && !PlayerData.instance.isInBank(stack)) {
                        queuedItems.addElement(stack);
                        int count = stack.getCount();
                        if (needed < count) {
                            count = needed;
                        }
                        needed -= count;
                        queuedCounts.addElement(new Integer(count));
                        if (needed <= 0) {
                            break;
                        }
                    }
                    i++;
                }
                slotIndex++;
                buildSlots();
            } else {
                assignedCount = 0;
                selectedItems.removeAllElements();
                Vector counts = new Vector();
                ItemBag bag = PlayerData.instance.container;
                for (i = 0; i < bag.size(); i++) {
                    ItemStack stack = bag.getItem(i);
                    if (matchesFilter(stack, slotFlags[slotIndex])) {
                        int count = stack.getCount();
                        // Amounts earlier slots already queued from this stack are subtracted, and
                        // stacks with nothing left are not offered.
                        int idx = queuedItems.indexOf(stack);
                        if (idx >= 0) {
                            count -= ((Integer) queuedCounts.elementAt(idx)).intValue();
                        }
                        if (count > 0) {
                            selectedItems.addElement(stack);
                            counts.addElement(new Integer(count));
                        }
                    }
                }
                availableCounts = new int[selectedItems.size()];
                assignedCounts = new int[selectedItems.size()];
                for (i = 0; i < selectedItems.size(); i++) {
                    availableCounts[i] = ((Integer) counts.elementAt(i)).intValue();
                }
                // Only in the Japanese locale is an XX placeholder put before the second line; XX
                // is then filled with the required count, and the three lines form the summary
                // with the slot's label beside the second.
                String tpl = menuTexts[12][0] + "<br>" + (TextUtil.isJapaneseLocale() ? "XX" : "") + menuTexts[12][1] + "<br>" + menuTexts[12][2];
                tpl = ArrayUtil.replacePlaceholder(tpl, "XX", slotRequired[slotIndex]);
                String[] parts = TextUtil.splitString(tpl, "<br>");
                summaryWidget = createLabel(0, 0, new String[]{parts[0], slotLabels[slotIndex] + "  " + parts[1], parts[2]});
                summaryWidget.drawEvenIfCovered = true;
                summaryWidget.anchorY = marginLeft + TextUtil.scaleX(20);
                // The picker shows selectedItems; its events in onChange update assignedCounts and
                // assignedCount.
                assignWidget = GameLoop.getModuleCache().createBattlePanel(5, selectedItems, GameLoop.instance);
                assignWidget.setPosition(TextUtil.scaleX(1), marginLeft + TextUtil.scaleX(90));
                assignWidget.setListener(this);
                assignWidget.setAlpha(223);
                assignWidget.tooltip.setAlpha(255);
                addChild(assignWidget);
                // tabIndex is set to FILTER_ANY and the same value is passed to fillList.
                assignWidget.fillList(assignWidget.tabIndex = ItemMenu.FILTER_ANY);
                assignWidget.show();
            }
        } else if (hasRecruitables) {
            showSummary();
        } else {
            showPlanner();
        }
    }

    private void showSummary() {
        // The panel is built once and reused; its items are cleared and refilled on each call.
        if (slotPanel == null) {
            slotPanel = new ItemList2(24, 5, new ScrollBar());
            slotPanel.setListener(this);
            slotPanel.autoScroll = false;
            slotPanel.setPosition((Screen2.getScreenWidth() - slotPanel.getWidth()) / 2,
                    marginLeft + TextUtil.scaleX(32));
            slotPanel.setPadding(4, 4, 4, 4);
        }
        slotPanel.clearItems();
        SpriteCache.loadTileSheets();
        // Only queued stacks with def.members set are listed, each capped at its queued count.
        for (int i = 0; i < queuedItems.size(); i++) {
            ItemStack stack = (ItemStack) queuedItems.elementAt(i);
            if (stack.def.members) {
                ItemSlot slot = new ItemSlot(stack, TextUtil.scaleY(Theme.getLineHeight() * 24),
                        Theme.defaultFont.getRaw());
                slot.applyMode(5);
                slot.selectMode = 0;
                slot.maxCount = ((Integer) queuedCounts.elementAt(i)).intValue();
                slotPanel.addItem(slot);
            }
        }
        addChild(slotPanel);
        slotPanel.show();
        TextLabel label = new TextLabel(Platform.isMobile() ? menuTexts[15] : menuTexts[13]);
        label.align = 96;
        // The prompt and coin widget form one row; the player's answer returns through onChange's
        // dialog branch.
        dialog = createLabel(2, 2, new LinearLayout2(new Object[]{label, coinIcon},
                new int[]{TextUtil.scaleX(8), TextUtil.scaleX(4)}, 1, 1));
        dialog.anchorY = marginLeft + TextUtil.scaleX(116);
    }

    /**
     * Recomputes everything shown for selectedUnit, and a negative index leaves the previous state
     * untouched. Each slot's filter, label, required count and held count is rebuilt. canStart is
     * cleared if the player's points are below requiredCost or any slot holds fewer than required.
     */
    private void loadUnit() {
        if (selectedUnit >= 0) {
            canStart = true;
            requiredCost = gameData.filteredIds[selectedUnit];
            if (PlayerData.instance.getPoints() < requiredCost) {
                canStart = false;
            }
            unitDescLines = TextUtil.wrapText(gameData.filteredDescriptions[selectedUnit],
                    TextUtil.scaleX(216), true);
            hasRecruitables = false;
            // All five slots are cleared first, so slots past this entry's ingredient count stay
            // at -1, null and 0.
            for (int i = 0; i < slotLabels.length; i++) {
                slotFlags[i] = -1;
                slotLabels[i] = null;
                slotRequired[i] = 0;
                slotHaveCount[i] = 0;
                slotEnabled[i] = false;
            }
            for (int i = 0; i < gameData.filteredIngredientCounts[selectedUnit]; i++) {
                slotFlags[i] = gameData.filteredIngredientTypes[selectedUnit][i];
                int j;
                // A typed slot is always enabled, named by its code's position in slotCodes, and
                // counted with matchesFilter over the whole bag.
                if (slotFlags[i] != 0) {
                    slotEnabled[i] = true;
                    for (j = 0; j < slotCodes.length; j++) {
                        if (slotFlags[i] == slotCodes[j]) {
                            slotLabels[i] = slotNames[j];
                            break;
                        }
                    }
                    for (j = 0; j < PlayerData.instance.container.size(); j++) {
                        ItemStack stack = PlayerData.instance.container.getItem(j);
                        if (matchesFilter(stack, slotFlags[i])) {
                            slotHaveCount[i] += stack.getCount();
                            if (stack.def.members) {
                                hasRecruitables = true;
                            }
                        }
                    }
                } else {
                    // A fixed slot is labelled with the item name, with "+", qty and
                    // Theme.waveDash appended when qty is positive; a null item leaves the label
                    // null and the count 0.
                    ItemDef def = gameData.getRequiredItem(selectedUnit, i);
                    if (def != null) {
                        slotLabels[i] = def.name;
                        byte qty = gameData.filteredIngredientFlags[selectedUnit][i];
                        if (qty > 0) {
                            slotLabels[i] = slotLabels[i] + "+" + qty + Theme.waveDash;
                        }
                        for (int k = 0; k < PlayerData.instance.container.size(); k++) {
                            ItemStack stack = PlayerData.instance.container.getItem(k);
                            if (stack.def.id == def.id
                                    && (qty <= 0 || stack.extra >= qty)
                                    && !PlayerData.instance.isInBank(stack)) {
                                int[] arr = slotHaveCount;
                                j = arr[i];
                                arr[i] = j + stack.getCount();
                            }
                        }
                        if (def.members) {
                            hasRecruitables = true;
                        }
                        // An equipment item of kinds B to F also enables a fixed slot, so
                        // buildSlots opens the picker for it instead of filling it automatically.
                        if (def instanceof EquipItem) {
                            int kind = ((EquipItem) def).type;
                            if (kind == KindTable.keyB || kind == KindTable.keyC
                                    || kind == KindTable.keyD || kind == KindTable.keyE
                                    || kind == KindTable.keyF) {
                                slotEnabled[i] = true;
                            }
                        }
                    }
                }
                slotRequired[i] = gameData.filteredIngredientQuantities[selectedUnit][i];
                if (slotHaveCount[i] < slotRequired[i]) {
                    canStart = false;
                }
            }
        }
    }

    private void showPlanner() {
        int count = queuedItems.size();
        ItemStack[] items = new ItemStack[count];
        byte[] amounts = new byte[count];
        for (int i = 0; i < count; i++) {
            items[i] = (ItemStack) queuedItems.elementAt(i);
            amounts[i] = ((Integer) queuedCounts.elementAt(i)).byteValue();
        }
        // The send counter is read after reset, and draw waits for a later send before reading the
        // result.
        pendingResult = BattleUtils.buildSpawnAction(gameData, selectedUnit, count, items, amounts);
        TuusinManager.instance.reset();
        resultVersion = TuusinManager.instance.sendCount;
        waitingResult = true;
        // This locked waiting dialog stays up until draw hides it when the result arrives.
        confirmButton = UiBuilder.newDialog(0, 0, menuTexts[14][0], this, this);
        confirmButton.inputLocked = true;
        confirmButton.anchorY = marginLeft + TextUtil.scaleX(60);
        itemPanel.hide();
    }

    private void updatePageCount() {
        // Integer division gives ceil(count / 10) with a minimum of 1: 25 entries give 3 pages,
        // and 0 entries give (0-1)/10 + 1 = 1.
        int pageCount = (gameData.count - 1) / 10 + 1;
        String[] labels = new String[pageCount];
        for (int i = 0; i < pageCount; i++) {
            labels[i] = menuTexts[4][0] + (i + 1) + "/" + pageCount;
        }
        pageList.setOptions(labels, false);
    }

    /**
     * Routes child widget events by source and then by event code; some branches return early.
     */
    @Override
    public void onChange(Component source, int event, int param) {
        if (source == menu) {
            if (event == 5) {
                hide();
            } else if (event == 1 && param == 0) {
                pendingOpen = true;
                if (infoPopup == null || infoPopup.isClosed()) {
                    infoPopup = createLabel(0, 0, menuTexts[8][0]);
                    infoPopup.inputLocked = true;
                    infoPopup.animated = true;
                    infoPopup.setDimBackground(true);
                }
            }
        } else if (source == pageList) {
            // Event 4 starts the panel fade-out.
            if (event == 4) {
                listClosing = true;
                listVisible = false;
            } else if (event == 1) {
                // Entries failing meetsRequirements only get a message; others open a reward panel
                // with one row per reward showing name, quantity range and chance.
                if (selectedUnit >= 0) {
                    if (!gameData.meetsRequirements(selectedUnit)) {
                        dialog = createLabel(0, 0, menuTexts[9]);
                    } else {
                        int rewardCount = gameData.filteredRewardCounts[selectedUnit];
                        LinearLayout2[] rows = new LinearLayout2[rewardCount];
                        for (int i = 0; i < rewardCount; i++) {
                            TextLabel name = new TextLabel(gameData.getRewardItem(selectedUnit, i).name,
                                    TextUtil.scaleX(102), TextUtil.scaleX(15));
                            byte min = gameData.filteredRewardTypes[selectedUnit][i];
                            byte max = gameData.filteredRewardFlags[selectedUnit][i];
                            // Equal bounds show one number; otherwise min 1 and max 3 show 1, the
                            // wave dash, then 3.
                            String range = min == max ? String.valueOf(max) : "" + min + Theme.waveDash + max;
                            // Only in the Japanese locale is an XX placeholder put before the
                            // second line; XX becomes the range, and parts[1] is the quantity
                            // label.
                            String tpl = menuTexts[12][0] + "<br>" + (TextUtil.isJapaneseLocale() ? "XX" : "") + menuTexts[12][1];
                            tpl = ArrayUtil.replacePlaceholder(tpl, "XX", range);
                            String[] parts = TextUtil.splitString(tpl, "<br>");
                            TextLabel qty = new TextLabel(parts[1], TextUtil.scaleX(48), TextUtil.scaleX(15));
                            qty.align = 4;
                            TextLabel chance = new TextLabel(
                                    gameData.filteredRewardAmounts[selectedUnit][i] + "%",
                                    TextUtil.scaleX(30), TextUtil.scaleX(15));
                            chance.align = 4;
                            rows[i] = new LinearLayout2(new Object[]{name, qty, chance}, null);
                        }
                        LinearLayout2 content = new LinearLayout2(rows, null, 1, 0);
                        content.marginLeft = TextUtil.scaleX(10);
                        content.height = TextUtil.scaleX(64);
                        itemPanel = createLabel(0, 0, content);
                        itemPanel.anchorY = marginLeft + TextUtil.scaleX(34);
                        itemPanel.closeOnSelect = false;
                        itemPanel.cancelable = true;
                        // Clears the list highlight and starts the title-bar slide in.
                        pageList.clearSelectedIndex();
                        pageForward = true;
                        pageBackPressed = false;
                        backFadeFrames = 0;
                    }
                }
            } else {
                if (event == 10) {
                    // fitToScreen() serves as the current page index here and in the cursor case.
                    loadPage(pageList.fitToScreen());
                    return;
                }
                if (event == 2) {
                    // The absolute index is page * 10 + row, so page 1 row 3 gives 13; the entry's
                    // details are then recomputed.
                    selectedUnit = pageList.fitToScreen() * 10 + pageList.getCursorIndex();
                    loadUnit();
                    return;
                }
                if (event == 6) {
                    // Reverses the title-bar slide.
                    pageForward = false;
                    pageBackPressed = true;
                }
            }
        } else if (source == itemPanel) {
            if (event == 1) {
                // The confirmation prompt appears only when loadUnit allowed the start; otherwise
                // menuTexts[11] is shown.
                if (canStart) {
                    TextLabel label = new TextLabel(menuTexts[10]);
                    label.align = 96;
                    dialog = createLabel(2, 1, new LinearLayout2(new Object[]{label, coinIcon},
                            new int[]{TextUtil.scaleX(5), TextUtil.scaleX(3)}, 1, 1));
                    dialog.anchorY = marginLeft + TextUtil.scaleX(112);
                    dialog.cancelable = true;
                } else {
                    dialog = createLabel(0, 0, menuTexts[11]);
                }
            }
        } else if (source == assignWidget) {
            if (event == 1) {
                // If the picker's state is not 1, setCursorMode(1) is called. Otherwise
                // setCursorMode(2) is called, and once assignedCount reaches the slot's
                // requirement every row with a nonzero count is queued and the next slot begins.
                if ((ItemSlot) assignWidget.getValue() != null) {
                    if (assignWidget.state != 1) {
                        assignWidget.setCursorMode(1);
                    } else {
                        assignWidget.setCursorMode(2);
                        if (assignedCount >= slotRequired[slotIndex]) {
                            for (int i = 0; i < assignedCounts.length; i++) {
                                if (assignedCounts[i] > 0) {
                                    queuedItems.addElement(selectedItems.elementAt(i));
                                    queuedCounts.addElement(new Integer(assignedCounts[i]));
                                }
                            }
                            removeChild(assignWidget);
                            summaryWidget.hide();
                            slotIndex++;
                            buildSlots();
                        }
                    }
                }
            } else if (event == 3) {
                if (param != 0) {
                    // Step the count, wrapping between 0 and the slot's remaining limit.
                    ItemSlot slot = (ItemSlot) assignWidget.getCursorItem();
                    int current = slot.selectedCount;
                    // A row may hold what the slot still lacks plus what it already has: required
                    // 5, total 3 with this row at 1, maxCount 10 gives min(10, 5 - 2) = 3, so
                    // stepping up from 3 wraps to 0 and stepping down from 0 wraps to 3.
                    int limit = Math.min(slot.maxCount, slotRequired[slotIndex] - (assignedCount - current));
                    int next = current + param;
                    if (next < 0) {
                        next = limit;
                    }
                    if (next > limit) {
                        next = 0;
                    }
                    // The same delta goes to the row, the running total and assignedCounts,
                    // keeping the three in step.
                    int delta = next - slot.selectedCount;
                    slot.selectedCount += delta;
                    assignedCount += delta;
                    int[] arr = assignedCounts;
                    int idx = selectedItems.indexOf(slot.getItem());
                    arr[idx] = arr[idx] + delta;
                    slot.label = slot.selectedCount + "/" + slot.maxCount;
                }
            } else if (event == 13) {
                // Restores each row's limit and selection from the parallel arrays, matched by
                // stack.
                for (int i = 0; i < assignWidget.getItemCount(); i++) {
                    ItemSlot slot = (ItemSlot) assignWidget.getItem(i);
                    int idx = selectedItems.indexOf(slot.getItem());
                    slot.maxCount = availableCounts[idx];
                    slot.selectedCount = assignedCounts[idx];
                }
            } else if (event == 4) {
                // Closing the picker also hides the slot summary.
                summaryWidget.hide();
            }
        } else if (source == slotPanel) {
            if (event == 5) {
                slotPanel.clearItems();
            }
        } else if (source == dialog) {
            if (event == 1) {
                // dialog is reused for several prompts; delay 1 with the first choice empties the
                // queue and restarts slot filling from slot 0.
                if (dialog.delay == 1 && dialog.getIndex() == 0) {
                    queuedItems.removeAllElements();
                    queuedCounts.removeAllElements();
                    slotIndex = 0;
                    buildSlots();
                }
                // delay 2 follows the summary: the first choice submits through showPlanner, and
                // any other reloads the entry.
                if (source == dialog && dialog.delay == 2) {
                    slotPanel.hide();
                    if (dialog.getIndex() == 0) {
                        showPlanner();
                    } else {
                        loadUnit();
                    }
                }
            }
        }
    }

    @Override
    public void show() {
        // Only the menu shows at first; the list waits for the menu's open event.
        super.show();
        menu.show();
    }

    @Override
    protected void draw(Graphics g) {
        // Runs once per open request after the data is ready, building the page list on first use
        // and resetting it to page 0.
        if (pendingOpen && gameData.isReady()) {
            gameData.filter();
            pendingOpen = false;
            infoPopup.hide();
            if (pageList == null) {
                pageList = new ArrowSelector(null, 6, new PanelRenderer(), TextUtil.scaleX(238), 4);
                updatePageCount();
                pageList.setListener(this);
                pageList.setLayout(6, COLUMN_WIDTH, TextUtil.scaleX(14));
                pageList.padY = TextUtil.scaleX(1);
                pageList.frameOffset = TextUtil.scaleX(-1);
                pageList.setPadding(-1, 0, -1, 0);
                pageList.drawEvenIfCovered = true;
                pageList.skipSound = true;
                pageList.setPosition((Screen2.getScreenWidth() - pageList.getWidth()) / 2,
                        marginLeft + TextUtil.scaleX(7));
                pageList.setPadding(4, 8, 3, 8);
                pageList.setDuration(300);
                addChild(pageList);
            }
            pageList.show();
            // Another page left selected is reset to the first page.
            if (pageList.fitToScreen() != 0) {
                pageList.setIndex(0);
            }
            loadPage(0);
            listVisible = true;
            listClosing = false;
            fadeStep = 0;
        }
        // waitingResult is tested first, so pendingResult is read only while a request is
        // outstanding; the send count must also pass the value stored in showPlanner.
        if (waitingResult && pendingResult.isReady()
                && TuusinManager.instance.sendCount > resultVersion) {
            confirmButton.hide();
            waitingResult = false;
            // A null result shows a failure message. Otherwise the item name and quantity fill the
            // result template, progress is recorded for the entry, and the list is refiltered. The
            // current page is then reloaded with the cursor row kept.
            if (pendingResult.getResult() != null) {
                ItemDef result = (ItemDef) pendingResult.getResult()[0];
                int qty = ((Integer) pendingResult.getResult()[1]).intValue();
                String tpl = (TextUtil.isJapaneseLocale() ? "XX" : "")
                        + menuTexts[5][0] + "<br>" + (TextUtil.isJapaneseLocale() ? "XX" : "")
                        + menuTexts[5][1] + "<br>" + menuTexts[5][2];
                tpl = ArrayUtil.replacePlaceholder(tpl, new String[]{"XX", result.name, "XX", String.valueOf(qty)});
                String[] parts = TextUtil.splitString(tpl, "<br>");
                dialog = createLabel(0, 0, new String[]{parts[0] + parts[1], parts[2]});
                pendingResult = null;
                gameData.recordProgress(gameData.filteredKeys[selectedUnit]);
                gameData.filter();
                int subIdx = pageList.getCursorIndex();
                updatePageCount();
                loadPage(pageList.fitToScreen());
                pageList.setCursor(subIdx);
            } else {
                dialog = createLabel(0, 0, menuTexts[6]);
            }
            dialog.anchorY = marginLeft + TextUtil.scaleX(50);
            // Recomputes the entry's slots, counts and canStart after the request.
            loadUnit();
        }
        // Each frame moves fadeStep one step toward 3 while visible and toward 0 while closing.
        if (listVisible && fadeStep < 3) {
            fadeStep++;
        }
        if (listClosing && fadeStep > 0) {
            fadeStep--;
        }
        if (fadeStep > 0) {
            int alpha = 255;
            if (fadeStep < 3) {
                // fadeStep 1 and 2 pass 30 and 60 to ease; at 3 the panel is fully opaque.
                alpha = (int) (255.0F * MathUtil.ease(fadeStep * 90 / 3));
            }
            for (int i = 0; i < iconSprites.length; i++) {
                iconSprites[i].setAlpha(alpha);
            }
            UiImages.buttonBase.setAlpha(alpha);
            setAlpha(alpha);
            renderer.paint(this, g);
            // Details are drawn only while a row is under the cursor.
            if (pageList != null && pageList.getCursorIndex() >= 0) {
                int left = Theme.panelX + TextUtil.scaleX(2);
                int top = marginLeft + TextUtil.scaleX(120);
                BurstRenderer.drawChoiceListWithTitle(menuTexts[7][0], -1, requiredCost,
                        slotLabels, slotRequired, slotHaveCount, unitDescLines,
                        left, top, buttonCopy, g, alpha);
                // Two lines from row 17 are drawn with $1 replaced by the entry's remaining
                // progress.
                if (gameData.filteredProgressNeeded[selectedUnit] > 0) {
                    String tpl = menuTexts[17][0] + "<br>" + menuTexts[17][1];
                    tpl = ArrayUtil.replacePlaceholder(tpl, "$1", gameData.filteredProgressNeeded[selectedUnit]);
                    String[] parts = TextUtil.splitString(tpl, "<br>");
                    g.setColor(Theme.getWhiteWithAlpha(alpha));
                    g.drawString(parts[0], TextUtil.scaleX(2) + left,
                            TextUtil.scaleX(48) + top + Theme.defaultFont.getLineHeight());
                    g.drawString(parts[1], TextUtil.scaleX(2) + left,
                            TextUtil.scaleX(60) + top + Theme.defaultFont.getLineHeight());
                }
            }
            if (pageForward && backFadeFrames < 3) {
                backFadeFrames++;
            }
            if (pageBackPressed && backFadeFrames > 0) {
                backFadeFrames--;
            }
            if (backFadeFrames > 0) {
                // Slide the title bar in from the right edge.
                int left = Theme.panelX + TextUtil.scaleX(4);
                int width = Screen2.getScreenWidth() - left;
                // left is pushed right by width minus width * ease(backFadeFrames * 30), so the
                // bar moves in from the screen edge as backFadeFrames rises.
                left += width - (int) (width * MathUtil.ease(backFadeFrames * 90 / 3));
                BurstRenderer.drawTitleBar(gameData.filteredNames[selectedUnit], left,
                        marginLeft + TextUtil.scaleX(5), Theme.panelWidth - TextUtil.scaleX(8),
                        iconSprites[6], g, alpha);
            }
            // The summary panel is updated from here while it is open.
            if (slotPanel != null && !slotPanel.isClosed()) {
                slotPanel.update();
            }
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Releases the icon sets loaded in the constructor and the tiles loaded by showSummary.
        UiImages.unloadIconSet(5);
        UiImages.unloadIconSet(19);
        SpriteCache.unloadTiles();
        GameLoop.runGc();
    }
}
