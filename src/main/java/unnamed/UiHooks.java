package unnamed;

import android.view.View;

/**
 * Hooks on the host's views: an observer told of each keypad view created, and the input view
 * that web panels disable while they are shown.
 */
public class UiHooks {
	/** Told of each view created. */
	public interface Observer {
		void onViewCreated(View view);
	}

	public static Observer observer;
	public static View current;
}
