/*
 * Runs a prize-draw screen as a numbered state machine. setState calls the exit handler of the old
 * state and the entry handler of the new one; updateState runs the per-state step, and update runs
 * a second per-state hook. The usual path is 1 (build UI), 2 (load table and wait), 3 (pick a
 * prize line in menuPanel), 4 (choose an action in itemPanel), 5 (wait for the draw), 6, 7
 * (announce each won item), 8 and back to 4; state 9 lists the contents of the chosen line.
 * onChange turns list events into these transitions, and gachaData is polled on each step until
 * its pending work is done.
 */
package unnamed;

public class GachaMenu extends BaseScreen implements MenuListener
{
	private SelectionList menuPanel;
	private SelectionList itemPanel;
	private TextLabel titleLabel;
	private ItemList2 messagePanel;
	private ChoiceWindow inputPanel;

	private StringTable messages;
	private GachaTable gachaData;

	// Maps menu item positions to indices of arrays in `gachaData`.
	private int[] itemIndexes;

	private int itemCursor;

	/**
	 * Holds 0 only before the constructor's first setState, so no exit handler runs then; 10 marks
	 * a closed screen and has no handlers.
	 */
	private int state;
	/**
	 * 1 pays with the bonus balance and any other value pays with points; loadItems also keeps
	 * only prizes whose rarity equals this value.
	 */
	private int mode;

	public GachaMenu(int mode)
	{
		this.mode = mode;
		// Entering state 1 calls buildUi from here, so a subclass override of buildUi runs before
		// the subclass constructor body.
		setState(1);
	}

	protected void onBeginState()
	{
	}

	protected void onExitState()
	{
	}

	/**
	 * State 2 entry shows a locked, animated wait line and then starts loading the table;
	 * loadItems polls until that load is done.
	 */
	protected void enterStateTwo()
	{
		inputPanel.setButtonMode(0);
		inputPanel.setLine(SystemStrings.getStrings(32)[0][0]);
		inputPanel.inputLocked = true;
		inputPanel.animated = true;
		inputPanel.onReset();

		gachaData.load(FieldScene.instance.mapFiles);
	}

	protected void loadItems()
	{
		int i0 = 0;

		// Called on every step of state 2; nothing happens until the table reports no pending
		// items, and then the state changes, so the menu is filled once.
		gachaData.flushItems();

		if (gachaData.hasNoPendingItems())
		{
			itemIndexes = new int[gachaData.getPrizeCount()];

			for (int i = 0; i < gachaData.getPrizeCount(); i++)
			{
				// Keeps prizes whose rarity equals mode and whose limit is 0 or matches
				// DataUtil.getLowWord(). For example, rarities [1,0,1] with limits of 0 and mode 1
				// give menu entries for prizes 0 and 2, and itemIndexes starts [0, 2]; the unused
				// tail of the array stays 0.
				if (mode == gachaData.getRarity(i) && (gachaData.getLimit(i) == 0 || gachaData.getLimit(i) == DataUtil.getLowWord()))
				{
					menuPanel.add(gachaData.getName(i));
					itemIndexes[i0] = i;
					i0++;
				}
			}

			inputPanel.hide();
			setState(3);
		}
	}

	protected void onTickState()
	{
	}

	protected void onLeaveHelp()
	{
	}

	protected void onShowHelp()
	{
		Display3.getScreen().setMessage(1, messages.getLabel(7));

		menuPanel.drawEvenIfCovered = true;
		menuPanel.activate();
	}

	protected void onResumeState()
	{
	}

	protected void onPauseState()
	{
	}

	protected void onHideHelp()
	{
		Display3.getScreen().setMessage(1, "");

		menuPanel.drawEvenIfCovered = false;
	}

	protected EquipFrame createSlot(TextLabel title, int separatorWidth)
	{
		return new EquipFrame(title, separatorWidth);
	}

	protected String getMessageText(int index)
	{
		return messages.getLabel(index);
	}

	protected SelectionList createList(Object[] items, int maxWidth, Placement painter, int width, int height)
	{
		return new SelectionList(items, maxWidth, painter, width, height);
	}

