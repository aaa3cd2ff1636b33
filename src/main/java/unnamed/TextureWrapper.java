package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * A texture made from image data, uploaded 8 bits per channel.
 */
class TextureWrapper extends Texture {
	TextureWrapper(ImageData data) {
		int width = data.getWidth();
		int height = data.getHeight();
		int[] argb = data.getPixels();
		IntBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
		boolean little = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
		for (int i = 0; i < width * height; i++) {
			int c = argb[i];
			int a = c >>> 24, r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
			// Stored as the bytes r, g, b, a in memory.
			pixels.put(i, little ? r | (g << 8) | (b << 16) | (a << 24) : (r << 24) | (g << 16) | (b << 8) | a);
		}
		handle = new TextureHandle(this);
		info.width = width;
		info.height = height;
		info.format = 6;
		info.pixelSize = 4;
		info.textureWidth = BufferUtil.nextPowerOfTwo(width);
		info.textureHeight = BufferUtil.nextPowerOfTwo(height);
		uploadBuffer(pixels);
	}
}
