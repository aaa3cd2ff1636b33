/*
 * Runs an equipment screen that lists the player's items of one category and takes the chosen item
 * through one of four flows, picked by type. Type 0 (or any value not 1 to 3) picks a target item,
 * a cost tier and an optional material; type 1 crafts from glow recipes; type 2 ranks up for a
 * single price; type 3 uses a held item on the equipment. The constructor builds only the lists
 * and dialogs its flow needs, and onChange handles the events of all of them by comparing the
 * source panel and a value code. Choices pass between steps through shared fields such as
 * selectedItem, targetItem, selectedMaterial and selectedIndex, so cursor events must set them
 * before confirm events read them. Background requests are started in onChange and polled in
 * drawFrame, which closes wait dialogs and shows results once the requests settle.
 */
package unnamed;

import java.util.Vector;

/*
    Equipment screen. The type chooses between enhancing (0), glow crafting (1),
    ranking up (2) and using a required item (3) on the selected equipment.
 */
public class ItemShopScene extends BaseScreen implements MenuListener
{
	/**
	 * Passed as the second argument to itemPanel.bindProfile on cursor events; nothing in this
	 * class assigns it, so it holds whatever a caller sets.
	 */
	ItemSaveData placeholderInfo;
	/**
	 * Flow selector read throughout: 2 rank-up, 1 glow crafting, 3 required-item use, and 0 or any
	 * other value the enhance flow built in the constructor's last branch.
	 */
	int type;
	/**
	 * Equipment type to list: refreshItemList keeps only items whose EquipItem.type equals it, and
	 * comparing it with KindTable.kindA picks the glow file, the hidden panels and the level rule.
	 */
	int category;
	private BorderedBackgroundRenderer effectList = new BorderedBackgroundRenderer();
	/**
	 * Row width of the main list; its slots and the list column are sized from it.
	 */
	private final int itemWidth = Dimens.scaleX(108);
	private final int popupWidth = Dimens.scaleX(113);
	private final int listWidth = Dimens.scaleX(110);
	private ChoiceWindow messageDialog = null;
	/**
	 * Zero-height bar placed as a divider in the dialog layouts built in onChange and
	 * showResultDialog; the same instance appears twice within a single layout.
	 */
	private Button2 separator = new Button2(0, 0, Dimens.scaleX(180),0, Display2.MOSS, 1);
	private ItemStack selectedItem = null;
	private EquipItem selectedEquip = null;
	private ItemStack targetItem = null;
	/**
	 * idleState and busyState are the two values viewState takes; drawFrame draws the target's
	 * description panel only while viewState equals busyState.
	 */
	private int idleState = 0;
	private int busyState = 1;
	private int viewState;
	public boolean hardMode = false;
	/**
	 * When 1, buildTradeAction gets true and the close of failDialog shows the summary from
	 * showEnhanceStatus; at 0 it shows a single outcome. showResultDialog fills its cost and
	 * message rows only for 0 and 1.
	 */
	public int mode = 0;
	/**
	 * Snapshots taken when the enhance is confirmed; showEnhanceStatus subtracts current values
	 * from them to report points spent, target items used and how many times the cost was paid.
	 */
	private int ownedBefore = 0;
	private int moneyBefore = 0;
	private int enhanceCost = 0;
	
	//state
	private int stage = 0;
	
	//Main-list
	private UnitInfoPanel itemPanel;
	private SelectionList itemList;
	private CommandRecord craftTask;
	/**
	 * Set when a required-item use is sent; drawFrame watches craftTask while it is true and
	 * clears it on completion.
	 */
	private boolean craftPending;
	ChoiceWindow popupDialog;
	/**
	 * Set after a finished craft, enhance or rank-up; leaving with code 4 recalculates stats only
	 * when it is set, and onShow clears it.
	 */
	private boolean needsRefresh;
	
	//Upgrade-list
	private SelectionList upgradeList;
	private ChoiceWindow upgradeConfirm;
	private SelectionList materialChoice;
	private ChoiceWindow upgradeDialog;
	private ChoiceWindow progressText;
	private ModelViewPanel enhanceButton;
	/**
	 * False while loading or while craftPanel is choosing; drawFrame draws itemPanel only while it
	 * is true.
	 */
	private boolean inputEnabled = true;
	private ChoiceWindow failDialog;
	private ChoiceWindow failNote;
	private ChoiceWindow resultDialog;
	private CallRecord enhanceTask;
	private boolean enhanceSuccess;
	private boolean canRetry;
	/**
	 * Holds TuusinManager's send counter right after reset; drawFrame takes a higher counter as
	 * the sign that a send happened since.
	 */
	private int startTime;
	private boolean timing;
	private int elapsed;
	private SelectionList rankList;
	private ChoiceWindow confirmDialog;
	private ChoiceWindow rankDialog;
	private ItemDef selectedMaterial;
	/**
	 * Cost tier chosen in materialChoice, 0 to 2, passed to computeScore and buildTradeAction.
	 */
	private int selectedIndex;
	
	//Rank-list
	private ModelViewPanel rankupButton;
	private SelectionList quantityList;
	private ChoiceWindow rankupMessage;
	private ChoiceWindow rankupConfirm;
	private ChoiceWindow rankupWait;
	private boolean rankingUp;
	private ChoiceWindow rankupDone;
	private int rankupElapsed;
	private ChoiceWindow messageBox;
	
	//Item-list
	private ChoiceWindow useItemDialog;
	private final TextLabel header;
	private String title;
	private String[][] texts;
	private ItemSet glowData;
	private boolean glowPending;
	private String[] description;
	private ChoiceWindow notice;
	/**
	 * Limits the type 3 warning notice to once per screen instance.
	 */
	private boolean messageShown;
	private SelectionList materialList;
	private ItemPurchaseScreen craftPanel;

	/**
	 * Started by startLoading and joined by waitForLoading when the stage leaves 1.
	 */
	private Thread loadThread;
	private Bitmap2[] tabButtons;
	private Bitmap2[] menuButtons;
	private Bitmap2[] buttons;
	
