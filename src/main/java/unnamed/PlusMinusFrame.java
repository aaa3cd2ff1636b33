/*
 * Draws a horizontal three-slice frame from one texture, plus a caption. The slices are a fixed
 * 88-wide left part, a stretched middle and a fixed 32-wide right part, all 32 high. init sets the
 * slice sizes and UVs before laying them out, so setPosition only places the slices correctly
 * after init.
 */
package unnamed;

public class PlusMinusFrame extends SpriteWidget {
	private Frame[] sprites;
	private TextLabel2 caption;
	
	public PlusMinusFrame() {
		sprites = new Frame[3];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Frame();
		}
		caption = new TextLabel2();
		caption.setAlignH(1);
		caption.setAlignV(2);
	}
	
	@Override
	public void init() {
		TextureCache cache = TextureCache.getInstance();
		
		setTextureId(cache.load("button_plusminus_base.tex"));

		final Vec2[] SPRITE_SIZE;
		final Vec2[] SPRITE_ORIGIN;		
		SPRITE_SIZE = new Vec2[] {
				new Vec2(88, 32), new Vec2(8, 32), new Vec2(32, 32)
		};
		SPRITE_ORIGIN = new Vec2[] {
				new Vec2(0,  0),  new Vec2(88, 0), new Vec2(96, 0)
		};
		
		Texture tex = getTexture();
		float scaleX = 1.0F / tex.getWidth(), 
			  scaleY = 1.0F / tex.getHeight();
		
		for (int i = 0; i < sprites.length; i++) {
			Vec2 size   = SPRITE_SIZE[i];
			Vec2 offset2 = SPRITE_ORIGIN[i];
			
			Frame spr = sprites[i];
			spr.size.x = size.x;		     spr.size.y = size.y;
			spr.uvOrigin.x = offset2.x * scaleX;   spr.uvOrigin.y = offset2.y * scaleY;
			spr.uvSize.x   = spr.size.x   * scaleX;  spr.uvSize.y   = spr.size.y   * scaleY;
		}
		
		setPosition(128, 32);
	}
	
	/**
	 * The first argument serves as the frame's total width: the middle slice spans width - 88 - 32
	 * and the right slice starts at width - 32. The 128 that init passes gives a middle 8 wide and
	 * a right slice at 96.
	 */
	@Override
	public void setPosition(float width, float height) {
		super.setPosition(width, height);
		
		Frame first  = sprites[0];
		first.offset.x = 0;
		first.offset.y = 0;
		
		Frame middle = sprites[1];
		middle.offset.x = sprites[0].size.x;
		middle.offset.y = 0;
		middle.size.x  = width - sprites[0].size.x - sprites[2].size.x;
		
		Frame third  = sprites[2];
		third.offset.x = width - third.size.x;
		third.offset.y = 0;
	}

	public void setCaption(String caption) {
		this.caption.setText(caption);
	}
	
	@Override
	protected void render(Widget2 gfx) {
		Vec32 pos = getPosition();
		
		Vec2 offset = this.getOffset();
		
		Texture tex = getTexture();
		// One bind serves all three quads, and each quad is tinted by the widget colour.
		tex.bind(0);
		for (int i = 0; i < sprites.length; i++) {
			Frame spr = sprites[i];
			float x = pos.x + spr.offset.x + offset.x,
				  y = pos.y + spr.offset.y + offset.y;
			
			gfx.drawQuad(
					x, y, spr.size.x, spr.size.y,
					spr.uvOrigin.x, spr.uvOrigin.y,
					spr.uvSize.x, spr.uvSize.y,
					getColor().toPacked()
					);
		}
		tex.unbind(0);
		
		// The caption sits 42 right of and 24 below the frame's drawn origin.
		caption.setPosition(
				pos.x + offset.x+42,
				pos.y + offset.y+24
				);
		caption.draw(gfx);
	}
	
	@Override
	public void release() {
		caption.clearLayout();
		
		super.release();
	}

	@Override
	public void setAlpha(int nextAlpha) {
		super.setAlpha(nextAlpha);
		caption.setAlpha(nextAlpha);
	}
}
