package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.celes.dojamodoki.AndroidDojaActivity;

import unnamed.server.GameServer;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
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
 * is pressed and let go on the game's view; touch:X:Y touches the keypad view at X,Y;
 * drag:X1:Y1:X2:Y2[:MS] puts a finger down there at X1,Y1, moves it to X2,Y2, holds it MS (1000)
 * and lets go; text:WORDS
 * types into the text field of the dialog shown; ok, no,
 * neutral or item:N press a button or pick an item of the dialog shown; button:LABEL presses the
 * button so labelled in the dialog's own view; talk:N talks to the map's N-th NPC (BattleUtils.tryTalk,
 * as PcSelector does when ENTER selects it); wait:MS only runs the game for that long; restart
 * ends the activity and starts it again (the files it saved stay).
 * -Dplay.param gives the start parameter (default url_set=gumma_test), -Dplay.debuggable=true
 * starts it as a debuggable build (android:debuggable), -Dplay.start and -Dplay.step the ms to
 * run after the start and after each step.
 *
 * <p>Run: mvn -B -q test -Dtest=Play -Dplay.keys="DOWN ENTER BACK no"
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
		String param = System.getProperty("play.param", "url_set=gumma_test");
		ActivityController<GameActivity> controller = start(param);
		run(Long.getLong("play.start", 8000));
		report("start");
		long stepMs = Long.getLong("play.step", 1500);
		for (String step : steps) {
			if (step.equalsIgnoreCase("restart")) {
				controller = restart(controller, param);
				run(Long.getLong("play.start", 8000));
				report(step);
				// The settings that the new start read from its files.
				System.out.println("settings: music " + UiSettings.instance.width + ", effects " + UiSettings.instance.height);
				continue;
			}
			long ms = give(controller.get(), step);
			run(ms >= 0 ? ms : stepMs);
			report(step);
		}
	}

	/**
	 * Builds the launcher activity that the manifest names (GameActivity) with the start parameter and lets it come up.
	 */
	static ActivityController<GameActivity> start(String param) throws java.io.IOException {
		// A new process: what an earlier start (or test) in this one held goes, so the start sets
		// the system up and reads the settings anew.
		if (DojaSystem.instance instanceof AndroidDojaSystem) {
			DojaSystem.instance = new DojaSystem(new RendererConfig());
			UiSettings.instance = new UiSettings();
		}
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
		if (hostThreads == null) {
			hostThreads = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
		}
		// -Dplay.data=URI starts the launcher as a link to the game does (a VIEW intent with it).
		String data = System.getProperty("play.data");
		Intent intent = data == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(data));
		intent.putExtra(AndroidDojaActivity.EXTRA_PARAM, param);
		// -Dplay.args="a=1 b=2": the application's arguments, one setting a word.
		if (System.getProperty("play.args") != null) {
			intent.putExtra(AndroidDojaActivity.EXTRA_ARGS, System.getProperty("play.args").trim().split("\\s+"));
		}
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	/**
	 * Ends the activity and starts it again, as a user closing the game and opening it anew: the
	 * game's threads end with the activity, as they do with the process, and the files it saved
	 * stay. The settings held in memory go with the process, so the new start reads them back.
	 */
	static ActivityController<GameActivity> restart(ActivityController<GameActivity> controller, String param) throws Exception {
		stop(controller);
		ShadowTextCanvas.take();
		return start(param);
	}

	/**
	 * Ends the activity and the game's threads with it, as the process's end does; a test that
	 * started the game calls it at its end, so no game runs on into the tests after it.
	 */
	@SuppressWarnings("deprecation")
	static void stop(ActivityController<GameActivity> controller) throws InterruptedException {
		controller.get().finish();
		controller.pause().stop().destroy();
		// As a process that ends, the game loop stops where it is and runs no more of its code (a
		// stop would run its catch, which reports the stop as a fault): it is held at its frame's
		// sleep, between the frames' work, unless it does not get there within 3 s. The other
		// threads end as before, so that what they hold (a request's file access) is let go.
		long hold = System.currentTimeMillis() + 3000;
		for (boolean alive = true; alive; Thread.sleep(5)) {
			alive = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread instanceof GameLoop && !hostThreads.contains(thread) && System.currentTimeMillis() < hold) {
					thread.suspend();
					StackTraceElement[] stack = thread.getStackTrace();
					if (stack.length > 2 && stack[1].getMethodName().equals("sleep") && stack[2].getClassName().equals("unnamed.GameLoop")) {
						hostThreads.add(thread);
					} else {
						thread.resume();
						alive = true;
					}
				}
			}
		}
		for (boolean alive = true; alive; Thread.sleep(50)) {
			alive = false;
			for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				if (!hostThreads.contains(e.getKey()) && gameThread(e.getValue())) {
					e.getKey().stop();
					alive = true;
				}
			}
		}
		// What the process held in memory goes with it (the error log kept for the title's report).
		ErrorReporter.clear();
		run(0);
		if (ShadowDialog.getLatestDialog() != null) {
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	/** Whether a thread runs the game's code (or its runtime's) now. */
	private static boolean gameThread(StackTraceElement[] stack) {
		for (StackTraceElement frame : stack) {
			if (frame.getClassName().startsWith("unnamed.") && !frame.getClassName().startsWith("unnamed.Play")
					|| frame.getClassName().startsWith("com.celes.")) {
				return true;
			}
		}
		return false;
	}

	/** The threads that run before the game starts (the host's and the servers' stand-in's) and those held at an end. */
	static java.util.Set<Thread> hostThreads;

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
		if (s.startsWith("text:")) {
			Dialog shown = ShadowDialog.getLatestDialog();
			EditText field = shown != null && shown.isShowing() ? editText(shown.getWindow().getDecorView()) : null;
			if (field == null) {
				System.out.println("(no text field to type " + step + " in)");
			} else {
				field.setText(step.substring(5));
			}
			return -1;
		}
		if (s.startsWith("touch:")) {
			String[] xy = s.substring(6).split(":");
			touch(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), xy.length > 2 ? Long.parseLong(xy[2]) : 100);
			return -1;
		}
		if (s.startsWith("drag:")) {
			String[] at = s.substring(5).split(":");
			float[] v = new float[4];
			for (int i = 0; i < 4; i++) {
				v[i] = Float.parseFloat(at[i]);
			}
			drag(v[0], v[1], v[2], v[3], at.length > 4 ? Long.parseLong(at[4]) : 1000);
			return -1;
		}
		if (s.startsWith("link:")) {
			// A tap on the page's link: its address goes to the page's WebViewClient.
			WebView view = webView();
			List<String[]> links = view == null ? new ArrayList<String[]>() : links(view);
			int n = Integer.parseInt(s.substring(5));
			if (n >= links.size()) {
				System.out.println("(no link " + n + " on the page shown)");
			} else {
				shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, links.get(n)[0]);
			}
			return -1;
		}
		if (s.startsWith("talk:")) {
			// Talks to the N-th NPC of the map's list (npc.csv's rows, from 0), as PcSelector does.
			int n = Integer.parseInt(s.substring(5));
			for (int i = 0; i < NpcSet.instance.size(); i++) {
				Creature npc = NpcSet.instance.get(i);
				if (npc instanceof NpcBehavior && n-- == 0) {
					// On the game's thread, as one of the field's steps, once.
					GameLoop.instance.currentScene.steps.addStep(new GameStep() {
						boolean done;

						public void update(GameLoop loop) {
							if (!done) {
								done = true;
								System.out.println("talk: " + npc.title + " " + BattleUtils.tryTalk(loop, npc));
							}
						}

						public void dispose() {
						}
					});
					return -1;
				}
			}
			System.out.println("(no NPC " + s.substring(5) + " to talk to)");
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
			for (Button b : pageButtons()) {
				if (pageButton(b).equals(step.substring(7))) {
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

	/** The text field in the views of a dialog, or null. */
	static EditText editText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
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
	 * Touches the screen at x,y for ms and lets go. The virtual keypad view lies over the game's
	 * view and takes every touch: a key of the keypad where one is shown, else the game's screen
	 * (the touch slots the game reads); a touch let go within 200 ms is also the keypad's tap,
	 * ENTER.
	 */
	static void touch(float x, float y, long ms) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		AndroidDrawer.current.keypad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		run(ms);
		AndroidDrawer.current.keypad.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Puts a finger down on the keypad view at x1,y1, moves it to x2,y2, holds it there for ms while
	 * the game runs and lets go.
	 */
	static void drag(float x1, float y1, float x2, float y2, long ms) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		View keypad = AndroidDrawer.current.keypad;
		keypad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		run(100);
		for (int i = 1; i <= 4; i++) {
			keypad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
			run(50);
		}
		run(ms);
		if (Camera.instance != null && GameLoop.instance.currentScene instanceof FieldScene) {
			// The camera springs back once let go: how it stands while the finger holds.
			System.out.println("while held: camera yaw " + Math.round(Camera.instance.yaw) + ", pitch " + Math.round(Camera.instance.pitch));
		}
		keypad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 + ms, MotionEvent.ACTION_UP, x2, y2, 0));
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
			if (loop.currentScene instanceof FieldScene && WorldScreen.instance != null) {
				// The field's screens that are open, a script's among them.
				sb.append("field screens:");
				ComponentContainer root = WorldScreen.instance.root;
				for (int i = 0; i < root.getChildCount(); i++) {
					if (root.children[i] != null && root.children[i].active) {
						sb.append(' ').append(name(root.children[i]));
					}
				}
				sb.append('\n');
			}
		}
		if (loop != null && loop.currentScene instanceof FieldScene && Player.instance != null) {
			sb.append("player at: ").append(Player.instance.position).append('\n');
			// The camera's turn and tilt and the mini map's size, when they change (once the field's screen is made).
			WorldScreen world = WorldScreen.instance;
			String view = world == null || world.miniMap == null ? null : "camera: yaw " + Math.round(Camera.instance.yaw) + ", pitch " + Math.round(Camera.instance.pitch)
					+ "; mini map " + world.miniMap.width + "x" + world.miniMap.height;
			if (view != null && !view.equals(lastView)) {
				sb.append(view).append('\n');
				lastView = view;
			}
			// The character's stats, the points left to raise them, its money (and bonus points,
			// which the shops priced in points take, once it has any), level and experience, when they change.
			PlayerStatus s = PlayerStatus.instance;
			String stats = "stats: attack " + s.attackStat + ", defense " + s.defenseStat + ", magic attack " + s.magicAttackStat
					+ ", magic defense " + s.magicDefenseStat + ", hit " + s.hitStat + "; points " + s.totalExp
					+ "; money " + PlayerData.instance.getPoints()
					+ (PlayerData.instance.getBonus() != 0 ? ", bonus " + PlayerData.instance.getBonus() : "")
					+ "; level " + Player.instance.level + ", exp " + Player.instance.currentHealth;
			if (!stats.equals(lastStats)) {
				sb.append(stats).append('\n');
				lastStats = stats;
			}
			// The bag's items with their counts (the ones worn marked, costume pieces worn as costume) and the HP and MP, when they change.
			String bag = "bag:";
			for (int i = 0; i < PlayerData.instance.container.size(); i++) {
				ItemStack item = PlayerData.instance.container.getItem(i);
				bag += (i == 0 ? " " : ", ") + item.def.name + " " + item.getCount() + (PlayerData.instance.bankA.contains(item) ? " (worn)"
					: PlayerData.instance.bankB.contains(item) ? " (costume)" : "");
			}
			bag += "; HP " + Player.instance.getEnergy() + "/" + Player.instance.maxHp + ", MP " + Player.instance.mp + "/" + Player.instance.maxMp;
			if (!bag.equals(lastBag)) {
				sb.append(bag).append('\n');
				lastBag = bag;
			}
			// The pets out with the character, when they change.
			String pets = "pets out:";
			for (int i = 0; PetManager.instance != null && i < PetManager.instance.activePets.length; i++) {
				pets += (i == 0 ? " " : ", ") + PetManager.instance.activePets[i].label;
			}
			if (!pets.equals(lastPets)) {
				sb.append(pets).append('\n');
				lastPets = pets;
			}
			// The NPC the field's guide points at, when it changes.
			String guide = "guide: none";
			for (int i = 0; NpcSet.instance != null && i < NpcSet.instance.size(); i++) {
				guide = NpcSet.instance.get(i).position == RouteNavigator.instances[0].target ? "guide: " + NpcSet.instance.get(i).label : guide;
			}
			if (!guide.equals(lastGuide)) {
				sb.append(guide).append('\n');
				lastGuide = guide;
			}
			// A battle's fighters when they change: the character's HP and MP, each enemy's HP, and
			// the experience and money won so far.
			Battle b = Battle.instance;
			if (b != null && b.leader != null && b.state >= 0) {
				String fight = "battle: HP " + b.leader.getEnergy() + "/" + b.leader.maxHp + ", MP " + b.leader.mp + "/" + b.leader.maxMp;
				for (int i = 0; i < b.enemies.size(); i++) {
					Creature c = (Creature) b.enemies.elementAt(i);
					fight += "; enemy HP " + c.getEnergy() + "/" + c.maxHp;
				}
				fight += "; exp " + b.totalExp + ", money " + b.totalGold;
				if (!fight.equals(lastFight)) {
					sb.append(fight).append('\n');
					lastFight = fight;
				}
			}
			String result = resultPanel();
			if (result != null && !result.equals(lastResult)) {
				sb.append(result).append('\n');
			}
			lastResult = result;
		}
		List<ShadowContentResolver.InsertStatement> pictures = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
		if (!pictures.isEmpty()) {
			sb.append("pictures saved: ").append(pictures.size()).append(", last ")
					.append(pictures.get(pictures.size() - 1).getContentValues().get(MediaStore.Images.Media.DISPLAY_NAME)).append('\n');
		}
		if (AndroidDojaSystem.activity != null && AndroidDojaSystem.activity.isFinishing()) {
			sb.append("activity: finishing\n");
		}
		// What the game started: the browser with the page that it opens, or another activity.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (started != null) {
			sb.append("started: ").append(started.getData() != null ? started.getData() : started.getComponent()).append('\n');
		}
		// The touch buttons of the screen that takes the input, when they change.
		String touch = touchButtons();

		if (!touch.equals(lastTouch)) {
			sb.append("touch buttons:").append(touch.isEmpty() ? " none" : touch).append('\n');
			lastTouch = touch;
		}
		SelectionList menu = titleMenu();
		if (menu != null && menu.itemCount > 0) {
			sb.append("title menu:");
			for (int i = 0; i < menu.itemCount; i++) {
				sb.append(i == menu.cursor ? " [" : " ").append(menu.items[i]).append(i == menu.cursor ? "]" : "");
			}
			sb.append('\n');
		}
		WebView view = webView();
		if (view != null) {
			sb.append("web page: ").append(shadowOf(view).getLastLoadedUrl()).append('\n');
			List<String[]> links = links(view);
			for (int i = 0; i < links.size(); i++) {
				sb.append("link:").append(i).append(" \"").append(links.get(i)[1]).append("\" ").append(links.get(i)[0]).append('\n');
			}
			// The buttons of a page shown over the game (a WebPanel's row: pictures without a word),
			// each named by what its click does.
			List<Button> row = pageButtons();
			if (!row.isEmpty()) {
				sb.append("page buttons:");
				for (Button b : row) {
					sb.append(" [button:").append(pageButton(b)).append(b.isEnabled() ? "" : " (off)").append(']');
				}
				sb.append('\n');
			}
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
				EditText entry = editText(alert.getWindow().getDecorView());
				if (entry != null) {
					sb.append(" entry \"").append(entry.getText()).append('"');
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
				for (Button b : buttons(dialog)) {
					sb.append(" [button:").append(b.getText()).append(']');
				}
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * The web view shown in the dialog shown (a WebDialog's) or else in the activity (a WebPanel's), or null.
	 */
	static WebView webView() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView shown = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView()) : null;
		return shown != null || AndroidDojaSystem.activity == null ? shown : find(AndroidDojaSystem.activity.getWindow().getDecorView());
	}

	/** The buttons of the web page that the activity shows, when no dialog shows one. */
	static List<Button> pageButtons() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<Button> found = new ArrayList<>();
		if (!(dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView()) != null) && AndroidDojaSystem.activity != null
				&& find(AndroidDojaSystem.activity.getWindow().getDecorView()) != null) {
			collect(AndroidDojaSystem.activity.getWindow().getDecorView(), found);
		}
		return found;
	}

	/** A page button's name: its word, or what its click does (ExitClickListener: exit). */
	static String pageButton(Button b) {
		if (b.getText() != null && b.getText().length() > 0) {
			return b.getText().toString();
		}
		View.OnClickListener click = shadowOf(b).getOnClickListener();
		return click == null ? "none" : click.getClass().getSimpleName().replace("ClickListener", "").toLowerCase();
	}

	private static WebView find(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The links (address, text) of the page the web view shows, read from its address as the view
	 * reads it (the host's web view loads nothing itself).
	 */
	static List<String[]> links(WebView view) {
		List<String[]> links = new ArrayList<>();
		String url = shadowOf(view).getLastLoadedUrl();
		if (url == null || !url.startsWith("http")) {
			return links;
		}
		try (InputStream in = new URL(url).openStream()) {
			Matcher m = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			while (m.find()) {
				String href = m.group(1).replace("&amp;", "&");
				links.add(new String[] { href.matches("[a-z]+:.*") ? href : URI.create(url).resolve(href).toString(), m.group(2) });
			}
		} catch (java.io.IOException e) {
			// A page the server does not have shows no links.
		}
		return links;
	}

	/**
	 * The touch buttons that the component taking the input polls (the widgets of its lists that
	 * are shown, and the rows of a list or choice, which a touch points at and a tap's ENTER
	 * takes), each as its label (or its kind) and a touch:X:Y on the view that reaches it.
	 */
	static String touchButtons() {
		Component top = selected(uiRoot());
		StringBuilder sb = new StringBuilder();
		SceneBase scene = GameLoop.instance != null ? GameLoop.instance.currentScene : null;
		if (scene instanceof FieldScene && WorldScreen.instance instanceof TargetTracker && ViewHandler.instance.fullscreen && top == null) {
			// The touch layout's field: the pad (while the control mode is the pad's), the mini
			// map and the status panel, which a tap opens the mail on, while no screen takes the input.
			TargetTracker field = (TargetTracker) WorldScreen.instance;
			List<float[]> before = new ArrayList<>();
			Widget pad = (Widget) read(field, "pad");
			if (pad != null && UiSettings.instance.getLanguage() == 2) {
				button(sb, "pad", pad.getBounds(), before);
			}
			MiniMapWidget map = field.miniMap;
			if (map != null) {
				button(sb, "mini map", new float[] { map.posX, map.posY, map.posX + map.width, map.posY + map.height }, before);
			}
			UnitInfoPanel2 mail = field.unitInfo;
			if (mail != null && mail.active) {
				button(sb, "mail", new float[] { mail.posX, mail.posY, mail.posX + mail.width, mail.posY + mail.height }, before);
			}
		}
		if (top == null) {
			return sb.toString();
		}
		collectTouch(top, sb, java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>()), 0);
		boolean ownRows = top instanceof ChoiceWindow;
		try {
			ownRows |= top instanceof SelectionList && declaring(top.getClass(), "handleInput") == SelectionList.class;
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
		int[][] boxes = !ownRows ? null : top instanceof ChoiceWindow ? (int[][]) read(top, "itemBounds") : ((SelectionList) top).hitBoxes;
		Object[] items = !ownRows ? null : top instanceof ChoiceWindow ? (Object[]) read(top, "items") : ((SelectionList) top).items;
		int first = top instanceof SelectionList ? ((SelectionList) top).scrollTop : 0;
		int count = top instanceof SelectionList ? ((SelectionList) top).itemCount : items != null ? items.length : 0;
		List<float[]> before = new ArrayList<>();
		for (int i = 0; boxes != null && items != null && i < boxes.length && first + i < count; i++) {
			int[] b = boxes[i];
			Object item = items[first + i];
			if (item instanceof OffsetWidgetWrapper) {
				// A button of its own, which the wrapper moves by its place and its parent's.
				OffsetWidgetWrapper wrap = (OffsetWidgetWrapper) item;
				Widget w = (Widget) read(wrap, "widget");
				float[] wb = w.getBounds();
				float dx = wrap.posX + (wrap.parent != null ? wrap.parent.posX : 0), dy = wrap.posY + (wrap.parent != null ? wrap.parent.posY : 0);
				button(sb, label(w), new float[] { wb[0] + dx, wb[1] + dy, wb[2] + dx, wb[3] + dy }, before);
			} else {
				button(sb, rowLabel(item), new float[] { b[0], b[1], b[0] + b[2], b[1] + b[3] }, before);
			}
		}
		return sb.toString();
	}

	/**
	 * Touches the touch button that touchButtons lists under this label (at the point it gives),
	 * once the screen shows it, and runs the game 1.5 s.
	 */
	static void tap(AndroidDojaActivity activity, String label) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		Matcher at;
		while (!(at = Pattern.compile("\\[" + Pattern.quote(label) + " (touch:\\d+:\\d+)\\]").matcher(touchButtons())).find()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no touch button " + label + "; the game shows:\n" + describe());
			}
			run(200);
		}
		give(activity, at.group(1));
		run(1500);
	}

	/** The class that declares the method that the object's class runs under that name. */
	static Class<?> declaring(Class<?> c, String method) throws NoSuchMethodException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				c.getDeclaredMethod(method);
				return c;
			} catch (NoSuchMethodException e) {
				// In a superclass.
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** The component tree that the scene up draws: the title's panel, or the field's screens. */
	static Component uiRoot() {
		SceneBase scene = GameLoop.instance != null ? GameLoop.instance.currentScene : null;
		if (scene instanceof FieldScene) {
			return WorldScreen.instance != null ? WorldScreen.instance.root : null;
		}
		GameStep step = scene != null && scene.steps != null ? scene.steps.findStep(GameScene.class) : null;
		return step == null ? null : (Component) read(step, "mainPanel");
	}

	/** The component that takes the input, found as getDeepestSelected finds it, but selecting nothing. */
	static Component selected(Component c) {
		if (c == null || !(c instanceof ComponentContainer)) {
			return c != null && c.isSelected() ? c : null;
		}
		ComponentContainer box = (ComponentContainer) c;
		if (box.parent != null && !box.isSelfSelected()) {
			return null;
		}
		for (int i = box.getChildCount() - 1; i >= 0; i--) {
			Component found = selected(box.children[i]);
			if (found != null) {
				return found;
			}
		}
		return box.parent == null ? null : box;
	}

	/** The widgets shown in the lists (ChildList) that the object holds, or a holder of its holds, in their order. */
	private static void collectTouch(Object o, StringBuilder sb, java.util.Set<Object> seen, int depth) {
		if (!seen.add(o)) {
			return;
		}
		// The game's own classes only (a holder may be a thread or a list of the host's).
		for (Class<?> c = o.getClass(); c != null && c.getName().startsWith("unnamed."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() || f.getName().equals("parent")) {
					continue;
				}
				f.setAccessible(true);
				Object v;
				try {
					v = f.get(o);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				if (v instanceof ChildList) {
					ChildList list = (ChildList) v;
					// A widget takes a touch before those after it.
					List<float[]> before = new ArrayList<>();
					for (int i = 0; i < list.getCount(); i++) {
						Widget w = list.getEntry(i).widget;
						if (w == null || !w.isEnabled() || !seen.add(w)) {
							continue;
						}
						ScrollList rows = null;
						for (Field lf : w.getClass().getDeclaredFields()) {
							if (ScrollList.class.isAssignableFrom(lf.getType())) {
								rows = (ScrollList) read(w, lf.getName());
							}
						}
						if (rows == null) {
							// A widget without a label is named by its kind and its id in the list.
							Object label = label(w);
							button(sb, label.equals(name(w)) ? label + " #" + list.getEntry(i).id : label, w.getBounds(), before);
							continue;
						}
						// A list in the widget: each row shown, as its label.
						for (int r = 0; r < rows.getVisibleCount(); r++) {
							Widget row = rows.getItem(r);
							button(sb, "row " + (rows.getScrollOffset() + r) + " " + label(row), row.getBounds(), new ArrayList<>(before));
						}
						before.add(w.getBounds());
					}
				} else if (v instanceof Widget[]) {
					// Panels that hold buttons of their own (a stat's plus and minus): each button,
					// named by its panel's caption and its index (0 raises, 1 lowers).
					for (Widget w : (Widget[]) v) {
						Widget[] parts = null;
						for (Class<?> wc = w == null ? null : w.getClass(); wc != null && parts == null; wc = wc.getSuperclass()) {
							for (Field pf : wc.getDeclaredFields()) {
								if (pf.getName().equals("buttons") && Widget[].class.isAssignableFrom(pf.getType())) {
									parts = (Widget[]) read(w, "buttons");
								}
							}
						}
						if (parts != null && w.isVisible() && seen.add(w)) {
							Object caption = label(w);
							try {
								caption = read(read(read(w, "frame"), "caption"), "text");
							} catch (IllegalStateException e) {
								// No captioned frame: the panel's kind.
							}
							List<float[]> before = new ArrayList<>();
							for (int i = 0; i < parts.length; i++) {
								button(sb, caption + " #" + i, parts[i].getBounds(), before);
							}
						}
					}
				} else if (depth == 0 && v != null && !(v instanceof Component) && v.getClass().getName().startsWith("unnamed.")) {
					collectTouch(v, sb, seen, depth + 1);
				}
			}
		}
	}

	/**
	 * A row's words: its text, its label or its lines' first, the item a row of items shows
	 * first, or else its kind.
	 */
	static Object rowLabel(Object row) {
		if (row instanceof String) {
			return row;
		}
		if (row instanceof ItemSlot && ((ItemSlot) row).getSource() != null) {
			return ((ItemSlot) row).getSource().name;
		}
		if (row instanceof LinearLayout2) {
			for (Object part : ((LinearLayout2) row).items) {
				Object words = part == null ? null : rowLabel(part);
				if (words != null && !words.equals(name(part))) {
					return words;
				}
			}
		}
		for (String field : new String[] { "text", "label", "lines" }) {
			try {
				Object words = read(row, field);
				words = words instanceof String[] && ((String[]) words).length > 0 ? ((String[]) words)[0] : words;
				if (words instanceof String && !((String) words).isEmpty()) {
					return words;
				}
			} catch (IllegalStateException e) {
				// Not a field of this row's kind.
			}
		}
		return name(row);
	}

	/** A button's label, or its kind when it has none. */
	static Object label(Widget w) {
		Object label = w instanceof ButtonWidget ? read(read(w, "label"), "text") : null;
		return label != null && !label.toString().isEmpty() ? label : name(w);
	}

	/**
	 * Adds a button with a touch:X:Y that reaches it: the point of the view nearest its middle that
	 * the keypad view maps into it and into none of the buttons before it (they take the touch first).
	 */
	static void button(StringBuilder sb, Object label, float[] b, List<float[]> before) {
		int[] from = onView(b[0], b[1]), to = onView(b[2], b[3]), mid = onView((b[0] + b[2]) / 2, (b[1] + b[3]) / 2);
		int[] k = keypadLayout();
		int[] best = null;
		// Points of the game's screen on the view only.
		for (int x = Math.max(from[0] - 1, k[0]); x <= Math.min(to[0] + 1, k[0] + k[2] - 1); x++) {
			for (int y = Math.max(from[1] - 1, k[1]); y <= Math.min(to[1] + 1, k[1] + k[3] - 1); y++) {
				int[] g = onGrid(x, y);
				boolean free = b[0] < g[0] && g[0] < b[2] && b[1] < g[1] && g[1] < b[3];
				for (float[] o : before) {
					free &= !(o[0] < g[0] && g[0] < o[2] && o[1] < g[1] && g[1] < o[3]);
				}
				int d = Math.abs(x - mid[0]) + Math.abs(y - mid[1]);
				if (free && (best == null || d < Math.abs(best[0] - mid[0]) + Math.abs(best[1] - mid[1]))) {
					best = new int[] { x, y };
				}
			}
		}
		sb.append(" [").append(label).append(' ').append(best != null ? "touch:" + best[0] + ":" + best[1] : from[1] < k[1] || to[1] >= k[1] + k[3] ? "off screen" : "covered").append(']');
		before.add(b);
	}

	/** The point on the view that the keypad view maps to this point of the game's screen. */
	static int[] onView(float x, float y) {
		int[] k = keypadLayout();
		return new int[] { Math.round(k[0] + x * k[2] / k[4]), Math.round(k[1] + y * k[3] / k[5]) };
	}

	/** The point of the game's screen that a touch on the view reaches, as the keypad view maps it. */
	static int[] onGrid(int x, int y) {
		int[] k = keypadLayout();
		return new int[] { (x - k[0]) * k[4] / k[2], (y - k[1]) * k[5] / k[3] };
	}

	/** The keypad view's layout: its panel's origin and size on the view, and the grid it maps touches to. */
	static int[] keypadLayout() {
		View keypad = AndroidDrawer.current.keypad;
		String[] names = { "originX", "originY", "drawWidth", "drawHeight", "gridWidth", "gridHeight" };
		int[] k = new int[names.length];
		for (int i = 0; i < k.length; i++) {
			k[i] = (Integer) read(keypad, names[i]);
		}
		return k;
	}

	/** A field of the object, whatever its access. */
	static Object read(Object o, String field) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// In a superclass.
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException("no field " + field);
	}

	private static String lastTouch;
	private static String lastView;
	private static String lastStats;
	private static String lastBag;
	private static String lastGuide;
	private static String lastPets;
	static String lastFight;

	static String lastResult;

	/**
	 * The won battle's result panel while it is up on the battle screen (its CraftScreen2): each
	 * unit's name, level, the exp it gains and its bar's fill (of 144), then the drops listed.
	 */
	static String resultPanel() {
		try {
			Object panel = BattleScreen.instance == null ? null : get(BattleScreen.instance, "subMenu");
			if (panel == null || !((CraftScreen2) panel).active) {
				return null;
			}
			String s = "result panel:";
			Creature[] units = (Creature[]) get(panel, "units");
			for (int i = 0; i < ((int[]) get(panel, "levels")).length; i++) {
				s += " " + units[i].label + " Lv " + ((int[]) get(panel, "levels"))[i] + ", exp +" + ((int[]) get(panel, "totalExp"))[i]
						+ ", bar " + (int) ((float[]) get(panel, "progress"))[i] + "/144;";
			}
			ItemBag drops = (ItemBag) get(panel, "pendingItems");
			s += " drops:";
			for (int i = 0; i < drops.size(); i++) {
				s += " " + drops.getItem(i).def.name + " " + drops.getItem(i).getCount();
			}
			return s;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object get(Object o, String name) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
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
