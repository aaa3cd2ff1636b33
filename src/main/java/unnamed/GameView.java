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

	public Renderer getRenderer() {
		return renderer;
	}
}
