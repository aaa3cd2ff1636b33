package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The layer of Android views that scripts lay over the game screen: text fields, lists and boxes
 * of them. Changes are made on the platform's UI thread; the layer joins the activity's content
 * when its first view is added.
 */
public class ViewLayer {
	public static final ViewLayer instance = new ViewLayer();
	public final Layer layer = new Layer();

	/**
	 * Takes every script view off the screen.
	 */
	public void close() {
		this.layer.removeAllViews();
	}

	/**
	 * The frame the views sit in, made with the activity on first use.
	 */
	public static class Layer {
		private FrameLayout frame;

		public void addView(final View view) {
			AndroidDojaSystem.postToMain(new Runnable() {
				@Override
				public void run() {
					if (frame == null) {
						frame = new FrameLayout(AndroidDojaSystem.activity);
						AndroidDojaSystem.activity.addContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					}
					frame.addView(view);
				}
			});
		}

		public void removeView(final View view) {
			AndroidDojaSystem.postToMain(new Runnable() {
				@Override
				public void run() {
					if (frame != null) {
						frame.removeView(view);
					}
				}
			});
		}

		void removeAllViews() {
			AndroidDojaSystem.postToMain(new Runnable() {
				@Override
				public void run() {
					if (frame != null) {
						frame.removeAllViews();
					}
				}
			});
		}
	}
}
