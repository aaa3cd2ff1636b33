/*
 * Choice window that, when PlatformBridge.isEnabled2 is true, replaces one or two all-string items
 * with ButtonWidget instances wrapped in OffsetWidgetWrapper. Those wrapped buttons then take
 * input from the first effect slot instead of cursor moves, and configureLayout is skipped for
 * them.
 */
package unnamed;

public class TextChoiceWindow extends ChoiceWindow
{
	private OffsetWidgetWrapper[] textItems = null;
	@Override
	public void setItems(Object[] items)
	{
		super.setItems(buildTextItems(items));
	}
	private Object[] buildTextItems(Object[] inps)
	{
		if (PlatformBridge.isEnabled2())
		{
			textItems = null;
			if (inps != null && inps.length >= 1 && inps.length <= 2)
			{
				// do not convert
				for (int i = 0; i < inps.length; i++)
					if (!(inps[i] instanceof String))
						return inps;
				textItems = new OffsetWidgetWrapper[inps.length];
				// Indexed by i + maxInd: a single button gets column 0, and two buttons get
				// columns 0 and 1.
				int[] columnBypassMask = { 0, 0, 1 };
				int maxInd = textItems.length - 1;
				for (int i = 0; i < textItems.length; i++)
				{
					String name = inps[i].toString();
					ButtonWidget widget = new ButtonWidget();
					widget.init();
					widget.setLabel(name);
					widget.setSize(110.0F, 40.0F);
					widget.setColumn(columnBypassMask[i + maxInd]);
					widget.setPosition(0.0F, 40.0F, 0.0F);
					textItems[i] = new OffsetWidgetWrapper(widget);
				}
				inps = textItems;
			}
		}
		return inps;
	}
	@Override
	protected boolean handleCursorInput()
	{
		boolean handled = false;
		if (textItems == null)
			handled = super.handleCursorInput();
		else
		{
			EffectSlot[] slots = EffectSlot.getSlots();
			for (int i = 0; i < 1; i++)
			{
				EffectSlot touch = slots[i];
				for (int j = 0; j < textItems.length; j++)
				{
					OffsetWidgetWrapper widget = textItems[j];
					if (widget.active)
					{
						int result = widget.handleInput(touch);
						if (result != 0)
						{
							selectItem(j);
							if (result == 1 && !inputLocked)
								submit();
							return true;
						}
					}
				}
			}
		}
		return handled;
	}
	@Override
	protected void configureLayout()
	{
		if (textItems == null)
			super.configureLayout();
	}
}
