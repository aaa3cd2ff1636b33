package unnamed;

import android.app.Activity;

import java.io.File;

/**
 * A media loader for a path of the application.
 */
class AndroidImageLoader extends ImageLoader {
	final Activity activity;

	AndroidImageLoader(String path, ImageSource source, Activity activity) {
		super(path, source);
		this.activity = activity;
	}

	/**
	 * The device's folder lies under the application's files directory, named by the device path.
	 */
	@Override
	public Renderer getRenderer(Size size) {
		return new Renderer(new File(activity.getFilesDir(), path));
	}

	/**
	 * The files directory is always there while the application runs.
	 */
	@Override
	public boolean isVisible() {
		return activity.getFilesDir() != null;
	}
}
