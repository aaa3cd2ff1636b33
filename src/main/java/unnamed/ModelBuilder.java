package unnamed;

import javax.microedition.khronos.opengles.GL10;

/**
 * A model made of bitmap ("BM") data: the texture that the figures' parts are drawn with.
 */
class ModelBuilder extends Model {
	ModelBuilder(GL10 gl, byte[] data, boolean forModel) {
		this.data = data;
		setTexture(new TextureImage(data));
	}
}
