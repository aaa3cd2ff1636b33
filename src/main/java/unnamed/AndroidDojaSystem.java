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

/**
 * Platform layer that binds the engine to one Android activity. The static activity and handler
 * are set once by initSystem and used by every dialog and main-thread helper.
 */
public class AndroidDojaSystem extends DojaSystem {
	int timeoutMs = 10000;

	public static Activity activity;
	public static Handler handler;
	public static boolean isScDevice = true;
	public static boolean nativeEnabled = true;
	public static boolean forceSafeGraphics = false;
	static String[] safeDevices = new String[] { "l06c", "picasso", "ventana", "sunfire", "x2" };
	static String safeDeviceList = "l06c,picasso,ventana,sunfire,x2";
	static StringTokenizer deviceTokenizer = new StringTokenizer(safeDeviceList, ",");
	static final List safeDeviceSet = Arrays.asList(safeDevices);
	public static String platform = "";
	public static String country = "";
	public static DojaHost config;
	AndroidEventSystem eventSystem;
	AndroidFileSystem fileSystem;
	Position position;
	AndroidAudioSystem audioSystem;

	HashMap cache = new HashMap();

	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	private String updateUrl = "";
	private WebPanel loadingTask = null;
	private HashMap textureCache = new HashMap();
	private String stateString = "";
	private ResourceCache bytesResource = null;
	private ResourceCache fileResource = null;
	private WebActionListener listener = null;
	private CommandHandler commandHandler = null;
	private boolean paused = false;
	private SignalStrengthListener signalListener = new SignalStrengthListener(this);

	/**
	 * The path ends in a separator, so entry names and file names are appended to it directly.
	 */
	private String getInternalResourceDir() {
		return (activity.getFilesDir().getPath() + File.separatorChar + "internal_res/");
	}

	/**
	 * Blocks the calling thread until the dialog posted to the handler is answered or cancelled.
	 * Interrupts are ignored and the wait resumes. The preset 1 is returned only if nothing else
	 * writes the result. Calling this on the handler's own thread would wait forever, because the
	 * dialog could never run.
	 */
	static int showDialogAndWait(DialogRequest paramDialogRequest, String[] paramArrayOfString) {
		int[] arrayOfInt = { 1 };
		final CountDownLatch localCountDownLatch = new CountDownLatch(1);
		handler.post(new DialogTask(paramDialogRequest, localCountDownLatch, paramArrayOfString, arrayOfInt));
		while (true) {
			try {
				localCountDownLatch.await();
				break;
			} catch (InterruptedException localInterruptedException) {
			}
		}

		return arrayOfInt[0];
	}

	public static AndroidDojaSystem getInstance() {
		return (AndroidDojaSystem) instance;
	}

	public static void finishActivity(Activity paramActivity) {
		paramActivity.finish();
	}

	public static void postToMain(Runnable paramRunnable) {
		handler.post(paramRunnable);
	}

	public static void showMessageDialog(String paramString, String[] paramArrayOfString) {
		DialogRequest localDialogRequest = new DialogRequest(0, "");
		localDialogRequest.setMessage(paramString);
		showDialogAndWait(localDialogRequest, paramArrayOfString);
	}

