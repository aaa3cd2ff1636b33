/*
 * Shows text in a box one page of lines at a time, revealing the characters gradually, typewriter
 * style. appendText wraps text to the box width into a line vector with a parallel vector of color
 * tags. Each draw advances a fractional character count across the current page and paints only
 * the revealed part. The owner calls advance either to finish the page at once or, once it is
 * done, to move to the next page; draw(null) steps the reveal without painting.
 */
package unnamed;

import java.util.Vector;

public class ScrollingText extends LabeledWidget
{
	public ScrollingText( int textColumns, int numLines, Placement paint )
	{
		this( textColumns, numLines, paint, Theme.defaultFont );
	}

	public ScrollingText( int textColumns, int numLines, Placement paint, Font font )
	{
		drawEvenIfCovered = true;
		font_ = font;
		setAlpha( 176 );
		setRenderer( paint );
		lines = new Vector();
		lineTags = new Vector();
		lineSpacing = 1;
		scrollSpeed = 2.f;
		setColumns( textColumns );
		setVisibleLines( numLines );
		updateSize();
		setDelay( 300 );
		setMargins( 4, 2, 3, 0 );
		scrollable = true;
	}

	/**
	 * The renderer must be a MailListRenderer or the cast throws ClassCastException; its offset
	 * also shifts the label drawn in draw.
	 */
	public void setAlign( int style )
	{
		((MailListRenderer)renderer).setScrollOffset( style );
	}

	public void appendText( char[] text, int tag )
	{
		if ( text == null )
			return;
		// After the last page has been paged past, new text replaces the old instead of adding to
		// it.
		if ( scrolledToEnd )
		{
			clear();
		}
		int textWidth = width - marginRight - marginBottom;
		int i = 0;
		for ( ;; )
		{
			int newI = TextUtil.measureLine( text, i, text.length - i, textWidth, !noWrap, font_ );
			char[] textSublist;
			if ( i == 0 && newI >= text.length )
			{
				textSublist = text;
			}
			else
			{
				textSublist = new char[ newI - i ];
				System.arraycopy( text, i, textSublist, 0, textSublist.length );
			}
			lines.addElement( textSublist );
			lineTags.addElement( new Integer( tag ) );
			if ( newI >= text.length )
				break;
			i = newI;
		}
	}

	public void appendLines( String[] lines, int tag )
	{
		for ( int i = 0; i < lines.length; ++i )
		{
			appendText( lines[ i ].toCharArray(), tag );
		}
	}

	@Override
	protected void draw( Graphics g )
	{
		// A null Graphics skips all painting but still runs the reveal, which is how advance and
		// stopScrolling hurry the text.
		if ( g != null )
		{
			if ( listenerEnabled )
			{
				renderer.paint( this, g );
			}
			if ( hasIcon && label != null )
			{
				int bgcolor = Graphics.rgb( 127, 159, 159 );
				if ( labelOnLeft )
				{
					TextUtil.drawShadowText( label, posX + padding, posY + TextUtil.scaleX( 4 ) + Theme.defaultFont.getAscent() + ((MailListRenderer)renderer).getScrollOffset(), labelColor, bgcolor, g );
				}
				else
				{
					g.setColor( labelColor );
					g.drawString( label, posX + padding, posY + TextUtil.scaleX( 4 ) + Theme.defaultFont.getAscent() + ((MailListRenderer)renderer).getScrollOffset() );
				}
			}
		}
		// In state 1 the text neither shows nor progresses.
		if ( getState() == 1 )
			return;
		// The reveal pauses only when waiting is set, save data is ready and the screenshot flag
		// is clear.
		if ( !SaveData2.instance.ready || ScreenshotTaker.instance.flag || !waiting )
		{
			if ( finished )
			{
				// Frames counted after the page is complete; advance reports done only after 3.
				++idleTicks;
			}
			// The revealed count grows with frame time; e.g. speed 2 and a 16 ms frame add 0.32
			// characters.
			scrollOffset += (float)( scrollSpeed * GameLoop.frameMs ) / 100.f;
			int end = firstLine + visibleLines;
			if ( end > lines.size() )
				end = lines.size();
			int len = 0;
			for ( int i = firstLine; i < end; ++i )
			{
				char[] line = (char[])lines.elementAt( i );
				// offset is how many characters of this line are revealed; e.g. lines of 10 and 8
				// with scrollOffset 13 show all 10, then 3 of the second.
				int offset = (int)scrollOffset - len;
				if ( offset <= 0 )
					break;
				if ( offset > line.length )
					offset = line.length;
				len += line.length;
				if ( !noWrap && offset < line.length )
				{
					// do not stop the reveal in the middle of a markup tag
					int skippedTo = MarkupLayout.skipToTagStart( line, offset );
					// Jumping past a tag now means the next frame does not show a half-written
					// tag.
					scrollOffset += (float)( skippedTo - offset );
				}
				// finished is rewritten for each line reached, so it ends true only when the
				// page's last line is fully shown; the count is then snapped to the page length.
				if ( i == end - 1 && offset == line.length )
				{
					finished = true;
					scrollOffset = len;
				}
				else
					finished = false;
				if ( g != null )
				{
					int y = posY + marginLeft + ( i - firstLine ) * ( font_.getHeight() + lineSpacing ) + font_.getAscent();
					if ( noWrap )
					{
						g.setFont( font_ );
						g.setColor( ((Integer)lineTags.elementAt( i )).intValue() );
						g.drawChars( line, posX + marginRight, y, 0, offset );
						g.setFont( Theme.defaultFont );
					}
					else
					{
						MarkupLayout.setCurrentColor( ((Integer)lineTags.elementAt( i )).intValue() );
						MarkupLayout.layoutText( line, posX + marginRight, y, 0, offset, g );
					}
				}
			}
			// An empty page counts as finished at once.
			if ( end <= 0 )
				finished = true;
		}
		if ( g != null && showArrow )
		{
			if ( finished && isSelected() )
			{
				// The time within each second picks frame 0 to 2 of the arrow strip, each 8 px
				// wide.
				int sine = (int)( MathUtil.sine( 180L * ( System.currentTimeMillis() % 1000L ) / 1000L ) * 3.f );
				if ( sine < 0 )
					sine = 0;
				if ( sine > 2 )
					sine = 2;
				UiImages.drawIconAt( g, posX + width - TextUtil.scaleX( 29 ), posY + height - TextUtil.scaleX( 19 ), sine * 8 + 0, 0, 8, 15 );
			}
		}
	}

