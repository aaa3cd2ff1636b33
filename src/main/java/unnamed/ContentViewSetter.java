/*
 * Runnable that ScreenMetrics.setSurface runs on the main thread and waits on: it makes the game
 * view the activity's content, gives it focus, then layers the container's overlay above it at
 * wrap-content size.
 */
package unnamed;

import android.widget.LinearLayout;

class ContentViewSetter implements Runnable {
	final ScreenMetrics owner;
	final GameView view;
	final GameContainer container;
	
	ContentViewSetter(ScreenMetrics owner, GameView view, GameContainer container) {
		this.owner = owner;
		this.view = view;
		this.container = container;
	}
	
	@Override
	public void run() {
		AndroidDojaSystem.activity.setContentView(view);
		view.requestFocus();
		// This must come after setContentView, which replaces all content; adding the overlay
		// first would lose it.
		AndroidDojaSystem.activity.addContentView(container.overlay, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
}
