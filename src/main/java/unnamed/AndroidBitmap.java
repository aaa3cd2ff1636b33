package unnamed;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

/**
 * An image made from an Android bitmap, in the texture format of the config it was made with (3
 * RGB 565, 5 ARGB 4444, 6 ARGB 8888).
 */
class AndroidBitmap extends Bitmap2 {
	AndroidBitmap(Bitmap bitmap, int format) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		int[] argb = new int[width * height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		buffer = IntBuffer.wrap(argb);
		this.format = format;
		invalidate();
	}
}
