/*
 * Modal choice dialog that shows optional content above the choice items. The content is either
 * text lines or a component. The items are strings or components, laid out in a horizontal row
 * when layout is 0 and in a vertical column otherwise. setItems, setLines and setContentWindow
 * each resize the window from item and content sizes and recentre it on the display. Each update
 * call moves and wraps the cursor, passes select state to component items and turns key presses
 * into fired actions. Each draw records every item's rectangle in itemBounds, which
 * handleCursorInput then hit-tests. showChoice runs all of this in a blocking loop that returns
 * the chosen index.
 */
package unnamed;

public class ChoiceWindow extends ActionWidget implements ChoiceSource, CursorListener
{
	/**
	 * The window that showChoice is running; it is set when showChoice starts and cleared before
	 * showChoice returns.
	 */
	public static ChoiceWindow current = null;
	/**
	 * Shared default button labels: entry 0 is used alone in button mode 1, and entries 1 and 2
	 * together in mode 2.
	 */
	private static String[] defaultLabels = new String[] { StringTable.get(38), StringTable.get(39), StringTable.get(40) };
	public int		layout;
	// height of the content lines above the choices
	private int		contentHeight;
	/**
	 * Height of the item area: padding plus one item row (layout 0) or all items stacked with gaps
	 * between; zero with no items.
	 */
	private int		bodyHeight;
	/**
	 * One x, y, width, height entry per item, written by draw and hit-tested by handleCursorInput,
	 * so it reflects the last frame drawn.
	 */
	private int[][]	itemBounds;
	private Object[]			items			= null;
	/**
	 * Stays -1 until submit copies the cursor into it; initShow clears it again on every opening.
	 */
	private int					selectedIndex	= -1;
	/**
	 * May briefly leave the range 0..items.length-1 after handleCursorInput adds a move; update
	 * wraps it back before use.
	 */
	public int					cursor = -1;
	private Object				content			= null;
	/**
	 * Number of update calls, reloaded from cooldownTime on each opening, during which all input
	 * is ignored.
	 */
	private int cooldown;
	public Object				tag				= null;
	/**
	 * Number of dots (0 to 3) that animationSuffix appends to each text line.
	 */
	private int					blinkPhase		= 0;
	// the object whose responsibility it is to remove us from the ui
	private DialogOwner	listener		= null;
	public boolean				submitEnabled	= true;
	public boolean				closeOnSelect	= true;
	/**
	 * Always reset by setItems from the item count: 0 with no items, 1, 2, or 3 for three or more.
	 */
	private int					buttonCount;
	private boolean				visible			= false;
	public ChoiceWindow()
	{
		marginLeft = TextUtil.scaleX(4);
		marginTop = TextUtil.scaleX(4);
		marginRight = TextUtil.scaleX(4);
		marginBottom = TextUtil.scaleX(4);
		padding = TextUtil.scaleX(2);
		gap = TextUtil.scaleX(12);
		width = TextUtil.scaleX(160);
		// In this class marginLeft and marginTop pad the height, while marginRight and
		// marginBottom pad the width.
		height = Theme.defaultFont.height() + marginLeft + marginTop;
		setPosition((Display3.getWidth() - width) / 2, (Display3.getHeight() - height) / 2);
		alignment = 1;
		renderer = Theme.session;
		// The top byte of the default raw colour (0..255 after the unsigned shift) becomes the
		// window alpha.
		setAlpha(Theme.getDefaultRaw() >>> 24);
		setTransitionTime(200);
		setInsets(5, 0, 5, 0);
		// Listens to its own changes so that onChange can detach the window from its owner on
		// event 5.
		addChangeListener(this);
		drawEvenIfCovered = false;
		animated = false;
		// Readied hidden: the window comes up when it is opened, set in its panel or shown.
		start();
	}
	public ChoiceWindow(int buttonMode)
	{
		this();
		setButtonMode(buttonMode);
	}
	public ChoiceWindow(int buttonMode, String line)
	{
		this(buttonMode, new String[] {line});
	}
	public ChoiceWindow(int buttonMode, String[] content)
	{
		this();
		setButtonMode(buttonMode);
		setLines(content);
	}
	/**
	 * For a String, content is wrapped to lines no wider than 30 line heights and drawn
	 * left-aligned with larger padding. A Component or String[] is used as given; any other
	 * content leaves the window with items only. Each loop pass is one frame: input is polled
	 * through keyHandler, the window is activated, and the frame is rendered. Once the window is
	 * no longer selected, it is disposed and the function returns getIndex, which is still -1
	 * unless submit ran.
	 */
	public static int showChoice(int mode, Object content, KeyListener keyHandler)
	{
		InputState.instance.reset();
		PanelBorder border = new PanelBorder();
		border.setBounds(TextUtil.scaleX(8), TextUtil.scaleX(8), TextUtil.scaleX(28), TextUtil.scaleX(28));
		if (content instanceof String)
		{
			current = new ChoiceWindow();
			current.padding = TextUtil.scaleX(8);
			current.setButtonMode(mode);
			current.setRenderer(border);
			current.alignment = 0;
			int maxLen = Theme.getLineHeight() * 30;
			current.setLines(TextUtil.wrapText((String)content, maxLen));
		}
		else
		{
			current = new ChoiceWindow(mode);
			current.setRenderer(border);
			if (content instanceof Component)
				current.setContentWindow((Component)content);
			else if (content instanceof String[])
				current.setLines((String[])content);
		}
		// Opaque here, replacing the alpha the constructor took from the theme.
		current.setAlpha(255);
		current.initShow();
		Graphics sb = GameLoop.instance.graphics;
		sb.setOrigin(0, 0);
		while(true)
		{
			GameLoop.instance.getLogger().reset();
			InputState.instance.poll(keyHandler, GameLoop.frameMs);
			current.activate();
			if (!current.isSelected())
			{
				int result = current.getIndex();
				current.dispose();
				current = null;
				InputState.instance.reset();
				return result;
			}
			sb.begin();
			current.render(sb);
			sb.end(true);
			ErrorReporter.tick(GameLoop.frameMs);
		}
	}
	/**
	 * Runs on every opening (setListener, reset, showChoice), so any earlier result, cooldown and
	 * auto-close time are discarded.
	 */
	private void initShow()
	{
		configureLayout();
		// With two buttons the cursor starts on the second one.
		if (buttonCount == 2)
			selectItem(1);
		selectedIndex = -1;
		shownTime = 0;
		cooldown = cooldownTime;
		enabled = true;
		active = true;
		select();
	}
	private int cursorStyle;
	/**
	 * Example: with animated set and blinkPhase 2 the result is "..", and it is empty whenever
	 * animated is false.
	 */
	private  String animationSuffix()
	{
		String result = "";
		if (animated)
			for (int i = 0; i < blinkPhase; i++)
				result += ".";
		return result;
	}
	/**
	 * Modes other than 1 and 2 clear the items; setItems then recomputes buttonCount from the
	 * array it receives.
	 */
	public void setButtonMode(int mode)
	{
		buttonCount = mode;
		if (mode == 1)
			setItems(new Object[] { labels[0] });
		else if (mode == 2)
			setItems(new Object[] { labels[1], labels[2] });
		else
			setItems(null);
	}
	@Override
	public void onChange(Component component, int event, int frame)
	{
		// Only the window's own event 5 detaches it, and only when an owner was given through
		// setListener.
		if (component == this && event == 5)
			if (listener != null)
				listener.removeChild(this);
	}
	public void setListener(DialogOwner panel)
	{
		// initShow runs before the window joins the panel, so it is already reset and selected
		// when first drawn.
		initShow();
		listener = panel;
		panel.addChild(this);
	}
	/**
	 * A panel that also listens opens this window in itself, as for any container.
	 */
	public <T extends ComponentContainer & MenuListener> void setListener(T panel)
	{
		setListener((DialogOwner) panel);
	}
	/**
	 * Opens this window in a widget that owns dialogs, as setListener does for a container.
	 */
	public void setOwner(DialogOwner owner)
	{
		setListener(owner);
	}
	public void attachTo(DialogOwner owner)
	{
		setOwner(owner);
	}
	public void setText(String text)
	{
		// Splits the text at tab characters into separate lines.
		setLines(TextUtil.splitString(text, String.valueOf('\t')));
	}
	private boolean dimBackground;
	public void setDimBackground(boolean v) { dimBackground = v; }
	/** False leaves the frame (the renderer) undrawn: only the text shows. */
	public boolean framed = true;
	/** Touch arrows put beside the window; they go with it when it is disposed. */
	private Bitmap2[] icons;
	public void setIcons(Bitmap2[] icons) { this.icons = icons; }
	/**
	 * Any previous component items are disposed first. Null entries add nothing to the sizing but
	 * still count toward count and buttonCount. Example in layout 0: three strings 30, 50 and 40
	 * wide with gap 12 need 50*3 + 12*2 = 174. If that is more than the width minus the horizontal
	 * margins, the width becomes 174 plus those margins and the window is recentred.
	 */
	public void setItems(Object[] items)
	{
		releaseItems();
		this.items = items;
		selectedIndex = -1;
		int count;
		if (items != null)
			count = items.length;
		else
			count = 0;
		int maxWidth = 0;
		int maxHeight = 0;
		if (items == null || count <= 0)
			buttonCount = 0;
		else if (count == 1)
			buttonCount = 1;
		else if (count == 2)
			buttonCount = 2;
		else
			buttonCount = 3;
		int textHeight = Theme.defaultFont.height();
		itemHeight = 0;
		bodyHeight = 0;
		if (items != null)
		{
			for (int i = 0; i < count; i++)
			{
				if (items[i] != null)
				{
					if (items[i] instanceof Component)
					{
						Component component = (Component)items[i];
						component.active = true;
						if (maxWidth < component.width)
							maxWidth = component.width;
						if (maxHeight < component.height)
							maxHeight = component.height;
					}
					else
					{
						int w = Theme.defaultFont.stringWidth(items[i].toString());
						if (maxWidth < w)
							maxWidth = w;
						if (maxHeight < textHeight)
							maxHeight = textHeight;
					}
				}
			}
			itemHeight = maxHeight;
			// the size of all the choice buttons plus padding
			bodyHeight = padding;
			if (layout == 0)
				bodyHeight += itemHeight;
			else
				bodyHeight += itemHeight * items.length + gap * (items.length - 1);
		}
		// The same height formula is used in setLines and setContentWindow, so items and content
		// may be set in either order.
		height = marginLeft + contentHeight + bodyHeight + marginTop;
		// amount of space the items need for width
		int needed;
		if (layout == 0)
			needed = maxWidth * count + gap * (count - 1);
		else
			needed = maxWidth;
		// The width only grows here; it never shrinks below its current value.
		if (needed > width - marginRight - marginBottom)
		{
			width = needed + marginRight + marginBottom;
			// Clamped so the window never exceeds the display width.
			if (width > Display3.getWidth())
				width = Display3.getWidth() - TextUtil.scaleX(2);
			anchorX = (Display3.getWidth() - width) / 2;
		}
		itemWidth = maxWidth;
		if (items != null)
		{
			// An empty array still allocates a zero-length itemBounds and puts the cursor at 0.
			selectItem(0);
			itemBounds = new int[items.length][4];
		}
		else
			cursor = -1;
	}
	/**
	 * Each line is further split at tabs. Unless fixedSize is set, the width grows to the widest
	 * line and the height is recomputed. Example: font height 12 and 3 lines give a content height
	 * of 13*3 - 1 = 38. With fixedSize the text is stored but the size is left unchanged.
	 */
	public void setLines(String[] content)
	{
		String[] stringContent = null;
		if (content != null)
			stringContent = TextUtil.splitEach(content, String.valueOf('\t'));
		this.content = stringContent;
		if (!fixedSize)
		{
			if (stringContent != null)
			{
				int needed = 0;
				for (int i = 0; i < stringContent.length; i++)
				{
					int w = Theme.defaultFont.stringWidth(stringContent[i]);
					if (w > needed)
						needed = w;
				}
				needed += marginRight + marginBottom;
				if (needed > width)
				{
					width = needed;
					if (width > Display3.getWidth())
						width = Display3.getWidth() - TextUtil.scaleX(2);
					anchorX = (Display3.getWidth() - width) / 2;
				}
			}
			contentHeight = 0;
			if (stringContent != null && stringContent.length > 0)
			{
				int textHeight = Theme.defaultFont.height();
				contentHeight = (textHeight + 1) * stringContent.length - 1;
			}
			height = marginLeft + contentHeight + bodyHeight + marginTop;
			anchorY = (Display3.getHeight() - height) / 2;
		}
	}
	public int		gap;
	// space between the content and the choices
	public int				padding;
	public boolean			animated;
	private int				itemWidth;
	private int				itemHeight;
	private int				alignment;
	@Override
	public void reset()
	{
		// Detaches from the owner, so onChange no longer removes the window from any panel.
		listener = null;
		initShow();
	}
	@Override
	protected void draw(Graphics sb)
	{
		if (dimBackground)
		{
			sb.setColor(Graphics.rgba(0,0,0,fadeAlpha(128)));
			sb.fillRect(0, 0, Display3.getWidth(), Display3.getHeight());
		}
		if (framed)
			renderer.paint(this, sb);
		// visible is set only here, and update does nothing while it is false, so input is ignored
		// until the first draw. During an effect 5 open (state 1) or close (state 2), neither
		// content nor items are drawn.
		visible = true;
		if (getOpenEffect() == 5 && getState() == 1
				|| getCloseEffect() == 5 && getState() == 2)
			visible = false;
		// blinkPhase advances on ticks that are multiples of 1000 and wraps from 4 back to 0.
		if (GameLoop.tickCount % 1000 == 0)
			blinkPhase++;
		if (blinkPhase > 3)
			blinkPhase = 0;
		if (content != null && visible && (!hidden || !SaveData2.instance.ready || ScreenshotTaker.instance.flag))
		{
			if (content instanceof Component)
			{
				Component component = (Component)content;
				component.posY = posY + marginLeft;
				component.posX = posX;
				if (alignment == 0)
					component.posX += marginRight;
				else
					component.posX += (width - component.getWidth()) / 2;
				component.render(sb);
			}
			else
			{
				String[] stringContent = (String[])content;
				sb.setColor(Theme.WHITE);
				for (int i = 0; i < stringContent.length; i++)
				{
					int left = alignment == 0 ? posX + marginRight :
						posX + (width - TextUtil.scaleY(Theme.defaultFont.stringWidth(stringContent[i]))) / 2;
					// Lines are spaced font height plus 1 apart, matching the contentHeight
					// formula in setLines.
					sb.drawString(stringContent[i] + animationSuffix(), left, (Theme.defaultFont.height() + 1) * i + posY + marginLeft +
							Theme.defaultFont.ascent());
				}
			}
		}
		if (items != null && visible)
		{
			int rectLeft = posX;
			// Bottom edge of the item area, just above the bottom margin.
			int rectTop = posY + height - marginTop;
			// position of the current element
			int itemX, itemY;
			// center the whole row or column of items horizontally, above the bottom margin
			if (layout == 0)
			{
				// Example: width 182, three items 50 wide and gap 12 give (182 - 174) / 2 = 4
				// pixels from the left edge.
				itemX = rectLeft + (width - (itemWidth * items.length + gap * (items.length - 1))) / 2;
				itemY = rectTop - itemHeight;
			}
			else
			{
				itemX = rectLeft + (width - itemWidth) / 2;
				itemY = rectTop - (itemHeight * items.length + gap * (items.length - 1));
			}
			// draw items
			for (int i = 0; i < items.length; i++)
			{
				itemBounds[i][0] = itemX;
				itemBounds[i][1] = itemY;
				// Left position of the pointer icon drawn for cursor style 0.
				int iconX = itemX - 8;
				// if component
				if (items[i] instanceof Component)
				{
					Component component = (Component)items[i];
					component.posX = itemX;
					// Component items sit with their top edge at itemY.
					component.posY = itemY;
					itemBounds[i][2] = component.getWidth();
					itemBounds[i][3] = component.getHeight();
					component.render(sb);
				}
				else
				{
					itemBounds[i][2] = itemWidth;
					itemBounds[i][3] = itemHeight;
					if (i == cursor)
					{
						sb.setColor(Theme.HIGHLIGHT);
						sb.fillRect(itemX, itemY - 1, itemWidth, itemHeight + 1);
						// put the cursor on the right
						UiImages.iconSheet.setOpacity(127);
						UiImages.drawIconAt(sb, itemX + itemWidth,
								itemY + (itemHeight - 7) / 2, 31, 0, 3, 7);
						// on the left too, mirrored, for cursor style 1
						if (cursorStyle == 1)
						{
							sb.setFlip(1);
							UiImages.drawIconAt(sb, itemX - 3,
									itemY + (itemHeight - 7) / 2, 31, 0, 3, 7);
							sb.setFlip(0);
						}
						UiImages.iconSheet.setOpacity(255);
						// text
						sb.setColor(Theme.WHITE);
					}
					else
					{
						// dark text
						sb.setColor(Theme.GRAY);
					}
					String s = items[i].toString();
					sb.drawString(s, itemX + (itemWidth - Theme.defaultFont.stringWidth(s)) / 2,
							itemY + Theme.defaultFont.ascent());
					// Style 0 draws an extra icon to the left of the highlighted item.
					if (i == cursor && cursorStyle == 0)
						UiImages.drawIconAt(sb, iconX, itemY, 24, 0, 7, 11);
				}
				if (layout == 0)
					itemX += itemWidth + gap;
				else
					itemY += itemHeight + gap;
			}
		}
	}
	public void setCursorStyle(int style) { this.cursorStyle = style; }
	public void setLine(String line)
	{
		setLinesFitted(new String[] { line });
	}
	/** Like {@link #setLines(String[])}, but also sizes the width to the longest line.
	 @param lines lines of dialog text*/
	public void setLinesFitted(String[] lines)
	{
		setLines(lines);
		String[] stringContent = (String[])content;
		if (stringContent != null)
		{
			int needed = 0;
			for (int i = 0; i < stringContent.length; i++)
			{
				int w = Theme.defaultFont.stringWidth(stringContent[i]);
				if (w > needed)
					needed = w;
			}
			width = needed + marginRight + marginBottom;
			if (width > Display3.getWidth())
				width = Display3.getWidth() - TextUtil.scaleX(2);
			anchorX = (Display3.getWidth() - width) / 2;
		}
	}
	@Override
	protected void update()
	{
		// Runs only after the window has been drawn and while it is in state 0.
		if (visible && getState() == 0)
		{
			// An auto-closing window takes itself down once it has been up AUTO_CLOSE_MS.
			if (autoClose && (shownTime += GameLoop.frameMs) >= AUTO_CLOSE_MS)
				hide();
			cooldown--;
			if (cooldown < 0)
				cooldown = 0;
			if (cooldown <= 0)
			{
				boolean canSubmit = true;
				if (items != null && items.length > 0)
				{
					// which item we pointed at last time
					int lastCursor = cursor;
					if (handleCursorInput())
						canSubmit = false;
					// Wraps the cursor: with 3 items, -1 becomes 2 and 3 becomes 0.
					if (cursor < 0)
						cursor = items.length - 1;
					else if (cursor >= items.length)
						cursor = 0;
					// if different item
					if (cursor != lastCursor)
						SoundManager.instance.play("se_cursor1");
					for (int i = 0; i < items.length; i++)
					{
						if (items[i] instanceof Component)
						{
							Component component = (Component)items[i];
							if (i == cursor)
								component.select();
							else
								component.deselect();
							component.activate();
						}
					}
				}
				if (content != null && content instanceof Component)
				{
					Component component = (Component)content;
					component.select();
					component.activate();
				}
				// Only one action fires per update, in this order: confirm, cancel, key 22,
				// secondary. canSubmit is false when handleCursorInput reports that it already
				// handled the input.
				if (InputState.instance.isConfirmPressed() && !inputLocked && submitEnabled && canSubmit)
					submit();
				else if (InputState.instance.isCancelPressed() && !inputLocked && cancelable)
				{
					fireAction(4, this.delay);
					hide();
				}
				else if (InputState.instance.isPressed(22) && !inputLocked)
					fireAction(9, this.delay);
				else if (InputState.instance.isSecondaryPressed() && !inputLocked)
				{
					fireAction(8, this.delay);
				}
			}
		}
	}
	/**
	 * Unless fixedSize is set, the width is set exactly to the component width plus margins (so it
	 * can shrink) and the window is recentred.
	 */
	public void setContentWindow(Component component)
	{
		content = component;
		if (!fixedSize)
		{
			width = component.getWidth() + marginRight + marginBottom;
			if (width > Display3.getWidth())
				width = Display3.getWidth() - TextUtil.scaleX(2);
			contentHeight = component.getHeight();
			height = marginLeft + contentHeight + bodyHeight + marginTop;
			setPosition((Display3.getWidth() - width) / 2, (Display3.getHeight() - height) / 2);
		}
	}
	@Override
	public Object getValue() { return selectedIndex == -1 ? null : items[selectedIndex]; }
	/**
	 * No range check; component items are selected or deselected to match the new cursor.
	 */
	public void selectItem(int index)
	{
		cursor = index;
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] instanceof Component)
				{
					Component component = (Component)items[i];
					if (i == cursor)
						component.select();
					else
						component.deselect();
				}
			}
		}
	}
	public void setWidth(int w)
	{
		width = w;
		anchorX = (Display3.getWidth() - width) / 2;
	}
	@Override
	public int getIndex() { return selectedIndex; }
	public int getSelection() { return getIndex(); }
	/**
	 * Like getSelection, returns the submitted index, not the live cursor.
	 */
	public int getCursorIndex() { return getIndex(); }
	public void setHeight(int h) { height = h; anchorY = (Display3.getHeight() - height) / 2; }
	@Override
	public void dispose()
	{
		super.dispose();
		releaseItems();
		if (icons != null)
		{
			for (int i = 0; i < icons.length; i++)
				icons[i].dispose();
			icons = null;
		}
	}
	public void setAlignment(int alignment) { this.alignment = alignment; }
	private String[] labels = defaultLabels;
	/**
	 * Value that cooldown is reloaded from on each opening, counted in update calls.
	 */
	public int cooldownTime;
	/**
	 * In fullscreen mode the first item rectangle from the last draw that passes the hit test
	 * takes the cursor and gets a burst effect. Otherwise the horizontal (layout 0) or vertical
	 * move is added to the cursor. This class always returns false, so confirm can still submit in
	 * the same update.
	 */
	protected boolean handleCursorInput()
	{
		boolean handled = false;
		if (ViewHandler.instance.fullscreen && itemBounds != null)
		{
			for (int i = 0; i < itemBounds.length; i++)
			{
				if (EffectSlot.hitTest(itemBounds[i]))
				{
					cursor = i;
					BurstRenderer.addBurst(itemBounds[i][0], itemBounds[i][1],
							itemBounds[i][2], itemBounds[i][3]);
					handled = true;
					break;
				}
			}
		}
		if (!handled)
		{
			if (layout == 0)
				cursor += InputState.instance.getHorizontalMove();
			else
				cursor += InputState.instance.getVerticalMove();
		}
		return false;
	}
	/**
	 * Index 0 or -1 plays the submit sound unless forceSubmit is set, and index 1 plays the cancel
	 * sound; any other index plays no sound.
	 */
	protected void submit()
	{
		selectedIndex = cursor;
		if ((selectedIndex == 0 || selectedIndex == -1) && !forceSubmit)
			SoundManager.instance.play("se_submit2");
		else if (selectedIndex == 1)
			SoundManager.instance.play("se_cancel1");
		fireAction(1, this.delay);
		if (closeOnSelect)
			hide();
	}
	public boolean	forceSubmit;
	static final int AUTO_CLOSE_MS = 3000;
	/**
	 * Hides the window by itself AUTO_CLOSE_MS after it is shown, with no action fired.
	 */
	public boolean	autoClose;
	private int	shownTime;
	public boolean		inputLocked;
	public boolean	hidden;
	// passed along with the actions this window fires
	public int	delay;
	public boolean cancelable;
	public boolean fixedSize;
	/**
	 * Layout 0 enables the last two direction flags and other layouts the first two; without items
	 * nothing changes.
	 */
	protected void configureLayout() 
	{
		if (items != null)
		{
			if (layout == 0)
				setDirections(new boolean[] {false, false, true, true});
			else
				setDirections(new boolean[] {true, true, false, false});
		}
	}
	protected void releaseItems()
	{
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
				if (items[i] instanceof Component)
					((Component)items[i]).dispose();
			items = null;
		}
	}
}
