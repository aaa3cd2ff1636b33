/*
 * Draws an on-screen keypad around a game panel and turns touches into key events and panel
 * touches. The constructor loads the key bitmaps and the saved settings file. The first
 * onSizeChanged runs layoutKeys once; after that, onDraw paints and getBounds returns.
 * onTouchEvent first hit-tests the visible keys and sends their key codes. Any other touch inside
 * the panel becomes a virtual joystick: it presses D-pad directions by angle and distance, counts
 * quick taps to send Enter, and forwards positions through notifyTouch. The per-key arrays all
 * share the index of keyCodes, and the drag data lives in the shared KeypadState.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

public class VirtualKeypadView extends View {
	// Controls of the settings dialog, made on first use by OptionClickListener and read back by
	// SettingsSaveListener.
	RadioGroup layoutRadioGroup;
	EditText xOffsetEdit;
	EditText widthEdit;
	EditText yOffsetEdit;
	EditText heightEdit;
	EditText scaleEdit;
	CheckBox enableCheckBox;
	EditText delayEdit;
	EditText repeatEdit;
	EditText extraEdit;
	RadioGroup sizeRadioGroup;

	/**
	 * One key code per key, and every per-key array uses the same index. A -1 means the key sends
	 * no key code: key 16 toggles the digit keys and key 17 opens the option list. Keys 4 to 15
	 * form a 3x4 grid in the order 1 to 9, then *, 0 and #.
	 */
	private int[] keyCodes = { 
		KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_D,
		KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S,
		KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4,
		KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8,
		KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_POUND,
		-1, -1, KeyEvent.KEYCODE_0,
	};
	/**
	 * When set, onDraw adds the dead zone, tap circle and direction sector lines while a drag is
	 * active.
	 */
	boolean showDebugOverlay;
	KeypadState state;

	private int[] pointerIds; // Pointer holding each key, -1 if released
	/**
	 * Only visible keys are drawn and hit-tested; keys 4 to 15 start hidden until caps lock is
	 * turned on.
	 */
	boolean[] keyVisible;
	/**
	 * Set once, right after the first layoutKeys. onDraw draws nothing before that, and getBounds
	 * waits for it.
	 */
	private boolean sized;
	/**
	 * A disabled key is never hit, never drawn as pressed and never reported by
	 * getPressedKeyCodes.
	 */
	private boolean[] keyDisabled;
	private Bitmap[] keyBitmaps;
	private Paint[] keyPaints, keyLabelPaints;
	/**
	 * Key rectangles in view pixels, written by layoutKeys and read by hitKey and onDraw.
	 */
	private float[] keyLeft;
	private float[] keyTop;
	private int[] keyWidth;
	private int[] keyHeight;
	/**
	 * Single shared bitmaps; layoutKeys falls back to fixed default sizes where one of them is
	 * null.
	 */
	private Bitmap centerBitmap, knobBitmap, normalBitmap, wideBitmap, cornerBitmap, altBitmap;
	private Paint normalPaint, dimPaint, labelPaint, largeLabelPaint;
	private LightingColorFilter pressedFilter;
	private KeyListener listener;
	private ListView optionList;
	private AlertDialog.Builder optionDialogBuilder;
	float baseRadius = 230;
	/**
	 * drawWidth and drawHeight are the panel size in view pixels, and originX and originY are its
	 * top-left corner. gridWidth and gridHeight are the panel size in its own units; notifyTouch
	 * converts between the two.
	 */
	private int drawWidth, drawHeight, originX, originY, gridWidth, gridHeight;
	/**
	 * Per D-pad direction: a hidden direction still keeps its pressed flag but sends no key events
	 * and is not reported.
	 */
	private boolean[] keyHidden;
	/**
	 * When true, quick taps are still counted and the count reset, but no Enter is sent.
	 */
	private boolean tapSuppressed;

	/**
	 * Sets up bitmaps, paints and per-key arrays, then loads the settings file. Geometry stays
	 * unknown until onSizeChanged calls layoutKeys.
	 */
	public VirtualKeypadView(Context context) {
		super(context);
		
		if(UiHooks.observer != null) {
			UiHooks.observer.onViewCreated(this);
		}

		boolean lowDetail = DojaSystem.instance.isLowDetail();
		if (lowDetail) {
			/* Make full screen to get as much space as possible */
			Window window = ((Activity) getContext()).getWindow(); 
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		Resources res = context.getResources();
		Bitmap[] bitmaps = new Bitmap[7];
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		// Loads the drawables named key_1 to key_7 by name. inScaled is off so bitmaps keep their
		// pixel size and layoutKeys applies its own density factor.
		for (int i = 0; i < bitmaps.length; ++i) {
			int resid = res.getIdentifier("key_" + (i + 1), "drawable", context.getPackageName());
			bitmaps[i] = BitmapFactory.decodeResource(res, resid, options);
		}
		centerBitmap = bitmaps[0];
		knobBitmap = bitmaps[1];
		normalBitmap = bitmaps[2];
		wideBitmap = bitmaps[3];
		cornerBitmap = bitmaps[4];
		// Low detail uses the seventh bitmap for the Enter key instead of the sixth.
		altBitmap = lowDetail ? bitmaps[6] : bitmaps[5];

		normalPaint = new Paint();
		dimPaint = new Paint();
		dimPaint.setAlpha(160);
		labelPaint = new Paint();
		largeLabelPaint = new Paint();
		// Shared tint applied to a key's paint while it is held.
		pressedFilter = new LightingColorFilter(0xFF00FFFF, 0x80808080);

		state = new KeypadState();
		// The keypad starts visible only if DojaSystem.instance.isReady() reports true;
		// setKeypadActive changes it later.
		state.keypadVisible = DojaSystem.instance.isReady();
		// Index order up, down, left, right. setKeyPressed, getPressedKeyCodes and the debug
		// overlay all rely on these indices 0 to 3.
		state.dpadKeyCodes = new int[] {
			KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
			KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT	
		};
		state.dpadPressed = new boolean[state.dpadKeyCodes.length];
		keyHidden = new boolean[state.dpadKeyCodes.length];

		int keyCount = keyCodes.length;
		pointerIds = new int[keyCount];
		keyVisible = new boolean[keyCount];
		keyLeft = new float[keyCount];
		keyTop = new float[keyCount];
		keyWidth = new int[keyCount];
		keyHeight = new int[keyCount];
		keyBitmaps = new Bitmap[keyCount];
		keyPaints = new Paint[keyCount];
		keyLabelPaints = new Paint[keyCount];
		keyDisabled = new boolean[keyCount];

		// Every key starts released; -1 marks a key no pointer holds.
		Arrays.fill(pointerIds, -1);

		/* Keys 0 and 1 */
		keyVisible[0] = true; // Enter
		// Keys 0 and 1 first share the Enter look, then key 1 gets its own bitmap and dim paint.
		// Its visibility is set later from selectionButtonEnabled.
		Arrays.fill(keyBitmaps, 0, 2, altBitmap);
		Arrays.fill(keyPaints, 0, 2, normalPaint);
		Arrays.fill(keyLabelPaints, 0, 2, labelPaint);
		keyBitmaps[1] = bitmaps[5];
		keyPaints[1] = dimPaint;

		/* Keys 2 and 3 */
		Arrays.fill(keyVisible, 2, 4, true);
		Arrays.fill(keyBitmaps, 2, 4, normalBitmap);
		Arrays.fill(keyPaints, 2, 4, normalPaint);
		Arrays.fill(keyLabelPaints, 2, 4, labelPaint);

		/* Digit keys and the keys below them */
		keyVisible[16] = true; // Toggles the digit keys
		// Digit keys get the wide bitmap and large labels but stay hidden, since keyVisible starts
		// all false.
		Arrays.fill(keyBitmaps, 4, 16, wideBitmap);
		Arrays.fill(keyPaints, 4, 16, dimPaint);
		Arrays.fill(keyLabelPaints, 4, 16, largeLabelPaint);
		keyBitmaps[16] = cornerBitmap;
		keyPaints[16] = normalPaint;
		// Key 17 also starts hidden and is shown together with the digits only when
		// selectOptionsEnabled is set.
		keyBitmaps[17] = cornerBitmap; // Option list
		keyPaints[17] = dimPaint;
		keyLabelPaints[17] = largeLabelPaint;
		keyBitmaps[18] = normalBitmap; // Zero
		keyPaints[18] = normalPaint;
		keyLabelPaints[18] = largeLabelPaint;
		keyVisible[18] = !lowDetail;  // hidden on low detail

		state.setSubtitle(AndroidDojaSystem.platform);
		setVisibility(VISIBLE);
		setFocusable(false);

		state.properties = new Properties();

		// Settings are loaded here but applied only on the first touch in onTouchEvent. A missing
		// file or a load error leaves the properties empty or partial, so the current KeypadState
		// values act as defaults.
		File settingPath = new File(AndroidDojaSystem.activity.getFilesDir().getPath() + "/ui_setting.properties");
		if (settingPath.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(settingPath);
				state.properties.load(in);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		}
	}

	/**
	 * Lifts all four D-pad directions, sending key ups only for those that were pressed and not
	 * hidden. It then clears the drag and reports a state-0 touch. The touch point is cleared only
	 * after the listener has seen the event.
	 */
	private void releaseAllTouches(float x, float y, int action, int id) {
		/* Release all touches */
		for (int i = 0; i < 4; ++i) {
			setKeyPressed(false, i);
		}
		state.activePointerId = -1;
		state.touchY = state.touchX = state.centerY = state.centerX = -1;
		notifyTouch(x, y, 0, id, action);
		TouchInjector.setTouchPoint(-1, -1);
	}
	
	/**
	 * Does nothing without a listener, and in that case does not set the touch point either. The
	 * mapping uses integer math with multiplication first. Example: originX 0, drawWidth 1080,
	 * gridWidth 240, x 540 gives 540*240/1080 = 120. The parameter state shadows the field; it is
	 * packed from bit 16, the pointer id from bit 8, and the action sits in the low bits.
	 */
	private void notifyTouch(float x, float y, int state, int device, int action) {
		if (listener == null) return;
		int x1 = ((int) x - originX) * gridWidth / drawWidth;
		int y1 = ((int) y - originY) * gridHeight / drawHeight;
		/* Map the touch to panel coordinates */
		TouchInjector.setTouchPoint(x1, y1);
		listener.onKeyEvent(64, (state << 16) | (device << 8) | action);
	}

	/**
	 * Stretches the whole bitmap into the given box; a null bitmap is skipped, so a missing
	 * drawable just draws nothing.
	 */
	private void drawBitmapAt(Bitmap bm, float left, float top, int width, int height, Paint paint, Canvas canvas) {
		if (bm != null) {
			Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
			Rect dst = new Rect((int)(left), (int)(top), (int) left + width, (int) top + height);
			canvas.drawBitmap(bm, src, dst, paint);
		}
	}

	/**
	 * Centers text vertically using ascent (negative) and descent. Example: top 100, height 60,
	 * ascent -20, descent 5 gives textHeight 25 and baseline 100 + 17.5 + 20 = 137.5.
	 */
	private void drawCenteredText(String string, float left, float top, int width, int height, Paint paint, Canvas canvas) {
		float textWidth = paint.measureText(string, 0, string.length());
		float textHeight = -paint.ascent() + paint.descent();
		float x = left + (width - textWidth) / 2;
		float y = top + (height - textHeight) / 2 - paint.ascent();
		canvas.drawText(string, x, y, paint);
	}
	
	/**
	 * Sends a key event only when the flag changes, so repeated MOVE events do not resend a held
	 * direction.
	 */
	private void setKeyPressed(boolean pressed, int index) {
		if (state.dpadPressed[index] != pressed) {
			state.dpadPressed[index] = pressed;
			if (!keyHidden[index]) {
				dispatchKeyEvent(new KeyEvent(pressed ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, state.dpadKeyCodes[index]));
			}
		}
	}

	private boolean hitKey(int i, final float x, final float y) {
		// Half-open box: the right and bottom edges belong to the next key, not this one.
		return keyLeft[i] <= x && x < keyLeft[i] + keyWidth[i] && keyTop[i] <= y && y < keyTop[i] + keyHeight[i];
	}
	
	/**
	 * Fits the panel into the screen at its aspect ratio, then places every key relative to it.
	 * The factor 4 in the scales cancels out. Example: screen 1080x1920, grid 240x320, margin 25:
	 * scaleX 18, scaleY about 22.3, scale 18, giving drawWidth 1080, drawHeight 1440, originX 0
	 * and originY 183.
	 */
	private void layoutKeys() {
		float sw = AndroidDojaSystem.getScreenSize().getScreenWidth();
		float sh = AndroidDojaSystem.getScreenSize().getScreenHeight();
		boolean lowDetail = DojaSystem.instance.isLowDetail();
		/*
		 * Calculate bottom margin below the panel
		 */
		int bottomMargin = lowDetail ? 0 
				: (DojaSystem.instance.palette != null && DojaSystem.instance.palette[1] == 0 ? 0 : 25);
		/* Calculate space for touch panel */
		gridWidth = AndroidDojaSystem.getScreenSize().getWidth();
		gridHeight = AndroidDojaSystem.getScreenSize().getHeight();
		float scaleX = sw * 4 / (gridWidth + 0);
		float scaleY = sh * 4 / (gridHeight + bottomMargin);
		float scale = scaleX < scaleY ? scaleX : scaleY;
		drawWidth = (int) (gridWidth * scale / 4);
		drawHeight = (int) (gridHeight * scale / 4);
		originX = (int) ((sw - gridWidth * scale / 4) / 2);
		originY = (int) ((sh - (gridHeight + bottomMargin) * scale / 4) / 2);

		// Density is relative to a 480-pixel short side; the example above gives min(1080, 1440) /
		// 480 = 2.25.
		float density = Math.min(drawWidth, drawHeight) / 480.0f;
		
		/*
		 * Fit the panel into the space above the key row
		 */
		if (!lowDetail && bottomMargin == 0) {
			int footerHeight = keyBitmaps[0] != null ? keyBitmaps[0].getHeight() : 60;
			footerHeight = (int) (density * footerHeight);

			float height = sh - footerHeight;
			scaleX = sw * 4 / (gridWidth + 0);
			scaleY = height * 4 / (gridHeight + bottomMargin);
			scale = scaleX > scaleY ? scaleX : scaleY;
			drawWidth = (int) (gridWidth * scale / 4);
			originX = (int) ((sw - gridWidth * scale / 4) / 2);

			scale = scaleX < scaleY ? scaleX : scaleY;
			drawHeight = (int) (gridHeight * scale / 4);
			originY = (int) ((height - (gridHeight + bottomMargin) * scale / 4) / 2);

			density = Math.min(drawWidth, drawHeight) / 480.0f;
			
			gridHeight = drawHeight * gridWidth / drawWidth;
			AndroidDojaSystem.getScreenSize().setScale((float) gridHeight / DojaSystem.instance.adjustForThreshold(320));
			
			DojaSystem.instance.palette[1] = gridHeight;
		}
		
		/* round scale to multiple of 0.25 */
		float scale1 = Math.round(0.75f * density * 4) / 4.0f;

		state.padWidth = (int) ((centerBitmap != null ? centerBitmap.getWidth() : 120) * scale1);
		state.padHeight = (int) ((centerBitmap != null ? centerBitmap.getHeight() : 120) * scale1);

		state.knobWidth = (int) ((knobBitmap != null ? knobBitmap.getWidth() : 74) * scale1);
		state.knobHeight = (int) ((knobBitmap != null ? knobBitmap.getHeight() : 74) * scale1);
		
		// The dead zone and tap radius scale with the pad, from state.distance and
		// state.tolerance.
		state.deadZone = state.distance * scale1;
		state.tapRadius = state.tolerance * scale1;
		
		/*
		 * Calculate bounds from bitmap size
		 */
		for (int i = 0; i < keyCodes.length; ++i) {
			// A key with no bitmap gets 88 by 60 before scaling.
			keyWidth[i] = (int) (density * (keyBitmaps[i] != null ? keyBitmaps[i].getWidth() : 88)); 
			keyHeight[i] = (int) (density * (keyBitmaps[i] != null ? keyBitmaps[i].getHeight() : 60));
		}

		if (!lowDetail) {
			/* Make the first key a bit wider */
			keyWidth[0] *= 1.2f; 
		}

		// Later assignments override several of these. In the normal layout the final row under
		// the panel runs 16, 2, 0 from the left, with 3 and then 18 at the right edge. Key 1 sits
		// centered at the top of the view.
		keyLeft[0] = originX + drawWidth - keyWidth[0];
		keyTop[0] = originY + drawHeight - keyHeight[0];
		keyLeft[1] = originX + drawWidth - keyWidth[1];
		// Key 1 follows selectionButtonEnabled as it stands at layout time; onTouchEvent sets it
		// again once the settings are read.
		keyVisible[1] = state.selectionButtonEnabled;
		keyLeft[2] = originX;
		keyTop[2] = originY + drawHeight;
		keyLeft[3] = originX + drawWidth - keyWidth[3];
		keyTop[3] = originY + drawHeight;

		labelPaint.setTextSize(18.0f * density);
		
		/* Key row below the panel */
		keyLeft[16] = originX + (drawWidth - keyWidth[16]) / 2;
		keyTop[16] = originY + drawHeight;
		keyLeft[1] = keyLeft[16];
		keyTop[1] = 0;
		keyLeft[16] = originX;
		keyLeft[2] = keyLeft[16] + keyWidth[16];

		keyLeft[0] = keyLeft[2] + keyWidth[2];
		keyTop[0] = originY + drawHeight;
		keyLeft[18] = originX + drawWidth - keyWidth[18];
		keyTop[18] = originY + drawHeight;
		keyLeft[3] = keyLeft[18] - keyWidth[18];

		/*
		 * 3x4 digit keys, centered on the panel
		 */
		float gapX = density * 6;
		float gapY = density * 2;

		// Centers three columns of the raw wide-bitmap width times density, plus two gaps.
		// Example: density 2.25 and width 140 give 945 + 27 = 972, so in a 1080-wide panel the
		// grid starts 54 pixels in. Rows begin 8*density below the panel's vertical middle.
		float originX0 = originX + (drawWidth - (3 * (wideBitmap != null ? wideBitmap.getWidth() : 140) * density + 2 * gapX)) / 2;
		float originY0 = originY + drawHeight / 2 + 8 * density;

		// Column is i % 3 and row is i / 3. Example: i = 7 is key 11 (the 8), placed in column 1,
		// row 2; key 14 is the bottom-middle 0.
		for (int i = 0; i < 12; ++i) {
			int j = i + 4;
			keyLeft[j] = originX0 + (i % 3) * (keyWidth[j] + gapX);
			keyTop[j] = originY0 + (i / 3) * (keyHeight[j] + gapY);
		}

		largeLabelPaint.setTextSize(24.0f * density);
		// Key 17 sits under the 0 key, one gap lower.
		keyLeft[17] = keyLeft[14]; // Option list key below the digits
		keyTop[17] = keyTop[14] + keyHeight[14] + gapY;

		// In low detail the keys stack at the right edge, bottom to top as 0, 3, 16, 2, with key 1
		// at the top. The second pass in this block replaces the first. The digit grid and key 17
		// then move up by their own height.
		if (lowDetail) {
			/*
			 * Use smaller buttons stacked at the right edge
			 */
			keyWidth[16] = (int) (density * (cornerBitmap != null ? cornerBitmap.getWidth() : 88));
			keyHeight[16] = (int) (density * (cornerBitmap != null ? cornerBitmap.getHeight() : 60));
			keyWidth[3] = keyWidth[16];
			keyWidth[2] = keyWidth[16];

			keyLeft[2] = originX + drawWidth - keyWidth[2];
			keyTop[2] = originY + drawHeight - keyHeight[2];
			keyLeft[16] = originX + drawWidth - keyWidth[16];
			keyTop[16] = keyTop[2] - keyHeight[16] - 0;
			keyLeft[3] = originX + drawWidth - keyWidth[3];
			keyTop[3] = keyTop[16] - keyHeight[3] - 0;
			keyPaints[2] = keyPaints[3] = keyPaints[16] = keyPaints[0] = dimPaint;
			keyTop[1] = keyTop[3] - keyHeight[1] - 0;
			keyTop[0] = keyTop[1] - keyHeight[0] - 0;

			/* Stack from the bottom upwards */
			keyTop[0] = originY + drawHeight - keyHeight[0];
			keyLeft[0] = originX + drawWidth - keyWidth[0];
			keyTop[3] = keyTop[0] - keyHeight[3] - 0;
			keyTop[16] = keyTop[3] - keyHeight[16] - 0;
			keyTop[2] = keyTop[16] - keyHeight[2] - 0;
			keyPaints[2] = keyPaints[3] = keyPaints[16] = dimPaint;
			keyTop[1] = 0;

			for (int i = 0; i < 12; ++i) {
				int j = i + 4;
				keyTop[j] -= keyHeight[j];
			}

			keyTop[17] -= keyHeight[17];
		}
	}

	/**
	 * Stores a label for the key with this index; onDraw centers it on the key.
	 */
	public void setLabel(int id, String label) {
		state.setMessage(id, label);
		invalidate();
	}

	public void setListener(KeyListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Same toggle as tapping key 16, but it acts only on a change and redraws.
	 */
	public void setCapsLock(boolean enabled) {
		if (state.capsLock != enabled) {
			state.capsLock = enabled;
			for (int index = 4; index < 16; ++index) {
				keyVisible[index] = state.capsLock;
			}
			/* The option list key follows the digit keys in this mode */
			if (AndroidDojaSystem.config.selectOptionsEnabled) {
				keyVisible[17] = state.capsLock;
			}
			invalidate();
		}
	}
	
	public boolean isCapsLock() {
		return state.capsLock;
	}
	
	/**
	 * Redraws through AndroidDojaSystem.postToMain, not invalidate, and only when the value
	 * changes.
	 */
	public void setKeypadActive(boolean active) {
		if (state.keypadVisible != active) {
			state.keypadVisible = active;
			AndroidDojaSystem.postToMain(new ViewInvalidator(this));
		}
	}

	/**
	 * D-pad codes come first, then held keys with a code; keys 16 and 17 are skipped. The buffer
	 * is sized for the worst case and then trimmed to cursor.
	 */
	public int[] getPressedKeyCodes() {
		int[] pressedKeys = new int[state.dpadPressed.length + pointerIds.length];
		int cursor = 0;

		for (int i = 0; i < state.dpadPressed.length; ++i) {
			if (state.dpadPressed[i] && !keyHidden[i]) {
				pressedKeys[cursor++] = state.dpadKeyCodes[i];
			}
		}
		for (int i = 0; i < pointerIds.length; ++i) {
			if (keyCodes[i] >= 0 && pointerIds[i] >= 0 && !keyDisabled[i]) {
				pressedKeys[cursor++] = keyCodes[i];
			}
		}		
		int[] pressedKeys2 = new int[cursor];
		System.arraycopy(pressedKeys, 0, pressedKeys2, 0, cursor);
		return pressedKeys2;
	}

	/**
	 * Polls every 10 ms until the first layout and ignores interrupts. It cannot return on a
	 * thread that must deliver onSizeChanged first.
	 */
	public Rect getBounds() {
		while (!sized) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		return new Rect(originX, originY, originX + drawWidth, originY + drawHeight);
	}
	
	public void setJoystickMode(boolean joypad) {
		if (state.joystickVisible != joypad) {
			state.joystickVisible = joypad;
			// Posts a ViewRefresher only when the mode actually changes.
			AndroidDojaSystem.postToMain(new ViewRefresher(this));
		}
	}
	
	public void setRepeatMode(boolean repeat) {
		state.repeatEnabled = repeat;
	}
	
	/*
	 * ================ Event handler and drawing ========================
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		// Nothing is drawn while the keypad is hidden or before the first layout.
		if (state.keypadVisible) {
			super.onDraw(canvas);

			if (canvas != null && sized) {
				Paint paint = new Paint();
				for (int i = 0; i < keyVisible.length; ++i) {
					if (keyVisible[i]) {
						// Paints are shared between keys, so each key sets or clears the tint
						// before drawing. Otherwise one held key would tint every key that uses
						// the same paint.
						if (pointerIds[i] >= 0 && !keyDisabled[i]) {
							keyPaints[i].setColorFilter(pressedFilter);
							if (keyLabelPaints[i] != null) keyLabelPaints[i].setColor(0xFF004040);
						} else {
							keyPaints[i].setColorFilter(null);
							if (keyLabelPaints[i] != null) keyLabelPaints[i].setColor(0xFFFFFFFF);
						}
						drawBitmapAt(keyBitmaps[i], keyLeft[i], keyTop[i], keyWidth[i], keyHeight[i], keyPaints[i], canvas);
						if (state.getMessage(i) != null) drawCenteredText(state.getMessage(i), keyLeft[i], keyTop[i], keyWidth[i], keyHeight[i], keyLabelPaints[i], canvas);
					}
				}

				// The knob moves along the drag direction but never further than radius, and each
				// axis is clamped to the real offset. Example: padWidth 210 gives radius 70, so a
				// drag of 30 right puts the knob 30 right, while a drag of 200 right stops it at
				// 70.
				if (state.joystickVisible && state.activePointerId >= 0) {
					/* Draw joypad style */
					float radius = state.padWidth / 3;
					float dx = state.touchX - state.centerX;
					float dy = state.touchY - state.centerY;
					double rad = Math.atan2(dy, dx);
					float dx2 = (float) (radius * Math.cos(rad));
					float dy2 = (float) (radius * Math.sin(rad));

					if (Math.abs(dx) < Math.abs(dx2)) dx2 = dx;
					if (Math.abs(dy) < Math.abs(dy2)) dy2 = dy;

					float x = state.centerX + dx2;
					float y = state.centerY + dy2;
					
					// Clears tints the key loop may have left on these shared paints.
					normalPaint.setColorFilter(null);
					dimPaint.setColorFilter(null);
					drawBitmapAt(centerBitmap, state.centerX - state.padWidth / 2, state.centerY - state.padHeight / 2, state.padWidth, state.padHeight, dimPaint, canvas);
					drawBitmapAt(knobBitmap, x - state.knobWidth / 2, y - state.knobHeight / 2, state.knobWidth, state.knobHeight, normalPaint, canvas); 
				}
				
				/*
				 * Debug overlay: pressed directions, dead zone, tap radius
				 * and direction sectors
				 */
				if (showDebugOverlay && state.activePointerId >= 0) {
					float screenW = AndroidDojaSystem.getScreenSize().getScreenWidth();
					float screenH = AndroidDojaSystem.getScreenSize().getScreenHeight();
					paint.setColor(0x30FFFF00);
					paint.setStyle(Paint.Style.FILL);
					// Each pressed direction shades the half-plane beyond the dead zone on its
					// side.
					if (state.dpadPressed[0]) // Dpad Up
						canvas.drawRect(0, 0, screenW, state.centerY - state.deadZone,
								paint);
					if (state.dpadPressed[1]) // Dpad Down
						canvas.drawRect(0, state.centerY + state.deadZone, screenW,
								screenH, paint);
					if (state.dpadPressed[2]) // Dpad Left
						canvas.drawRect(0, 0, state.centerX - state.deadZone, screenH,
								paint);
					if (state.dpadPressed[3]) // Dpad Right
						canvas.drawRect(state.centerX + state.deadZone, 0, screenW,
								screenH, paint);

					paint.setStrokeWidth(0.3f);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(Color.MAGENTA);
					canvas.drawRect(state.centerX - state.deadZone,
							state.centerY - state.deadZone,
							state.centerX + state.deadZone,
							state.centerY + state.deadZone, paint);

					paint.setColor(Color.RED);
					// The tap circle is filled while the current touch is still close enough to
					// count as a tap.
					if (Math.sqrt((state.centerX - state.touchX)
							* (state.centerX - state.touchX)
							+ (state.centerY - state.touchY)
							* (state.centerY - state.touchY)) < state.tapRadius)
						paint.setStyle(Paint.Style.FILL);
					else
						paint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(state.centerX, state.centerY, state.tapRadius, paint);

					// span reaches past any screen edge. Cyan lines bound up and down by
					// pitchLimit, green lines bound left and right by yawLimit, and angles grow
					// downward as on the canvas. The overlay always shows pitch and yaw, even
					// while the MOVE test uses rollLimit and halfTurn.
					float span = screenW + screenH;
					float[] angles = new float[] {
							-90 - state.pitchLimit / 2.0f, // Dpad Up
							-90 + state.pitchLimit / 2.0f,
							90 - state.pitchLimit / 2.0f, // Dpad Down
							90 + state.pitchLimit / 2.0f,
							180 - state.yawLimit / 2.0f, // Dpad Left
							180 + state.yawLimit / 2.0f,
							0 - state.yawLimit / 2.0f, // Dpad Right
							0 + state.yawLimit / 2.0f
					};
					for (int i = 0; i < angles.length; ++i) {
						if (i < angles.length / 2) 
							paint.setColor(Color.CYAN);
						else
							paint.setColor(Color.GREEN);
						double rads = Math.toRadians(angles[i]);
						float x = (float) (span * Math.cos(rads));
						float y = (float) (span * Math.sin(rads));
						canvas.drawLine(state.centerX, state.centerY, state.centerX + x,
								state.centerY + y, paint);
					}
				}
			}
		}
	}

	/**
	 * Layout runs only on the first size change. sized is set after layoutKeys so getBounds never
	 * returns half-computed values.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		if (!sized) {
			layoutKeys();
			sized = true;
		}
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed. Touches are matched to keys by pointer id, and one pointer at
		// most drives the joystick through state.activePointerId.
		super.onTouchEvent(event);

		// Settings from the file are applied once, on the first touch, and only when
		// selectOptionsEnabled is set.
		if(AndroidDojaSystem.config.selectOptionsEnabled && !state.uiSettingsLoaded) {
			state.selectionButtonEnabled = Boolean.parseBoolean(state.properties.getProperty("selbt.enable", String.valueOf(state.selectionButtonEnabled)));
			state.mode = Integer.parseInt(state.properties.getProperty("seltap.num", String.valueOf(state.mode)));
			keyVisible[1] = state.selectionButtonEnabled;
			state.uiSettingsLoaded = true;
		}
		
		state.updateSelection();

		int action = event.getAction();
		// For pointer events the high bits of the action hold the pointer index, and the mask
		// leaves the plain action.
		int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		action = action & MotionEvent.ACTION_MASK;
		int id = event.getPointerId(index);
		float x = event.getX(index);
		float y = event.getY(index);
		boolean handled = false;
		// Only the MOVE branch uses this, to walk every pointer.
		int lastIndex = action == MotionEvent.ACTION_MOVE ? event.getPointerCount() : index;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Every down, up and move first sends a VOLUME_DOWN key event through this view.
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			if (state.keypadVisible) {
				/* Button event */
				for (int i = 0; i < keyVisible.length; ++i) {
					if (keyVisible[i] && !keyDisabled[i] && pointerIds[i] < 0) {
						if (hitKey(i, x, y)) {
							// Key 16 sends no code but still records the pointer, so it draws
							// pressed until release.
							if (i == 16) {
								state.capsLock = !state.capsLock;
								for (int j = 4; j < 16; ++j) {
									keyVisible[j] = state.capsLock;
								}
								/* The option list key follows the digit keys in this mode */
								if (AndroidDojaSystem.config.selectOptionsEnabled) {
									keyVisible[17] = state.capsLock;
								}
							} else if (i == 17) {
								/*
								 * Show the option list dialog
								 */
								if (optionList == null) {
									optionList = new ListView(getContext());
									optionList.setScrollingCacheEnabled(false);
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, KeypadState.labels);
									optionList.setAdapter(adapter);
									optionList.setOnItemClickListener(new OptionClickListener(this));
									optionDialogBuilder= new AlertDialog.Builder(getContext());
									optionDialogBuilder.setTitle(LocalizedStrings
											.getString(33));
									optionDialogBuilder.setView(optionList);
									optionDialogBuilder.setPositiveButton("OK", null);
									optionDialogBuilder.create();
								} else {
									ViewGroup v = (ViewGroup) optionList.getParent();
									if (v != null) {
										v.removeView(optionList);
									}
								}
								optionDialogBuilder.show();	
							}
							// Only keys with a real code send a key down; the matching up is sent
							// when this pointer is released.
							if (keyCodes[i] >= 0) {
								dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCodes[i]));
							}
							pointerIds[i] = id;
							handled = true;
							break;
						}
					}
				}
			}

			// A touch on no key becomes the drag only if no drag is active and it lands inside the
			// panel. A touch outside the panel is still reported as state 0 without starting a
			// drag. A second finger during a drag is reported as state 1.
			if (!handled) {
				if (state.activePointerId < 0) {
					// A tap later than durationMillis after the previous one starts a new count.
					if (System.currentTimeMillis() > state.lastTapTime + state.durationMillis) 
						/* Reset tap count */
						state.tapCount = 0;
					state.lastTapTime = System.currentTimeMillis();

					if (originX <= x && x <= originX + drawWidth && // Drag
							originY <= y && y <= originY + drawHeight) {
						state.activePointerId = id;
						state.centerX = state.touchX = x;
						state.centerY = state.touchY = y;
					}
					notifyTouch(x, y, 0, id, action); // Send DOWN
				} else {
					notifyTouch(x, y, 1, id, action); // Send MOVE
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
			for (int i = 0; i < keyVisible.length; ++i) {
				// Releases every key this pointer held, sending ups only for enabled keys with a
				// code.
				if (pointerIds[i] >= 0 && pointerIds[i] == id) {
					pointerIds[i] = -1;
					if (!keyDisabled[i] && keyCodes[i] >= 0) {
						dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCodes[i]));
					}
				}
			}
			if (id == state.activePointerId) {
				/*
				 * Enough quick taps inside the tap radius send Enter
				 */
				if (System.currentTimeMillis() < state.lastTapTime + state.durationMillis) {
					// A release counts as a tap only if it is within durationMillis and within
					// tapRadius of where the touch started. mode 0 turns tap-to-Enter off.
					if (Math.sqrt((state.centerX - x) * (state.centerX - x) + (state.centerY - y) * (state.centerY - y)) < state.tapRadius && state.mode > 0) {
						/* Count tap */
						++state.tapCount;

						// Example: with mode 2, the second quick tap sends Enter down and
						// up, then the count restarts.
						if (state.tapCount >= state.mode) {
							if (!tapSuppressed) {
								dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,	KeyEvent.KEYCODE_ENTER));
								dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
							}
							/* Reset tap count */
							state.tapCount = 0;
						}
						// Each counted tap restarts the window. Example, with durationMillis 300:
						// down at 0, up at 100 counts 1; down at 250 keeps the count, and up at
						// 350 counts 2, so mode 2 sends Enter.
						state.lastTapTime = System.currentTimeMillis();
					}
				} else
					/* Reset tap count */
					state.tapCount = 0;

				releaseAllTouches(x, y, action, id);
			} else if (state.activePointerId < 0) {
				// A touch outside the pad was sent as the driving pointer: it is let go the same way.
				notifyTouch(x, y, 0, id, action); // Send UP
				TouchInjector.setTouchPoint(-1, -1);
			} else {
				// Another finger lifting during a drag is reported as state 1, and the drag
				// continues.
				notifyTouch(x, y, 1, id, action); // Send MOVE
			}
			break;

		case MotionEvent.ACTION_MOVE:
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			// If the driving pointer has vanished from the event without an UP, everything is
			// released first.
			if (state.activePointerId >= 0 && event.findPointerIndex(state.activePointerId) < 0) {
				releaseAllTouches(x, y, action, state.activePointerId);
			}
			
			for (int i = 0; i < lastIndex; ++i) {
				 id = event.getPointerId(i);
				 x = event.getX(i);
				 y = event.getY(i);
				if (state.activePointerId >= 0 && id == state.activePointerId) {	/* Overwrite current pos */
					state.touchX = x;
					state.touchY = y;
					// Degrees with y pointing down, so straight up is -90. Example: 40 px right
					// and 40 px up gives -45. With limits of 120, that lies in both the up sector
					// (-150 to -30) and the right sector (-60 to 60), so both press once past the
					// dead zone on each axis.
					float angle = (float) Math.toDegrees(Math.atan2(state.touchY - state.centerY, state.touchX - state.centerX));
					// While LetWalkTask.walkingStatic is set, rollLimit and halfTurn replace
					// pitchLimit and yawLimit as the sector widths.
					float g = LetWalkTask.walkingStatic ? state.rollLimit : state.pitchLimit,
							h = LetWalkTask.walkingStatic ? state.halfTurn : state.yawLimit;
					setKeyPressed((state.isAngleWithin(angle, -90 - g / 2, g)
							&& state.touchY < state.centerY - state.deadZone), 0); // Dpad Up
					setKeyPressed((state.isAngleWithin(angle, +90 - g / 2, g)
							&& state.touchY > state.centerY + state.deadZone), 1); // Dpad Down
					setKeyPressed((state.isAngleWithin(angle, 180 - h / 2, h)
							&& state.touchX < state.centerX - state.deadZone), 2); // Dpad Left
					setKeyPressed((state.isAngleWithin(angle, 0 - h / 2, h)
							&& state.touchX > state.centerX + state.deadZone), 3); // Dpad Right
					state.setThreshold(angle);
					notifyTouch(x, y, 0, id, action); // Send MOVE
				} else {
					notifyTouch(x, y, 1, id, action); // Send MOVE
				}
			}
			
			// Each MOVE blocks the handling thread for 10 ms before returning.
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			break;
		}
		
		// Every event redraws and returns true, so the view consumes all touches.
		invalidate();
		return true;
	}
}
