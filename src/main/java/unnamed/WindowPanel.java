/*
 * Cuts the nine window frames from one texture laid out as a 96x92-pixel grid, then lays the panel
 * out at exactly that size, so the edges and center keep their source pixels.
 */
package unnamed;

public class WindowPanel extends NinePatchPanel {
	@Override
	public void onInputEnd() {
		setTextureId(TextureCache.getInstance().load("window_00.tex"));

		Texture texture = getTexture();

		// UV values are pixel coordinates times these reciprocals.
		final float uw = 1.0f / texture.getWidth();
		final float vh = 1.0f / texture.getHeight();

		Frame f;

		// Columns are 40, 16 and 40 pixels wide, starting at u pixels 0, 40 and 56; rows are 42, 8
		// and 42 tall, starting at v pixels 0, 42 and 50.
		f = getFrame(0);

		f.size.x = 40;
		f.size.y = 42;
		f.uvOrigin.x = 0 * uw;
		f.uvOrigin.y = 0 * vh;
		f.uvSize.x = f.size.x * uw;
		f.uvSize.y = f.size.y * vh;

		f = getFrame(1);

		f.size.x = 16;
		f.size.y = 42;
		f.uvOrigin.x = 40 * uw;
		f.uvOrigin.y = 0 * vh;
		f.uvSize.x = f.size.x * uw;
		f.uvSize.y = f.size.y * vh;

		f = getFrame(2);

		f.size.x = 40;
		f.size.y = 42;
		f.uvOrigin.x = 56 * uw;
		f.uvOrigin.y = 0 * vh;
		f.uvSize.x = f.size.x * uw;
		f.uvSize.y = f.size.y * vh;

		f = getFrame(3);

		f.size.x = 40;
		f.size.y = 8;
		f.uvOrigin.x = 0 * uw;
		f.uvOrigin.y = 42 * vh;
		f.uvSize.x = f.size.x * uw;
		f.uvSize.y = f.size.y * vh;

		f = getFrame(4);

		f.size.x = 16;
		f.size.y = 8;
		f.uvOrigin.x = 40 * uw;
		f.uvOrigin.y = 42 * vh;
		f.uvSize.x = f.size.x * uw;
		f.uvSize.y = f.size.y * vh;

		f = getFrame(5);

		f.size.x = 40;
		f.size.y = 8;
		f.uvOrigin.x = 56 * uw;
		f.uvOrigin.y = 42 * vh;
		f.uvSize.x = f.size.x * uw;
		f.uvSize.y = f.size.y * vh;

		f = getFrame(6);

		f.size.x = 40;
		f.size.y = 42;
		f.uvOrigin.x = 0 * uw;
		f.uvOrigin.y = 50 * vh;
		f.uvSize.x = f.size.x * uw;
		f.uvSize.y = f.size.y * vh;

		f = getFrame(7);

		f.size.x = 16;
		f.size.y = 42;
		f.uvOrigin.x = 40 * uw;
		f.uvOrigin.y = 50 * vh;
		f.uvSize.x = f.size.x * uw;
		f.uvSize.y = f.size.y * vh;

		f = getFrame(8);

		f.size.x = 40;
		f.size.y = 42;
		f.uvOrigin.x = 56 * uw;
		f.uvOrigin.y = 50 * vh;
		f.uvSize.x = f.size.x * uw;
		f.uvSize.y = f.size.y * vh;

		// 96 = 40 + 16 + 40 and 92 = 42 + 8 + 42, so the stretched frames come out at their native
		// 16x8.
		setPosition(96, 92);
	}

	@Override
	public void release() {
		super.release();
	}
}
