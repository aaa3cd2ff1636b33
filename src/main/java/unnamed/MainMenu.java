/*
 * Draws a widget with a circular hit area from two stacked textured quads, each using its own
 * texture from the shared TextureCache. onInputEnd loads both textures, sizes a 90-pixel base and
 * a 40-pixel overlay, then centers the overlay on the base; release returns both cache handles.
 */
package unnamed;

public class MainMenu extends SpriteWidget {

	private Frame[] frames;

	public MainMenu() {
		frames = new Frame[2];
		for(int i = 0; i < frames.length; i++) {
			frames[i] = new Frame();
		}
	}

	@Override
	public void onInputEnd() {
		String[] files = new String[] {
			"Main_00.tex",
			"Main_01.tex"
		};

		for(int i = 0; i < frames.length; i++) {
			Frame f = frames[i];
			// All handles are loaded before any texture is looked up from the handle kept in
			// flags.
			f.flags = TextureCache.getInstance().load(files[i]);
		}

		Frame f = frames[0];
		f.texture = TextureCache.getInstance().getTexture(f.flags);

		float uw = 1.0f / f.texture.getWidth();
		float vh = 1.0f / f.texture.getHeight();

		f.size.x = 90;
		f.size.y = 90;
		f.uvOrigin.x = 0 * uw;
		f.uvOrigin.y = 0 * vh;
		// UV size is pixels divided by texture size, so the quad samples the top-left 90x90
		// pixels.
		f.uvSize.x = uw * 90;
		f.uvSize.y = vh * 90;

		f = frames[1];
		f.texture = TextureCache.getInstance().getTexture(f.flags);

		uw = 1.0f / f.texture.getWidth();
		vh = 1.0f / f.texture.getHeight();

		f.size.x = 40;
		f.size.y = 40;
		f.uvOrigin.x = 0 * uw;
		f.uvOrigin.y = 0 * vh;
		f.uvSize.x = uw * 40;
		f.uvSize.y = vh * 40;

		setPosition(90, 90);
		setOffset(0, 0);
	}

	@Override
	protected void render(Widget2 canvas) {
		Vec32 position = getScreenPosition();
		Vec2 offset = getOffset();

		for(int i = 0; i < frames.length; i++) {
			Frame f = frames[i];

			float x = position.x + f.offset.x + offset.x;
			float y = position.y + f.offset.y + offset.y;

			Texture texture = f.texture;
			texture.bind(0);
			canvas.drawQuad(x, y, f.size.x, f.size.y, f.uvOrigin.x, f.uvOrigin.y, f.uvSize.x, f.uvSize.y, getColor().toPacked());
			texture.unbind(0);
		}
	}

	@Override
	public void release() {
		for(int i = 0; i < frames.length; i++) {
			Frame f = frames[i];
			TextureCache.getInstance().release(f.flags);
			f.flags = 0;
			f.texture = null;
		}

		frames = null;
		super.release();
	}

	public boolean hitTest(float x, float y) {
		Vec32 position = getScreenPosition();
		// The hit area is a circle around the screen position, with a radius of half the widget
		// width.
		return GeometryUtil.isWithinRadius(new Vec2(x, y), new Vec2(position.x, position.y), getSize().x*0.5f);
	}

	public void setOffset(float x, float y) {
		Frame f0 = frames[0];
		Frame f1 = frames[1];

		{
			// Centers frame 1 on frame 0, then shifts it by (x, y): sizes 90 and 40 give 45 - 20 +
			// x = 25 + x.
			f1.offset.x = (f0.size.x * 0.5f) - (f1.size.x * 0.5f) + x;
			f1.offset.y = (f0.size.y * 0.5f) - (f1.size.y * 0.5f) + y;
		}
	}
}