	protected void drawItem(int x, int y, int alpha, Graphics sb)
	{
		int price;

		sb.translate(x, y);
		sb.setColor(Display2.getWhiteWithAlpha(alpha));

		// A negative cursor index shows a price of 0 instead of indexing itemIndexes.
		if (menuPanel.getCursorIndex() >= 0)
			price = gachaData.getPrice(itemIndexes[menuPanel.getCursorIndex()]);
		else
			price = 0;

		// Mode 1 shows the bonus balance with unit label 2; other modes show points with unit
		// label 1. The price row uses the same unit.
		if (mode == 1)
		{
			Dimens.drawTextLine(sb, messages.getLabel(0), 2, 2);
			DigitRenderer.drawTitle(Game2.instance.getBonus(), Dimens.scaleX(92), Dimens.scaleX(12), sb);
			Dimens.drawTextLine(sb, messages.getLabel(2), 94, 2);

			Dimens.drawTextLine(sb, messages.getLabel(4), 2, 34);
			DigitRenderer.drawTitle(price, Dimens.scaleX(92), Dimens.scaleX(44), sb);
			Dimens.drawTextLine(sb, messages.getLabel(2), 94, 34);
		}
		else
		{
			Dimens.drawTextLine(sb, messages.getLabel(0), 2, 2);
			DigitRenderer.drawTitle(Game2.instance.getPoints(), Dimens.scaleX(92), Dimens.scaleX(12), sb);
			Dimens.drawTextLine(sb, messages.getLabel(1), 94, 2);

			Dimens.drawTextLine(sb, messages.getLabel(4), 2, 34);
			DigitRenderer.drawTitle(price, Dimens.scaleX(92), Dimens.scaleX(44), sb);
			Dimens.drawTextLine(sb, messages.getLabel(1), 94, 34);
		}

		// Middle row: the number of items held and the bag capacity, drawn on either side of
		// DigitRenderer.drawCounter.
		Dimens.drawTextLine(sb, messages.getLabel(3), 2, 18);
		DigitRenderer.drawTitle(Game2.instance.container.size(), Dimens.scaleX(64), Dimens.scaleX(28), sb);
		DigitRenderer.drawCounter(Dimens.scaleX(68), Dimens.scaleX(22), 4, sb);
		DigitRenderer.drawTitle(Game2.instance.container.capacity, Dimens.scaleX(92), Dimens.scaleX(28), sb);

		sb.translate(0, 0);
	}

	@Override
	public void onChange(Component source, int status, int message)
	{
		// Menu confirm plays its sound here because menuPanel has skipSound set and RecipeList
		// sends event 1 without a sound. Status 5 closes through state 10, and 9 fills
		// messagePanel with the help line.
		if (source == menuPanel)
		{
			if (status == 1)
			{
				Sound.instance.play("se_submit2");
				setState(4);
			}
			else if (status == 5)
			{
				setState(10);
				close();
			}
			else if (status == 9)
			{
				Sound.instance.play("se_submit2");
				showMessage();
			}
		}
		else if (source == itemPanel)
		{
			// Events from the card list: 1 tries a draw, 4 returns to prize selection, and 9 opens
			// the prize list of the chosen line.
			if (status == 1)
			{
				trySpend();
			}
			else if (status == 4)
			{
				setState(3);
			}
			else if (status == 9)
			{
				Sound.instance.play("se_submit2");
				setState(9);
			}
		}
		else if (source == messagePanel)
		{
			if (status == 4)
			{
				messagePanel.dirty = true;
			}
		}
	}

	@Override
	protected void draw(Graphics sb)
	{
		int alpha = applyAlpha(255);

		setAlpha(alpha);
		ResourceArchive.drawBackground(this, sb);

		UiImages.buttonBase.setAlpha(alpha);
		drawItem(0, screenY, alpha, sb);
	}

	@Override
	protected void updateState()
	{
		switch (state)
		{
		case 1:
			onStartState();
			break;
		case 2:
			loadItems();
			break;
		case 3:
			onResumeState();
			break;
		case 4:
			onEndBox();
			break;
		case 5:
			onGiveItem();
			break;
		case 6:
			onEndState();
			break;
		case 7:
			showNextItem();
			break;
		case 8:
			onCancelState();
			break;
		case 9:
			showItemDetails();
			break;
		}
	}

	protected void onEnterBox()
	{
		Display3.getScreen().setMessage(1, messages.getLabel(13));

		titleLabel.setText(getSelectedName());

		// itemPanel is reset to cursor 0 only when it is not already active, so an active list
		// keeps its cursor on re-entry.
		if (!itemPanel.active)
		{
			itemPanel.clearSelectedIndex();
			itemPanel.setCursor(0);
			itemPanel.activate();
		}
	}

