package unnamed;

/**
 * The settings an ImageLoader is opened with.
 */
public class ImageSource {
}
