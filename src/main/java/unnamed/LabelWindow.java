/*
 * List row component with an optional widget on the left, then a text or several lines, and items
 * right-aligned against the right edge. Its height comes from the tallest of the font, the left
 * widget and any component items. When focused and selected, the row is highlighted and drawn 6
 * pixels further left. When not available, it is dimmed and uses the disabled text colour.
 */
package unnamed;

public class LabelWindow extends Component
{
	public	boolean			focused;
	public String	text	= null;
	public String[] lines	= null;
	private int				textColor	= Theme.WHITE;
	private int				disabledColor	= Theme.GRAY;
	private Component leftWidget	= null;
	public Object[]		rightItems	= null;
	public int		index	= -1;
	public Object		payload	= null;
	public int			spacing	= 1;
	public boolean available = true;
	public LabelWindow(Component theWidget, String text, Object[] items, int width)
	{
		this(theWidget, text, items, width, -1, null);
	}
	public LabelWindow(Component theWidget, String text, Object[] items, int width, int height, String[] lines)
	{
		leftWidget = theWidget;
		this.text = text;
		rightItems = items;
		this.lines = lines;
		this.width = width;
		if (height < 0)
			updateHeight();
		else
			this.height = height;
		setAlpha(255);
		super.active = true;
		super.enabled = true;
	}
	public LabelWindow(Component theWidget, String[] lines, Object[] items, int width)
	{
		this(theWidget, null, items, width, -1, lines);
	}
	/**
	 * Example: font height 12, left widget 20 and a right component 16 give 20 plus the two
	 * vertical margins.
	 */
	private void updateHeight()
	{
		int height = Theme.defaultFont.height();
		if (leftWidget != null && leftWidget.getHeight() > height)
			height = leftWidget.getHeight();
		if (rightItems != null)
			for (int i = 0; i < rightItems.length; i++)
				if (rightItems[i] instanceof Component)
				{
					Component component = (Component)rightItems[i];
					if (component.getHeight() > height)
						height = component.getHeight();
				}
		this.height = marginLeft + height + marginTop;
	}
	public void setTextColor(int v)
	{
		textColor = v;
	}
	@Override
	public void setRenderer(Placement renderer)
	{
		// The height is recomputed here, so a fixed height passed to the constructor is replaced
		// once a renderer is set.
		super.setRenderer(renderer);
		updateHeight();
	}
	@Override
	protected void draw(Graphics sb)
	{
		// The same test at the end of draw moves posX back, so the shift never accumulates over
		// frames.
		if (focused && isSelected())
			posX -= 6;
		if (renderer != null)
			renderer.paint(this, sb);
		if (!available)
		{
			sb.setColor(Graphics.rgba(0,0,0,95));
			sb.fillRect(posX, posY, width, height);
		}
		if (focused && isSelected())
		{
			sb.setColor(Theme.HIGHLIGHT);
			sb.fillRect(posX, posY, width, height);
		}
		int theWidgetWidth;
		if (leftWidget != null)
		{
			theWidgetWidth = leftWidget.getWidth();
			leftWidget.posX = posX + marginRight;
			// Centres the left widget vertically between the top and bottom margins.
			leftWidget.posY = posY + height - marginTop - leftWidget.getHeight()
					- (height - marginLeft - marginTop - leftWidget.getHeight()) / 2;
			leftWidget.setAlpha(getAlpha());
			leftWidget.render(sb);
		}
		else
			theWidgetWidth = 0;
		// Text baseline centred the same way, using the font height in place of the widget height.
		int y = posY + height - marginTop - Theme.defaultFont.descent()
				- (height - marginLeft - marginTop - Theme.defaultFont.height()) / 2;
		if (text != null)
		{
			if (available)
				sb.setColor(textColor);
			else
				sb.setColor(disabledColor);
			sb.drawString(text, posX + marginRight + theWidgetWidth + spacing, y);
		}
		if (lines != null)
		{
			if (available)
				sb.setColor(textColor);
			else
				sb.setColor(disabledColor);
			for (int i = 0; i < lines.length; i++)
				sb.drawString(lines[i], posX + marginRight + theWidgetWidth + spacing, TextUtil.scaleX(18) * i + y);
		}
		if (rightItems != null)
		{
			// Right items are aligned against the width minus marginBottom.
			int x = posX + width - marginBottom;
			for (int i = 0; i < rightItems.length; i++)
			{
				if (rightItems[i] instanceof Component)
				{
					Component component = (Component)rightItems[i];
					component.posX = x - component.getWidth();
					component.posY = posY + height - marginTop
							- (height - (leftWidget != null ? leftWidget.getHeight() : 0)) / 2;
					component.setAlpha(getAlpha());
					component.render(sb);
				}
				else
					sb.drawString(rightItems[i].toString(), x - Theme.defaultFont.stringWidth(rightItems[i].toString()), y);
			}
		}
		if (focused && isSelected())
			posX += 6;
	}
	public void setDisabledColor(int color)
	{
		disabledColor = color;
	}
	@Override
	public String toString()
	{
		// An empty string stands for a null text.
		return text != null ? text : "";
	}
}