	protected void onEndBox()
	{
	}

	protected void onLeaveBox()
	{
	}

	protected void clearMessage()
	{
		Display3.getScreen().setMessage(1, "");
	}

	protected void showPrompt()
	{
		inputPanel.setButtonMode(0);
		inputPanel.setLine(SystemStrings.getStrings(32)[0][0]);
		inputPanel.inputLocked = true;
		inputPanel.animated = true;
		inputPanel.onReset();
	}

	/**
	 * Polled on each step of state 5 until the draw finishes. A nonzero pull type shows message 18
	 * for type 1 and 17 otherwise, then returns to state 4 without charging; type 0 charges the
	 * price and moves to state 6.
	 */
	protected void onGiveItem()
	{
		gachaData.flushItems();

		if (gachaData.isFinished() == true)
		{
			int price = gachaData.getPrice(itemIndexes[menuPanel.getIndex()]);

			if (gachaData.getPullType() != 0)
			{
				inputPanel.setButtonMode(1);
				inputPanel.setLine(
					messages.getLabel(
						gachaData.getPullType() == 1 ? 18 : 17));
				inputPanel.inputLocked = false;
				inputPanel.animated = false;
				inputPanel.onReset();

				setState(4);
			}
			else
			{
				// Mode 1 charges through addBonus with a negated price, and other modes through
				// subtractPoints.
				if (mode == 1)
					Game2.instance.addBonus(-price);
				else
					Game2.instance.subtractPoints(price);

				inputPanel.hide();
				setState(6);
			}
		}
	}

	protected void onGiveDone()
	{
	}

	protected void onGiveExit()
	{
	}

	protected void onDisableList()
	{
		itemPanel.enabled = false;
	}

	/**
	 * Moves straight on to announcing items; GachaScreen overrides this to wait for the card
	 * animation first.
	 */
	protected void onEndState()
	{
		setState(7);
    }

	protected void onEnterEnd()
	{
	}

	protected void onExitEnd()
	{
	}

	protected void resetCursor()
	{
		itemCursor = 0;
	}

	protected void showNextItem()
	{
		String label;

		// Does nothing while inputPanel is active, so the next line is only set after the current
		// window is no longer active.
		if (inputPanel.active)
			return;

	    // itemCursor walks the won slots. With 2 slots it shows slots 0 and 1, and at 2 it goes to
	    // state 8. With no slots, message 19 is shown once at cursor 0, and the next call (cursor
	    // 1) goes to state 8.
	    if (itemCursor < gachaData.getSlotCount())
		{
	    	// In message 14, $1 is replaced by the item name and $2 by the amount; each slot is
	    	// claimed as it is announced.
	    	label = ArrayUtil.replacePlaceholders(
				messages.getLabel(14), new String[]
				{
					"$1", gachaData.getSlotItem(itemCursor).name,
					"$2", String.valueOf(gachaData.getSlotAmount(itemCursor))
				});

			gachaData.claimSlot(itemCursor);
		}
		else if (itemCursor == 0)
	    {
			label = messages.getLabel(19);
	    }
		else
	    {
			setState(8);
			return;
		}

		inputPanel.setButtonMode(1);
		inputPanel.setLine(label);
		inputPanel.inputLocked = false;
		inputPanel.animated = false;
	    inputPanel.onReset();

	    itemCursor++;

	    Sound.instance.play("se_getitem");
    }

	protected void onNextBegin()
	{
	}

	protected void onNextExit()
	{
	}

	protected void onEnterMessage()
	{
	}


	/**
	 * Returns to the action list, and leaving state 8 re-enables the itemPanel that state 6
	 * disabled; GachaScreen delays this until the card slide-out has ended.
	 */
	protected void onCancelState()
	{
		setState(4);
	}

	protected void onMessageExit()
	{
	}

	protected void enableList()
	{
		itemPanel.enabled = true;
	}

	/**
	 * State 9 entry asks the table for this prize line's contents and shows the wait line;
	 * showItemDetails polls for the result.
	 */
	protected void showItemInfo()
	{
		gachaData.addPrizeItems(itemIndexes[menuPanel.getIndex()]);

		inputPanel.setButtonMode(0);
		inputPanel.setLine(SystemStrings.getStrings(32)[0][0]);
		inputPanel.inputLocked = true;
		inputPanel.animated = true;
		inputPanel.onReset();
	}