	/**
	 * Picks title row and visible rows from type2 (2: row 23, 7 rows; 0: row 21, 8 rows; 3: row
	 * 24, 8 rows; others: row 22, 7 rows) and prefixes pid to the header, then builds the main
	 * list and only the windows its flow uses; fields of the other flows stay null.
	 */
	public ItemShopScene(int type2, int category, String pid)
	{
		type = type2;
		this.category = category;
		
		GameLoop.runGc();

        buttons = UiImages.getIconSet(14);
        // Four icons handed to the description panel drawn in drawFrame.
        tabButtons = new Bitmap2[]{buttons[3], buttons[4], buttons[7],
        buttons[12]};
		// Every texts[r][c] below reads this table: texts[r] is a multi-line message, texts[r][c]
		// one fragment of it.
		texts = Dimens.wrapTextRows("ui/txt/wg_menu.txt", FileSource.getInstance());
		int len;
		if (type2 == 2)
		{
			title = texts[23][0];
            len = 7;
		} else if (type2 == 0)
		{
			title = texts[21][0];
            len = 8;
		} else if (type2 == 3)
		{
			title = texts[24][0];
            len = 8;
		} else
		{
			title = texts[22][0];
            len = 7;
		}
		header = new TextLabel(pid + title);
		renderer = new EquipFrame(header, Dimens.scaleX(12));
        renderer.applyBounds(this);
        drawEvenIfCovered = true;
		
        start();
        setDelay(300);
		setBounds(6, 0, 6, 0);
		PanelBorder border = new PanelBorder();
		border.setBounds(Dimens.scaleX(8), Dimens.scaleX(8), Dimens.scaleX(28), Dimens.scaleX(28));
		menuButtons = new Bitmap2[]{buttons[5], buttons[11],
				                   buttons[0], buttons[2],
				                   buttons[3], buttons[4], buttons[7], buttons[12]};
        itemPanel = new UnitInfoPanel(menuButtons, marginLeft);
        GaugeBarRenderer gauge=new GaugeBarRenderer();
		itemList = new SelectionList(null, len, gauge, itemWidth + Dimens.scaleX(7), 2);
		itemList.setLayout(len, itemWidth, Dimens.scaleX(14));
        // Right-aligns the list 2 scaled pixels inside panelRight and puts its bottom edge at
        // marginLeft plus 132 scaled pixels, whatever its row count.
        itemList.setPosition(Display2.panelRight - itemList.getWidth() - Dimens.scaleX(2), marginLeft + Dimens.scaleX(132) - itemList.getHeight());
		itemList.addListener(this);
		itemList.setBounds(4, 8, 3, 0);
		addChild(itemList);
		if (type2 == 2)
		{
			// Rank-up hides panel 2 for every category and panels 0 and 1 too for categories other
			// than kindA; the glow branch applies the same rule.
			itemPanel.hidePanel(2);
			if (category != KindTable.kindA)
			{
				itemPanel.hidePanel(1);
				itemPanel.hidePanel(0);
			}
			rankupButton = new ModelViewPanel(buttons[2]);
			rankupButton.addListener(this);
			addChild(rankupButton);
			// Holds the single price row shown inside rankupConfirm; no wrapping and no initial
			// cursor.
			quantityList=new SelectionList(null,null);
			quantityList.addListener(this);
			quantityList.wrap = false;
            quantityList.setCursor(-1);
			rankupMessage = new ChoiceWindow(0);
			rankupMessage.setAlpha(255);
			rankupMessage.setRenderer(border);
			rankupMessage.addListener(this);
			// Has a listener, but onChange does nothing for its events.
			rankupMessage.cancelable = true;
			rankupConfirm = new ChoiceWindow(2);
			rankupConfirm.setAlpha(255);
			rankupConfirm.setRenderer(border);
			rankupConfirm.addListener(this);
			rankupWait = new ChoiceWindow(0);
			rankupWait.setAlpha(255);
			rankupWait.setRenderer(border);
			// Input-locked with no listener: drawFrame animates it and hides it when the rank-up
			// wait ends.
			rankupWait.inputLocked = true;
			rankingUp = false;
			rankupDone = new ChoiceWindow(0);
			rankupDone.setAlpha(255);
			rankupDone.setRenderer(border);
			rankupDone.addListener(this);
			rankupElapsed = 0;
		} else if (type2 == 3)
		{
			itemPanel.hidePanel(2);
			itemPanel.hidePanel(1);
			itemPanel.hidePanel(0);
			// Item-use shows panel 5 in place of panels 0 to 2.
			itemPanel.showPanel(5);
	        useItemDialog = new ChoiceWindow(2);
			useItemDialog.setAlpha(255);
			useItemDialog.setRenderer(border);
			useItemDialog.addListener(this);
	        notice = new ChoiceWindow(1);
			notice.setAlpha(255);
			notice.setRenderer(border);
			notice.addListener(this);
		} else if (type2 == 1)
		{
			glowData = new ItemSet();
			TextLabel header2 = new TextLabel(title + texts[0][0]);
			// Attached under itemList, so it is drawn and handled with the main list; drawFrame
			// fills it once the chosen item's glow data has loaded.
			materialList = new SelectionList(null, null, header2, null);
			TagRenderer r3 = new TagRenderer();
			r3.rightInset = 0;
			materialList.listener = r3;
			materialList.cursorStyle=-1;
            materialList.setPosition(Display2.panelRight - Dimens.scaleX(113) - Dimens.scaleX(5),marginLeft + Dimens.scaleX(27));
			materialList.setBounds(4, 8, 3, 0);
			materialList.addListener(this);
			itemList.addChild(materialList);
			// craftPanel is given the same glowData object that loadGlowData reloads.
			craftPanel = new ItemPurchaseScreen(glowData, buttons);
			craftPanel.addListener(this);
            addChild(craftPanel);
			itemPanel.hidePanel(2);
			if (category != KindTable.kindA)
			{
				itemPanel.hidePanel(1);
				itemPanel.hidePanel(0);
			}
		} else
		{
			// Candidate target items for the chosen equipment: created with 8 rows, laid out for
			// 9, placed near the top under itemList.
			upgradeList = new SelectionList(null, 8, gauge, listWidth + Dimens.scaleX(7), 2);
			upgradeList.setHeader(new TextLabel(texts[0][1]));
			upgradeList.setLayout(9, listWidth, Dimens.scaleX(14));
            upgradeList.setPosition(Display2.panelRight - upgradeList.getWidth() - Dimens.scaleX(2), marginLeft + Dimens.scaleX(14));
			upgradeList.setBounds(4, 8, 3, 0);
			upgradeList.addListener(this);
			itemList.addChild(upgradeList);
			itemPanel.hidePanel(1);
			itemPanel.hidePanel(0);
			upgradeConfirm = new ChoiceWindow(0);
			upgradeConfirm.setAlpha(255);
			upgradeConfirm.setRenderer(border);
			upgradeConfirm.addListener(this);
			// Submit disabled and cancelable, because the choice is made in the materialChoice
			// list placed inside it.
			upgradeConfirm.submitEnabled = false;
			upgradeConfirm.cancelable = true;
			materialChoice = new SelectionList(null,null);
			materialChoice.addListener(this);
			materialChoice.wrap=false;
            materialChoice.setCursor(-1);
			upgradeDialog = new ChoiceWindow(2);
			upgradeDialog.setAlpha(255);
			upgradeDialog.setRenderer(border);
			upgradeDialog.addListener(this);
			// Input-locked with no listener: drawFrame rewrites it with dots and hides it when the
			// enhance request has settled.
			progressText = new ChoiceWindow(0);
			progressText.setAlpha(255);
			progressText.setRenderer(border);
			progressText.inputLocked = true;
			// Shows both the failure text from drawFrame and the success text from enhanceButton's
			// code 12; its close handler branches on enhanceSuccess and mode.
			failDialog = new ChoiceWindow(0);
			failDialog.setAlpha(255);
			failDialog.setRenderer(border);
			failDialog.addListener(this);
			failNote = new ChoiceWindow(0);
			failNote.setAlpha(255);
			failNote.setRenderer(border);
			failNote.addListener(this);
			resultDialog = new ChoiceWindow(0);
			resultDialog.setAlpha(255);
			resultDialog.setRenderer(border);
			resultDialog.addListener(this);
			enhanceButton = new ModelViewPanel(buttons[2]);
			enhanceButton.addListener(this);
			addChild(enhanceButton);
		}
		// Built for every type; release disposes it.
		messageBox = new ChoiceWindow(0);
		messageBox.setAlpha(255);
		messageBox.setRenderer(border);
	}

