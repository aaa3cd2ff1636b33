/*
 * Holds a resource path; lookup delegates to Globals.system.findFont, getRenderer returns null and
 * isVisible returns false.
 */
package unnamed;

public class ImageLoader {

	protected final String path;

	protected ImageLoader(String path, ImageSource source) {
		this.path = path;
	}
	
	public Renderer getRenderer(Size size) {
		return null;
	}
	
	public boolean isVisible() {
		return false;
	}
	
	public static ImageLoader lookup(String resource) {
		return Globals.system.findFont(resource);
	}

}
