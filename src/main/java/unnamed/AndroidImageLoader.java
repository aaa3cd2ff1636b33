package unnamed;

import android.app.Activity;

/**
 * A media loader for a path of the application.
 */
class AndroidImageLoader extends ImageLoader {
	final Activity activity;

	AndroidImageLoader(String path, ImageSource source, Activity activity) {
		super(path, source);
		this.activity = activity;
	}
}
