package unnamed;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The OpenGL ES view the game draws into; it keeps the renderer it was given.
 */
public class GameView extends GLSurfaceView {
	private Renderer renderer;

	public GameView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
		super.setRenderer(renderer);
	}

	/**
	 * The renderer it was given, or else the graphics of the game's canvas, which draw through GL
	 * on the context current on the game's thread.
	 */
	public Object getRenderer() {
		return renderer != null ? renderer : ((GameRenderer) GameCanvas.canvas).getGraphics();
	}
}