	/**
	 * Runs only while the current instance is not an AndroidDojaSystem, so a second call does
	 * nothing.
	 */
	public static void initSystem(DojaHost paramDojaHost, AndroidDojaActivity paramAndroidDojaActivity) throws IOException {
		if (!(DojaSystem.instance instanceof AndroidDojaSystem)) {
			System.out.println("AndroidDojaSystem.Init()");
			System.setProperty("microedition.platform", "ap");
			System.setProperty("file.encoding", "SJIS");
			System.setProperty("dojamodoki.isSmartPhone", "true");
			System.setProperty("dojamodoki.isAndroid", "true");
			System.setProperty("platform", platform);
			System.setProperty("country", country);
			System.setProperty("model", Build.MODEL);
			// Below API 8, HTTP keep-alive is turned off for the whole process.
			if ((Build.VERSION.SDK != null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)) {
				System.setProperty("http.keepAlive", "false");
			}
			try {
				SharedPreferences localSharedPreferences = paramAndroidDojaActivity.getPreferences(Context.MODE_PRIVATE);
				String str = localSharedPreferences.getString("asobimo.user.imeisum", "");
				// The id is computed only once and then read back from the preferences. If
				// anything fails here, the stack trace is printed and the property stays unset.
				if (str.length() == 0) {
					// Derive the user id from a SHA-256 hex digest of the device id
					TelephonyManager localTelephonyManager = (TelephonyManager) paramAndroidDojaActivity
							.getSystemService("phone");
					byte[] arrayOfByte1 = localTelephonyManager.getDeviceId().getBytes();
					byte[] arrayOfByte2 = Digests.forAlgorithm("SHA-256").digest(arrayOfByte1);
					str = "";
					int j = 0;
					// Each digest byte becomes two lowercase hex digits, and %02x treats negative
					// bytes as unsigned. For example, -1 becomes "ff", and 32 SHA-256 bytes give
					// 64 characters.
					while (j < arrayOfByte2.length) {
						str = str + String.format("%02x", arrayOfByte2[j]);
						++j;
					}
					localSharedPreferences.edit().putString("asobimo.user.imeisum", str).commit();
					System.out.println("IMEISUM:" + str);
					System.setProperty("asobimo.user.imeisum", str);
				}
				System.setProperty("asobimo.user.imeisum", str);
				System.out.println("IMEISUM2:" + str);
				System.setProperty("asobimo.user.imeisum", str);
			} catch (Exception localException) {
				localException.printStackTrace();
			}
			isScDevice = Build.DEVICE.startsWith("SC-0");
			// The instance must exist before this point, because its nativeRendering flag decides
			// whether a native library is loaded.
			instance = new AndroidDojaSystem(paramDojaHost);
			config = paramDojaHost;
			if (instance.nativeRendering) {
				// Listed devices, API 12 and later, or a forced setting use the safe library
				if ((!safeDeviceSet.contains(Build.DEVICE)) && (!isHoneycombMr1OrLater()) && (!(forceSafeGraphics)))
					System.loadLibrary("NativeGraphics");
				else System.loadLibrary("SafeNativeGraphics");
				instance.resources = new NativeCalclator();
			}
			// activity and handler are assigned before the subsystems below are built and before
			// any dialog helper can be used.
			activity = paramAndroidDojaActivity;
			handler = new Handler();
			getInstance().setOrientation(paramAndroidDojaActivity.getResources().getConfiguration().orientation);
			getInstance().virtualScreen = new ScreenMetrics();
			getInstance().eventSystem = new AndroidEventSystem();
			getInstance().fileSystem = new AndroidFileSystem();
			getInstance().position = new Position();
			getInstance().audioSystem = new AndroidAudioSystem();
			getInstance().streamHandler = new DojaStreamHandler();
			SystemSetup.setup();
			// Flag 2 subscribes the listener to signal strength changes. Failures are ignored, and
			// the reported strength then stays at its initial 0.
			try {
				((TelephonyManager) activity.getSystemService("phone"))
						.listen(getInstance().signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
			} catch (Exception localException1) {
			}
			getInstance().ready = true;
		}
	}

	/**
	 * The four-button labels come from showDialog. Only the positive answer (4) counts as
	 * confirmed, so a cancel counts as a refusal.
	 */
	public static boolean confirmDialog(String paramString) {
		DialogRequest localDialogRequest = new DialogRequest(3, "");
		localDialogRequest.setMessage(paramString);
		return showDialog(localDialogRequest) == 4;
	}

	public static boolean confirmWithTitle(String paramString1, String paramString2, String[] paramArrayOfString) {
		DialogRequest localDialogRequest = new DialogRequest(3, paramString2);
		localDialogRequest.setMessage(paramString1);
		return showDialogAndWait(localDialogRequest, paramArrayOfString) == 4;
	}

	/**
	 * Returns the tapped item index, or -1 when the list is cancelled.
	 */
	public static int showChoiceDialog(String paramString, String[] paramArrayOfString) {
		int[] arrayOfInt = { -1 };
		final CountDownLatch localCountDownLatch = new CountDownLatch(1);
		handler.post(new ChoiceDialogTask(paramString, localCountDownLatch, paramArrayOfString, arrayOfInt));
		while (true) {
			try {
				localCountDownLatch.await();
				break;
			} catch (InterruptedException localInterruptedException) {
			}
		}

		return arrayOfInt[0];
	}

	/**
	 * The labels are stored in the order DialogTask reads them: index 0 is the single button, then
	 * positive, negative and neutral.
	 */
	static int showDialog(DialogRequest paramDialogRequest) {
		String[] arrayOfString = new String[4];
		arrayOfString[0] = LocalizedStrings.getString(27);
		arrayOfString[1] = LocalizedStrings.getString(28);
		arrayOfString[2] = LocalizedStrings.getString(29);
		arrayOfString[3] = LocalizedStrings.getString(30);
		return showDialogAndWait(paramDialogRequest, arrayOfString);
	}

	/**
	 * First waits up to one second for the activity to lose focus, for example to a launched
	 * activity. It then polls every 16 ms until focus returns, with no time limit.
	 */
	public static void waitForFocus(Activity paramActivity) {
		long l = System.currentTimeMillis();
		// Wait up to a second while the activity still holds the focus
		do {
			try {
				Thread.sleep(16L);
			} catch (InterruptedException localInterruptedException1) {
			}
		} while ((System.currentTimeMillis() - l < 1000L) && (paramActivity.hasWindowFocus()));
		// Then wait until the focus has come back
		do {
			try {
				Thread.sleep(16L);
			} catch (InterruptedException localInterruptedException2) {
			}
		} while (!paramActivity.hasWindowFocus());
	}

	/**
	 * Runs the task on the handler's thread and blocks until it finishes. Errors thrown by the
	 * task are rethrown as they are. A RuntimeException is caught again by the outer catch and
	 * thrown wrapped in an Error, and so is an InterruptedException from the wait.
	 */
	public static void runOnMainAndWait(Runnable paramRunnable) {
		try {
			Throwable[] arrayOfThrowable = new Throwable[1];
			CountDownLatch localCountDownLatch = new CountDownLatch(1);
			handler.post(new SafeRunTask(paramRunnable, arrayOfThrowable, localCountDownLatch));
			localCountDownLatch.await();
			if (arrayOfThrowable[0] == null)
				return;
			if (arrayOfThrowable[0] instanceof Error) {
				throw ((Error) arrayOfThrowable[0]);
			}
			throw ((RuntimeException) arrayOfThrowable[0]);
		} catch (Exception localException) {
			throw new Error(localException);
		}
	}

	public static void showAlert(String paramString) {
		DialogRequest localDialogRequest = new DialogRequest(0, "");
		localDialogRequest.setMessage(paramString);
		showDialog(localDialogRequest);
	}

	public static void showFatalError(String paramString) {
		showAlert(paramString);
		getInstance().exit();
	}

	public static boolean isHoneycombMr1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static AndroidDrawer getRenderer() {
		return (AndroidDrawer) Screen2.getInstance().renderer;
	}

	public static ScreenMetrics getScreenSize() {
		return ((ScreenMetrics) DojaSystem.instance.virtualScreen);
	}

	AndroidDojaSystem(DojaHost paramDojaHost) {
		super(paramDojaHost);
	}

	@Override
	public int showRequestDialog(DialogRequest paramDialogRequest) {
		return showDialog(paramDialogRequest);
	}

	/**
	 * A negative argument selects the SoundPlayer constructor without arguments.
	 */
	@Override
	public BasePlayer createRenderer(int paramInt) {
		if (paramInt >= 0)
			return new SoundPlayer(paramInt);
		return new SoundPlayer();
	}

	@Override
	public Font createDepthBuffer(int paramInt1, int paramInt2) {
		Font localFont;
		if (!(this.textureCache.containsKey(paramInt2))) {
			localFont = new Font(paramInt1, paramInt2);
			this.textureCache.put(paramInt2, localFont);
		} else {
			localFont = (Font) this.textureCache.get(paramInt2);
		}
		return localFont;
	}

	@Override
	public Bitmap2 createBitmap(GL10 paramGL10, int paramInt1, int paramInt2, int[] paramArrayOfInt,
			int paramInt3, int paramInt4) {
		// Only indices 3, 5 and 6 map to a pixel config, and the same index is stored with the
		// resulting AndroidBitmap.
		Bitmap.Config[] arrayOfConfig = new Bitmap.Config[7];
		arrayOfConfig[3] = Bitmap.Config.RGB_565;
		arrayOfConfig[5] = Bitmap.Config.ARGB_4444;
		arrayOfConfig[6] = Bitmap.Config.ARGB_8888;
		Bitmap localBitmap = Bitmap.createBitmap(paramInt1, paramInt2, arrayOfConfig[paramInt4]);
		// Pixels are read from the offset with a stride equal to the width, so rows must be packed
		// without padding.
		localBitmap.setPixels(paramArrayOfInt, paramInt3, paramInt1, 0, 0, paramInt1, paramInt2);
		return new AndroidBitmap(localBitmap, paramInt4);
	}

	@Override
	public Model loadModel(GL10 paramGL10, byte[] paramArrayOfByte) {
		// Each leading byte pair selects a native loader. Unmatched data, or any data when native
		// rendering is off, goes to the base loader.
		if (this.nativeRendering) {
			// The first two bytes identify the data format
			if ((paramArrayOfByte[0] == 68) && (paramArrayOfByte[1] == 52)) {
				return NativeGlesLoader.loadD4(paramArrayOfByte);
			}
			if ((paramArrayOfByte[0] == 77) && (paramArrayOfByte[1] == 84)) {
				return NativeGlesLoader.loadMT(paramArrayOfByte);
			}
			if ((paramArrayOfByte[0] == 77) && (paramArrayOfByte[1] == 66)) {
				return new NativeGlesFigure(NativeGlesLoader.LoadNativeFigure(paramArrayOfByte));
			}
			if ((paramArrayOfByte[0] == 66) && (paramArrayOfByte[1] == 77)) {
				return NativeGlesLoader.loadBM(paramArrayOfByte);
			}
		}
		return super.loadModel(paramGL10, paramArrayOfByte);
	}

	@Override
	public FigureMesh loadFigure(Figure paramFigure) {
		if (this.nativeRendering) {
			return NativeGlesLoader.loadFigure((NativeGlesFigure) paramFigure);
		}
		return super.loadFigure(paramFigure);
	}

	@Override
	public void onSystemCommand(int paramInt, String[] paramArrayOfString) {
		// A registered handler sees every command first, and returning true stops the default
		// handling here.
		if ((this.commandHandler != null) && (this.commandHandler.handleCommand(paramInt, paramArrayOfString)))
			return;
		if (paramInt == 2) {
			if ((paramArrayOfString != null) && (paramArrayOfString[0].equals("mente"))) {
				showFatalError(LocalizedStrings.getString(21));
				return;
			}
			showMessageDialog(LocalizedStrings.getString(22), new String[] { LocalizedStrings.getString(23) });
			// Distribution 2 opens the update URL in a viewer and finishes this activity. Any
			// other distribution starts the in-package download activity and keeps this one alive.
			if (Platform.getDistribution() == 2) {
				activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.updateUrl)));
				activity.finish();
				return;
			} else {
				Intent localIntent1 = new Intent();
				localIntent1.setClassName(activity.getPackageName(), DownLoadController.class.getName());
				localIntent1.putExtra("DOWNLOAD_URL", this.updateUrl);
				activity.startActivity(localIntent1);
			}
			// Blocks the caller until the activity has focus again after the launched screen.
			waitForFocus(activity);
		} else if (paramInt == 1) {
			activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(paramArrayOfString[0])));
			activity.finish();
		} else if (paramInt == 14) {
			// A new panel is created only while no loading task is registered. Four string
			// arguments are required.
			if (this.loadingTask == null) {
				int i1 = getScreenSize().getScreenHeight();
				int i2 = getScreenSize().getUsableWidth();
				Rect localRect1 = new Rect(0, 0, i1, i2);
				postToMain(new WebPanel(localRect1, activity, paramArrayOfString[0], paramArrayOfString[1],
						paramArrayOfString[2], paramArrayOfString[3], true, this.listener));
			}
		} else if (paramInt == 15) {
			// Same as command 14, except the panel receives false instead of true.
			if (this.loadingTask == null) {
				int i3 = getScreenSize().getScreenHeight();
				int i4 = getScreenSize().getUsableWidth();
				Rect localRect2 = new Rect(0, 0, i3, i4);
				// A page named relative to the game's web site is taken from that site, as command 17's.
				String str14 = java.net.URI.create(this.stateString).resolve(paramArrayOfString[0]).toString();
				postToMain(new WebPanel(localRect2, activity, str14, paramArrayOfString[1], paramArrayOfString[2],
						paramArrayOfString[3], false, this.listener));
			}
		} else if (paramInt == 17) {
			// A page named relative to the game's web site (stateString, which WebPanel's pages build on)
			// is taken from that site.
			String str18 = java.net.URI.create(this.stateString).resolve(paramArrayOfString[0]).toString();
			int i5 = Integer.parseInt(paramArrayOfString[1]);
			int i6 = Integer.parseInt(paramArrayOfString[2]);
			int i7 = Integer.parseInt(paramArrayOfString[3]);
			int i8 = Integer.parseInt(paramArrayOfString[4]);
			WebOverlay.instance = new WebOverlay(activity, str18, i5, i6, i7, i8);
			postToMain(WebOverlay.instance);
		} else if (paramInt == 18) {
			// Ignored until an overlay exists.
			if (WebOverlay.instance != null) {
				postToMain(new ProgressTask(this, paramArrayOfString));
			}
		} else {
			super.onSystemCommand(paramInt, paramArrayOfString);
		}
	}

	public void createFileResource(String paramString1, String paramString2, String paramString3) {
		// Only the first successful creation is kept. A failure is swallowed and leaves the field
		// null, so a later call tries again.
		if (this.fileResource == null)
			try {
				this.fileResource = new ResourceCache(paramString1, null, paramString2, paramString3);
			} catch (Exception localException) {
			}
	}

	/**
	 * Unpacks a raw zip resource into the internal resource directory. It does nothing when the
	 * resource is not found or the flag is false.
	 */
	public void extractZipResource(String paramString, boolean paramBoolean) throws IOException {
		ZipInputStream localZipInputStream = null;
		int i = getResourceId(paramString);
		if ((i == 0) || (!paramBoolean))
			return;
		InputStream localInputStream = activity.getResources().openRawResource(i);
		DataInputStream localDataInputStream = null;
		try {
			localZipInputStream = new ZipInputStream(localInputStream);
			localDataInputStream = new DataInputStream(localZipInputStream);
			while (true) {
				ZipEntry localZipEntry = localZipInputStream.getNextEntry();
				if (localZipEntry == null)
					break;
				File localFile = new File(getInternalResourceDir() + localZipEntry.getName());
				// Parent directories are created for every entry, so files can arrive before their
				// directory entries.
				localFile.getParentFile().mkdirs();
				if (!(localZipEntry.isDirectory())) {
					FileOutputStream localFileOutputStream = new FileOutputStream(localFile);
					try {
						// Each file is read in one piece of exactly the entry's declared size.
						byte[] arrayOfByte = new byte[(int) localZipEntry.getSize()];
						localDataInputStream.readFully(arrayOfByte);
						localFileOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
					} finally {
						if (localFileOutputStream != null)
							localFileOutputStream.close();
					}
				}
				localZipInputStream.closeEntry();
			}
		} finally {
			if (localDataInputStream != null) {
				try {
					localDataInputStream.close();
				} catch (Exception localException2) {
				}
			}
			if (localZipInputStream != null) {
				try {
					localZipInputStream.close();
				} catch (Exception localException1) {
				}
			}
			if (localInputStream != null) {
				try {
					localInputStream.close();
				} catch (Exception localException3) {
				}
			}
		}
	}

	public void createBytesResource(String paramString1, byte[] paramArrayOfByte, String paramString2,
			String paramString3) {
		// Only the first successful creation is kept. Failures leave the field null, so a later
		// call tries again.
		if (this.bytesResource == null)
			try {
				this.bytesResource = new ResourceCache(paramString1, paramArrayOfByte, paramString2, paramString3);
			} catch (Exception localException) {
			}
	}

	@Override
	public void setPerspective(GL10 paramGL10, float paramFloat1, float paramFloat2, float paramFloat3,
			float paramFloat4) {
		GLU.gluPerspective(paramGL10, paramFloat1, paramFloat2, paramFloat3, paramFloat4);
	}

	public void setLoadingTask(WebPanel paramWebPanel) {
		this.loadingTask = paramWebPanel;
	}

	public void setListener(WebActionListener paramWebActionListener) {
		this.listener = paramWebActionListener;
	}

	public void setCommandHandler(CommandHandler paramCommandHandler) {
		this.commandHandler = paramCommandHandler;
	}

	@Override
	public void setDebug(boolean paramBoolean) {
		((VirtualKeypadView) getRenderer().keypad).setKeypadActive(paramBoolean);
	}

	@Override
	public SceneBase2 createInput() {
		return new AndroidDrawer(activity);
	}

	@Override
	public IntSize createFramebuffer(int paramInt1, int paramInt2) {
		return new AndroidIntSize(paramInt1, paramInt2);
	}

	public void setOrientation(int paramInt) {
		this.orientation = paramInt;
	}

	@Override
	public void setSeEnabled(boolean paramBoolean) {
		((VirtualKeypadView) getRenderer().keypad).setJoystickMode(paramBoolean);
	}

	@Override
	public GL10 getGl() {
		EGL10 localEGL10 = (EGL10) EGLContext.getEGL();
		return ((GL10) localEGL10.eglGetCurrentContext().getGL());
	}

	@Override
	public void setLowPower(boolean paramBoolean) {
		((VirtualKeypadView) getRenderer().keypad).setRepeatMode(paramBoolean);
	}

	@Override
	public GL10 findGl() {
		EGL10 localEGL10 = (EGL10) EGLContext.getEGL();
		// Unlike getGl, this returns null when the calling thread has no current EGL
		// context.
		if (localEGL10.eglGetCurrentContext() != EGL10.EGL_NO_CONTEXT) {
			return ((GL10) localEGL10.eglGetCurrentContext().getGL());
		}
		return null;
	}

	@Override
	public ImageLoader findFont(String paramString) {
		return new AndroidImageLoader(paramString, new ImageSource(), activity);
	}

	public void setPaused(boolean paramBoolean) {
		this.paused = paramBoolean;
	}

	@Override
	public TextFile findProgram(String paramString) {
		return new AndroidTextFile(paramString);
	}

	@Override
	public void exit() {
		finishActivity(activity);
	}

	public void setUpdateUrl(String paramString) {
		this.updateUrl = paramString;
	}

	/**
	 * Orientation 1 is portrait in Android configuration values, so any other orientation reports
	 * true.
	 */
	@Override
	public boolean isLowDetail() {
		return getOrientation() != Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Reduces a path to a raw resource name by dropping the directory and everything from the
	 * first dot. For example, "data/res.zip" becomes "res". A name without a dot throws. The
	 * lookup returns 0 when no such raw resource exists.
	 */
	public int getResourceId(String paramString) {
		String str1 = paramString;
		int i = str1.lastIndexOf("/");
		if (i >= 0) {
			str1 = str1.substring(i + 1);
		}
		Resources localResources = activity.getResources();
		return localResources.getIdentifier(str1.substring(0, str1.indexOf(".")), "raw", activity.getPackageName());
	}

	public Rect getClipRect() {
		return ((VirtualKeypadView) getRenderer().keypad).getBounds();
	}

	public InputStream openInternalFile(String paramString) throws FileNotFoundException {
		return new FileInputStream(getInternalResourceDir() + paramString);
	}

	@Override
	public boolean hasLoadingTask() {
		return this.loadingTask != null;
	}

	public void setStateString(String paramString) {
		this.stateString = paramString;
	}

	@Override
	public boolean isPaused() {
		return this.paused;
	}

	@Override
	public int getFrameRate() {
		int i;
		// Below API 19 the frame rate is fixed at 5.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			i = 5;
		else
			i = super.getFrameRate();
		return i;
	}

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