	/**
	 * Wraps the target's options text to 216 scaled pixels for the description panel; a null
	 * argument clears description.
	 */
	private void loadDescription(ItemSlot3 ItemSlot3)
	{
		if (ItemSlot3 != null)
		{
			description = Dimens.wrapText(ItemSlot3.options, Dimens.scaleX(216), true);
		} else
			description = null;
	}

	/**
	 * Loads glow recipes for source into glowData, from glow.csv when category is kindA, else
	 * glow_armor.csv. With totalReady false it serves only the count check in refreshItemList;
	 * with true, glowPending makes drawFrame poll flush and build the recipe list. A failed load
	 * is printed and leaves glowPending unchanged.
	 */
	private void loadGlowData(ItemDef source, boolean totalReady)
	{
		String path;
		if (category == KindTable.kindA)
		{
			path = "item/glow.csv";
		} else
		{
			path = "item/glow_armor.csv";
		}
		try
		{
			glowData.load(FileSource.getInstance(), path, source.id, totalReady);
			glowPending = totalReady;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds the main list from the container, marks rows the current flow cannot use in red,
	 * and puts back the previous cursor.
	 */
	final void refreshItemList()
	{
		int i = 0;
		int idx = itemList.getCursorIndex();
        itemList.clearItems();
		ItemBag bag = Game2.instance.container;
		for (i = 0; i < bag.size(); i++)
		{
			ItemStack item1 = bag.getItem(i);
			// Keeps only kind 1 items of this screen's category that can be equipped under the
			// current settings; type 3 also drops stacks whose getOrder() is 0.
			if (KindTable.kindOf(item1.def) != 1 || ((EquipItem) item1.def).type != category || !ItemSlots.canEquip((EquipItem) item1.def, GameSettings.instance)||(type==3&&item1.getOrder()==0))
			{
				continue;
			}
            ItemSlot slot = new ItemSlot(item1, itemWidth, Dimens.scaleX(14));
			slot.showPrimary = false;
			slot.showCount = false;
			itemList.add(slot);
			if (type == 2)
			{
				// This local shadows the field but equals it, thanks to the filter above.
				int category = ((EquipItem) item1.def).type;
				int max = ((EquipItem) item1.def).getMaxLevel();
				// rank-up needs a fully enhanced item
				if ((category != KindTable.kindA || item1.extra < max) && (category == KindTable.kindA || item1.extra < 3)||item1.version>=ConfigHolder.maxLevel)
				{
					// For kindA the test reduces to extra below getMaxLevel(), for other kinds to
					// extra below 3, so another kind at extra 2 stays red; version at or above
					// ConfigHolder.maxLevel also disables the row.
					slot.usable = false;
					slot.disabledColor = Display2.RED;
				}
			} else if (type == 1)
			{
				// Each item's recipes are loaded with totalReady false only to count them; an item
				// without recipes is red.
				loadGlowData(item1.def,false);
				if (glowData.count <= 0)
				{
					slot.usable = false;
					slot.disabledColor = Display2.RED;
				}
			} else if (type != 3)
			{
				int category = ((EquipItem) item1.def).type;
				int max = ((EquipItem) item1.def).getMaxLevel();
				// Enhance disables the opposite case: kindA at or above its max level, other kinds
				// at extra 3 or more.
				if ((category == KindTable.kindA && item1.extra >= max) || category != KindTable.kindA
						&& item1.extra >= 3)
				{
					slot.usable = false;
					slot.disabledColor = Display2.RED;
				}
			}
		}
        int count = itemList.getItemCount();
		// A previous index past the new end moves to the last row (5 with 3 rows becomes 2); no
		// previous cursor starts at 0; an empty list with a previous index gets -1.
		if (idx >= 0)
		{
			if (idx >= count)
			{
                idx = count - 1;
			}
		} else
		{
			idx = 0;
		}
        itemList.setCursor(idx);
	}

	/**
	 * Lists ItemUtil2.findMatches(selectedItem), so selectedItem must be set first; the cursor is
	 * clamped as in refreshItemList but left alone when there was none.
	 */
	private void refreshUpgradeList()
	{
        int index = upgradeList.getCursorIndex();
        upgradeList.clearItems();
        ItemStack[] dummySlots = ItemUtil2.findMatches(selectedItem);
		for (int i = 0; i < dummySlots.length; i++)
		{
            ItemSlot SlotFrame = new ItemSlot(dummySlots[i], listWidth, Dimens.scaleX(14));
			SlotFrame.showPrimary = false;
            upgradeList.add(SlotFrame);
		}
		
		if (index >= 0)
		{
            if (index >= upgradeList.getItemCount())
			{
                index = upgradeList.getItemCount() - 1;
			}
            upgradeList.setCursor(index);
		}
	}

	/**
	 * Fills upgradeDialog with the final confirmation: target name, cost for selectedIndex,
	 * optional material and a message, all read from fields set by the earlier steps.
	 */
	private void showResultDialog()
	{
        TextLabel a = new TextLabel("\u30fb" + targetItem.def.name, Dimens.scaleX(192), Dimens.scaleX(12));
		TextLabel b = null;
		if (selectedMaterial != null)
		{
            b = new TextLabel("\u30fb" + selectedMaterial.name, Dimens.scaleX(192), Dimens.scaleX(12));
		}
		TextLabel c = null;
		int score = ItemUtil2.computeScore(selectedItem, targetItem, selectedIndex);
		TextLabel d = null;
		// Mode 0 shows the plain cost and texts[6]; mode 1 fills template texts[14] with the
		// target name in place of "XX" and prefixes the cost with texts[4][4].
		if (mode == 0)
		{
            d = new TextLabel("\u30fb" + score + texts[4][3], Dimens.scaleX(192), Dimens.scaleX(12));
            c = new TextLabel(texts[6]);
		} else if (mode == 1)
		{
			String[]temp=ArrayUtil.fillTemplate(texts[14], new String[]
					{ "XX", targetItem.def.name });
            c = new TextLabel(temp);
            d = new TextLabel("\u30fb" + texts[4][4] + "\u3000" + score + texts[4][3], Dimens.scaleX(192), Dimens.scaleX(12));
		}
		// Row order: target, cost, material (null when none), divider, message, divider.
		Object[] objarray_7 = new Object[]
		{ a, d, b, separator, c, separator };
		int[] ints = new int[]
		{ Dimens.scaleX(2), Dimens.scaleX(2), Dimens.scaleX(2), Dimens.scaleX(2) };
		LinearLayout2 e = new LinearLayout2(objarray_7, ints, 1, 1);
		upgradeDialog.setContentWindow(e);
		upgradeDialog.setListener(this);
	}
	/**
	 * True when the container holds at least one item with id 17020, the same stack the use
	 * confirmation consumes.
	 */
	private boolean hasRequiredItem()
	{
		return Game2.instance.container.countById(17020)>0;
	}
	
	/**
	 * Leaving stage 1 joins the load thread before the new stage is stored, and entering stage 1
	 * starts a new load; no other stage has enter or leave work.
	 */
	protected void setStage(int n)
	{
		switch (stage)
		{
		case 1:
			waitForLoading();
			break;
		}
		stage = n;
		switch (stage)
		{
		case 1:
			startLoading();
			break;
		}
	}
	/**
	 * Value codes are compared per source, so a number can mean different things on different
	 * panels: 11 starts a request on enhanceButton but marks craft choosing on craftPanel.
	 */
	@Override
	public void onChange(Component panel, int value, int value2)
	{
		if (panel == itemList)
		{
			if (value == 4)// 対面に戻る
			{
				hide();
				Display3.getInstance().setMessage(1, "");
				if(needsRefresh)BattleUtils.recalcStats(GameSettings.instance);
			} else if (value == 1)// アイテムを選択
			{
				// Only usable rows start a flow; the others get the unusable message in the else
				// branch.
				if ((((ItemSlot) itemList.getCursorItem()).usable))
				{
					if (type == 2)
					{
						int price = 0;
						try
						{
							// If the price lookup throws, an error naming the item id is shown and
							// the price stays 0.
							price = ItemUtil2.getCount(selectedItem);
						}catch (Exception e){ErrorReporter.show(" No Mst :"+selectedItem.def.id);}
                        TextLabel h = new TextLabel(texts[4][0], Dimens.scaleX(30), Dimens.scaleX(12));
						h.align = 4;
						int point = Game2.instance.getPoints();
                        TextLabel h2 = new TextLabel(texts[4][1], Dimens.scaleX(36), Dimens.scaleX(12));
                        TextLabel h3 = new TextLabel(String.valueOf(point), Dimens.scaleX(54), Dimens.scaleX(12));
						h3.align = 4;
                        LinearLayout2 ll = new LinearLayout2(new Object[]
						{ h2, h3, h }, null);
                        int lent = 3;
                        // A single price row, red when owned points fall below the price, plus a
                        // footer with the points owned; quantityList is laid out for three rows.
                        LinearLayout2[] lls = new LinearLayout2[1];
						for (int i = 0; i < lls.length; i++)
						{
                            TextLabel optCount = new TextLabel(String.valueOf(price), Dimens.scaleX(48), Dimens.scaleX(12));
							optCount.align = 4;
							if (point < price)
							{
								optCount.setTextColor(-3205597);
							}
                            TextLabel txt = new TextLabel(texts[4][2], Dimens.scaleX(42), Dimens.scaleX(12));
							lls[i] = new LinearLayout2(new Object[]
							{ txt, optCount, h }, null);
						}
                        quantityList.setItems(lls);
                        quantityList.layoutForCount(lent);
                        quantityList.activate();
						Object[] objarray_4 = new Object[]
						{ new TextLabel(texts[20]), separator, quantityList, separator, ll };
						int[] ints = new int[]
						{ Dimens.scaleX(2), Dimens.scaleX(2), Dimens.scaleX(2), Dimens.scaleX(2) };
						LinearLayout2 e = new LinearLayout2(objarray_4, ints, 1, 1);
                        rankupConfirm.setContentWindow(e);
                        rankupConfirm.setListener(this);
					} else if (type == 1)
					{
						// Reloads recipes with totalReady true and shows a locked loading dialog;
						// drawFrame closes it and fills materialList once flush reports the data
						// ready.
						loadGlowData(selectedItem.def,true);
						popupDialog = UiBuilder.newDialog(0, 0,
							texts[0][4], this, null);
						popupDialog.inputLocked=true;
						popupDialog.animated=true;
						popupDialog.setDimBackground(true);
					} else if (type == 3)
					{
						if (selectedItem != null)
						{
							if(hasRequiredItem())
							{
	                            // Copies texts[28] before prefixing the item name so the shared
	                            // text table stays unchanged for later uses.
	                            String[] txts = new String[texts[28].length];
	                            System.arraycopy(texts[28], 0, txts, 0, txts.length);
	                            txts[0] = selectedItem.def.name + txts[0];
		                        TextLabel txtLabel = new TextLabel(txts);
	                            TextLabel costLabel = new TextLabel(texts[29]);
	                            costLabel.setSolidColor(Display2.RED);
	                            TextLabel cautionLabel = new TextLabel(texts[30]);
								Object[] objarray_4 = new Object[]
								{ txtLabel, costLabel, separator, cautionLabel, separator };
								int[] ints = new int[]
								{ Dimens.scaleX(2), Dimens.scaleX(2), Dimens.scaleX(2), Dimens.scaleX(2), Dimens.scaleX(2) };
								LinearLayout2 e = new LinearLayout2(objarray_4, ints, 1, 1);
	                            useItemDialog.setContentWindow(e);
	                            useItemDialog.setListener(this);
							} else
							{
	                            messageBox.setLines(texts[32]);
	                            messageBox.setListener(this);
							}
						}
					} else
					{
						// Candidates are listed first; with at least one, the header shows the
						// chosen item, upgradeList takes input and panels 3 and 4 hide until a
						// code 6 event; with none, texts[2] explains.
						refreshUpgradeList();
						if (upgradeList.getItemCount() > 0)
						{
                            ItemSlot SlotFrame = new ItemSlot(selectedItem, Dimens.scaleX(120), Dimens.scaleX(12));
							SlotFrame.active3 = false;
							SlotFrame.showCount = false;
							SlotFrame.showPrimary = false;
							LinearLayout2 k = new LinearLayout2(new Object[]
							{ texts[0][5], SlotFrame, }, null);
							((EquipFrame) renderer).attach(k, Dimens.scaleX(12));
                            upgradeList.activate();
							itemPanel.panelVisible[3] = false;
							itemPanel.panelVisible[4] = false;
                            messageBox.setLines(texts[1]);
                            messageBox.setListener(this);
						} else
						{
                            messageBox.setLines(texts[2]);
                            messageBox.setListener(this);
						}
					}
					Display3.getInstance().setMessage(1, "");
				} else
				{
					if(type==2)
					{
						// The title goes between two fragments, from row 19 for rank-up and row 3
						// otherwise.
						String wrd1=texts[19][0];
						String wrd2=texts[19][1];
	                    messageBox.setLines(new String[]
	                    { wrd1+title+wrd2 });
					}else
					{
	                    messageBox.setLines(new String[]
	                    { texts[3][0] + title + texts[3][1]});
					}
                    messageBox.setListener(this);
				}
			} else if (value == 2 || value == 6)// 選択変更
			{
				// Cursor events keep selectedItem in step with the list for every confirm branch
				// above; no row clears it and resets the panel.
				ItemSlot k = (ItemSlot) itemList.getCursorItem();
				if(k!=null)
				{
					selectedItem = k.getItem();
					itemPanel.bindProfile(selectedItem, placeholderInfo);
				}else
				{
					selectedItem = null;
					itemPanel.reset();
				}
				if(value==6)
				{
					itemPanel.panelVisible[3]=true;
					itemPanel.panelVisible[4]=true;
					viewState=idleState;
					((EquipFrame)renderer).attach(header, Dimens.scaleX(12));
					if(selectedItem!=null&&((EquipItem)selectedItem.def).type==KindTable.kindA)
					{
						Display3.getInstance().setMessage(1,texts[0][6]);
					}else
					{
						Display3.getInstance().setMessage(1,"");
					}
					// The warning notice appears on the first code 6 event only, guarded by
					// messageShown.
					if(type==3&&!messageShown)
					{
                        TextLabel core = new TextLabel(texts[26]);
                        TextLabel caution = new TextLabel(texts[27]);
						caution.setSolidColor(Display2.RED);
						Object[] objarray_4 = new Object[]
						{ core, caution };
						int[] ints = new int[]
						{ Dimens.scaleX(2), Dimens.scaleX(2) };
						LinearLayout2 e = new LinearLayout2(objarray_4, ints, 1, 1);
	                    notice.setContentWindow(e);
	                    notice.setListener(this);
	                    messageShown=true;
					}
				}
			} else if (value == 9)//メッセージ
			{
				// One message dialog at a time, created lazily below the panel; its code 5
				// disposes and nulls it so the next request builds a new one, and a null result
				// shows nothing.
				if (messageDialog == null)
				{
					messageDialog = UiBuilder.buildMessageDialog(selectedItem);
					if (messageDialog != null)
					{
						messageDialog.addListener(this);
						messageDialog.posY = marginLeft+Dimens.scaleX(180);
						messageDialog.setListener(this);
					}
				}
			}
		} else if (panel == messageDialog)
		{
			if (value == 5)
			{
				messageDialog.dispose();
				messageDialog = null;
			} else if (value == 9)
			{
				messageDialog.hide();
			}
		} else if (panel == materialList)
		{
			if (value == 1)// 決定
			{
                // Confirming a recipe opens craftPanel with the item, selectedEquip and the row
                // index; a cursor move stores the row's payload as selectedEquip and previews it.
                craftPanel.open(selectedItem, selectedEquip, materialList.getIndex());
				craftPanel.show();
			} else if (value == 2)
			{
				selectedEquip = (EquipItem) ((LabelWindow) materialList.getCursorItem()).payload;
				itemPanel.setMapData(selectedEquip);
				itemPanel.loadSlots(selectedItem);
			}
		} else if (panel == craftPanel)
		{
			if (value == 7)// 製作確定
			{
				// Crafting done: calls ItemUtil.discardSlot for this category on bankA, restores
				// input and the main list, clears materialList, rebuilds the list and flags stats
				// for recalculation on exit.
				ItemUtil.discardSlot(category, Game2.instance.bankA);
                inputEnabled = true;
				itemList.active = true;
				materialList.reset();
				refreshItemList();
				needsRefresh=true;
			} else if (value == 11)//製作選択
			{
				inputEnabled = false;
				itemList.active = false;
			} else if (value == 4)//戻る
			{
                inputEnabled = true;
				itemList.active = true;
			}
		} else if (panel == upgradeList)
		{
			if (value == 1)
			{
                if (upgradeList.getCursorIndex() >= 0)
				{
                    TextLabel h = new TextLabel(texts[4][0], Dimens.scaleX(30), Dimens.scaleX(12));
					h.align = 4;
                    TextLabel h2 = new TextLabel(texts[4][1], Dimens.scaleX(36), Dimens.scaleX(12));
					int point;
                    point = Game2.instance.getPoints();

                    TextLabel h3 = new TextLabel(String.valueOf(point), Dimens.scaleX(54), Dimens.scaleX(12));
					h3.align = 4;
                    LinearLayout2 ll = new LinearLayout2(new Object[]
					{ h2, h3, h }, null);
					// Three tiers, indexes 0 to 2, each priced by computeScore(selectedItem,
					// targetItem, i); a tier above the points owned is drawn red, and
					// affordability is checked again when a tier is chosen.
					LinearLayout2[] lls = new LinearLayout2[3];
					for (int i = 0; i < lls.length; i++)
					{
						int order = ItemUtil2.computeScore(selectedItem, targetItem, i);
                        TextLabel optCount = new TextLabel(String.valueOf(order), Dimens.scaleX(48), Dimens.scaleX(12));
						optCount.align = 4;
						
						if (point < order)
						{
							optCount.setTextColor(-3205597);
						}
                        TextLabel txt = new TextLabel(texts[4][2], Dimens.scaleX(42), Dimens.scaleX(12));
						lls[i] = new LinearLayout2(new Object[]
						{ txt, optCount, h }, null);
					}
                    materialChoice.setItems(lls);
                    materialChoice.layoutForCount(lls.length);
                    materialChoice.activate();
					Object[] objarray_5 = new Object[]
					{ new TextLabel(texts[5]), separator, materialChoice, separator, ll };
					int[] ints = new int[]
					{ Dimens.scaleX(2), Dimens.scaleX(2), Dimens.scaleX(2), Dimens.scaleX(2) };
					LinearLayout2 e = new LinearLayout2(objarray_5, ints, 1, 1);
					e.enabled = true;
                    upgradeConfirm.setContentWindow(e);
                    upgradeConfirm.setListener(this);
				}
			} else if (value == 2 || value == 6)
			{
                if (upgradeList.getCursorIndex() >= 0)
				{
					// The row under the cursor becomes targetItem, and drawFrame starts drawing
					// its description.
					targetItem = ((ItemSlot) upgradeList.getCursorItem()).getItem();
					loadDescription((ItemSlot3) targetItem.def);
					viewState = busyState;
				}
			}
		} else if (panel == materialChoice)
		{
			if (value == 1)
			{
                // When affordable, owned materials from the kind's id list are offered; one is
                // usable only when its seq entry exceeds selectedItem.extra, so seq 3 works at
                // extra 2 but is red at extra 3. With none owned, the final confirmation opens at
                // once.
                selectedIndex = materialChoice.getIndex();
                int point = ItemUtil2.computeScore(selectedItem, targetItem, selectedIndex);
				if (Game2.instance.getPoints() >= point)
				{
					int[] ids;
					int[] seq;
					if (((EquipItem) selectedItem.def).type == KindTable.kindA)
					{
						ids = ItemUtil2.ids2;
						seq = ItemUtil2.seq9;
					} else
					{
						ids = ItemUtil2.ids3;
						seq = ItemUtil2.seq3;
					}
					Vector slotList = new Vector();
					for (int j = 0; j < ids.length; j++)
					{
						int co = Game2.instance.container.countById(ids[j]);
						if (co > 0)
						{
							ItemDef item = Game2.instance.container
                                    .findById(ids[j]).def;
                            ItemSlot opt = new ItemSlot(item, Display2.defaultFont.getHeight() * 11,
									Display2.defaultFont.getHeight(), co);
							opt.usable = seq[j] > selectedItem.extra;
							opt.active3 = false;
							opt.disabledColor = Display2.RED;
							slotList.addElement(opt);
						}
					}
					if (slotList.size() > 0)
					{
						Object[] items = new Object[slotList.size() + 1];
                        items[0] = new TextLabel(texts[11][0],
								Display2.defaultFont.getHeight() * 11, Display2.defaultFont.getHeight());
						for (int i = 0; i < slotList.size(); i++)
						{
							items[i + 1] = slotList.elementAt(i);
						}
                        // A new rankList replaces the old one on each tier choice; row 0 is a text
                        // entry that means no material.
                        rankList = new SelectionList(items, 6, Display2.session, null, null);
						rankList.tooltip = new ListStyle(38, 2);
						rankList.tooltip.init();
						rankList.wrap = false;
                        rankList.setCursor(-1);
						rankList.setTitleX((Display3.getWidth() - Display2.panelWidth) / 2);
						rankList.addListener(this);
						rankList.activate();

                        TextLabel h = new TextLabel(texts[10]);
						h.align = 96;
                        Object[] oarray_5 = new Object[]
						{ h, rankList };
						LinearLayout2 e = new LinearLayout2(oarray_5, new int[]
						{ Dimens.scaleX(8) }, 1, 1);
						e.enabled = true;
						
                        confirmDialog = UiBuilder.newDialog(0, 0, e, this, this);
                        confirmDialog.submitEnabled = false;
                        confirmDialog.cancelable = true;
						
					} else
					{
						selectedMaterial = null;
						showResultDialog();
					}
				} else
				{
                    messageBox.setText(texts[7][0]);
                    messageBox.setListener(this);
				}

			}
		} else if (panel == rankList)
		{
			if (value == 1)// 決定
			{
				// Row 0 goes on without a material; other rows must be usable and then ask to
				// confirm the material by name. On a Japanese locale an extra "XX" is put in front
				// so the name is substituted there too, and the text splits at "<br>" into two
				// lines.
				if (rankList.getIndex() == 0)
				{
					selectedMaterial = null;
					showResultDialog();
				} else
				{
					ItemSlot opt = (ItemSlot) rankList.getValue();
					if (opt.usable)
					{
						selectedMaterial = opt.getSource();
						String py="";
						if(Dimens.isJapaneseLocale()==true)
						{
							py="XX";
						}
						String[]wrds=Dimens.splitString(ArrayUtil.replaceAll(py+texts[12][0]+ "<br>" + texts[12][1], "XX", selectedMaterial.name),"<br>");
                        rankDialog = UiBuilder.newDialog(2, 0, new String[]
						{ wrds[0], wrds[1] }, this, this);
					}
				}
			} else if (value == 2)
			{
				// The tooltip shows the hovered material's options, blank on row 0.
				if (rankList.getCursorIndex() == 0)
				{
					rankList.setTooltip("");
				} else
				{
					String desc = ((ItemSlot) rankList.getCursorItem()).getSource().options;
					rankList.setTooltip(desc);
				}
			}
		} else if (panel == rankDialog)
		{
			if (value == 1)
			{
				// Index 0 continues to the final confirmation; other indexes leave the flow where
				// it is.
				if (rankDialog.getIndex() == 0)
				{
					showResultDialog();
				}
			}
		} else if (panel == upgradeDialog)// ランクアップ見積もり
		{
			if (value == 1)
			{
				// Snapshots the owned target count, points and tier cost for showEnhanceStatus,
				// prepares enhanceButton for the next level, shows the wait text and closes
				// earlier dialogs; the request itself is built when enhanceButton reports code 11.
				if (upgradeDialog.getIndex() == 0)
				{
					ownedBefore = Game2.instance.container.countById(targetItem.def.id);
					moneyBefore = Game2.instance.getPoints();
					enhanceCost = ItemUtil2.computeScore(selectedItem, targetItem, selectedIndex);
					enhanceButton.init((EquipItem) selectedItem.def, selectedItem.extra + 1, null, true, selectedItem);
					enhanceButton.debugDraw = false;
					enhanceButton.reset();
					progressText.setText(texts[8][0]);
					progressText.posY = marginLeft+Dimens.scaleX(128);
					progressText.fixedSize = true;
					progressText.setText(texts[8][1]);
					progressText.setListener(this);
					if (confirmDialog != null)
					{
						confirmDialog.hide();
					}
					upgradeConfirm.hide();
				}
			}
		} else if (panel == enhanceButton)
		{
			if (value == 11)// ランクアップ 終始
			{
				ItemStack opt = null;
                // The material stack is looked up by definition at send time and stays null when
                // none was chosen.
                if (selectedMaterial != null) opt = Game2.instance.container.findByDef(selectedMaterial);

				enhanceTask = BattleUtils.buildTradeAction(selectedItem,
						targetItem, selectedIndex, opt, hardMode, mode == 1);
				// Put away as its own cancel does, so the next item's choice opens it again.
				upgradeList.deactivate();
				// Counter reset and startTime taken together so drawFrame can see a later send;
				// elapsed restarts so the wait shows at least a second.
				TuusinManager.instance.reset();
				startTime = TuusinManager.instance.sendCount;
				timing = true;
				elapsed = 0;
				refreshItemList();
			} else if (value == 12)//ランクアップ完了
			{
				// Only a success shows the result text, plays the sound, rebinds the panel and
				// refreshes; after a failure drawFrame already showed failDialog.
				if (enhanceSuccess)
				{
					failDialog.setText(texts[9][0]);
					failDialog.posY = marginLeft+Dimens.scaleX(128);
					failDialog.setListener(this);
                    Sound.instance.play("se_itembuy");
					itemPanel.bindProfile(selectedItem, null);
					needsRefresh=true;
					refreshItemList();
				}
			}
		} else if (panel == failDialog)
		{
			if (value == 5)// ランクアップ見積もりの確認
			{
				// Mode 0: success closes the button, failure adds a note saying whether another
				// try is possible (canRetry is false when the result was 2). Mode 1: the summary
				// from showEnhanceStatus.
				if (this.mode != 1)
				{
					if (enhanceSuccess)
					{
						enhanceButton.hide();
					} else
					{
						String enhanceMsg = canRetry ? texts[9][1]
								: texts[9][2];
                        failNote.setText(enhanceMsg);
                        failNote.posY = marginLeft+Dimens.scaleX(128);
                        failNote.setListener(this);
					}
				} else
				{
					showEnhanceStatus();
				}
			}
		} else if (panel == resultDialog)
		{
			if (value == 5)// 複数ランク上げ結果
			{
				enhanceButton.hide();
			}
		} else if (panel == failNote)
		{
			if (value == 5)// ランクアップ見送り確認
			{
				enhanceButton.hide();
			}
		} else if (panel == rankupMessage)
		{
		} else if (panel == rankupConfirm)
		{
			if (value == 1)
			{
				if (rankupConfirm.getIndex() == 0)
				{
                    // Price is checked again against points: when affordable, rankupButton is
                    // prepared for the next level and the wait text shown, otherwise the shortage
                    // message; quantityList hides either way.
                    int price=0;
					try
					{
						price = ItemUtil2.getCount(selectedItem);
					}catch (Exception e){e.printStackTrace();}
                    if (Game2.instance.getPoints() >= price)
                    {
                        rankupButton.init((EquipItem) selectedItem.def, selectedItem.extra + 1,
                                selectedItem.getLabel(), true, null);
                        rankupButton.debugDraw = false;
                        rankupButton.reset();
                        rankupWait.setText(texts[17][0]);
                        rankupWait.posY = marginLeft+Dimens.scaleX(128);
                        rankupWait.fixedSize = true;
                        rankupWait.setText(texts[17][1]);
                        rankupWait.setListener(this);
                    } else
                    {
                        messageBox.setText(texts[7][0]);
                        messageBox.setListener(this);
                    }
					quantityList.hide();
				}
			}
		} else if (panel == rankupButton)
		{
			if (value == 11)
			{
				try
				{
					// A failure here is reported and the flow still proceeds to the wait, which
					// drawFrame ends after a second and a moved send counter.
					BattleUtils.consumeItem(selectedItem);
				}catch (Exception e){ErrorReporter.show("No RankupMast");e.printStackTrace();}
				TuusinManager.instance.reset();
				startTime = TuusinManager.instance.sendCount;
				rankingUp = true;
				rankupElapsed = 0;
				rankupButton.startAnimation();
				refreshItemList();
			} else if (value == 12)
			{
				// Completion: message below the panel, sound, panel rebound, stats flagged and the
				// list rebuilt.
				rankupDone.setText(texts[18][0]);
				rankupDone.posY = marginLeft+Dimens.scaleX(128);
				rankupDone.setListener(this);
				Sound.instance.play("se_itembuy");
				itemPanel.bindProfile(selectedItem, null);
				needsRefresh=true;
				refreshItemList();
			}
		} else if (panel == rankupDone)
		{
			if (value == 5)
			{
				rankupButton.hide();
			}
        } else if (panel== useItemDialog&&value == 1)
        {
            if (useItemDialog.getIndex() == 0)
            {
				// Records a command with the target uid and the item stack, keeps the target in
				// utils so drawFrame can name it, removes one item from the bank at once, and
				// shows a locked loading dialog until craftTask finishes.
				ItemStack slot = Game2.instance.container.getById(17020);
				ItemStack target=selectedItem;
				craftTask =CommandBuffer.instance.recordLongAndRef(target.uid,slot);
				craftTask.utils = new Object[]{target};
                Game2.instance.removeFromBank(slot,1);
				craftPending=true;
                popupDialog = UiBuilder.newDialog(0, 0,
                        texts[0][4], this, null);
                popupDialog.inputLocked = true;
                popupDialog.animated = true;
			}
		}
	}

	@Override
	public void onShow()
	{
		super.onShow();
		// Placed by its menu, the screen takes the input from the menu's list.
		activate();
		// needsRefresh starts false for each showing; stage 1 opens the loading dialog and starts
		// the load thread.
		needsRefresh=false;
        setStage(1);
	}

	@Override
	protected void drawFrame(Graphics gr)
	{
		if (glowPending)
		{
			// Polled each frame while pending; when flush reports ready, the loading dialog closes
			// and materialList is rebuilt with rows 18 scaled pixels apart, those that
			// glowData.canUse rejects for selectedItem red and unavailable.
			if (glowData.flush())
			{
				glowPending = false;
				if (popupDialog != null)
				{
					popupDialog.hide();
				}
                materialList.clearItems();
				for (int i = 0; i < glowData.count; i++)
				{
					ItemDef item = glowData.getItem(i);
                    LabelWindow menuItem = new LabelWindow(null, item.name, null, popupWidth + Dimens.scaleX(7));
					menuItem.payload = item;
					menuItem.setRenderer(effectList);
					menuItem.marginRight = Dimens.scaleX(8);
					menuItem.posY = Dimens.scaleX(i * (11+7));
					menuItem.focused = true;
					if (!glowData.canUse(i, selectedItem))
					{
						menuItem.available = false;
						menuItem.setDisabledColor(Display2.RED);
					}
                    materialList.add(menuItem);
				}
				materialList.layoutForCount(5);
                materialList.activate();

			}
		}
		if (type == 0)
		{
			if (timing)
			{
				// Waits for three things: the task finished, the send counter past startTime, and
				// at least 1000 ms of frame time. Result 0 is success, 2 a failure without retry,
				// any other value a failure with retry; success runs the button animation, whose
				// code 12 shows the result.
				if (enhanceTask.isFinished()
						&& TuusinManager.instance.sendCount > startTime
						&& elapsed >= 1000)
				{
					int result = enhanceTask.getResult();
					enhanceSuccess = result == 0;
					canRetry = result != 2;
					progressText.hide();
					timing = false;
					if (enhanceSuccess)
					{
						enhanceButton.startAnimation();
					} else
					{
						failDialog.setText(texts[0][2]);
						failDialog.posY = marginLeft+Dimens.scaleX(128);
						failDialog.setListener(this);
						enhanceButton.debugDraw = true;
						Sound.instance.play("se_runaway");
					}
				} else
				{
                    // elapsed grows by frameMs each frame, so (elapsed / frameMs / 5) % 6 steps
                    // every five frames through 0 to 5, giving that many dots padded with spaces
                    // to six; after 35 frames it is 7 % 6 = 1, one dot and five spaces.
                    elapsed += GameLoop.frameMs;
                    String twr = texts[0][3];
					for (int i = 0; i < 6; i++)
					{
						if (i < (elapsed / GameLoop.frameMs / 5) % 6)
						{
                            twr += ".";
						} else
						{
                            twr += " ";
						}
					}
                    progressText.setText(twr);
				}
			}
		}
		if (type == 2)
		{
			if (rankingUp)
			{
				// Ends after 1000 ms and a send counter past startTime; there is no task result
				// here, and the completion text comes from rankupButton's code 12.
				if (rankupElapsed >= 1000
						&& TuusinManager.instance.sendCount > startTime)
				{
                    rankupWait.hide();
					rankingUp = false;
				} else
				{
					rankupElapsed += GameLoop.frameMs;
                    String twr = texts[0][3];
					for (int i = 0; i < 6; i++)
					{
						if (i < (rankupElapsed / GameLoop.frameMs / 5) % 6)
						{
                            twr += ".";
						} else
						{
                            twr += " ";
						}
					}
                    rankupWait.setText(twr);
				}
			}
		}
		if(type==3)
		{
			if(craftPending)
			{
				// On completion the loading dialog closes, a copy of texts[31] with the target's
				// name in front is shown, and the list is rebuilt from the container.
				if(craftTask.isFinished())
				{
					if (popupDialog != null)
					{
						popupDialog.hide();
					}
					craftPending=false;
					ItemStack target=(ItemStack)craftTask.utils[0];
					String[] txts = new String[texts[31].length];
					System.arraycopy(texts[31], 0, txts, 0, txts.length);
					txts[0] = target.def.name + txts[0];
					messageBox.setLines(txts);
					messageBox.setListener(this);
					refreshItemList();
				}
			}
		}
		
		// The adjusted alpha goes to every icon, the shared button base and the screen so they
		// fade together.
		int alpha=adjustAlpha(255);
		for(int i=0;i<buttons.length;i++)
		{
			buttons[i].setAlpha(alpha);
		}
		UiImages.buttonBase.setAlpha(alpha);
		setAlpha(alpha);
		
		renderer.paint(this, gr);
		// itemPanel is drawn only while input is enabled, so it is absent during loading and craft
		// choosing.
		if (inputEnabled)
		{
			itemPanel.draw(gr,alpha);
		}
		if (viewState == busyState)
		{
			BurstRenderer.drawTitledPanel(0, description, -1, Display2.panelX+Dimens.scaleX(2), marginLeft+Dimens.scaleX(162), tabButtons, gr,alpha);
		}
		gr.setOrigin(0, 0);
	}

    @Override
    protected void onBack()
    {
        // In stage 1 it tries to finish loading; other stages ignore it.
        switch (stage)
        {
        case 1:
            finishLoading();
            break;
        }
    }
	
	
	/**
	 * Example: 5000 points before and 3800 now with enhanceCost 400 give spent 1200 and count 3;
	 * used is the owned target count before minus now. Fills "XX" in the first three lines of
	 * texts[15] on success or texts[16] otherwise.
	 */
	public void showEnhanceStatus()
	{
		String[] result;
		if (enhanceSuccess)
		{
			result = texts[15];
		} else
		{
			result = texts[16];
		}
		int spent = moneyBefore - Game2.instance.getPoints();
		int used = ownedBefore
				- Game2.instance.container.countById(targetItem.def.id);
		int count = spent / enhanceCost;
		String[] bawr = new String[result.length];
		bawr[0] = ArrayUtil.replaceAll(result[0], "XX", count);
		bawr[1] = ArrayUtil.replaceAll(result[1], "XX", used);
		bawr[2] = ArrayUtil.replaceAll(result[2], "XX", spent);
		resultDialog.setLines(bawr);
		resultDialog.setY(marginLeft+Dimens.scaleX(128));
		resultDialog.setListener(this);
	}
	
	//loading routines
	
	protected void startLoading()
	{
		// Rank-up uses texts[0][5] as the loading text, other types texts[0][4]; the dialog is
		// locked and animated, and input stays off until finishLoading.
		if (type != 2)
		{
            popupDialog = UiBuilder.newDialog(0, 0, texts[0][4], this,
					null);
		}else
		{
            popupDialog = UiBuilder.newDialog(0, 0, texts[0][5], this,
					null);
		}
		popupDialog.inputLocked=true;
		popupDialog.animated=true;
		inputEnabled=false;
		loadThread = new Thread(new LoadTask(this));
		loadThread.start();
	}
	@Override
	public void release()
	{
		super.release();
		// effectList is prepared before the reference is dropped, and messageBox is disposed and
		// nulled.
		effectList.prepare();
		effectList = null;
		messageBox.dispose();
		messageBox = null;
	}	
	protected void finishLoading()
	{
		// Acts only once the loading dialog is no longer active; then the list takes input again
		// and stage 0 is entered, whose leave step joins the load thread. While the dialog is
		// still active the call does nothing and must come again.
		if (!popupDialog.active)
		{
            itemList.activate();
            inputEnabled = true;
            setStage(0);
		}
	}
	protected void waitForLoading()
	{
		try
		{
			// Any exception from join is ignored; the reference is then cleared, so the next
			// startLoading creates a new thread.
			loadThread.join();
		} catch (Exception ex)
		{
		}
		loadThread=null;
	}

}
