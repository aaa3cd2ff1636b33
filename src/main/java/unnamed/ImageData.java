package unnamed;

/**
 * Image pixels a texture is made from: 0xAARRGGBB, row after row.
 */
public interface ImageData extends ImageProvider {
	int getWidth();

	int getHeight();

	int[] getPixels();
}
