/*
 * Base of the UI tree. It holds the position, size, margins and colour, and the active, enabled
 * and selected state that containers and screens build on. show and hide switch activity and
 * selection together. select reports the choice to the parent container, which takes selection
 * away from the siblings, and render calls the subclass's draw only while the component is active.
 * BaseScreen instances keep their coordinates in screenX and screenY instead of posX and posY.
 * Colour is stored both as raw ARGB and in the form Graphics.argb returns.
 */
package unnamed;

public abstract class Component
{
	public int posX;
	public int posY;
	public int width;
	public int height;
	public int marginLeft;
	public int marginTop;
	public int marginRight;
	public int marginBottom;
	public boolean enabled;
	public boolean active;
	public int tagIndex;
	public Object userData;
	public boolean relativePos;
	public boolean fitToScreen;
	private boolean selected;
	/**
	 * The same colour as color, in the form Graphics.argb returns; every colour setter updates
	 * both fields.
	 */
	private int packedColor;
	// Alpha in the top byte, RGB in the lower three bytes
	private int color;
	protected Placement renderer;
	public ComponentContainer parent;
	public boolean drawEvenIfCovered;
	
	public Component()
	{
		packedColor = Theme.BACKGROUND;
		color = -1609294537;
		renderer = null;
		parent = null;
		drawEvenIfCovered = true;
	}
	
	/**
	 * The stored flag counts only while the component is active and enabled.
	 */
	public boolean isSelected()
	{
		return active && enabled? selected: false;
	}
	
	public void deselect()
	{
		selected = false;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public int getX()
	{
		return this instanceof BaseScreen? ((BaseScreen)this).screenX: posX;
	}
	
	public int getY()
	{
		return this instanceof BaseScreen? ((BaseScreen)this).screenY: posY;
	}
	
	public int getPackedColor()
	{
		return packedColor;
	}
	
	public int getAlpha()
	{
		// The unsigned shift makes alpha read 0 to 255 even when the top bit is set.
		return color >>> 24;
	}
	
	public Placement getRenderer()
	{
		return renderer;
	}
	
	/**
	 * Takes the renderer's four bounds as the left, top, right and bottom margins; null keeps the
	 * current margins.
	 */
	public void setRenderer(Placement boxer)
	{
		renderer = boxer;
		if (boxer != null)
		{
			marginLeft = boxer.bounds[0];
			marginTop = boxer.bounds[1];
			marginRight = boxer.bounds[2];
			marginBottom = boxer.bounds[3];
		}
	}
	
	public void show()
	{
		active = true;
		select();
	}
	
	protected abstract void draw(Graphics g);
	
	public void setRgb(int red, int green, int blue)
	{
		// Replaces the low three bytes and keeps alpha, so setRgb(255, 0, 0) on a colour with
		// alpha 128 gives 0x80FF0000.
		color = color & ~0xffffff | red << 16 | green << 8 | blue << 0;
		packedColor = Graphics.argb(red, green, blue, color >>> 24);
	}
	
	public void render(Graphics g)
	{
		if (active)
		{
			draw(g);
		}
	}
	
	protected void onActivate()
	{
		handleInput();
	}
	
	protected void handleInput()
	{
	}
	
	public void activate()
	{
		if (isSelected())
		{
			onActivate();
		}
	}
	
	public void refresh()
	{
		if (renderer != null)
		{
			renderer.prepare();
		}
	}
	
	public void setX(int x)
	{
		if (this instanceof BaseScreen)
		{
			BaseScreen w = (BaseScreen)this;
			w.screenX = x;
		}
		else
		{
			posX = x;
		}
	}
	
	public void setY(int y)
	{
		if (this instanceof BaseScreen)
		{
			BaseScreen w = (BaseScreen)this;
			w.screenY = y;
		}
		else
		{
			posY = y;
		}
	}
	
	public void setArgb(int rgb)
	{
		color = color & ~0xffffff | 0xffffff & rgb;
		// Only the low 24 bits of rgb are used, and the existing alpha stays.
		packedColor = Graphics.argb((rgb >> 16) & 0xff, rgb >> 8 & 0xff, rgb & 0xff, color >>> 24);
	}
	
	/**
	 * Selection needs active and enabled. The parent then moves this child to the front and
	 * deselects its siblings.
	 */
	public boolean select()
	{
		if (active && enabled)
		{
			selected = true;
			if (parent != null)
			{
				parent.selectChild(this);
			}
		}
		else
		{
			selected = false;
		}
		return selected;
	}
	
	public void setAlpha(int alpha)
	{
		color = alpha << 24 | color & 0xffffff;
		packedColor = Graphics.argb(color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff, alpha);
	}
	
	public void hide()
	{
		deselect();
		active = false;
	}
	
	public void open()
	{
		show();
	}
	
	public void close()
	{
		hide();
	}
	
	public void setBorder(Placement border)
	{
		setRenderer(border);
	}
	
	/**
	 * Releases the component; subclasses free their images and canvases. A disposed component is
	 * no longer shown. It is put away as Component.hide does, without a subclass's hide, whose
	 * close event would tell the owner that is disposing it to dispose it again.
	 */
	public void dispose()
	{
		deselect();
		active = false;
	}
}
