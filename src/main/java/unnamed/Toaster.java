package unnamed;

import android.widget.Toast;

import java.util.HashMap;

/**
 * Short notices on the screen (Android toasts) that any thread may show, waits, and the effects
 * the game plays by name. init must run once before the first notice.
 */
public class Toaster {
	private static Toast toast;
	private static final HashMap<String, SoundEffect> effects = new HashMap<String, SoundEffect>();

	/** Makes the toast on the main thread, where Android requires it. */
	public static void init() {
		AndroidDojaSystem.runOnMainAndWait(new Runnable() {
			public void run() {
				toast = Toast.makeText(AndroidDojaSystem.activity, "", Toast.LENGTH_SHORT);
			}
		});
	}

	public static void show(final String text) {
		AndroidDojaSystem.postToMain(new Runnable() {
			public void run() {
				toast.setText(text);
				toast.show();
			}
		});
	}

	public static void showError(String text, Throwable error) {
		error.printStackTrace();
		show(text + "\n" + ErrorReporter.describe(error));
	}

	/** Waits the given milliseconds, e.g. one frame. */
	public static void show(int ms) {
		pause(ms);
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** The effect of that name; each name gives the same effect every time. */
	public static synchronized SoundEffect lookup(String name) {
		SoundEffect effect = effects.get(name);
		if (effect == null) {
			effect = new SoundEffect(name);
			effects.put(name, effect);
		}
		return effect;
	}
}
