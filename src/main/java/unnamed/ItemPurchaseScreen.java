/*
 * Runs the purchase of one shop entry while the inherited panel shows the item's model. open reads
 * the entry's price, required items and owned counts and builds an info window. Confirm opens that
 * window, and onChange then walks a chain of optional dialogs: an item list of each kind, a
 * confirmation, and fallback dialogs when nothing is offered. The chain ends by setting
 * purchaseRequested. update then sends the action once the model is ready and starts the base
 * effect; when the effect ends it shows a result message, which draw unlocks once the action
 * completes. Closing that message shows a notice if result values 1 or 2 differ from the recorded
 * stock or price, then reports event 7 and hides.
 */
package unnamed;

import java.util.Vector;

public class ItemPurchaseScreen extends ModelViewPanel implements CursorListener {
	/**
	 * Cost of the entry, read from shop.slots at open and passed to drawChoiceMenu on every frame.
	 */
	private int        price;
	private boolean    purchasePending;       // 購入命令送信済み
	private NamedRecord purchaseResult;         // 購入処理中のアクション
	private int        purchaseStartTime;     // カウンタ
	private boolean    purchaseRequested;             // 購入許可
	private boolean introShown;
	/**
	 * Set when a usable sellList row is picked and cleared when the first row is chosen; update
	 * turns it into the stack passed to the action.
	 */
	private ItemDef    sellItem;
	/**
	 * item.version as recorded when the action is sent; draw compares it with value 1 of the
	 * result.
	 */
	private int        stockBefore;
	/**
	 * stockChanged is checked before priceChanged when the result message closes, and each picks a
	 * different confirmBox text.
	 */
	private boolean    stockChanged;
	/**
	 * item.getOrder() as recorded when the action is sent; draw compares it with value 2 of the
	 * result.
	 */
	private int        priceBefore;
	private boolean    priceChanged;
	/**
	 * Set when a usable buyList row is picked and cleared when the first row is chosen.
	 */
	private ItemDef    buyItem;
	/**
	 * Set from the stack of id 17021 when noGoldDialog is accepted with index 0, and cleared on
	 * the other paths through the fallback dialogs.
	 */
	private ItemDef    rewardItem;
	private ChoiceWindow  sellDialog;
	private SelectionList sellList;
	private ChoiceWindow  sellInfoDialog;
	private ChoiceWindow  buyDialog;
	private SelectionList buyList;
	private ChoiceWindow  buyInfoDialog;
	private ChoiceWindow  noItemDialog;
	private ChoiceWindow  noGoldDialog;
	private EquipItem      itemData;
	/**
	 * Stays -1 until open, and refreshInfo indexes shop.slots with it, so open must come first.
	 */
	private int        itemIndex = -1;
	private String[]   itemNames = null;
	private int[]      itemCounts = null;
	private int[]      ownedCounts = null;
	private String[]   descLines = null;
	/**
	 * Rows of wrapped lines from wk_menu.txt, indexed as text[row][line]; some rows are passed
	 * whole as line arrays, others are read line by line.
	 */
	private String[][] text = TextUtil.wrapTextRows("ui/txt/wk_menu.txt", ResourceLoader.getInstance());
	private ItemSet    shop;
	/**
	 * Five of the constructor's sprites, handed to drawChoiceMenu on each frame.
	 */
	private Bitmap2[] images;
	private ChoiceWindow  actionMenu;
	private ChoiceWindow  messageBox;
	private ChoiceWindow  confirmBox;



	/**
	 * sprites needs at least eleven entries: index 2 goes to the base panel, and indices 3, 4, 6,
	 * 9 and 10 go to images. All three windows share one border and report to onChange.
	 */
	public ItemPurchaseScreen(ItemSet itemSet, Bitmap2[] sprites) {
		super(sprites[2]);
		shop = itemSet;
		images = new Bitmap2[] { sprites[3], sprites[4], sprites[6], sprites[9], sprites[10] };

		PanelBorder border = new PanelBorder();
		border.setBounds(TextUtil.scaleX(8), TextUtil.scaleX(8), TextUtil.scaleX(28), TextUtil.scaleX(28));

		actionMenu = new ChoiceWindow(2);
		actionMenu.setCursorStyle(1);
		actionMenu.setAlpha(255);
		actionMenu.setRenderer(border);
		actionMenu.addListener((CursorListener)this);
		actionMenu.forceSubmit = true;

		messageBox = new ChoiceWindow(0);
		messageBox.setAlpha(255);
		messageBox.setRenderer(border);
		messageBox.addListener((CursorListener)this);

		confirmBox = new ChoiceWindow(0);
		confirmBox.setAlpha(255);
		confirmBox.setRenderer(border);
		confirmBox.addListener((CursorListener)this);
	}

