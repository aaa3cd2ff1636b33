package unnamed;

/**
 * A width and height, as the system creates them for images and renderers.
 */
public interface Size {

	int getWidth();

	int getHeight();
}