	public void setColumns( int columns )
	{
		// Width is the width of "A" times the column count, plus the side margins.
		width = font_.measure( "A" ) * columns + marginRight + marginBottom;
	}

	/**
	 * Replaces the text with the given lines.
	 */
	public void setMessages( String[] lines, int tag )
	{
		clear();
		appendLines( lines, tag );
	}

	public void appendString( String string, int tag )
	{
		appendText( string.toCharArray(), tag );
	}

	public void setVisibleLines( int count )
	{
		visibleLines = count;
		height = font_.getHeight() * count + lineSpacing * ( count - 1 ) + marginLeft + marginTop;
	}

	public void clear()
	{
		lines.removeAllElements();
		lineTags.removeAllElements();
		firstLine = 0;
		scrollOffset = 0.f;
		scrolledToEnd = false;
		idleTicks = 0;
	}

	public boolean advance()
	{
		boolean result = false;
		if ( active )
		{
			if ( !finished && getState() == 0 )
			{
				// A partial page in state 0 is revealed fully at once, and false is returned.
				while ( !finished )
				{
					draw( null );
				}
			}
			else
			{
				// Otherwise it returns true once the page has been idle 3 frames, then moves to
				// the next page or, on the last one, marks scrolledToEnd.
				result = finished && idleTicks >= 3;
				if ( firstLine + visibleLines >= lines.size() )
				{
					scrolledToEnd = true;
				}
				else
				{
					firstLine += visibleLines;
					scrollOffset = 0.f;
					finished = false;
					idleTicks = 0;
				}
				if ( result )
					waiting = false;
			}
		}
		return result;
	}

	/**
	 * Replaces the text with one string in the given color; null only clears the box.
	 */
	public void setText( String text, int tag )
	{
		clear();
		if ( text != null )
			appendString( text, tag );
	}

	/**
	 * All lines joined, as wrapped by appendText.
	 */
	public String getText()
	{
		StringBuffer text = new StringBuffer();
		for ( int i = 0; i < lines.size(); ++i )
			text.append( (char[])lines.elementAt( i ) );
		return text.toString();
	}

	/** Shows the rest of the current page at once. */
	public void stopScrolling()
	{
		while ( !finished )
			draw( null );
	}

	public boolean isFinished()
	{
		return finished;
	}

	public boolean isEmpty()
	{
		return lines == null || lines.size() <= 0;
	}

	public boolean noWrap;
	private int visibleLines;
	private int firstLine;
	private float scrollOffset;
	/**
	 * True when the current page is fully revealed.
	 */
	private boolean finished;
	public boolean scrolledToEnd;
	private int idleTicks;
	private Vector lines;
	private Vector lineTags;
	private int lineSpacing;
	public float scrollSpeed;
	/**
	 * Together with ready save data and a clear screenshot flag, holds the reveal; advance clears
	 * it once the text is done.
	 */
	public boolean waiting;
	public boolean showArrow;
	private Font font_;
	public boolean labelOnLeft = true;
	public boolean listenerEnabled = true;
	public boolean autoAdvance;
}