	protected void showItemDetails()
	{
		gachaData.flushItems();

		// Lists every item of the chosen line, with items whose id equals the line's reward item
		// in pale green and the rest in white, then returns to state 4.
		if (gachaData.isEmpty() == true)
		{
			messagePanel.clearItems();

			for (int i = 0; i < gachaData.getPrizeCountAt(itemIndexes[menuPanel.getIndex()]); i++)
			{
				messagePanel.appendString(gachaData.getPrizeItem(itemIndexes[menuPanel.getIndex()], i).name,
				gachaData.getPrizeItem(itemIndexes[menuPanel.getIndex()], i).id != gachaData.getRewardItem(itemIndexes[menuPanel.getIndex()]).id ?
				Display2.WHITE : Display2.PALE_GREEN);
			}

			inputPanel.hide();
			messagePanel.layout();
			setState(4);
		}
	}

	protected void onItemInfoExit()
	{
	}

	protected void onItemDetailsExit()
	{
	}

	protected SelectionList createCardSlider(Object[] items, int width, Placement painter, int maxWidth, int height)
	{
		return new SelectionList(items, width, painter, maxWidth, height);
	}

	protected void setState(int newState)
	{
		// Leave the old state first.
		switch (state)
		{
		case 1:
			onExitState();
			break;
		case 2:
			onLeaveHelp();
			break;
		case 3:
			onHideHelp();
			break;
		case 4:
			clearMessage();
			break;
		case 5:
			onGiveExit();
			break;
		case 6:
			onExitEnd();
			break;
		case 7:
			onNextExit();
			break;
		case 8:
			enableList();
			break;
		case 9:
			onItemDetailsExit();
			break;
		}

		state = newState;

		// Enter the new state.
		switch (state)
		{
		case 1:
			buildUi();
			break;
		case 2:
			enterStateTwo();
			break;
		case 3:
			onShowHelp();
			break;
		case 4:
			onEnterBox();
			break;
		case 5:
			showPrompt();
			break;
		case 6:
			onDisableList();
			break;
		case 7:
			resetCursor();
			break;
		case 8:
			onEnterMessage();
			break;
		case 9:
			showItemInfo();
			break;
		}
	}

	@Override
	protected void update()
	{
		switch (state)
		{
		case 1:
			onBeginState();
			break;
		case 2:
			onTickState();
			break;
		case 3:
			onPauseState();
			break;
		case 4:
			onLeaveBox();
			break;
		case 5:
			onGiveDone();
			break;
		case 6:
			onEnterEnd();
			break;
		case 7:
			onNextBegin();
			break;
		case 8:
			onMessageExit();
			break;
		case 9:
			onItemInfoExit();
			break;
		}
	}

	protected String getSelectedName()
	{
		return gachaData.getRewardItem(itemIndexes[menuPanel.getIndex()]).name;
	}

	/**
	 * Card state passed to the slide-in: the rate of the first won slot, or 3 when nothing was
	 * won.
	 */
	protected int getSelectedIndex()
	{
		return gachaData.getSlotCount() > 0
			? gachaData.getSlotRate(0)
			: 3;
	}

	protected int getMode()
	{
		return mode;
	}

	protected SelectionList getMenuPanel()
	{
		return menuPanel;
	}

	protected SelectionList getItemPanel()
	{
		return itemPanel;
	}

	protected void showMessage()
	{
		messagePanel.clearItems();
		messagePanel.appendString(messages.getLabel(8), Display2.WHITE);
		messagePanel.layout();
	}

	/**
	 * A full bag shows message 15 and an unaffordable price shows message 16; both stay in state 4
	 * and return false. Otherwise the remaining balance goes to startGacha, so 500 points with a
	 * price of 300 pass 200. The charge itself comes later, in onGiveItem, once the draw finishes
	 * with pull type 0.
	 */
	protected boolean trySpend()
	{
		long money;
		int price;
		boolean success;

		success = false;
		price = gachaData.getPrice(itemIndexes[menuPanel.getIndex()]);

		if (Game2.instance.container.freeSlots() <= 0)
		{
			inputPanel.setButtonMode(1);
			inputPanel.setLine(messages.getLabel(15));
			inputPanel.inputLocked = false;
			inputPanel.animated = false;
			inputPanel.onReset();
		}
		else
		{
			money = (mode == 1 ? Game2.instance.getBonus() : Game2.instance.getPoints()) - price;

			if (money < 0L)
			{
	            inputPanel.setButtonMode(1);
	            inputPanel.setLine(messages.getLabel(16));
	            inputPanel.inputLocked = false;
	            inputPanel.animated = false;
	            inputPanel.onReset();
			}
			else
			{
	            gachaData.startGacha(itemIndexes[menuPanel.getIndex()], mode, (int)money);

	            setState(5);
	            success = true;
			}
		}

		return success;
	}

