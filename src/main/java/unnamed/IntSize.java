/*
 * Size whose constructor discards its arguments, so getWidth and getHeight both return 0.
 */
package unnamed;

public class IntSize implements Size {

	protected IntSize(int width, int height) {
		
	}
	
	public int getHeight() {
		return 0;
	}

	public int getWidth() {
		return 0;
	}

}
