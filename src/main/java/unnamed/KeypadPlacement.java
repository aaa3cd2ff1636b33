package unnamed;

import android.graphics.Rect;
import android.widget.FrameLayout;

/**
 * Places the game view on the keypad's panel area. Must run on the main thread.
 */
class KeypadPlacement implements Runnable {
	final ScreenMetrics owner;
	final Rect bounds;
	final GameView view;

	KeypadPlacement(ScreenMetrics owner, Rect bounds, GameView view) {
		this.owner = owner;
		this.bounds = bounds;
		this.view = view;
	}

	@Override
	public void run() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
		params.leftMargin = bounds.left;
		params.topMargin = bounds.top;
		view.setLayoutParams(params);
		// Lays the view out at once, so its size is known when this returns.
		view.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}
}
