package unnamed;

/**
 * A size that keeps its width and height.
 */
class AndroidIntSize extends IntSize {
	private final int width;
	private final int height;

	AndroidIntSize(int width, int height) {
		super(width, height);
		this.width = width;
		this.height = height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
}
