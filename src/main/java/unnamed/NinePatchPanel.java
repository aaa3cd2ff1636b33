/*
 * Draws a resizable panel from nine quads that share one texture, stored row by row: corners 0, 2,
 * 6 and 8, edges 1, 3, 5 and 7, and center 4. A subclass sets each frame's size and UVs, then
 * setPosition lays the grid out for a given panel size. Corners keep their size while the edges
 * and center stretch to fill the rest.
 */
package unnamed;

public class NinePatchPanel extends SpriteWidget {

	private Frame[] frames;

	protected NinePatchPanel() {
		frames = new Frame[9];

		for(int i = 0; i < frames.length; i++) {
			frames[i] = new Frame();
		}
	}

	/**
	 * The arguments are the panel width and height, and corner sizes must be set first. Example at
	 * 96x92 with 40x42 corners: inner is 16x8, frame 1 sits at x 40, frame 2 at x 56, and frame 6
	 * at y 50.
	 */
	@Override
	public void setPosition(float width, float height) {
		super.setPosition(width, height);

		Vec2 half = new Vec2();
		Vec2 center = new Vec2();
		Vec2 inner = new Vec2();
		Vec2 innerHalf = new Vec2();

		half.x = width * 0.5f;
		half.y = height * 0.5f;

		center.x = half.x;
		center.y = half.y;

		inner.x = width - frames[0].size.x - frames[2].size.x;
		inner.y = height - frames[0].size.y - frames[6].size.y;

		innerHalf.x = inner.x * 0.5f;
		innerHalf.y = inner.y * 0.5f;

		{
			Frame f = frames[0];

			f.offset.x = center.x - half.x;
			f.offset.y = center.y - half.y;
		}

		{
			Frame f = frames[1];

			f.offset.x = center.x - innerHalf.x;
			f.offset.y = center.y - half.y;

			f.size.x = inner.x;
		}

		{
			Frame f = frames[2];

			f.offset.x = center.x + half.x - f.size.x;
			f.offset.y = center.y - half.y;
		}

		{
			Frame f = frames[3];

			f.offset.x = center.x - half.x;
			f.offset.y = center.y - innerHalf.y;

			f.size.y = inner.y;
		}

		{
			Frame f = frames[4];

			f.offset.x = center.x - innerHalf.x;
			f.offset.y = center.y - innerHalf.y;

			f.size.x = inner.x;
			f.size.y = inner.y;
		}

		{
			Frame f = frames[5];

			f.offset.x = center.x + half.x - f.size.x;
			f.offset.y = center.y - innerHalf.y;

			f.size.y = inner.y;
		}

		{
			Frame f = frames[6];

			f.offset.x = center.x - half.x;
			f.offset.y = center.y + half.y - f.size.y;
		}

		{
			Frame f = frames[7];

			f.offset.x = center.x - innerHalf.x;
			f.offset.y = center.y + half.y - f.size.y;

			f.size.x = inner.x;
		}

		{
			Frame f = frames[8];

			f.offset.x = center.x + half.x - f.size.x;
			f.offset.y = center.y + half.y - f.size.y;
		}
	}

	@Override
	protected void render(Widget2 canvas) {
		Vec32 globalPos = getScreenPosition();
		Vec2 offset = getOffset();

		Texture texture = getTexture();
		// One bind covers all nine quads because they share the panel texture.
		texture.bind(0);

		for(int i = 0; i < frames.length; i++) {
			Frame f = frames[i];
			canvas.drawQuad(globalPos.x + f.offset.x + offset.x, globalPos.y + f.offset.y + offset.y,
				f.size.x, f.size.y, f.uvOrigin.x, f.uvOrigin.y, f.uvSize.x, f.uvSize.y, getColor().toPacked());
		}

		texture.unbind(0);
	}

	protected Frame getFrame(int i) {
		return frames[i];
	}

	/**
	 * Returns border thickness in the order top, left, right, bottom, read from the edge frames.
	 */
	public float[] getBorderSizes() {
		return new float[] {
			getFrame(1).size.y,
			getFrame(3).size.x,
			getFrame(5).size.x,
			getFrame(7).size.y
		};
	}
}
