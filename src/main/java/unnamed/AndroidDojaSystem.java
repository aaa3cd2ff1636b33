/*
 * Android implementation of the DojaSystem base: initSystem sets system properties, derives and
 * stores a user id, loads a native graphics library when native rendering is on, and builds the
 * subsystems before setting ready. Static helpers let a game thread show a dialog or run code on
 * the main thread by posting a task to the handler and blocking on a CountDownLatch until a
 * listener or the task counts it down. Instance methods supply the Android-side objects (bitmaps,
 * models, sound players, loaders), route system commands to update, browser, web panel and overlay
 * actions, and unpack raw zip resources into the app's internal_res directory. The static activity
 * and handler are assigned in initSystem, so every helper that posts or shows a dialog needs
 * initSystem to have run first.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLU;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.asobimo.installer.DownLoadController;
import com.celes.dojamodoki.AndroidDojaActivity;
import com.celes.dojamodoki.graphics.NativeCalclator;
import com.celes.dojamodoki.graphics.NativeGlesFigure;
import com.celes.dojamodoki.graphics.NativeGlesLoader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class AndroidDojaSystem extends DojaSystem {
	int timeoutMs = 10000;

	public static Activity activity;
	public static Handler handler;
	/**
	 * Set in initSystem to whether Build.DEVICE starts with "SC-0"; it reads true until then.
	 */
	public static boolean isScDevice = true;
	public static boolean nativeEnabled = true;
	public static boolean forceSafeGraphics = false;
	static String[] safeDevices = new String[] { "l06c", "picasso", "ventana", "sunfire", "x2" };
	static String safeDeviceList = "l06c,picasso,ventana,sunfire,x2";
	static StringTokenizer deviceTokenizer = new StringTokenizer(safeDeviceList, ",");
	/**
	 * Device names checked against Build.DEVICE in initSystem; a match selects the
	 * SafeNativeGraphics library.
	 */
	static final List safeDeviceSet = Arrays.asList(safeDevices);
	public static String platform = "";
	public static String country = "";
	/**
	 * The host passed to initSystem.
	 */
	public static DojaHost config;
	AndroidEventSystem eventSystem;
	AndroidFileSystem fileSystem;
	Position position;
	AndroidAudioSystem audioSystem;

	HashMap cache = new HashMap();

	/**
	 * Taken from the activity's configuration in initSystem; isLowDetail reports true for any
	 * value other than portrait.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * The page or package location used by system command 2.
	 */
	private String updateUrl = "";
	/**
	 * While non-null, commands 14 and 15 open no new WebPanel, and hasLoadingTask reports true.
	 */
	private WebPanel loadingTask = null;
	/**
	 * Fonts from createDepthBuffer, keyed by size alone.
	 */
	private HashMap textureCache = new HashMap();
	/**
	 * Base URI against which commands 15 and 17 resolve the page path they are given.
	 */
	private String stateString = "";
	private ResourceCache bytesResource = null;
	private ResourceCache fileResource = null;
	private WebActionListener listener = null;
	private CommandHandler commandHandler = null;
	private boolean paused = false;
	/**
	 * Registered for signal-strength updates in initSystem; getSignalStrength reads its latest
	 * value.
	 */
	private SignalStrengthListener signalListener = new SignalStrengthListener(this);

	/**
	 * The trailing slash lets zip entry names and file names be appended directly, as
	 * extractZipResource and openInternalFile do.
	 */
	private String getInternalResourceDir() {
		return (activity.getFilesDir().getPath() + File.separatorChar + "internal_res/");
	}

	/**
	 * Blocks the calling thread until a button is pressed or the dialog is cancelled. The
	 * DialogTask runs on the handler's thread, so calling this from that same thread would wait on
	 * a latch that can never be released. DialogTask.run overwrites the preset 1 before the dialog
	 * appears, and a listener writes the final value into the shared one-element array.
	 */
	static int showDialogAndWait(DialogRequest request, String[] buttonLabels) {
		int[] result = { 1 };
		final CountDownLatch answered = new CountDownLatch(1);
		handler.post(new DialogTask(request, answered, buttonLabels, result));
		// Interrupts are swallowed and the wait retried, so the method returns only once the latch
		// has reached zero.
		while (true) {
			try {
				answered.await();
				break;
			} catch (InterruptedException ignored) {
			}
		}

		return result[0];
	}

	/**
	 * The cast holds only after initSystem has created the instance.
	 */
	public static AndroidDojaSystem getInstance() {
		return (AndroidDojaSystem) instance;
	}

	public static void finishActivity(Activity target) {
		target.finish();
	}

	public static void postToMain(Runnable task) {
		handler.post(task);
	}

	/**
	 * Type 0 shows a single button labelled buttonLabels[0]; the answer is discarded.
	 */
	public static void showMessageDialog(String message, String[] buttonLabels) {
		DialogRequest request = new DialogRequest(0, "");
		request.setMessage(message);
		showDialogAndWait(request, buttonLabels);
	}

	/**
	 * Only the first call does anything, because a later call finds an AndroidDojaSystem instance
	 * already in place. The instance is created before nativeRendering is read to choose a
	 * library, and ready is set last, after every subsystem has been built.
	 */
	public static void initSystem(DojaHost host, AndroidDojaActivity dojaActivity) throws IOException {
		if (!(DojaSystem.instance instanceof AndroidDojaSystem)) {
			System.out.println("AndroidDojaSystem.Init()");
			System.setProperty("microedition.platform", "ap");
			System.setProperty("file.encoding", "SJIS");
			System.setProperty("dojamodoki.isSmartPhone", "true");
			System.setProperty("dojamodoki.isAndroid", "true");
			System.setProperty("platform", platform);
			System.setProperty("country", country);
			System.setProperty("model", Build.MODEL);
			// Below API 8, HTTP keep-alive is switched off.
			if ((Build.VERSION.SDK != null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)) {
				System.setProperty("http.keepAlive", "false");
			}
			try {
				SharedPreferences preferences = dojaActivity.getPreferences(Context.MODE_PRIVATE);
				String imeiSum = preferences.getString("asobimo.user.imeisum", "");
				// An empty stored value means no id has been saved yet; once computed, the id is
				// saved in the activity's preferences and reused on later starts.
				if (imeiSum.length() == 0) {
					// Derive the user id from a SHA-256 hex digest of the device id
					TelephonyManager telephony = (TelephonyManager) dojaActivity
							.getSystemService("phone");
					byte[] deviceId = telephony.getDeviceId().getBytes();
					byte[] digest = Digests.forAlgorithm("SHA-256").digest(deviceId);
					imeiSum = "";
					int i = 0;
					// Each digest byte becomes two lowercase hex digits, so a 32-byte SHA-256
					// digest gives a 64-character id; a byte of -1 gives "ff" and a byte of 10
					// gives "0a".
					while (i < digest.length) {
						imeiSum = imeiSum + String.format("%02x", digest[i]);
						++i;
					}
					preferences.edit().putString("asobimo.user.imeisum", imeiSum).commit();
					System.out.println("IMEISUM:" + imeiSum);
					System.setProperty("asobimo.user.imeisum", imeiSum);
				}
				System.setProperty("asobimo.user.imeisum", imeiSum);
				System.out.println("IMEISUM2:" + imeiSum);
				System.setProperty("asobimo.user.imeisum", imeiSum);
			} catch (Exception e) {
				e.printStackTrace();
			}
			isScDevice = Build.DEVICE.startsWith("SC-0");
			instance = new AndroidDojaSystem(host);
			config = host;
			if (instance.nativeRendering) {
				// Listed devices, API 12 and later, or a forced setting use the safe library
				if ((!safeDeviceSet.contains(Build.DEVICE)) && (!isHoneycombMr1OrLater()) && (!(forceSafeGraphics)))
					System.loadLibrary("NativeGraphics");
				else System.loadLibrary("SafeNativeGraphics");
				// The resources object is replaced with a NativeCalclator only when native
				// rendering is on.
				instance.resources = new NativeCalclator();
			}
			activity = dojaActivity;
			handler = new Handler();
			getInstance().setOrientation(dojaActivity.getResources().getConfiguration().orientation);
			getInstance().virtualScreen = new ScreenMetrics();
			getInstance().eventSystem = new AndroidEventSystem();
			getInstance().fileSystem = new AndroidFileSystem();
			getInstance().position = new Position();
			getInstance().audioSystem = new AndroidAudioSystem();
			getInstance().streamHandler = new DojaStreamHandler();
			SystemSetup.setup();
			// A failure to register is ignored, and the signal strength then stays 0.
			try {
				((TelephonyManager) activity.getSystemService("phone"))
						.listen(getInstance().signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
			} catch (Exception ignored) {
			}
			getInstance().ready = true;
		}
	}

	/**
	 * Type 3 shows positive and negative buttons. Only the positive button (4) gives true; the
	 * negative button and a cancel both give 8, and so false.
	 */
	public static boolean confirmDialog(String message) {
		DialogRequest request = new DialogRequest(3, "");
		request.setMessage(message);
		return showDialog(request) == 4;
	}

	public static boolean confirmWithTitle(String message, String title, String[] buttonLabels) {
		DialogRequest request = new DialogRequest(3, title);
		request.setMessage(message);
		return showDialogAndWait(request, buttonLabels) == 4;
	}

	/**
	 * Returns the index of the tapped item, or -1 when the list is cancelled, because
	 * ChoiceCancelListener leaves the preset value. Like showDialogAndWait, it must not run on the
	 * handler's thread.
	 */
	public static int showChoiceDialog(String title, String[] items) {
		int[] result = { -1 };
		final CountDownLatch answered = new CountDownLatch(1);
		handler.post(new ChoiceDialogTask(title, answered, items, result));
		while (true) {
			try {
				answered.await();
				break;
			} catch (InterruptedException ignored) {
			}
		}

		return result[0];
	}

	/**
	 * Labels come from LocalizedStrings ids 27 to 30. DialogTask uses index 0 for the single
	 * button and indices 1 to 3 for the positive, negative and neutral buttons.
	 */
	static int showDialog(DialogRequest request) {
		String[] buttonLabels = new String[4];
		buttonLabels[0] = LocalizedStrings.getString(27);
		buttonLabels[1] = LocalizedStrings.getString(28);
		buttonLabels[2] = LocalizedStrings.getString(29);
		buttonLabels[3] = LocalizedStrings.getString(30);
		return showDialogAndWait(request, buttonLabels);
	}

	/**
	 * Used after starting another activity, so that the caller stays blocked until the user is
	 * back. It polls every 16 ms, and the second loop has no time limit.
	 */
	public static void waitForFocus(Activity target) {
		long start = System.currentTimeMillis();
		// Wait up to a second while the activity still holds the focus
		do {
			try {
				Thread.sleep(16L);
			} catch (InterruptedException ignored) {
			}
		} while ((System.currentTimeMillis() - start < 1000L) && (target.hasWindowFocus()));
		// Then wait until the focus has come back
		do {
			try {
				Thread.sleep(16L);
			} catch (InterruptedException ignored) {
			}
		} while (!target.hasWindowFocus());
	}

	/**
	 * SafeRunTask records anything the task throws and always releases the latch. An Error is
	 * rethrown unchanged. A RuntimeException, or an InterruptedException from the wait, lands in
	 * the catch below and comes out wrapped in a new Error.
	 */
	public static void runOnMainAndWait(Runnable task) {
		try {
			Throwable[] thrown = new Throwable[1];
			CountDownLatch done = new CountDownLatch(1);
			handler.post(new SafeRunTask(task, thrown, done));
			done.await();
			if (thrown[0] == null)
				return;
			if (thrown[0] instanceof Error) {
				throw ((Error) thrown[0]);
			}
			throw ((RuntimeException) thrown[0]);
		} catch (Exception e) {
			throw new Error(e);
		}
	}

	public static void showAlert(String message) {
		DialogRequest request = new DialogRequest(0, "");
		request.setMessage(message);
		showDialog(request);
	}

	/**
	 * The alert blocks until it is answered, and only then is the activity finished.
	 */
	public static void showFatalError(String message) {
		showAlert(message);
		getInstance().exit();
	}

	/**
	 * True on API 12 and later.
	 */
	public static boolean isHoneycombMr1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static AndroidDrawer getRenderer() {
		return (AndroidDrawer) Screen2.getInstance().renderer;
	}

	/**
	 * The cast holds because initSystem installs a ScreenMetrics.
	 */
	public static ScreenMetrics getScreenSize() {
		return ((ScreenMetrics) DojaSystem.instance.virtualScreen);
	}

	AndroidDojaSystem(DojaHost host) {
		super(host);
	}

	@Override
	public int showRequestDialog(DialogRequest request) {
		return showDialog(request);
	}

	/**
	 * A negative port gives a SoundPlayer built with its no-argument constructor.
	 */
	@Override
	public BasePlayer createRenderer(int port) {
		if (port >= 0)
			return new SoundPlayer(port);
		return new SoundPlayer();
	}

	/**
	 * The cache is keyed by size alone, so a later call with the same size but a different type
	 * returns the Font created first.
	 */
	@Override
	public Font createDepthBuffer(int type, int size) {
		Font font;
		if (!(this.textureCache.containsKey(size))) {
			font = new Font(type, size);
			this.textureCache.put(size, font);
		} else {
			font = (Font) this.textureCache.get(size);
		}
		return font;
	}

	/**
	 * format indexes the configs array, and only formats 3, 5 and 6 have a config. Pixels are read
	 * starting at offset, with a row stride equal to width.
	 */
	@Override
	public Bitmap2 createBitmap(GL10 gl, int width, int height, int[] pixels,
			int offset, int format) {
		Bitmap.Config[] configs = new Bitmap.Config[7];
		configs[3] = Bitmap.Config.RGB_565;
		configs[5] = Bitmap.Config.ARGB_4444;
		configs[6] = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = Bitmap.createBitmap(width, height, configs[format]);
		bitmap.setPixels(pixels, offset, width, 0, 0, width, height);
		return new AndroidBitmap(bitmap, format);
	}

	/**
	 * Data matching none of the four byte pairs, and any data when native rendering is off, goes
	 * to the base loader.
	 */
	@Override
	public Model loadModel(GL10 gl, byte[] data) {
		if (this.nativeRendering) {
			// The first two bytes identify the data format
			if ((data[0] == 68) && (data[1] == 52)) {
				return NativeGlesLoader.loadD4(data);
			}
			if ((data[0] == 77) && (data[1] == 84)) {
				return NativeGlesLoader.loadMT(data);
			}
			if ((data[0] == 77) && (data[1] == 66)) {
				return new NativeGlesFigure(NativeGlesLoader.LoadNativeFigure(data));
			}
			if ((data[0] == 66) && (data[1] == 77)) {
				return NativeGlesLoader.loadBM(data);
			}
		}
		return super.loadModel(gl, data);
	}

	@Override
	public FigureMesh loadFigure(Figure figure) {
		if (this.nativeRendering) {
			return NativeGlesLoader.loadFigure((NativeGlesFigure) figure);
		}
		return super.loadFigure(figure);
	}

	/**
	 * An installed CommandHandler is asked first, and a true answer ends handling there. Commands
	 * 1, 2, 14, 15, 17 and 18 are handled here; any other command goes to the base class.
	 */
	@Override
	public void onSystemCommand(int command, String[] args) {
		if ((this.commandHandler != null) && (this.commandHandler.handleCommand(command, args)))
			return;
		// Command 2: a first argument of "mente" shows a fatal message and exits. Otherwise a
		// notice is shown, and then updateUrl is either opened in a viewer (distribution 2) or
		// handed to the download controller activity.
		if (command == 2) {
			if ((args != null) && (args[0].equals("mente"))) {
				showFatalError(LocalizedStrings.getString(21));
				return;
			}
			showMessageDialog(LocalizedStrings.getString(22), new String[] { LocalizedStrings.getString(23) });
			if (Platform.getDistribution() == 2) {
				activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.updateUrl)));
				activity.finish();
				return;
			} else {
				Intent intent = new Intent();
				intent.setClassName(activity.getPackageName(), DownLoadController.class.getName());
				intent.putExtra("DOWNLOAD_URL", this.updateUrl);
				activity.startActivity(intent);
			}
			// Blocks until the user returns from the download activity.
			waitForFocus(activity);
		} else if (command == 1) {
			// Command 1 opens args[0] in a viewer and finishes this activity.
			activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(args[0])));
			activity.finish();
		} else if (command == 14) {
			if (this.loadingTask == null) {
				int screenHeight = getScreenSize().getScreenHeight();
				int usableWidth = getScreenSize().getUsableWidth();
				// The screen height is used as the right edge and the usable width as the bottom
				// edge; for example, a height of 800 and a width of 480 give a Rect with right 800
				// and bottom 480.
				Rect bounds = new Rect(0, 0, screenHeight, usableWidth);
				// Command 14 passes args[0] unchanged with the flag true. Command 15, below,
				// resolves its path first and passes false.
				postToMain(new WebPanel(bounds, activity, args[0], args[1], args[2], args[3], true, this.listener));
			}
		} else if (command == 15) {
			if (this.loadingTask == null) {
				int screenHeight = getScreenSize().getScreenHeight();
				int usableWidth = getScreenSize().getUsableWidth();
				Rect bounds = new Rect(0, 0, screenHeight, usableWidth);
				// A page named relative to the game's web site is taken from that site, as command 17's.
				String url = java.net.URI.create(this.stateString).resolve(args[0]).toString();
				postToMain(new WebPanel(bounds, activity, url, args[1], args[2], args[3], false, this.listener));
			}
		} else if (command == 17) {
			// A page named relative to the game's web site (stateString, which WebPanel's pages build on)
			// is taken from that site.
			String url = java.net.URI.create(this.stateString).resolve(args[0]).toString();
			// A non-numeric argument makes parseInt throw NumberFormatException back to the
			// caller.
			int x = Integer.parseInt(args[1]);
			int y = Integer.parseInt(args[2]);
			int width = Integer.parseInt(args[3]);
			int height = Integer.parseInt(args[4]);
			// The new overlay replaces whatever WebOverlay.instance held before.
			WebOverlay.instance = new WebOverlay(activity, url, x, y, width, height);
			postToMain(WebOverlay.instance);
		} else if (command == 18) {
			// Command 18 is ignored when no overlay exists; otherwise ProgressTask parses args[0]
			// on the main thread.
			if (WebOverlay.instance != null) {
				postToMain(new ProgressTask(this, args));
			}
		} else {
			super.onSystemCommand(command, args);
		}
	}

	/**
	 * Only the first successful call creates the cache. If the constructor throws, the field stays
	 * null and a later call can try again.
	 */
	public void createFileResource(String baseUrl, String cacheDir, String manifestPath) {
		if (this.fileResource == null)
			try {
				this.fileResource = new ResourceCache(baseUrl, null, cacheDir, manifestPath);
			} catch (Exception ignored) {
			}
	}

	/**
	 * The raw resource is found from the path's file name without its extension. Nothing happens
	 * when no resource has that name or when enabled is false. Each file entry is written under
	 * the internal resource directory, and an existing file of the same name is overwritten.
	 */
	public void extractZipResource(String path, boolean enabled) throws IOException {
		ZipInputStream zipStream = null;
		int resourceId = getResourceId(path);
		if ((resourceId == 0) || (!enabled))
			return;
		InputStream rawStream = activity.getResources().openRawResource(resourceId);
		DataInputStream dataStream = null;
		try {
			zipStream = new ZipInputStream(rawStream);
			dataStream = new DataInputStream(zipStream);
			while (true) {
				ZipEntry entry = zipStream.getNextEntry();
				if (entry == null)
					break;
				File file = new File(getInternalResourceDir() + entry.getName());
				// The parent directory is created for every entry, so files in nested folders can
				// be written even though directory entries themselves are skipped.
				file.getParentFile().mkdirs();
				if (!(entry.isDirectory())) {
					FileOutputStream out = new FileOutputStream(file);
					try {
						// The buffer is sized from the entry's recorded size, and readFully reads
						// that many bytes of the current entry through the zip stream.
						byte[] contents = new byte[(int) entry.getSize()];
						dataStream.readFully(contents);
						out.write(contents, 0, contents.length);
					} finally {
						if (out != null)
							out.close();
					}
				}
				zipStream.closeEntry();
			}
		} finally {
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (Exception ignored) {
				}
			}
			if (zipStream != null) {
				try {
					zipStream.close();
				} catch (Exception ignored) {
				}
			}
			if (rawStream != null) {
				try {
					rawStream.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Like createFileResource, this keeps the first successfully created cache, and a failed
	 * construction leaves the field null.
	 */
	public void createBytesResource(String baseUrl, byte[] manifestBytes, String cacheDir,
			String manifestPath) {
		if (this.bytesResource == null)
			try {
				this.bytesResource = new ResourceCache(baseUrl, manifestBytes, cacheDir, manifestPath);
			} catch (Exception ignored) {
			}
	}

	@Override
	public void setPerspective(GL10 gl, float fovy, float aspect, float zNear, float zFar) {
		GLU.gluPerspective(gl, fovy, aspect, zNear, zFar);
	}

	public void setLoadingTask(WebPanel loadingTask) {
		this.loadingTask = loadingTask;
	}

	public void setListener(WebActionListener listener) {
		this.listener = listener;
	}

	public void setCommandHandler(CommandHandler commandHandler) {
		this.commandHandler = commandHandler;
	}

	@Override
	public void setDebug(boolean active) {
		((VirtualKeypadView) getRenderer().keypad).setKeypadActive(active);
	}

	@Override
	public SceneBase2 createInput() {
		return new AndroidDrawer(activity);
	}

	@Override
	public IntSize createFramebuffer(int width, int height) {
		return new AndroidIntSize(width, height);
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	@Override
	public void setSeEnabled(boolean joystickMode) {
		((VirtualKeypadView) getRenderer().keypad).setJoystickMode(joystickMode);
	}

	/**
	 * This assumes the calling thread has a current EGL context; findGl is the variant that
	 * checks.
	 */
	@Override
	public GL10 getGl() {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		return ((GL10) egl.eglGetCurrentContext().getGL());
	}

	@Override
	public void setLowPower(boolean repeat) {
		((VirtualKeypadView) getRenderer().keypad).setRepeatMode(repeat);
	}

	@Override
	public GL10 findGl() {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		// Unlike getGl, this returns null when the calling thread has no current EGL
		// context.
		if (egl.eglGetCurrentContext() != EGL10.EGL_NO_CONTEXT) {
			return ((GL10) egl.eglGetCurrentContext().getGL());
		}
		return null;
	}

	@Override
	public ImageLoader findFont(String path) {
		return new AndroidImageLoader(path, new ImageSource(), activity);
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	@Override
	public TextFile findProgram(String path) {
		return new AndroidTextFile(path);
	}

	@Override
	public void exit() {
		finishActivity(activity);
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	@Override
	public boolean isLowDetail() {
		return getOrientation() != Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Directories and everything from the first dot onward are dropped, so "data/map.zip" is
	 * looked up as the raw resource "map". A name without a dot makes substring throw.
	 */
	public int getResourceId(String path) {
		String name = path;
		int slash = name.lastIndexOf("/");
		if (slash >= 0) {
			name = name.substring(slash + 1);
		}
		Resources resources = activity.getResources();
		return resources.getIdentifier(name.substring(0, name.indexOf(".")), "raw", activity.getPackageName());
	}

	public Rect getClipRect() {
		return ((VirtualKeypadView) getRenderer().keypad).getBounds();
	}

	/**
	 * Opens a file that extractZipResource wrote.
	 */
	public InputStream openInternalFile(String name) throws FileNotFoundException {
		return new FileInputStream(getInternalResourceDir() + name);
	}

	@Override
	public boolean hasLoadingTask() {
		return this.loadingTask != null;
	}

	public void setStateString(String stateString) {
		this.stateString = stateString;
	}

	@Override
	public boolean isPaused() {
		return this.paused;
	}

	/**
	 * Below API 19 the rate is fixed at 5; otherwise the base value is used.
	 */
	@Override
	public int getFrameRate() {
		int frameRate;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			frameRate = 5;
		else
			frameRate = super.getFrameRate();
		return frameRate;
	}

	/**
	 * The value is in dBm, and 0 until the first update arrives.
	 */
	@Override
	public int getSignalStrength() {
		return this.signalListener.signalStrength;
	}

	public int getOrientation() {
		return this.orientation;
	}

	public String getStateString() {
		return this.stateString;
	}

	public ResourceCache getBytesResource() {
		return this.bytesResource;
	}

	public ResourceCache getFileResource() {
		return this.fileResource;
	}
}
