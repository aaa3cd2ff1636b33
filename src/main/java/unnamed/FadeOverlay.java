/*
 * Full-screen rectangle filled in color, shown as soon as it is created. In state 0, when fading
 * is on or keepAlive is cleared, remaining counts down by frame time and the overlay hides itself
 * at zero; during transitions the alpha follows fadeAlpha.
 */
package unnamed;

public class FadeOverlay extends ActionWidget
{
	public int			color	= 0xFF000000;
	private int			remaining;
	private boolean		fading;
	/** Without fading, the overlay stays until this is cleared; then it hides itself. */
	public boolean		keepAlive = true;
	public FadeOverlay()
	{
		setTransitionTime(500);
		drawEvenIfCovered = true;
		super.show();
	}
	public FadeOverlay(int fadingTime)
	{
		this();
		fading = true;
		remaining = fadingTime;
	}
	@Override
	protected void draw(Graphics sb)
	{
		int alpha = 255;
		if (getState() == 0)
		{
			if (fading || !keepAlive)
			{
				if (remaining > 0)
					remaining -= GameLoop.frameMs;
				else
					hide();

			}
		}
		else
			alpha = fadeAlpha(255);
		// Scaled by the alpha byte of color; example: 0x80 (128) with alpha 255 gives 128.
		alpha = alpha * (color >> 24 & 0xFF) / 255;
		sb.setColor(Graphics.rgba(color >> 16 & 0xFF ,color >> 8 & 0xFF,color & 0xFF,alpha));
		sb.fillRect(0, 0, Display3.getWidth(), Display3.getHeight());
	}
}
