/*
 * Draws a left-right symmetric background from the 180x360 block of one texture.
 */
package unnamed;

public class ZellBackground extends SpriteWidget {
	
	@Override
	public void init() {
		TextureCache cache = TextureCache.getInstance();
		
		setTextureId(cache.load("zell_bg.tex"));
		getTexture().setFilter(0, 0);
	}
	
	@Override
	protected void render(Widget2 gfx) {
		Vec32 pos = getPosition();
		Vec2 size = getSize();
		
		Texture tex = getTexture();
		float scaleX = 1.0F / tex.getWidth(), 
		 	  scaleY = 1.0F / tex.getHeight();
		// compute full texture block
		float tw = 180 * scaleX,
			  th = 360 * scaleY;
		
		float hw = size.x * 0.5F;
		
		tex.bind(0);
		// The left half shows the block unchanged and is one pixel wider, so the halves overlap.
		// The right half starts at u tw with width -tw, which mirrors it. With size.x 360 the
		// quads are 181 and 180 wide.
		gfx.drawQuad(
				pos.x, pos.y, hw + 1, size.y,
				0, 0, tw, th,
				getColor().toPacked()
				);
		gfx.drawQuad(
				pos.x + hw, pos.y, hw, size.y,
				tw, 0, -tw,  th,
				getColor().toPacked()
				);
		tex.unbind(0);
	}

	@Override
	public void release() {
		super.release();
	}
}
