/*
 * Shows a scrollable vertical list whose entries are either text lines or child components, each
 * text line drawn in the color stored at the same index in a parallel tag vector. appendText cuts
 * text into lines that fit the content width and, when wrapText is false, repeats an unclosed
 * color tag at the start of the following lines. layout derives the box size from the column and
 * visible-item counts, then fitToScreen shrinks it to the screen. Each update turns touch drags
 * and scroll input into a clamped first visible index, which draw uses to place the visible window
 * of items.
 */
package unnamed;

import java.util.Vector;

public class ItemList2 extends BaseScreen
{
	public ItemList2( int columns_, int visibleItems )
	{
		init( visibleItems, columns_ );
	}

	/**
	 * Unlike the two-argument form, this also sets translucency and the renderer, and configure
	 * then applies the delay and margins.
	 */
	public ItemList2( int columns_, int visibleItems, Placement paint )
	{
		setAlpha( 160 );
		setRenderer( paint );
		init( visibleItems, columns_ );
		layout();
		configure();
	}

	private void init( int visibleItems, int columns_ )
	{
		items = new Vector();
		itemTags = new Vector();
		itemSpacing = 1;
		visibleCount = visibleItems;
		columns = columns_;
		// Rows are one default-font line tall, and layout and the drag maths both depend on this
		// value.
		itemHeight = Theme.defaultFont.getHeight();
		layout();
	}

	private void fitToScreen()
	{
		int w = Screen2.getWidth();
		if ( width > w )
		{
			// The text part of the width is kept and only the two side margins shrink, in
			// proportion to their old sizes; e.g. width 250 with margins 20 and 20 on a 240 px
			// screen gives width 238, d 28, and margins 14 and 14.
			int textWidth = width - marginRight - marginBottom;
			width = w - 2;
			int d = width - textWidth;
			marginRight = d * marginRight / ( marginRight + marginBottom );
			marginBottom = d - marginRight;
		}
	}

	public void appendString( String text, int tag )
	{
		appendText( text.toCharArray(), tag );
	}

	public void appendText( char[] text, int tag )
	{
		if ( text == null )
			return;
		// The lines are measured against contentWidth, not the possibly scaled and screen-fitted
		// width.
		int textWidth = contentWidth - marginRight - marginBottom;
		// holds an open markup tag that is carried over to the next line
		char[] prevLine = new char[ 14 ];
		// inTag is true while a color tag opened in an earlier line is still unclosed; prevLine
		// then holds that tag's 14 chars.
		boolean inTag = false;
		int i = 0;
		for ( ;; )
		{
			int newI = TextUtil.measureLine( text, i, text.length - i, textWidth, !wrapText, Theme.defaultFont );
			char[] textSublist;
			// If the whole text fits in one line, the caller's array is stored as it is; otherwise
			// the slice is copied.
			if ( i == 0 && newI >= text.length )
			{
				textSublist = text;
			}
			else
			{
				textSublist = new char[ newI - i ];
				System.arraycopy( text, i, textSublist, 0, textSublist.length );
			}
			if ( !wrapText )
			{
				// The remembered tag is put in front of the line, so the color continues when
				// MarkupLayout draws this line on its own.
				if ( inTag )
				{
					char[] s2 = new char[ prevLine.length + textSublist.length ];
					System.arraycopy( prevLine, 0, s2, 0, prevLine.length );
					System.arraycopy( textSublist, 0, s2, prevLine.length, textSublist.length );
					textSublist = s2;
				}
				int closeTo = -1;
				// The scan runs from the end without stopping, so prevLine ends up with the
				// earliest color tag in the line, and closeTo is the index just past its 14 chars.
				for ( int k = textSublist.length - 1; k >= 0; --k )
				{
					if ( textSublist[ k ] == '<' && TextUtil.matchesAt( MarkupLayout.colorTag, k + 1, textSublist ) )
					{
						System.arraycopy( textSublist, k, prevLine, 0, prevLine.length );
						closeTo = k + prevLine.length;
						inTag = true;
					}
				}
				if ( inTag )
				{
					for ( int k = textSublist.length - 2; k >= 0; --k )
					{
						// A closing tag counts only if it starts at or after closeTo, so a close
						// that comes before the remembered opening does not end the carry-over.
						if ( textSublist[ k ] == '<' && textSublist[ k + 1 ] == '/' && TextUtil.matchesAt( MarkupLayout.colorTag, k + 2, textSublist ) && k >= closeTo )
						{
							inTag = false;
						}
					}
				}
			}
			// items and itemTags are always appended together, so index i in one matches index i
			// in the other.
			items.addElement( textSublist );
			itemTags.addElement( new Integer( tag ) );
			if ( newI >= text.length )
				break;
			i = newI;
		}
		// With a negative maxLines the list grows to show every line after each append.
		if ( maxLines < 0 )
			updateCount();
	}

