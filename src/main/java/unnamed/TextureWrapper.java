package unnamed;

/**
 * A texture made from image data, uploaded 8 bits per channel.
 */
class TextureWrapper extends TextureImage {
	TextureWrapper(ImageData data) {
		upload(data.getPixels(), data.getWidth(), data.getHeight());
	}
}
