/*
 * Runs an equipment trade screen. The player picks an owned item of the given category in
 * sourceList, sees its slots in targetList, and either fills a free slot from candidateList or
 * takes a slot's item back out. Steps that must wait are split in two: onEnter and onChange set
 * refreshPending, equipPending, purchasePending or tradePending and open an input-locked
 * waitDialog, and drawFrame finishes each step when sessionState is free, every requested entry
 * has a layout, or pendingTrade is done. shop, player, inventory, itemList and freeSlots are
 * shared state set by refreshSelection and rebuildTradeList, and the later handlers read them.
 */
package unnamed;

import java.util.Vector;

public class TradeScreen extends BaseScreen implements MenuListener {
	private EquipItem player;
	private ItemSlot3[] itemList;
	private int freeSlots;
	/**
	 * Set by showBuyConfirm from player and selectedItem, and checked in the actionMenu branch
	 * where arg is 3.
	 */
	private int candidateCost;
	/**
	 * Set in the candidateList handler from player and candidateItem, and checked in the
	 * actionMenu branch where arg is 2.
	 */
	private int selectedCost;
	/**
	 * Picks the footer panel in drawFrame. detailMode (1) draws the titled detail panel and
	 * plainMode (-1) draws the compact box; any other value, such as savedMode's 0, draws neither.
	 */
	private int displayMode;
	private int detailCount;
    private PurchaseRequest pendingTrade;
    /**
     * sendCount taken right after the reset in startTrade; drawFrame finishes the trade only after
     * sendCount has moved past it.
     */
    private int startTick;
	private String[] detailLines;
	private int detailIndex;
    private boolean refreshPending;
    private boolean purchasePending;
    private boolean equipPending;
    private CourseData[] pendingItems;
    private ItemList inventory;
    /**
     * 0 while rows are picked normally, 1 in the swap mode that targetList event 9 enters and
     * event 8 leaves.
     */
    private int listMode;
    /**
     * Row marked by the first pick in swap mode, or -1 when no row is marked.
     */
    private int swapIndex;
    private boolean tradePending;
    private ChoiceWindow confirmDialog;
    private ChoiceWindow promptDialog;
    private ChoiceWindow waitDialog;
	private BorderedBackgroundRenderer textCache;
    private final int inventoryId;
    private final int rowTag;
    private final int sellId;
    private ChoiceWindow popup;
    private Button2 spacer;
    private Button2 blankRow;
    private ItemStack shop;
    private ItemSlot3 selectedItem;
	private ItemStack candidateItem;
    private int plainMode;
    private int savedMode;
    private int detailMode;
	public boolean canTrade;
    public boolean showIntro;
    private int category;
    private Bitmap2[] icons;
    private Bitmap2[] footerIcons;
    private String[][] texts;
    private final TextLabel titleLabel;
    private LayoutBounds buyButtonSkin;
    private LayoutBounds sellButtonSkin;
    private LayoutBounds arrowSkin;
    private LinearLayout2 buyPanel;
    private LinearLayout2 sellPanel;
    private UnitInfoPanel shopPanel;
    private SelectionList sourceList;
    private SelectionList targetList;
    private SelectionList candidateList;
    private ItemSaveData sessionState;
    private ChoiceWindow actionMenu;
    private ChoiceWindow messageBox;
    private Bitmap2[] shopIcons;
    private ItemList2 introText;

