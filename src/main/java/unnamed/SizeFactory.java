/*
 * Makes an IntSize of the requested dimensions by delegating to Globals.system.createFramebuffer.
 */
package unnamed;

public class SizeFactory {
	
	public static IntSize createSize(int width, int height) {
		return Globals.system.createFramebuffer(width, height);
	}
}
