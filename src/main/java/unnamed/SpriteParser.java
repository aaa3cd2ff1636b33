package unnamed;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads effect scene ("D4") data into a model that the renderer draws from the data.
 */
public class SpriteParser {
	public static Model parse(GL10 gl, byte[] data) {
		Model model = new Model();
		model.data = data;
		return model;
	}
}