	public TradeScreen(int category) {
        this.textCache = new BorderedBackgroundRenderer();
        // These widths are scaled once here and reused as row widths: inventoryId for sourceList
        // rows, rowTag for targetList rows and sellId for candidateList rows.
        this.inventoryId = TextUtil.scaleX(108);
        this.rowTag = TextUtil.scaleX(106);
        this.sellId = TextUtil.scaleX(110);
        this.popup = null;
        this.spacer = new Button2(0, 0, TextUtil.scaleX(115), 0, Theme.MOSS, 1);
        this.blankRow = new Button2(0, 0, TextUtil.scaleX(160), 0, Theme.MOSS, 1);
        this.shop = null;
        this.selectedItem = null;
		this.candidateItem = null;
        this.plainMode = -1;
        this.savedMode = 0;
        this.detailMode = 1;
        this.canTrade = true;
        this.showIntro = false;
        this.category = category;
        this.icons = UiImages.getIconSet(14);
        // Only these four icons are passed to both footer panel draws in drawFrame.
        this.footerIcons = new Bitmap2[] { icons[3], icons[4], icons[7], icons[12] };
        // Rows of this table are read by fixed index across the class. texts[11] may hold three or
        // four lines, and the confirm dialog handles both.
        texts = TextUtil.wrapTextRows("ui/txt/ce_menu.txt", ResourceLoader.getInstance());
        titleLabel = new TextLabel(texts[0][0]);
        renderer = new EquipFrame(titleLabel, TextUtil.scaleX(12));
        renderer.applyBounds(this);
        drawEvenIfCovered = true;
        start();
        setFadeTime(300);
        setPadding(6, 0, 6, 0);

        // The sprite at index 1 of buyPanel and sellPanel is the part that gets updated later.
        // buyPanel's sprite shows the cost, sellPanel's shows the player's points.
        buyButtonSkin = new LayoutBounds(icons[9], 0, 0, 29, 10, 0, 0, 29, 10, 19, 10);
        sellButtonSkin = new LayoutBounds(icons[8], 0, 0, 29, 10, 0, 0, 29, 10, 29, 10);
        arrowSkin = new LayoutBounds(icons[6], 0, 0, 5, 8, 0, 0, 5, 8, 5, 8);

		int[] gaps = { TextUtil.scaleX(0), TextUtil.scaleX(2) };
		Object[] buyParts = { buyButtonSkin, new AnimatedSprite(10, 4), arrowSkin };
        buyPanel = new LinearLayout2(buyParts, gaps, 0, 2);
		Object[] sellParts = { sellButtonSkin, new AnimatedSprite(10, 4), arrowSkin };
        sellPanel = new LinearLayout2(sellParts, gaps, 0, 2);
		PanelBorder border = new PanelBorder();
		border.setBounds(TextUtil.scaleX(8), TextUtil.scaleX(8), TextUtil.scaleX(28), TextUtil.scaleX(28));

        // One actionMenu serves both the buy and the take-out confirmations; its content window is
        // replaced every time one of them opens it.
        actionMenu = new ChoiceWindow(2);
        actionMenu.selectItem(1);
        actionMenu.setAlpha(255);
        actionMenu.setBorder(border);
        actionMenu.setMenuListener((MenuListener) this);
        actionMenu.forceSubmit = true;
        messageBox = new ChoiceWindow(0);
        messageBox.setAlpha(255);
        messageBox.setBorder(border);
        messageBox.setMenuListener((MenuListener) this);
        shopIcons = new Bitmap2[8];
        shopIcons[0] = icons[5];
        shopIcons[1] = icons[11];
        shopIcons[2] = icons[0];
        shopIcons[3] = icons[2];
        shopIcons[4] = icons[3];
        shopIcons[5] = icons[4];
        shopIcons[6] = icons[7];
        shopIcons[7] = icons[12];
        shopPanel = new UnitInfoPanel(shopIcons, this.marginLeft);
        shopPanel.panelVisible[2] = false;
		GaugeBarRenderer gaugeRenderer = new GaugeBarRenderer();
        // The lists nest: sourceList is a child of the screen, targetList a child of sourceList,
        // and candidateList a child of targetList.
        sourceList = new SelectionList(null, 7, gaugeRenderer, this.inventoryId + TextUtil.scaleX(7), 2);
        sourceList.setLayout(7, this.inventoryId, TextUtil.scaleX(14));
        sourceList.setPosition(Theme.panelRight - sourceList.getWidth() - TextUtil.scaleX(2), this.marginLeft + TextUtil.scaleX(26));
        sourceList.setMenuListener((MenuListener) this);
        sourceList.setPadding(4, 8, 3, 0);
        addChild(sourceList);
		LayoutBounds rowSkin = new LayoutBounds(icons[11], 0, 0, 59, 10, 0, 0, 59, 10, 59, 40);
        targetList = new SelectionList(null, null, rowSkin, null);
        targetList.cursorStyle = -1;
        targetList.setPosition(Theme.panelRight - TextUtil.scaleX(97), this.marginLeft + TextUtil.scaleX(27));
        targetList.setPadding(4, 8, 3, 0);
        targetList.setMenuListener((MenuListener) this);
        sourceList.addChild(targetList);
        candidateList = new SelectionList(null, 8, gaugeRenderer, this.sellId + TextUtil.scaleX(7), 2);
        candidateList.setHeader(new LayoutBounds(icons[11], 0, 0, 59, 10, 0, 30, 59, 10, 59, 40));
        candidateList.setLayout(8, this.sellId, TextUtil.scaleX(14));
        candidateList.setPosition(Theme.panelRight - candidateList.getWidth() - TextUtil.scaleX(2), this.marginLeft + TextUtil.scaleX(27));
        candidateList.setPadding(4, 8, 3, 0);
        candidateList.setMenuListener((MenuListener) this);
        targetList.addChild(candidateList);
        sessionState = new ItemSaveData();
        introText = new ItemList2(36, 15, border);
        // Centres the intro box horizontally and sets it vertically from a 240-unit scaled area
        // inside the screen height, one scaled unit above that area's bottom edge.
        introText.setPosition((Screen2.screenWidth() - introText.getWidth()) / 2, Screen2.screenHeight() - (Screen2.screenHeight() - TextUtil.scaleX(240)) / 2 - introText.getHeight() - TextUtil.scaleX(1));
        introText.setPadding(4, 4, 3, 0);
        introText.setAlpha(255);
        introText.setMenuListener((MenuListener) this);
        addChild(introText);
		// Only the second line of first_msg.txt is used; it is wrapped with width -1, and each
		// wrapped line becomes one white row.
		String[] lines = TextUtil.readLinesFrom("ui/txt/first_msg.txt", ResourceLoader.getInstance());
		lines = TextUtil.wrapText(lines[1], -1, true);

		for (int i = 0; i < lines.length; i++)
            introText.appendString(lines[i], Theme.WHITE);
	}

