/*
 * Selection list whose visible content and selection live in one CounterPanel: added items are
 * passed to the panel, and getIndex and getValue read the selection back from it. The list is
 * fixed at 260 by 214 whatever size is passed in. Input goes to the panel first; otherwise confirm
 * sends event 1 with the selected index, cancel sends 4 and deactivates the list, and key 22 sends
 * 9.
 */
package unnamed;

public class RecipeList extends SelectionList
{
	private CounterPanel listPanel;

	public RecipeList(Object[] items, int index, Placement painter, int x, int y)
	{
		super(items, index, painter, x, y);

		listPanel = new CounterPanel();
		listPanel.init();

		listPanel.setSize(260, 214);
		listPanel.setCount(4);

		width = 260;
		height = 214;
	}

	@Override
	protected void refreshItems()
	{
		listPanel.release();
		listPanel = null;

		super.refreshItems();
	}

	@Override
	public void add(Object item)
	{
		super.add(item);

		listPanel.setValueText((String)item);
	}

	@Override
	protected void paintItems(Graphics sb)
	{
		listPanel.setPosition(posX, posY, 0);
		listPanel.draw(sb);
	}

	public void setTitle(String title)
	{
		listPanel.setLabelText(title);
	}

	@Override
	public void handleInput()
	{
		EffectSlot[] hits = EffectSlot.getSlots();

		for (int i = 0; i < 1; i++)
		{
			EffectSlot test = hits[i];

			for (int j = 0; j < 1; j++)
			{
				if (listPanel.isEnabled())
				{
					int result = listPanel.handleInput(test);

					if (result != 0)
					{
						if (result == 1)
						{
							Sound.instance.play("se_submit2");
						}

						return;
					}
				}
			}
		}

		if (Input.state.isConfirmed())
		{
			// Confirm on an empty list sends no event.
			if (getItemCount() > 0)
			{
				int index = listPanel.updateOffset();

				sendEvent(1, index);
			}
		}
		else if (Input.state.isCancelled())
		{
			Sound.instance.play("se_cancel2");

			sendEvent(4, 0);
			deactivate();
		}
		else if (Input.state.isPressed(22))
		{
			sendEvent(9, 0);
		}
	}

	@Override
	public Object getValue()
	{
		return getItem(getIndex());
	}

	@Override
	public int getIndex()
	{
		return listPanel.updateOffset();
	}
}
