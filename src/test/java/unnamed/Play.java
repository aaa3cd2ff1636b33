package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.celes.dojamodoki.AndroidDojaActivity;

import unnamed.server.GameServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the game the way Android does, under Robolectric: the launcher activity sets up the
 * system and starts the game's threads, which run while the main looper is idled. The input is
 * given in -Dplay.keys (or a file named by -Dplay.file), one step per word, and after each step
 * this prints the scene that is up, the soft key labels, the title menu with its cursor, the dialog
 * shown and the texts that the game has newly put on screen. Its GL goes to a stand-in that draws
 * nothing (the EGLContext of src/test); the texts come from the canvas that they are rendered on
 * (ShadowTextCanvas).
 *
 * <p>Steps: a key name (ENTER, UP, DOWN, LEFT, RIGHT, 0..9, STAR, POUND, SOFT1, SOFT2, APP, BACK)
 * is pressed and let go on the game's view; touch:X:Y touches the keypad view at X,Y; ok, no,
 * neutral or item:N press a button or pick an item of the dialog shown; button:LABEL presses the
 * button so labelled in the dialog's own view; wait:MS only runs the game for that long.
 * -Dplay.param gives the start parameter (default url_set=gumma_test), -Dplay.debuggable=true
 * starts it as a debuggable build (android:debuggable), -Dplay.start and -Dplay.step the ms to
 * run after the start and after each step.
 *
 * <p>Run: mvn -B -q test -Dtest=Play -Dplay.keys="RIGHT ENTER BACK no"
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextCanvas.class)
public class Play {
	@Test
	public void play() throws Exception {
		List<String> steps = new ArrayList<>();
		String file = System.getProperty("play.file");
		if (file != null) {
			addSteps(steps, new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
		}
		addSteps(steps, System.getProperty("play.keys", ""));
		ActivityController<AndroidDojaActivity> controller = start(System.getProperty("play.param", "url_set=gumma_test"));
		run(Long.getLong("play.start", 8000));
		report("start");
		long stepMs = Long.getLong("play.step", 1500);
		for (String step : steps) {
			long ms = give(controller.get(), step);
			run(ms >= 0 ? ms : stepMs);
			report(step);
		}
	}

	/**
	 * Builds the launcher activity with the start parameter and lets it come up.
	 */
	static ActivityController<AndroidDojaActivity> start(String param) throws java.io.IOException {
		// The servers' stand-in, unless the setting already names a server.
		if (System.getProperty("unnamed.server") == null) {
			System.setProperty("unnamed.server", new GameServer(0).start().getAddress());
		}
		// Robolectric's media player needs a length for each sound: every sound plays as one silent second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The host phone's device id, as an emulator reports it.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("000000000000000");
		// The build's debug flag, as Android gives it to a package built debuggable.
		if (Boolean.getBoolean("play.debuggable")) {
			RuntimeEnvironment.getApplication().getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra(AndroidDojaActivity.EXTRA_PARAM, param);
		return Robolectric.buildActivity(AndroidDojaActivity.class, intent).setup();
	}

	/**
	 * Lets the game's threads run for ms while the main looper does the work they post to it.
	 */
	static void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void addSteps(List<String> steps, String text) {
		// A '#' starts a comment that runs to the end of its line.
		for (String s : text.replaceAll("#[^\\n]*", " ").trim().split("[\\s;,]+")) {
			if (!s.isEmpty()) {
				steps.add(s);
			}
		}
	}

	/**
	 * Gives one step of input; returns the ms to wait after it, or -1 for the default.
	 */
	static long give(AndroidDojaActivity activity, String step) throws InterruptedException {
		String s = step.toLowerCase();
		if (s.startsWith("wait:")) {
			return Long.parseLong(s.substring(5));
		}
		if (s.startsWith("touch:")) {
			String[] xy = s.substring(6).split(":");
			touch(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			return -1;
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (s.startsWith("button:")) {
			for (Button b : buttons(dialog)) {
				if (b.getText().toString().equals(step.substring(7))) {
					b.performClick();
					return -1;
				}
			}
			System.out.println("(no button " + step.substring(7) + " in the dialog shown)");
			return -1;
		}
		boolean answer = s.equals("ok") || s.equals("yes") || s.equals("no") || s.equals("cancel") || s.equals("neutral") || s.startsWith("item:");
		if (answer && !(dialog instanceof AlertDialog && dialog.isShowing())) {
			System.out.println("(no dialog to answer with " + step + ")");
			return -1;
		}
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			AlertDialog alert = (AlertDialog) dialog;
			if (s.equals("ok") || s.equals("yes")) {
				alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				return -1;
			} else if (s.equals("no") || s.equals("cancel")) {
				alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				return -1;
			} else if (s.equals("neutral")) {
				alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
				return -1;
			} else if (s.startsWith("item:")) {
				shadowOf(alert).clickOnItem(Integer.parseInt(s.substring(5)));
				return -1;
			}
		}
		key(activity, keyCode(s));
		return -1;
	}

	static int keyCode(String s) {
		switch (s) {
		case "enter": case "select": return KeyEvent.KEYCODE_ENTER;
		case "up": return KeyEvent.KEYCODE_DPAD_UP;
		case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
		case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
		case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
		case "star": return KeyEvent.KEYCODE_STAR;
		case "pound": return KeyEvent.KEYCODE_POUND;
		case "soft1": return KeyEvent.KEYCODE_D;
		case "soft2": return KeyEvent.KEYCODE_A;
		case "app": return KeyEvent.KEYCODE_S;
		case "back": return KeyEvent.KEYCODE_BACK;
		default:
			if (s.length() == 1 && Character.isDigit(s.charAt(0))) {
				return KeyEvent.KEYCODE_0 + (s.charAt(0) - '0');
			}
			throw new IllegalArgumentException("unknown step: " + s);
		}
	}

	/**
	 * Presses and lets go of the key on the game's view, which passes it to the scene shown; Back
	 * goes to the activity, which asks before it finishes.
	 */
	static void key(AndroidDojaActivity activity, int code) throws InterruptedException {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
		if (code == KeyEvent.KEYCODE_BACK || AndroidDrawer.current == null) {
			activity.onKeyDown(code, down);
			activity.onKeyUp(code, up);
			return;
		}
		AndroidDrawer.current.view.dispatchKeyEvent(down);
		run(100);
		AndroidDrawer.current.view.dispatchKeyEvent(up);
	}

	/**
	 * Touches the virtual keypad view, which the game takes its touches from, and lets go.
	 */
	static void touch(float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0);
		AndroidDrawer.current.keypad.dispatchTouchEvent(down);
		AndroidDrawer.current.keypad.dispatchTouchEvent(up);
	}

	/**
	 * Prints what the game shows now and the texts drawn since the last report.
	 */
	static void report(String step) {
		StringBuilder sb = new StringBuilder();
		sb.append("== after ").append(step).append('\n');
		sb.append(describe());
		for (String text : ShadowTextCanvas.take()) {
			sb.append("text: ").append(text).append('\n');
		}
		System.out.print(sb);
		System.out.flush();
	}

	/**
	 * The scene shown, the game loop's scene, the soft key labels and the dialog shown.
	 */
	static String describe() {
		StringBuilder sb = new StringBuilder();
		Scene scene = Screen2.current();
		if (scene != null) {
			sb.append("screen: ").append(name(scene.view));
			if (scene.getStatus(0) != null || scene.getStatus(1) != null) {
				sb.append("  soft keys: [").append(scene.getStatus(0)).append("] [").append(scene.getStatus(1)).append(']');
			}
			sb.append('\n');
		} else {
			sb.append("screen: none\n");
		}
		GameLoop loop = GameLoop.instance;
		if (loop != null) {
			sb.append("scene: ").append(name(loop.currentScene));
			if (loop.nextScene != null) {
				sb.append(" -> ").append(name(loop.nextScene));
			}
			sb.append(loop.isAlive() ? "" : " (game thread ended)").append('\n');
		}
		SelectionList menu = titleMenu();
		if (menu != null) {
			sb.append("title menu:");
			for (int i = 0; i < menu.itemCount; i++) {
				sb.append(i == menu.cursor ? " [" : " ").append(menu.items[i]).append(i == menu.cursor ? "]" : "");
			}
			sb.append('\n');
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("dialog:");
			if (dialog instanceof AlertDialog) {
				AlertDialog alert = (AlertDialog) dialog;
				CharSequence title = shadowOf(alert).getTitle();
				CharSequence message = shadowOf(alert).getMessage();
				if (title != null && title.length() > 0) {
					sb.append(" title \"").append(title).append('"');
				}
				if (message != null && message.length() > 0) {
					sb.append(" message \"").append(message).append('"');
				}
				ListView list = alert.getListView();
				if (list != null && list.getAdapter() != null) {
					for (int i = 0; i < list.getAdapter().getCount(); i++) {
						sb.append(" item:").append(i).append(" \"").append(list.getAdapter().getItem(i)).append('"');
					}
				}
				button(sb, alert, AlertDialog.BUTTON_POSITIVE, "ok");
				button(sb, alert, AlertDialog.BUTTON_NEGATIVE, "no");
				button(sb, alert, AlertDialog.BUTTON_NEUTRAL, "neutral");
				for (Button b : buttons(dialog)) {
					sb.append(" [button:").append(b.getText()).append(']');
				}
			} else {
				sb.append(' ').append(name(dialog));
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * The title's menu, while the title scene is up: its list holds the choices and the cursor.
	 */
	static SelectionList titleMenu() {
		SceneBase scene = GameLoop.instance != null ? GameLoop.instance.currentScene : null;
		GameStep step = scene != null && scene.steps != null ? scene.steps.findStep(GameScene.class) : null;
		if (step == null) {
			return null;
		}
		try {
			Field view = GameScene.class.getDeclaredField("worldView");
			view.setAccessible(true);
			TitleMenu title = (TitleMenu) view.get(step);
			return title != null ? title.list : null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void button(StringBuilder sb, AlertDialog alert, int which, String step) {
		Button b = alert.getButton(which);
		if (b != null && b.getVisibility() == android.view.View.VISIBLE && b.getText() != null && b.getText().length() > 0) {
			sb.append(" [").append(step).append(": ").append(b.getText()).append(']');
		}
	}

	/**
	 * The push buttons that the dialog shown has in its own view (not its ok/no/neutral buttons).
	 */
	static List<Button> buttons(Dialog dialog) {
		List<Button> found = new ArrayList<>();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), found);
		}
		return found;
	}

	private static void collect(View view, List<Button> found) {
		int id = view.getId();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		} else if (view instanceof Button && !(view instanceof android.widget.CompoundButton) && view.getVisibility() == View.VISIBLE
				&& id != android.R.id.button1 && id != android.R.id.button2 && id != android.R.id.button3) {
			found.add((Button) view);
		}
	}

	private static String name(Object o) {
		return o == null ? "none" : o.getClass().getSimpleName();
	}
}