    /**
     * Fills the detail-panel fields from an ItemStack whose def is an ItemSlot3 and switches
     * displayMode to detailMode so drawFrame shows them. A null def, as on an empty trade row,
     * clears the fields but the detail panel is still chosen.
     */
    private void applySelection(ItemStack item) {
        ItemSlot3 slot = (ItemSlot3) item.def;

		if (slot != null) {
            detailCount = slot.level;
            detailLines = TextUtil.wrapText(slot.options, TextUtil.scaleX(216), true);
            // The slot's own number wins only when it is set and the stack has no index. For
            // example, slot.slot 2 with item.index -1 gives 2, and slot.slot 2 with item.index 5
            // gives 5.
            detailIndex = slot.slot >= 0 && item.index < 0
                ? slot.slot : item.index;
		} else {
            detailCount = 0;
            detailLines = null;
            detailIndex = -1;
		}

        displayMode = detailMode;
	}

    /**
     * Builds the trade request with targetList's cursor as the slot position. medium is either
     * null or the bag item with id 14902, which promptDialog uses in place of points.
     */
    private void startTrade(ItemStack victim, ItemSlot3 source, int goldDelta, ItemStack medium) {
        pendingTrade = BattleUtils.buildEquipAction(victim, source, goldDelta, medium, targetList.getCursorIndex());
        TuusinManager.instance.reset();
        // Reset comes first so that startTick is the post-reset count and drawFrame can tell a
        // later send from an earlier one.
        startTick = TuusinManager.instance.sendCount;
        tradePending = true;
        // Input is locked while the request runs; drawFrame hides this dialog once tradePending
        // clears.
        waitDialog = UiBuilder.newDialog(0, 0, texts[0][1], this, this);
        waitDialog.inputLocked = true;
        waitDialog.animated = true;
        waitDialog.setDimBackground(true);
    }

    private void showWaitDialog() {
        // init() makes sessionState busy again, so drawFrame's isFree branch for refreshPending or
        // purchasePending runs only after the session frees once more.
        sessionState.init();
        waitDialog = UiBuilder.newDialog(0, 0, texts[0][1], this, null);
        waitDialog.inputLocked = true;
        waitDialog.animated = true;
        waitDialog.setDimBackground(true);
    }

    // Item ids of the shop's slots, each id once, in slot order.
    private int[] distinctItemIds() {
        // Collects ids at the front of a slot-sized array and then copies out the used part. For
        // example, slot indices 4, 7, 4 give 4, 7.
        int[] ids = new int[shop.slots.length];
		int i = 0;

		for (int j = 0; j < ids.length; j++) {
			boolean found = false;

			for (int k = 0; k < i; k++) {
				if (shop.slots[j].index == ids[k]) {
					found = true;
				}
			}

			if (!found) {
				ids[i] = shop.slots[j].index;
				i++;
			}
		}

		int[] result = new int[i];

		for (int l = 0; l < i; l++) {
			result[l] = ids[l];
		}

		return result;
    }

