package unnamed;

import javax.microedition.khronos.opengles.GL10;

/**
 * Makes models from figure ("MB") and motion table ("MT") data. The renderer draws from the data
 * itself, so a model keeps it, with the label that names it and its texture slots. A motion table
 * lists its actions after the "MT": one byte each, the action's number of frames.
 */
public class ModelFactory {
	public static Model create(GL10 gl, byte[] data, String label, int textureSlots) {
		Model model = new Model();
		model.data = data;
		model.label = label;
		model.textures = new Mesh3D[textureSlots];
		return model;
	}

	/**
	 * A motion table: after "MT", the number of actions (a byte) and the frame count of each (16
	 * bits, high byte first); data that ends after "MT" has no actions.
	 */
	public static Model create(byte[] data) {
		Model model = new Model();
		model.data = data;
		if (data.length > 2) {
			model.actionLengths = new int[data[2] & 0xff];
			for (int i = 0; i < model.actionLengths.length; i++) {
				model.actionLengths[i] = (data[3 + i * 2] & 0xff) << 8 | data[4 + i * 2] & 0xff;
			}
		}
		return model;
	}
}