	/**
	 * Sets how many lines are shown; a negative count shows every line, the list growing as text
	 * is appended.
	 */
	public void setMaxLines( int lines )
	{
		maxLines = lines;
		visibleCount = lines < 0 ? items.size() : lines;
		layout();
	}

	/**
	 * Marks item index as the chosen one and scrolls it into view; -1 marks none.
	 */
	public void setSelectedIndex( int index )
	{
		selectedIndex = index;
		// The window scrolls only if the index is outside it, and the index then becomes the top
		// row; e.g. firstIndex 5 with 4 visible leaves 5 to 8 alone, but index 9 sets firstIndex
		// to 9.
		if ( index >= 0 && ( index < firstIndex || index >= firstIndex + visibleCount ) )
			firstIndex = index;
	}

	@Override
	protected void draw( Graphics g )
	{
		if ( renderer != null )
		{
			renderer.paint( this, g );
		}
		// Items are hidden while open effect 5 runs in state 1 or close effect 5 runs in state 2,
		// so only the renderer's background shows then.
		boolean isSelected = getOpenEffect() != 5 || getState() != 1;
		isSelected = getCloseEffect() == 5 && getState() == 2 ? false : isSelected;
		if ( isSelected )
		{
			if ( scrollBar != null )
			{
				// The scroll bar is centered horizontally and sits gap pixels above the top edge.
				scrollBar.posX = posX + ( width - scrollBar.getWidth() ) / 2;
				scrollBar.posY = posY - scrollBar.getHeight() - gap;
				scrollBar.render( g );
			}
			// The renderer receives the counts and first index only when there are more items than
			// rows.
			if ( renderer != null && visibleCount < items.size() )
			{
				renderer.drawAt( visibleCount, items.size(), firstIndex, this, g );
			}
			int originalY = posY;
			int y;
			// Short lists in layoutMode 1 are centered vertically; e.g. 2 items of height 12 with
			// spacing 1 take 25 px, so in a 60 px box they start 17 px down.
			if ( layoutMode == 1 && items.size() < visibleCount )
			{
				int contentHeight = itemHeight * items.size() + itemSpacing * ( items.size() - 1 );
				y = originalY + ( height - contentHeight ) / 2;
			}
			else
			{
				y = originalY + marginLeft;
			}
			// The loop stops at the end of the window or at the last item, whichever comes first.
			for ( int i = firstIndex; i < firstIndex + visibleCount && items.size() - 1 >= i; ++i )
			{
				Object o = items.elementAt( i );
				int iy = y + ( itemHeight + itemSpacing ) * ( i - firstIndex );
				int ix = posX;
				// Alignment 0 indents by marginRight, 1 centers each item, and any other value
				// draws at posX.
				if ( alignment == 0 )
				{
					ix += marginRight;
				}
				if ( o instanceof Component )
				{
					Component c = (Component)o;
					if ( alignment == 1 )
					{
						ix += ( width - c.getWidth() ) / 2;
					}
					c.setX( ix );
					c.setY( iy );
					c.render( g );
				}
				else if ( o instanceof char[] )
				{
					char[] s = (char[])o;
					if ( alignment == 1 )
					{
						ix += ( width - TextUtil.scaleY( TextUtil.textWeight( s, Theme.defaultFont ) ) ) / 2;
					}
					if ( wrapText )
					{
						// In this mode the tag is used directly as the draw color; otherwise it
						// becomes the starting markup color.
						g.setColor( ((Integer)itemTags.elementAt( i )).intValue() );
						g.drawChars( s, ix, iy + Theme.defaultFont.getAscent(), 0, s.length );
					}
					else
					{
						MarkupLayout.setCurrentColor( ((Integer)itemTags.elementAt( i )).intValue() );
						MarkupLayout.layoutText( s, ix, iy + Theme.defaultFont.getAscent(), 0, s.length, g );
					}
				}
			}
		}
	}

	public void addItem( Component item )
	{
		items.addElement( item );
		// Components get tag 0 only to keep itemTags aligned with items.
		itemTags.addElement( new Integer( 0 ) );
	}