    private void showBuyConfirm() {
        // Cost is the sum of both modelIds times 50, or 0 when TrialCheck has an instance. For
        // example, modelIds 3 and 5 give 400.
        candidateCost = !TrialCheck.hasInstance() ? (player.modelId + selectedItem.modelId) * 50 : 0;
        ((AnimatedSprite) buyPanel.getItem(1)).setFrameIndex(candidateCost);
        ((AnimatedSprite) sellPanel.getItem(1)).setFrameIndex(PlayerData.instance.getPoints());
		String s1 = "";

		// In the Japanese locale the text is prefixed with the XX token, so the item name leads
		// the first line once replaceAll runs.
		if (TextUtil.isJapaneseLocale())
			s1 = "XX";

		String s2 = s1 + texts[12][0] + "<br>" + texts[12][1];
		s2 = StringUtil.replaceAll(s2, "XX", selectedItem.name);
		// The inserted <br> splits the message into at least two lines; the layout uses the first
		// two.
		String[] lines = TextUtil.splitString(s2, "<br>");
		Object[] parts = { lines[0], lines[1], spacer, buyPanel, spacer, sellPanel, spacer };
		int[] gaps = { TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2) };
		LinearLayout2 layout = new LinearLayout2(parts, gaps, 1, 1);
        actionMenu.setContentWindow(layout);
        // delay 3 goes with the take-out path; the candidate path sets 2 before reusing the same
        // menu.
        actionMenu.delay = 3;
        actionMenu.setListener((ComponentContainer) this);
    }

    /**
     * Rebuilds targetList from shop.slots and fills itemList and freeSlots. The loop goes on until
     * both every slot is listed and the counted capacity reaches shop.getWeight(). Each filled
     * slot adds its level and each empty row adds 1. For example, weight 5 with slots of level 2
     * and 1 gives two item rows and two empty rows, and freeSlots is 2.
     */
    private void rebuildTradeList() {
        targetList.clearItems();
        Vector vector = new Vector<>();
		int i = 0;
		int j = 0;
		int l = 0;
		boolean emptyShown = false;

        // i counts capacity used so far and k counts rows; past the last slot, each pass adds one
        // empty row.
        for (int k = 0; i < shop.getWeight() || k < shop.slots.length; k++) {
			ItemStack stack = new ItemStack(null);
			ItemSlot3 slot;
			boolean empty;
			String s;

            if (k < shop.slots.length) {
                // Relies on inventory already holding an entry for every slot index, as built when
                // equipPending completes.
                slot = (ItemSlot3) inventory.getItem(shop.slots[k].index);
				vector.addElement(slot);
				s = slot.name;
                stack.def = slot;
                stack.index = shop.slots[k].index;
			} else {
				slot = null;
				s = null;
			}

			if (slot != null) {
				l += slot.level;
				empty = false;
				i += slot.level;
			} else {
				// Empty rows show the placeholder text, and their payload ItemStack keeps a null
				// def.
				s = texts[13][0];
				i++;
				empty = true;
			}

			LabelWindow row = new LabelWindow(null, s, null, rowTag);
            row.payload = stack;
            row.setRenderer(textCache);
            row.marginRight = TextUtil.scaleX(3);
            // Rows are stacked by row count at 18 scaled units each, not by slot level.
            row.posY = TextUtil.scaleX(j * 18);
            row.focused = true;
            targetList.add((Object) row);

			// Only the first empty row can be picked.
			if (empty) {
				if (emptyShown) {
                    row.enabled = false;
				} else {
                    row.enabled = true;
					emptyShown = true;
				}
			}

			j++;
		}

        targetList.recalcSize();
        // Only filled slots add to l, so freeSlots is the capacity left after them.
        freeSlots = shop.getWeight() - l;
        itemList = new ItemSlot3[vector.size()];

		for (int i1 = 0; i1 < shop.slots.length; i1++) {
			// vector got one element per slot, so itemList holds the slots' ItemSlot3 entries in
			// slot order.
			itemList[i1] = (ItemSlot3) vector.elementAt(i1);
		}
    }

    private void rebuildCandidateList() {
        // The old cursor is kept so the view stays near the same row after the rebuild.
        int y = candidateList.getCursorIndex();
		int i;

		// When the shop item's type is keyG, only equipped bag items are offered; otherwise only
		// unequipped ones.
		if (player.type == KindTable.keyG)
			i = 1;
		else
			i = 0;

        candidateList.clearItems();
        ItemBag bag = PlayerData.instance.container;

		for (int j = 0; j < bag.size(); j++) {
			ItemStack stack = bag.getItem(j);

			// Only kind 3 entries that are not type 18 are candidates.
			if (KindTable.kindOf(stack.def) != 3
					|| KindTable.isType18(stack.def))
				continue;

			ItemSlot3 slot = (ItemSlot3) stack.def;

			if (slot.equipped && i != 0 || !slot.equipped && i == 0) {
                ItemSlot row = new ItemSlot(stack, this.sellId, TextUtil.scaleX(14));
                row.showPrimary = false;
                candidateList.add((Object) row);
			}
		}

		// The kept cursor is clamped to the new last row. For example, a cursor of 5 with three
		// rows left becomes 2.
		if (y >= 0) {
			if (y >= candidateList.getItemCount())
				y = candidateList.getItemCount() - 1;

            candidateList.setCursor(y);
		}
	}

    /**
     * shop and player come from sourceList's cursor item, and shopPanel is bound to them; with no
     * cursor, shop becomes null and player keeps its old value.
     */
    private void refreshSelection() {
        if (sourceList.getCursorIndex() >= 0) {
            shop = ((ItemSlot) sourceList.getCursorItem()).getItem();
            player = (EquipItem) this.shop.def;
            shopPanel.bindProfile(this.shop, sessionState);
        } else {
            shop = null;
		}
	}

	@Override
	public void onChange(Component source, int event, int arg) {
		int i = 0;

        if (source == sourceList) {
			if (event == 4) {
				// Leaving the source list closes the screen and clears status text 1.
				hide();
                Screen2.getInstance().setStatusText(1, "");
			} else if (event == 1) {
                // Requests an entry for each distinct item id in the shop's slots. drawFrame waits
                // until every entry's layout is non-null and then builds inventory and the trade
                // list.
                equipPending = true;
				int[] ids = distinctItemIds();
                pendingItems = new CourseData[ids.length];

				for (int j = 0; j < ids.length; j++) {
                    pendingItems[j] = ServerProtocol.getEntry(ids[j]);
				}

                waitDialog = UiBuilder.newDialog(0, 0, texts[0][1], this, this);
                waitDialog.inputLocked = true;
                waitDialog.animated = true;
                waitDialog.setDimBackground(true);
            } else if (event == 2) {
                refreshSelection();
            } else if (event == 6) {
                ((EquipFrame) renderer).attach(titleLabel, TextUtil.scaleX(12));
                shopPanel.panelVisible[3] = true;
                shopPanel.panelVisible[4] = true;
                displayMode = savedMode;

                if (shop != null && ((EquipItem) shop.def).type == KindTable.keyG) {
                    Screen2.getInstance().setStatusText(1, texts[0][3]);
				} else {
                    Screen2.getInstance().setStatusText(1, "");
				}
            } else if (event == 9 && popup == null) {
                popup = UiBuilder.buildMessageDialog(shop);

				if (popup != null) {
					popup.setMenuListener((MenuListener) this);
                    popup.anchorY = this.marginLeft + TextUtil.scaleX(180);
                    popup.setListener((ComponentContainer) this);
				}
			}
        } else if (source == popup) {
            if (event == 5) {
                popup.dispose();
                popup = null;
            } else if (event == 9) {
                popup.hide();
            }
        } else if (source == targetList) {
			if (event == 1) {
                // An empty row's payload has a null def, so selectedItem is null while the cursor
                // is on one.
                LabelWindow row = (LabelWindow) targetList.getValue();

                if (listMode == 0) {
                    if (selectedItem == null) {
                        if (row.enabled) {
                            rebuildCandidateList();
                            candidateList.activate();
						}
                    } else if (canTrade) {
                        // If the bag holds item 14902, the player is first asked whether to use
                        // it; declining goes on to the normal point-cost confirmation.
                        if (PlayerData.instance.container.countById(14902) > 0) {
                            promptDialog = UiBuilder.newDialog(2, 0, texts[4], this, this);
						} else {
                            showBuyConfirm();
						}
					}
                } else if (selectedItem != null) {
                    // Swap mode: the first pick marks a row, the second moves it there.
                    if (swapIndex < 0) {
                        swapIndex = targetList.getIndex();
                        row.setTextColor(Theme.TAN);
					} else {
                        if (swapIndex != targetList.getIndex()) {
                            // Moves slot content between the two picked rows, then rebuilds the
                            // rows and rebinds shop so the display matches.
                            BattleUtils.addItemAmount(shop, targetList.getIndex(), swapIndex);
                            rebuildTradeList();
                            refreshSelection();
                        }

                        ((LabelWindow) targetList.getItem(swapIndex)).setTextColor(Theme.WHITE);
                        swapIndex = -1;
					}
				}
            } else if (event == 2 || event == 6) {
                // Cursor moves keep selectedItem and the detail panel in step with the highlighted
                // row; no cursor falls back to the compact panel.
                if (targetList.getCursorIndex() >= 0) {
                    ItemStack stack = (ItemStack) ((LabelWindow) targetList.getCursorItem()).payload;
                    selectedItem = (ItemSlot3) stack.def;
                    applySelection(stack);
				} else {
                    displayMode = plainMode;
                }
            } else if (event == 8) {
                // Leaving swap mode turns list wrapping back on and resets every row's color,
                // including any row still marked.
                if (listMode == 1) {
                    listMode = 0;
                    targetList.wrap = true;
                    TextUtil.setHelpText(texts[14][0], texts[14][2]);

					for (i = 0; i < targetList.getItemCount(); i++)
                        ((LabelWindow) targetList.getItem(i)).setTextColor(Theme.WHITE);
				}
            } else if (event == 9) {
                if (listMode == 0) {
                    listMode = 1;
                    // Wrapping is turned off while swapping, and any earlier mark is cleared.
                    targetList.wrap = false;
                    TextUtil.setHelpText(texts[14][1], "");
                    swapIndex = -1;
				}
			}
        } else if (source == candidateList) {
			if (event == 1) {
                if (candidateList.getCursorIndex() >= 0) {
                    // Two limits are checked before buying: the candidate's level must fit
                    // freeSlots, and there must be fewer than 8 slots, matching the 8-entry
                    // ItemList.
                    if (((ItemSlot3) candidateItem.def).level > freeSlots) {
                        messageBox.setLines(texts[5]);
                        messageBox.setListener((ComponentContainer) this);
                    } else if (shop.slots.length >= 8) {
                        messageBox.setLines(texts[6]);
                        messageBox.setListener((ComponentContainer) this);
					} else {
                        // Same cost rule as showBuyConfirm but for candidateItem; for example,
                        // modelIds 2 and 4 give 300.
                        selectedCost = !TrialCheck.hasInstance() ? (player.modelId + candidateItem.def.modelId) * 50 : 0;
                        ((AnimatedSprite) buyPanel.getItem(1)).setFrameIndex(selectedCost);
                        ((AnimatedSprite) sellPanel.getItem(1)).setFrameIndex(PlayerData.instance.getPoints());
						String s1 = "";

						if (TextUtil.isJapaneseLocale())
							s1 = "XX";

						String s2 = s1 + texts[7][0] + "<br>"
								+ texts[7][1];
						s2 = StringUtil.replaceAll(s2, "XX", candidateItem.def.name);
						String[] lines = TextUtil.splitString(s2, "<br>");
						Object[] parts = { lines[0], lines[1], spacer, buyPanel, spacer, sellPanel, spacer };
						int[] gaps = { TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2) };
						LinearLayout2 layout = new LinearLayout2(parts, gaps, 1, 1);
                        actionMenu.setContentWindow(layout);
                        // delay 2 marks this as the buy path, matching the arg 2 branch in the
                        // actionMenu handler.
                        actionMenu.delay = 2;
                        actionMenu.setListener((ComponentContainer) this);
					}
				}
            } else if (event == 2) {
                if (candidateList.getCursorIndex() >= 0) {
                    candidateItem = ((ItemSlot) candidateList.getCursorItem()).getItem();
                    applySelection(candidateItem);
				} else {
                    displayMode = plainMode;
				}
			}
        } else if (source == actionMenu) {
            // Only the first choice in actionMenu acts; any other choice just closes it.
            if (event == 1 && actionMenu.getIndex() == 0) {
                if (arg == 2) {
                    if (selectedCost > PlayerData.instance.getPoints()) {
                        messageBox.setText(texts[8][0]);
                        messageBox.setListener((ComponentContainer) this);
					} else {
                        SoundManager.instance.play("se_itembuy");
                        // After equipping, inventory is rebuilt so the new rebuildTradeList can
                        // look up each slot id: the new item's id maps to candidateItem.def and
                        // the rest reuse the old entries.
                        BattleUtils.equipItem(shop, candidateItem, itemList, selectedCost, false);
						int[] ids = distinctItemIds();
						ItemList newInventory = new ItemList(8);

						for (int j = 0; j < ids.length; j++) {
							if (ids[j] == candidateItem.def.id) {
                                newInventory.addItem(candidateItem.def);
							} else {
                                newInventory.addItem(inventory.getItem(ids[j]));
							}
						}

                        inventory = newInventory;
                        // drawFrame shows the result message and rebuilds the lists once the
                        // session started by showWaitDialog is free.
                        purchasePending = true;
                        showWaitDialog();
					}
                } else if (arg == 3) {
                    // The item taken out comes back into the bag, which must have room for it.
                    if (candidateCost > PlayerData.instance.getPoints()) {
                        messageBox.setText(texts[8][0]);
                        messageBox.setListener((ComponentContainer) this);
                    } else if (!PlayerData.instance.container.hasRoomFor(selectedItem, 1)) {
                        messageBox.setText(texts[9][0]);
                        messageBox.setListener((ComponentContainer) this);
					} else {
						// Under TrialCheck the trade starts at once without the confirmation
						// dialog; candidateCost is 0 there.
						if (TrialCheck.hasInstance()) {
                            startTrade(shop, selectedItem, candidateCost, null);
						} else {
							// Confirm dialog
							int lineHeight = Theme.defaultFont.getHeight();
							// Name and cost labels share one width of ten line heights, so both
							// rows line up; align 4 is applied to both.
							int width = TextUtil.scaleY(lineHeight * 10);
							TextLabel nameLabel = new TextLabel(selectedItem.name, width, lineHeight);
							nameLabel.align = 4;
							LinearLayout2 nameRow = new LinearLayout2(new Object[] { texts[10][0], nameLabel }, null);
							TextLabel costLabel = new TextLabel(candidateCost + texts[10][1], width, lineHeight);
							costLabel.align = 4;
							LinearLayout2 costRow = new LinearLayout2(new Object[] { texts[10][2], costLabel }, null);
							Object[] parts;
							int[] gaps;

							// The four-line version of texts[11] gets one more text row and one
							// more gap; the two arrays must stay the same length as each other.
							if (texts[11].length == 4) {
								parts = new Object[] { nameRow, costRow, blankRow, texts[11][0], texts[11][1],
										texts[11][2], texts[11][3], blankRow };
								gaps = new int[] { TextUtil.scaleX(2), TextUtil.scaleX(14), TextUtil.scaleX(6),
										TextUtil.scaleX(1), TextUtil.scaleX(1), TextUtil.scaleX(1), TextUtil.scaleX(4),
										TextUtil.scaleX(6) };
							} else {
								parts = new Object[] { nameRow, costRow, blankRow, texts[11][0], texts[11][1],
										texts[11][2], blankRow };
								gaps = new int[] { TextUtil.scaleX(2), TextUtil.scaleX(14), TextUtil.scaleX(6),
										TextUtil.scaleX(1), TextUtil.scaleX(1), TextUtil.scaleX(4), TextUtil.scaleX(6) };
							}

                            confirmDialog = UiBuilder.newDialog(2, 0, new LinearLayout2(parts, gaps, 1, 1), this, this);
                            confirmDialog.marginLeft = TextUtil.scaleX(8);
                            confirmDialog.marginTop = TextUtil.scaleX(8);
                            confirmDialog.setButtonMode(2);
                            // Preselects the second button, so an immediate confirm does not start
                            // the trade.
                            confirmDialog.selectItem(1);
                        }
					}
				}
			}
        } else if (source == confirmDialog) {
			if (event == 1) {
                // Only the first button starts the trade; the dialog is disposed separately when
                // event 5 arrives.
                if (confirmDialog.getIndex() == 0) {
                    startTrade(shop, selectedItem, candidateCost, null);
				}
			}

			if (event == 5) {
                confirmDialog.dispose();
                confirmDialog = null;
			}
        } else if (source == messageBox) {
            // delay 1 is set only on result messages. Closing one of those also closes
            // candidateList and clears the mark so that other messages do not.
            if (messageBox.delay == 1) {
                if (event == 5) {
                    candidateList.deactivate();
                    messageBox.delay = 0;
				}
			}
        } else if (source == promptDialog) {
            if (event == 1) {
                // Choosing the first option trades with the 14902 item at a point cost of 0, after
                // the same bag-room check; any other choice falls back to the point-cost
                // confirmation.
                if (promptDialog.getIndex() == 0) {
                    if (!PlayerData.instance.container.hasRoomFor(selectedItem, 1)) {
                        messageBox.setText(texts[9][0]);
                        messageBox.setListener((ComponentContainer) this);
					} else {
                        startTrade(shop, selectedItem, 0, PlayerData.instance.container.findById(14902));
					}
				} else {
                    showBuyConfirm();
                }
            }
        } else if (source == introText) {
			if (event == 5) {
                // Turns off the covered drawing of sourceList that was turned on when the intro
                // was shown.
                sourceList.drawEvenIfCovered = false;
			}
		}
	}

    @Override
    public void onEnter() {
        super.onEnter();
        // Placed by its menu, the screen takes the input from the menu's list.
        activate();
        refreshPending = true;
        showWaitDialog();
    }

    @Override
    protected void drawFrame(Graphics graphics) {
        int i;
		int j;

        // refreshPending and purchasePending are both gated on the session being free, and
        // refreshPending is handled first when both are set.
        if (sessionState.isFree()) {
            if (refreshPending) {
                refreshPending = false;
                waitDialog.hide();
                ItemBag bag = PlayerData.instance.container;

				// Lists only bag entries of kind 1 whose type equals this screen's category.
				for (int i1 = 0; i1 < bag.size(); i1++) {
					ItemStack stack = bag.getItem(i1);

					if (KindTable.kindOf(stack.def) == 1) {
						EquipItem equip = (EquipItem) stack.def;

                        if (equip.type == category) {
                            ItemSlot row = new ItemSlot(stack, this.inventoryId, TextUtil.scaleX(14));
                            row.showPrimary = false;
                            row.showCount = false;
                            sourceList.add((Object) row);
						}
					}
				}

                sourceList.activate();

                // showIntro is read once here and then cleared; sourceList keeps drawing under the
                // intro until introText sends event 5.
                if (showIntro) {
                    showIntro = false;
                    sourceList.drawEvenIfCovered = true;
                    introText.activate();
                    bringToFront(introText);
				}
            } else if (purchasePending) {
                purchasePending = false;
                waitDialog.hide();
				String s = "";

				if (TextUtil.isJapaneseLocale())
					s = "XX";

				String s1 = s + texts[1][0] + "<br>"
						+ texts[1][1];
				// Uses candidateItem as it was when the purchase started; the lists are rebuilt
				// only after the message is set.
				s1 = StringUtil.replaceAll(s1, "XX", candidateItem.def.name);
				String[] lines = TextUtil.splitString(s1, "<br>");
                messageBox.setLines(new String[] { lines[0], lines[1] });
                messageBox.delay = 1;
                messageBox.setListener((ComponentContainer) this);
                rebuildCandidateList();
                rebuildTradeList();
                refreshSelection();
			}
		}

		if (equipPending) {
			boolean loaded = true;

			// The step waits until every requested entry has a layout; one missing layout keeps
			// equipPending set for another frame.
			for (i = 0; i < pendingItems.length; i++) {
                if (pendingItems[i].layout == null) {
					loaded = false;
				}
			}

			if (loaded) {
                equipPending = false;
                waitDialog.hide();
                inventory = new ItemList(8);

				for (i = 0; i < pendingItems.length; i++) {
                    inventory.addItem(pendingItems[i].layout);
				}

                // Hides two shopPanel sections while targetList is in use; sourceList event 6
                // shows them again.
                shopPanel.panelVisible[3] = false;
                shopPanel.panelVisible[4] = false;
                rebuildTradeList();
                ItemSlot shopRow = new ItemSlot(shop, TextUtil.scaleX(120), TextUtil.scaleX(12));
                shopRow.showSecondary = false;
                shopRow.showCount = false;
                shopRow.showPrimary = false;
				Object[] parts = { texts[0][2],
                        shopRow };
				LinearLayout2 layout = new LinearLayout2(parts, null);
                ((EquipFrame) renderer).attach(layout, TextUtil.scaleX(12));
                targetList.activate();
                Screen2.getInstance().setStatusText(1, "");
                // The first call clears status text 1 before the second sets the help text for the
                // trade list.
                Screen2.getInstance().setStatusText(1, texts[14][2]);
			}
		}

		// A trade completes only when the request is done and at least one send has happened since
		// startTrade, so a stale done state does not close the dialog early.
		if (tradePending && pendingTrade.isDone() && TuusinManager.instance.sendCount > startTick) {
            waitDialog.hide();
            tradePending = false;
            if (pendingTrade.isSuccess()) {
                String s = "";

				if (TextUtil.isJapaneseLocale())
					s = "XX";

				String s2 = s + texts[2][0] + "<br>"
						+ texts[2][1];
                s2 = StringUtil.replaceAll(s2, "XX", selectedItem.name);
				String[] lines = TextUtil.splitString(s2, "<br>");
                messageBox.setLines(new String[] { lines[0], lines[1] });
                SoundManager.instance.play("se_itembuy");
			} else {
                messageBox.setLines(new String[] { texts[3][0],
						selectedItem.name + texts[3][1] });
                SoundManager.instance.play("se_runaway");
            }

            pendingTrade = null;
            // delay 1 makes closing this message deactivate candidateList in the messageBox
            // handler.
            messageBox.delay = 1;
            messageBox.setListener((ComponentContainer) this);
            rebuildTradeList();
            refreshSelection();
		}

		// One alpha from the fade is applied to every icon, the shared button base and the screen,
		// so they fade together.
		int alpha = fadeAlpha(255);

		for (j = 0; j < icons.length; j++)
            icons[j].setAlpha(alpha);

		UiImages.buttonBase.setAlpha(alpha);
        setAlpha(alpha);
        renderer.paint(this, graphics);
        shopPanel.draw(graphics, alpha);

		if (displayMode == detailMode) {
			// Both footer panels are drawn at the same spot, 162 scaled units below marginLeft.
			BurstRenderer.drawTitledPanel(detailCount, detailLines, detailIndex, Theme.panelX + TextUtil.scaleX(2), this.marginLeft
                    + TextUtil.scaleX(162), footerIcons, graphics, alpha);
		} else if (displayMode == plainMode) {
			BurstRenderer.drawDialogBoxCompact(Theme.panelX + TextUtil.scaleX(2), this.marginLeft + TextUtil.scaleX(162), 63, footerIcons, graphics, alpha);
		}

		// Resets the graphics origin, which the draws above may have moved.
		graphics.setOrigin(0, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        actionMenu.dispose();
        actionMenu = null;
        messageBox.dispose();
        messageBox = null;
        textCache.prepare();
		textCache = null;
		GameLoop.runGc();
	}
}