	protected void buildUi()
	{
		// Every label below is read from this table, so it must be loaded first.
		messages = Dimens.loadConfig("ui/txt/zell_gacha_menu.msg", FieldScene.instance.mapFiles);

		addChild(createSlot(
			new TextLabel(messages.getLabel(5)),
			Display2.defaultFont.getSize()));

		TextLabel label = new TextLabel(
			messages.getLabel(6),
			Display2.defaultFont.getSize() * 16,
			Display2.defaultFont.getSize());

		LinearLayout2 header = new LinearLayout2(new Object[]
		{
			label
		}, new int[0], 1, 1);

		ScrollBar entryPainter = new ScrollBar(Dimens.scaleX(14), 0);

		label.align = 96;
		menuPanel = createList(null, 6, entryPainter, Dimens.scaleX(208), 0);
		menuPanel.setHeader(header);
		// Position is computed from the list's own size, so a subclass list that fixes its size
		// (RecipeList uses 260 by 214) is still centred.
		menuPanel.setPosition(
			(Display3.getWidth() - menuPanel.getWidth()) / 2,
			(Display3.getHeight() - menuPanel.getHeight()) / 2);
		menuPanel.setPadding(4, 4, 4, 4);
		menuPanel.skipSound = true;
		menuPanel.setListener(this);
		addPanel(menuPanel);

		titleLabel = new TextLabel(
			"",
			Display2.defaultFont.getSize() * 16,
			Display2.defaultFont.getSize());

		label = new TextLabel(
			messages.getLabel(9),
			Display2.defaultFont.getSize() * 16,
			Display2.defaultFont.getSize());

		header = new LinearLayout2(new Object[]
		{
			label,
			titleLabel
		}, new int[] { 1 }, 1, 1);

		entryPainter = new ScrollBar(Dimens.scaleX(28), 0);

		label.align = 96;
		titleLabel.align = 96;

		// Three action labels (messages 10 to 12); GachaScreen builds a CardSlider here instead.
		itemPanel = createCardSlider(new String[]
		{
			messages.getLabel(10),
			messages.getLabel(11),
			messages.getLabel(12)
		}, 3, entryPainter, Dimens.scaleX(208), 0);
		itemPanel.setHeader(header);
		itemPanel.setPosition(
			(Display3.getWidth() - itemPanel.getWidth()) / 2,
			(Display3.getHeight() - itemPanel.getHeight()) / 2);
		itemPanel.setPadding(4, 4, 4, 4);
		itemPanel.setListener(this);
		itemPanel.drawEvenIfCovered = true;
		addPanel(itemPanel);

		messagePanel = new ItemList2(24, 10, new ScrollBar());
		messagePanel.setPosition(
			(Display3.getWidth() - messagePanel.getWidth()) / 2,
			(Display3.getHeight() - messagePanel.getHeight()) / 2);
		messagePanel.setPadding(4, 4, 4, 4);
		messagePanel.setAlpha(255);
		messagePanel.scrollable = true;
		messagePanel.setListener(this);
		addPanel(messagePanel);

		// inputPanel is the shared wait and notice window: locked and animated for waits, unlocked
		// with button mode 1 for messages.
		inputPanel = GameLoop.getModuleCache().createChoiceWindow();
		inputPanel.setRenderer(UiBuilder.defaultStyle);
		inputPanel.setDimBackground(true);
		inputPanel.setListener((MenuListener) this);
		addPanel(inputPanel);

		initLayout();
		setTransitionTime(300);
		setMargins(6, 0, 6, 0);

		// Created last; its first use is enterStateTwo, entered on the next step of state 1.
		gachaData = new GachaTable();
	}

	/**
	 * The step of state 1 moves straight to state 2, so building and loading happen on consecutive
	 * steps.
	 */
	protected void onStartState()
	{
		setState(2);
	}
}