	@Override
	protected void update()
	{
		boolean tapped = false;
		int newFirst = firstIndex;
		if ( ViewHandler.instance.fullscreen )
		{
			EffectSlot[] touches = EffectSlot.getSlots();
			for ( int i = 0; i < touches.length; ++i )
			{
				EffectSlot e = touches[ i ];
				if ( e.active )
				{
					// A new press is taken only when no press is held and it started inside the
					// box; it records the start Y and the first index at that moment.
					if ( e.instant && pressedId < 0 && posX <= e.prevStartX && e.prevStartX <= posX + width && posY <= e.prevStartY && e.prevStartY <= posY + height )
					{
						pressedId = e.key;
						touchY = e.prevStartY;
						touchFirst = newFirst;
						pressTime = System.currentTimeMillis();
					}
					if ( pressedId == e.key )
					{
						if ( e.delayed )
						{
							pressedId = -1;
							// A release within holdDelay (200 ms) of the press counts as a tap.
							if ( System.currentTimeMillis() < pressTime + holdDelay )
								tapped = true;
						}
						if ( e.sustained )
						{
							// Dragging moves one item per row pitch, and the integer division
							// truncates; e.g. rows of 12 plus spacing 1 with a 40 px difference
							// move the window 3 items.
							newFirst = touchFirst + ( touchY - e.sustainedStartY ) / ( itemHeight + itemSpacing );
						}
					}
				}
			}
		}
		if ( pressedId < 0 )
		{
			// Scroll input applies only while no finger holds the list, so it cannot fight a drag.
			newFirst += InputState.instance.getScrollDelta();
		}
		// For example, 10 items with 4 visible clamp a requested first index of 8 to 6; a list
		// shorter than the window always starts at 0.
		if ( newFirst < 0 || items.size() < visibleCount )
		{
			newFirst = 0;
		}
		else if ( items.size() - newFirst < visibleCount )
		{
			newFirst = items.size() - visibleCount;
		}
		if ( newFirst != firstIndex )
		{
			firstIndex = newFirst;
		}
		// A tap selects only if the list did not scroll between press and release.
		boolean selected = highlightEnabled && UiSettings.instance.scrollSpeed != 2 && tapped && touchFirst == firstIndex;
		boolean backPressed = InputState.instance.isSelectHeld() || InputState.instance.isBackHeld();
		// Select, back or a selecting tap dismisses the list, but only when autoScroll is set.
		if ( autoScroll && ( backPressed || selected ) )
		{
			enabled = false;
			pressedId = -1;
			setMargins( 4, 0 );
			hide();
		}
	}

	public void layout()
	{
		// Height example: 3 rows of 12 with spacing 1 and vertical margins 4 and 3 give 36 + 2 + 7
		// = 45.
		contentWidth = columns * Theme.getLineHeight() + marginRight + marginBottom;
		width = TextUtil.scaleY( columns * Theme.getLineHeight() ) + marginRight + marginBottom;
		height = itemHeight * visibleCount + itemSpacing * ( visibleCount - 1 ) + marginLeft + marginTop;
		fitToScreen();
	}

	public void configure()
	{
		setDelay( 300 );
		setMargins( 4, 2, 3, 0 );
	}

	public void clearItems()
	{
		items.removeAllElements();
		itemTags.removeAllElements();
		// visibleCount is left as it is, so a list that grew keeps its height until updateCount or
		// setMaxLines runs.
		firstIndex = 0;
	}

	public void updateCount()
	{
		visibleCount = items.size();
		layout();
	}

	/**
	 * Pixels between the scroll bar and the top of the list.
	 */
	public int gap;
	public Component scrollBar = null;
	public int alignment = 0;
	public int layoutMode = 0;
	public boolean autoScroll = true;
	/**
	 * Key of the touch slot holding the list, or -1 when none.
	 */
	private int pressedId = -1;
	public boolean highlightEnabled = false;
	long pressTime = 0;
	long holdDelay = (long)200;
	public int itemHeight;
	private int contentWidth = 0;
	private int itemSpacing;
	public int firstIndex;
	private Vector items;
	private Vector itemTags;
	public boolean wrapText;
	private int visibleCount;
	private int columns;
	/**
	 * Touch start Y and the first index at press time, used as the base of a drag.
	 */
	private int touchY;
	private int touchFirst;
	/**
	 * Negative means the list grows with its content; see setMaxLines.
	 */
	private int maxLines;
	public int selectedIndex = -1;
	/** Set by the owner when the shown lines are out of date, e.g. after the list was cancelled. */
	public boolean dirty;
}