	/**
	 * Builds a dialog from text row 10 and the option text[1][0]; in onChange, accepting it with
	 * index 0 clears rewardItem and requests the purchase.
	 */
	private void showNoItemDialog() {
		TextLabel label = new TextLabel(text[10]);
		String      option = text[1][0];

		Button2 button = new Button2(0, 0, TextUtil.scaleX(180), 0, Theme.MOSS, 1);
		Object[] components = new Object[] { label, button, option, button };
		int[]  gaps = new int[] { TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2) };
		LinearLayout2 layout = new LinearLayout2(components, gaps, 1, 1);

		noItemDialog = UiBuilder.newDialog(2, 0, layout, this, this);
	}

	/**
	 * Dialog of text row 11 and a button; onChange treats index 0 as using the 17021 stack as the
	 * reward, and any other index as a fall back to showNoItemDialog.
	 */
	private void showNoGoldDialog() {
		Object[] components = new Object[] { new TextLabel(text[11]), new Button2(0, 0, TextUtil.scaleX(180), 0, Theme.MOSS, 1) };
		int[]  gaps = new int[] { TextUtil.scaleX(2), TextUtil.scaleX(2) };
		LinearLayout2 layout = new LinearLayout2(components, gaps, 1, 1);

		noGoldDialog = UiBuilder.newDialog(2, 0, layout, this, this);
	}

	/**
	 * Row 0 is a caption label and rows 1 onward are the given ItemSlots, so list row i maps to
	 * vector element i-1. The cursor starts at -1, and the dialog has submit off and can be
	 * cancelled; picks arrive through the list's own events in onChange.
	 */
	private void buildBuyList(Vector vector) {
		Object[] slots = new Object[vector.size() + 1];
		slots[0] = new TextLabel(text[3][0], Theme.defaultFont.getHeight() * 11, Theme.defaultFont.getHeight());

		for (int i = 0; i < vector.size(); ++i)
			slots[i+1] = vector.elementAt(i);

		buyList = new SelectionList(slots, 6, Theme.session, null, null);
		buyList.tooltip = new ListStyle(38, 2);
		buyList.tooltip.apply();
		buyList.wrap = false;
		buyList.setCursor(-1);
		buyList.addListener((CursorListener)this);
		buyList.activate();

		TextLabel label = new TextLabel(text[8]);
		label.align = 96;

		Object[] components = new Object[] { label, buyList };
		LinearLayout2 layout = new LinearLayout2(components, new int[] { TextUtil.scaleX(8) }, 1, 1);
		layout.enabled = true;

		buyDialog = UiBuilder.newDialog(0, 0, layout, this, this);
		buyDialog.submitEnabled = false;
		buyDialog.cancelable = true;
	}

	/**
	 * Same layout as buildBuyList with the heading from text row 4; rows after 0 are read back as
	 * ItemSlot in onChange.
	 */
	private void buildSellList(Vector vector) {
		Object[] slots = new Object[vector.size() + 1];
		slots[0] = new TextLabel(text[3][0], Theme.defaultFont.getHeight() * 11, Theme.defaultFont.getHeight());

		for (int i = 0; i < vector.size(); ++i)
			slots[i+1] = vector.elementAt(i);

		sellList = new SelectionList(slots, 6, Theme.session, null, null);
		sellList.tooltip = new ListStyle(38, 2);
		sellList.tooltip.apply();
		sellList.wrap = false;
		sellList.setCursor(-1);
		sellList.addListener((CursorListener)this);
		sellList.activate();

		TextLabel label = new TextLabel(text[4]);
		label.align = 96;

		Object[] components = new Object[] { label, sellList };
		LinearLayout2 layout = new LinearLayout2(components, new int[] { TextUtil.scaleX(8) }, 1, 1);
		layout.enabled = true;

		sellDialog = UiBuilder.newDialog(0, 0, layout, this, this);
		sellDialog.submitEnabled = false;
		sellDialog.cancelable = true;
	}

	/**
	 * Rebuilds actionMenu's content from the item info, the entry's cost, the player's points and
	 * an action line. Needs itemIndex and itemData from open. If the item can be equipped,
	 * text[1][0] and button mode 2 are used; otherwise text[1][1] and mode 1.
	 */
	private void refreshInfo() {
		LinearLayout2 itemInfoLayout = UiBuilder.buildUnitInfo(itemData);
		TextLabel    itemLabel = new TextLabel(text[0][0], TextUtil.scaleX(30), TextUtil.scaleX(12));
		itemLabel.align = 4;

		int slot = shop.slots[itemIndex];
		TextLabel    slotCaption = new TextLabel(text[0][1], TextUtil.scaleX(42), TextUtil.scaleX(12));
		TextLabel    slotValue = new TextLabel(String.valueOf(slot), TextUtil.scaleX(54), TextUtil.scaleX(12));
		slotValue.align = 4;

		LinearLayout2 row1 = new LinearLayout2(new Object[] { slotCaption, slotValue, itemLabel }, null);
		int        points = PlayerData.instance.getPoints();
		TextLabel    pointsCaption = new TextLabel(text[0][2], TextUtil.scaleX(42), TextUtil.scaleX(12));
		TextLabel    pointsValue = new TextLabel(String.valueOf(points), TextUtil.scaleX(54), TextUtil.scaleX(12));
		pointsValue.align = 4;

		LinearLayout2 row2 = new LinearLayout2(new Object[] { pointsCaption, pointsValue, itemLabel }, null);
		String        action;
		if (ItemSlots.canEquip(itemData, Player.instance)) {
			action = text[1][0];
			actionMenu.setButtonMode(2);
		} else {
			action = text[1][1];
			actionMenu.setButtonMode(1);
		}

		Button2 button = new Button2(0, 0, TextUtil.scaleX(180), 0, Theme.MOSS, 1);
		Object[] components = new Object[] { itemInfoLayout, button, row1, row2, button, action, button };
		int[]  gaps = new int[] { TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(1), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2) };
		LinearLayout2 layout = new LinearLayout2(components, gaps, 1, 1);
		actionMenu.setContentWindow(layout);
	}

	private Vector collectSellable() {
		// Lists each id in ItemUtil2.singleId that the player holds, with its count, as inactive
		// ItemSlots. The list is empty whenever item.version is 0, and it feeds buildBuyList.
		Vector vector = new Vector<ItemSlot>();
		if (item.version != 0) {
			for (int i = 0; i < ItemUtil2.singleId.length; ++i) {
				int count = PlayerData.instance.container.countById(ItemUtil2.singleId[i]);
				if (count > 0) {
					ItemDef  def = PlayerData.instance.container.findById(ItemUtil2.singleId[i]).def;
					ItemSlot item = new ItemSlot(def, Theme.defaultFont.getHeight() * 11, Theme.defaultFont.getHeight(), count);
					item.active3 = false;
					vector.addElement(item);
				}
			}
		}
		return vector;
	}
	/* bonusがcapacity未満か */
	private Vector collectBuyable() {
		// Same scan over ItemUtil2.ids1, done only while item.bonus is below the tool's capacity.
		// Every caller passes the result to buildSellList.
		Vector vector = new Vector<ItemSlot>();
		if (item.bonus < item.asTool().getCapacity()) {
			for (int i = 0; i < ItemUtil2.ids1.length; ++i) {
				int count = PlayerData.instance.container.countById(ItemUtil2.ids1[i]);
				if (count > 0) {
					ItemDef  def = PlayerData.instance.container.findById(ItemUtil2.ids1[i]).def;
					ItemSlot item = new ItemSlot(def, Theme.defaultFont.getHeight() * 11, Theme.defaultFont.getHeight(), count);
					item.active3 = false;
					vector.addElement(item);
				}
			}
		}
		return vector;
	}
	/* buyListでitemが選ばれた時*/
	private void onBuyListSelect() {
		// Row 0 skips the choice: the dialog closes, buyItem is cleared, and the flow moves to the
		// sell list or, if that list is empty, straight to the request.
		if (buyList.getIndex() == 0) {
			buyDialog.hide();
			buyItem = null;
			Vector vector = collectBuyable();
			if (vector.size() > 0) {
				buildSellList(vector);
			} else {
				purchaseRequested = true;
			}
		} else {
			// Only usable rows open a confirmation; accepting it in onChange continues as row 0
			// does but keeps buyItem.
			ItemSlot slot = (ItemSlot)buyList.getValue();
			if (slot.usable) {
				buyItem = slot.getSource();
				// In a Japanese locale an XX is prepended, so replaceAll also puts the name at the
				// start of the first line. The text is then split at <br> into two lines.
				String template = TextUtil.isJapaneseLocale() ? "XX" : "";
				String text1 = ArrayUtil.replaceAll(template + text[5][0] + "<br>" + text[5][1], "XX", buyItem.name);
				String[] lines = TextUtil.splitString(text1, "<br>");
				buyInfoDialog = UiBuilder.newDialog(2, 0, new String[] { lines[0], lines[1] }, this, this);
			}
		}

	}

	private boolean hasMoneyItem() {
		// Chooses between the two fallback dialogs: true when the container holds at least one
		// item of id 17021.
		return PlayerData.instance.container.countById(17021) > 0;
	}

	@Override
	public void onChange(Component source, int action, int index) {
		// Each branch matches one window. In the lists, action 1 is a pick and action 2 refreshes
		// the tooltip from the cursor row; the chosen index is read from the window itself.
		if (source == buyInfoDialog) {
			if (action == 1 && buyInfoDialog.getIndex() == 0) {
				buyDialog.hide();
				Vector vector = collectBuyable();
				if (vector.size() > 0) {
					buildSellList(vector);
				} else {
					purchaseRequested = true;
				}
			}
		} else if (source == buyList) {
			if (action == 1) {
				onBuyListSelect();
			} else if (action == 2) {
				if (buyList.getCursorIndex() == 0) {
					// Row 0 is the caption label, which has no source item, so the tooltip is
					// blanked.
					buyList.setTooltip("");
				} else {
					String tip = ((ItemSlot)buyList.getCursorItem()).getSource().options;
					buyList.setTooltip(tip);
				}
			}
		} else if (source == actionMenu) {
			// Proceeds only from index 0, and only while both canEquip and shop.canUse hold.
			if (action == 1 && actionMenu.getIndex() == 0 && ItemSlots.canEquip(itemData, Player.instance) && shop.canUse(itemIndex, item)) {
				Vector vector = collectBuyable();
				// With a positive getOrder the flow goes to the sell list or, if it is empty, to a
				// fallback dialog. Otherwise the buy list comes first when GameConfig.loaded is
				// set, then the sell list; with neither, the request is made without a sellItem.
				if (item.getOrder() > 0) {
					if (vector.size() > 0) {
						buildSellList(vector);
					} else if (hasMoneyItem()) {
						showNoGoldDialog();
					} else {
						showNoItemDialog();
					}
				} else {
					Vector sellable = collectSellable();
					if (GameConfig.loaded && sellable.size() > 0) {
						buildBuyList(sellable);
					} else if (vector.size() > 0) {
						buildSellList(vector);
					} else {
						sellItem = null;
						purchaseRequested = true;
					}
				}
			}
		} else if (source == sellList) {
			if (action == 1) {
				if (sellList.getIndex() == 0) {
					sellDialog.hide();
					sellItem = null;
					// Skipping the sell list still leads to a fallback dialog when getOrder is
					// positive.
					if (item.getOrder() > 0) {
						if (hasMoneyItem()) {
							showNoGoldDialog();
						} else {
							showNoItemDialog();
						}
					} else {
						purchaseRequested = true;
					}
				} else {
					ItemSlot slot = (ItemSlot)sellList.getValue();
					if (slot.usable) {
						sellItem = slot.getSource();
						String template = TextUtil.isJapaneseLocale() ? "XX" : "";
						String text1 = ArrayUtil.replaceAll(template + text[5][0] + "<br>" + text[5][1], "XX", sellItem.name);
						String[] lines = TextUtil.splitString(text1, "<br>");
						sellInfoDialog = UiBuilder.newDialog(2, 0, new String[] { lines[0], lines[1] }, this, this);
					}
				}
			} else if (action == 2) {
				if (sellList.getCursorIndex() == 0) {
					sellList.setTooltip("");
				} else {
					String tip = ((ItemSlot)sellList.getCursorItem()).getSource().options;
					sellList.setTooltip(tip);
				}
			}
		} else if (source == sellInfoDialog && action == 1 && sellInfoDialog.getIndex() == 0) {
			// Accepting the confirmation follows the same getOrder check as skipping, but keeps
			// sellItem.
			sellDialog.hide();
			if (item.getOrder() > 0) {
				if (hasMoneyItem()) {
					showNoGoldDialog();
				} else {
					showNoItemDialog();
				}
			} else {
				purchaseRequested = true;
			}
		}
		// delay 1 marks the result message set by update; the text[7] notice uses delay 0, so
		// closing it does not end the screen.
		if (source == messageBox && action == 5 && messageBox.delay == 1) {
			if (stockChanged) {
				this.confirmBox.setLines(text[9]);
				this.confirmBox.setListener((ComponentContainer)this);
			} else if (priceChanged) {
				this.confirmBox.setLines(text[12]);
				this.confirmBox.setListener((ComponentContainer)this);
			} else {
				notifyListeners(7, 0);
				hide();
				Screen2.getInstance().showMessage(0, text[6][0]);
			}
		}
		// Closing either notice ends the screen the same way as an unchanged result.
		if (source == this.confirmBox && action == 5) {
			notifyListeners(7, 0);
			hide();
			Screen2.getInstance().showMessage(0, text[6][0]);
		}
		if (source == noItemDialog) {
			if (action == 1 && noItemDialog.getIndex() == 0) {
				rewardItem = null;
				noItemDialog.hide();
				purchaseRequested = true;
			}
		} else if (source == noGoldDialog && action == 1) {
			// Index 0 takes the 17021 stack as the reward if it is still present; any other index
			// clears the reward and opens the no-item dialog.
			if (noGoldDialog.getIndex() == 0) {
				ItemStack stack = PlayerData.instance.container.findById(17021);
				if (stack != null) {
					rewardItem = stack.def;
				}
				noGoldDialog.hide();
				purchaseRequested = true;
			} else {
				rewardItem = null;
				showNoItemDialog();
			}
		}
	}

	/**
	 * Must run before the screen is used. It starts the base's model load with forceReload, reads
	 * the entry's price, counts and item names from shop at itemIndex, and clears the flags that
	 * update and draw rely on.
	 */
	public void open(ItemStack item, EquipItem itemData, int itemIndex) {
		super.init(itemData, 0, null, true, null);
		this.item = item;
		this.itemData = itemData;
		this.itemIndex = itemIndex;
		this.price = this.shop.slots[this.itemIndex];
		this.itemCounts = this.shop.subLevels[this.itemIndex];
		this.descLines = TextUtil.wrapText(itemData.options, TextUtil.scaleX(216), true);
		int count = this.shop.getSlotCount(this.itemIndex);
		this.itemNames = new String[count];
		this.ownedCounts = new int[count];

		for (int slot = 0; slot < count; ++slot) {
			ItemDef def = this.shop.getItemAt(this.itemIndex, slot);
			this.itemNames[slot] = def.name;
			// How many of each required item the player owns, drawn next to itemCounts.
			this.ownedCounts[slot] = PlayerData.instance.container.countOf(def);
		}

		this.refreshInfo();
		this.purchasePending = false;
		this.purchaseRequested = false;
		this.introShown = false;
		// delay 0 keeps draw and onChange from treating the message box as the result message
		// until update sets delay to 1.
		this.messageBox.delay = 0;
	}

	@Override
	protected void draw(Graphics g) {
		super.draw(g);

		// The result is read once, and only when three things hold: the action is done, a send has
		// happened since update reset the counter, and the result message is already up. Clearing
		// purchaseResult stops the check from repeating.
		if (purchasePending && purchaseResult != null && purchaseResult.isDone() && TuusinManager.instance.sendCount > purchaseStartTime) {
			if (messageBox != null && messageBox.delay == 1 && introShown) {
				// Unlocking lets the player close the result message, now that stockChanged and
				// priceChanged are known.
				messageBox.inputLocked = false;
				Object[] values = purchaseResult.getValues();
				if (((Integer)values[1]).intValue() != stockBefore) {
					stockChanged = true;
				} else {
					stockChanged = false;
				}
				if (((Integer)values[2]).intValue() != priceBefore) {
					priceChanged = true;
				} else {
					priceChanged = false;
				}
				purchaseResult = null;
			}
		}

		int alpha = this.applyFade(255);
		int x = Theme.panelX + TextUtil.scaleX(3);
		int y = baseY + TextUtil.scaleX(122);
		int w = Screen2.getWidth() - x;
		// Slide offset: h is w minus applyFade(w), so it reaches 0 once applyFade(w) equals w.
		int h = w - this.applyFade(w);
		BurstRenderer.drawChoiceMenu(this.price, this.itemNames, this.itemCounts, this.ownedCounts, this.descLines, x + h, y, this.images, g, alpha);
	}

	/**
	 * Until the effect has run, update polls input and sends the request. Once isAnimationDone
	 * holds, it only shows the result message, once.
	 */
	@Override
	protected void update() {
		if (super.isAnimationDone()) {
			if (!introShown) {
				String template = TextUtil.isJapaneseLocale() ? "XX" : "";
				String message = ArrayUtil.replaceAll(template + text[2][0] + "<br>" + text[2][1], "XX", itemData.name);
				String[] lines = TextUtil.splitString(message, "<br>");
				messageBox.setLines(new String[] { lines[0], lines[1] });
				messageBox.posY = baseY + TextUtil.scaleX(128);
				// delay 1 and inputLocked mark this as the result message and hold it open until
				// draw has the result.
				messageBox.delay = 1;
				messageBox.inputLocked = true;
				messageBox.setListener((ComponentContainer)this);
				introShown = true;
			}
		} else if (!isAnimating()) {
			if (purchaseRequested) {
				// Waits for the base's model load, because modelData goes into the action.
				if (super.isModelReady()) {
					ItemStack buyStack  = buyItem != null ? PlayerData.instance.container.findByDef(buyItem) : null;
					ItemStack sellStack = sellItem != null ? PlayerData.instance.container.findByDef(sellItem) : null;
					ItemStack rewardStack = rewardItem != null ? PlayerData.instance.container.findByDef(rewardItem) : null;

					stockBefore = item.version;
					priceBefore = item.getOrder();
					purchaseResult = BattleUtils.buildCastAction(shop, itemIndex, item, modelData, sellStack, buyStack, rewardStack);
					SoundManager.instance.play("se_itembuy");
					super.startAnimation();
					// Resetting the counter before recording sendCount lets draw wait for a send
					// made after this point.
					TuusinManager.instance.reset();
					purchaseStartTime = TuusinManager.instance.sendCount;
					// purchaseRequested stays true. The branch does not run again, because
					// startAnimation makes isAnimating true, and once the effect ends
					// isAnimationDone sends update to the first branch.
					purchasePending = true;
					Screen2.getInstance().showMessage(0, "");
				}
			} else if (InputState.instance.isCancelPressed()) {
				notifyListeners(4, 0);
				SoundManager.instance.play("se_cancel2");
				hide();
			} else if (InputState.instance.isConfirmPressed()) {
				// Confirm opens actionMenu only if the shop lets this entry be used; otherwise
				// text row 7 is shown with delay 0.
				if (shop.canUse(itemIndex, item)) {
					actionMenu.setListener((ComponentContainer)this);
				} else {
					messageBox.setLines(text[7]);
					messageBox.delay = 0;
					messageBox.inputLocked = false;
					messageBox.setListener((ComponentContainer)this);
				}
			}
		}
	}

	/**
	 * Releases the two windows after the base has released the model; the references are set to
	 * null, so refreshInfo and update cannot run after this.
	 */
	@Override
	public void dispose() {
		super.dispose();
		actionMenu.dispose();
		actionMenu = null;
		messageBox.dispose();
		messageBox = null;
		GameLoop.runGc();
	}
}
