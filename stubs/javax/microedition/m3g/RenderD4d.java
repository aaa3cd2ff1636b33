/*
 * Stand-in for javax.microedition.m3g.RenderD4d, the native renderer of D4 meshes that the DoJa
 * runtime ships. Only the call that the project makes is here; the native library is not part of
 * this build, so the stand-in draws nothing.
 */
package javax.microedition.m3g;

import javax.microedition.khronos.opengles.GL11;

public class RenderD4d {
	/** Count of meshes handed to the renderer, for callers that want to know it ran. */
	public int drawCount;

	/**
	 * Draws frame `frame` of mesh `meshIndex` in scene `sceneIndex` of the given mesh data with
	 * the given projection and transform. Without the native library nothing is drawn.
	 */
	public void a(GL11 gl, Object projection, Object mesh, Object transform, int meshIndex, int sceneIndex,
			int frame) {
		drawCount++;
	}
}
