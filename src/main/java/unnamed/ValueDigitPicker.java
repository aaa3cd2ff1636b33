/*
 * Lets the user enter a number one decimal digit at a time, shown as a row of digits followed by a
 * fixed label. onActivate moves the selected digit with horizontal input and changes it with
 * vertical input. On confirm it sends the value to listeners with code 1. selectedDigit counts
 * from the ones digit, and draw places it in the right-most column.
 */
package unnamed;

public class ValueDigitPicker extends NotifyingComponent
{
	private int selectedDigit;
	private final String name = "Zell";
	
	private int paddingX = TextUtil.scaleX( 6 );
	private int boxHeight = 7;
	
	private int value;
	private int digitCount;
	private int maxValue;
	private int nameWidth;
	
   public ValueDigitPicker( int value, int digits, int max )
   {
		this.value = value;
		digitCount = digits;
      maxValue = max;
      nameWidth = Theme.defaultFont.stringWidth( name );
		
		// One line height per digit, then padding and the label width.
		width = Theme.getLineHeight() * digitCount + paddingX + nameWidth;
		height = Theme.defaultFont.getHeight() + TextUtil.scaleX( boxHeight );
		
      enabled = true;
	}
	
	@Override
	protected void draw( Graphics graphics )
	{
		graphics.translate( posX, posY );
		int lineHeight = Theme.getLineHeight();
		
		// Digit 0 is the right-most column, so the column index counts down from digitCount-1.
		int selectedX = ( digitCount - 1 - selectedDigit ) * lineHeight;
		
		graphics.setColor( Theme.HIGHLIGHT );
		graphics.fillRect( selectedX - TextUtil.scaleX( 1 ), TextUtil.scaleX( boxHeight ) - TextUtil.scaleX( 1 ), TextUtil.scaleX( 1 ) + lineHeight, Theme.defaultFont.getHeight() + TextUtil.scaleX( 1 ) );
		
		graphics.setDrawMode( 5 );
		UiImages.drawIconAt( graphics, selectedX - TextUtil.scaleX( 3 ), TextUtil.scaleX( 0 ), 24, 0, boxHeight, 11 );
		graphics.setDrawMode( 0 );
		
		graphics.setColor( Theme.WHITE );
		int textY = height - Theme.defaultFont.getDescent();
		graphics.drawString( name, width - nameWidth, textY );
		
		// Digits are drawn from least significant, right to left, padded with zeros to digitCount;
		// any higher digits are not shown.
		int remaining = value;
		
		for ( int i = 0; i < digitCount; ++i )
		{
			graphics.drawString( String.valueOf( remaining % 10 ), ( digitCount - 1 - i ) * lineHeight, textY );
			remaining /= 10;
		}
		
		graphics.translate( 0, 0 );
	}
	
	@Override
	protected void onActivate()
	{
		// The selection wraps at both ends, so moving left from the highest digit returns to the
		// ones digit.
		selectedDigit -= InputState.instance.getDeltaX();
		
		if ( selectedDigit < 0 )
		{
			selectedDigit = digitCount - 1;
		}
		
		if ( selectedDigit >= digitCount )
		{
			selectedDigit = 0;
		}
		
		int delta = -InputState.instance.getDeltaY();
		
		if ( delta != 0 )
		{
			int v = value;
			
			for ( int i = 0; i < selectedDigit; ++i )
			{
				v /= 10;
			}
			
			int digit = ( v % 10 ) + delta;
			
			// The selected digit wraps from 0 to 9 and from 9 to 0, which leaves the other digits
			// untouched. For example, with value 305, selectedDigit 1 and delta -1, the tens digit
			// 0 becomes -1, so delta becomes 9, is scaled to 90, and the value becomes 395.
			if ( digit < 0 )
			{
				delta = 9;
			}
			
			if ( digit > 9 )
			{
				delta = -9;
			}
			
			for ( int i = 0; i < selectedDigit; ++i )
			{
				delta *= 10;
			}
			
			value = delta + value;
			
			// Only the upper bound is enforced, since the wrap keeps every digit within 0..9 and
			// the value cannot go negative.
			if ( value > maxValue )
			{
				value = maxValue;
			}
		}
		
		if ( InputState.instance.isConfirmPressed() )
		{
			notifyListeners( 1, value );
		}
	}
}
