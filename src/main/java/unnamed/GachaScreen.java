/*
 * Specialises the draw screen by swapping in RecipeList for the prize menu, CardSlider for the
 * action list and ItemSlot2 for the frame, and draws a MoneyBagPanel header instead of text rows.
 * It ties the card animations into the base state machine. Entering state 6 starts the slide-in
 * and entering state 8 starts the slide-out, and the steps of states 6 and 8 only advance once the
 * slider reports animState 0.
 */
package unnamed;

public class GachaScreen extends GachaMenu
{
	private MoneyBagPanel headerPanel;

	public GachaScreen(int label)
	{
		super(label);
	}

	/**
	 * The casts hold because createList and createCardSlider below build exactly these types.
	 */
	private RecipeList getRecipeList()
	{
		return (RecipeList)getMenuPanel();
	}

	private CardSlider getCardSlider()
	{
		return (CardSlider)getItemPanel();
	}

	@Override
	protected EquipFrame createSlot(TextLabel title, int separatorWidth)
	{
		return new ItemSlot2(title, separatorWidth);
	}

	@Override
	protected SelectionList createList(Object[] items, int maxWidth, Placement painter, int width, int height)
	{
		return new RecipeList(
			items,
			maxWidth,
			painter,
			width,
			height);
	}

	@Override
	protected void drawItem(int x, int y, int alpha, Graphics sb)
	{
		if (getMode() == 1)
			headerPanel.setFirstValue(Game2.instance.getBonus());
		else
			headerPanel.setFirstValue(Game2.instance.getPoints());

		headerPanel.setSecondAndThirdValues(
			Game2.instance.container.size(),
			Game2.instance.container.capacity);

		headerPanel.setPosition(x, y + 8.0f, 0);
		headerPanel.setAlpha(alpha);
		headerPanel.draw(sb);
	}

	@Override
	protected void onEnterBox()
	{
		super.onEnterBox();

		// The card shows the chosen menu entry as its title and the reward item name as its
		// subtitle.
		getCardSlider().setTitle((String)getRecipeList().getValue());
		getCardSlider().setSubtitle(getSelectedName());
		getCardSlider().setCursor(1);
	}

	@Override
	protected void onDisableList()
	{
		super.onDisableList();

		getCardSlider().startSlideIn(getSelectedIndex());
	}

	@Override
	protected void onEndState()
	{
    	// Waits on each step until the slide-in task has set animState back to 0.
    	if (getCardSlider().countItems())
		{
    		super.onEndState();
		}
	}

	@Override
	protected void onEnterMessage()
	{
		super.onEnterMessage();

		getCardSlider().fitToScreen();
	}

	@Override
	protected void onCancelState()
	{
		if (getCardSlider().isReadyToCancel())
		{
			super.onCancelState();
		}
	}

	@Override
	protected SelectionList createCardSlider(Object[] items, int maxWidth, Placement painter, int width, int height)
	{
		return new CardSlider(items, maxWidth, painter, width, height);
	}

	@Override
	public void dispose()
	{
		headerPanel.release();
		headerPanel = null;

		super.dispose();

		// Turns back on the debug flag that buildUi turned off.
		Globals.system.setDebug(true);
	}

	@Override
	protected void buildUi()
	{
	    // The base build creates the lists and the message table that the lines below use.
	    super.buildUi();

		headerPanel = new MoneyBagPanel();
		headerPanel.init();

		headerPanel.setSize(Display3.getWidth(), 24.0f);
		if (getMode() == 1)
		{
			headerPanel.setFirstTwoSlotTexts(
				getMessageText(0),
				getMessageText(2));
		}
		else
		{
			headerPanel.setFirstTwoSlotTexts(
				getMessageText(0),
				getMessageText(1));
		}
		headerPanel.setThirdSlotText(getMessageText(3));

		getRecipeList().setTitle(getMessageText(6));
		getCardSlider().setLabel(getMessageText(9));

		Globals.system.setDebug(false);
	}
}
