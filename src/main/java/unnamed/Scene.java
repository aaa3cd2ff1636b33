package unnamed;

import android.view.KeyEvent;
import android.view.View;

/**
 * A frame the display shows, the game's canvas or a dialog. The renderer that shows it sets its
 * content views; it keeps the labels of the soft keys and passes key events on to the canvas.
 * Android keys become the keypad's codes: digits 0 to 9, '*' 10, '#' 11, the direction keys 16
 * to 19, Enter (決定) select 20, D (CLR) soft key 1 (21), A soft key 2 (22) and S the
 * application key (24).
 */
public class Scene implements KeyListener, View.OnKeyListener {
	/** The views the renderer shows this scene in (on Android a GameContainer). */
	public Object content;
	/** The renderer showing this scene, or null while it is not shown. */
	public SceneBase2 renderer;
	/** The canvas or dialog this scene shows. */
	public final Object view;
	private final String[] softLabels = new String[2];

	public Scene(Object view) {
		this.view = view;
	}

	/**
	 * Sets the label of soft key 0 or 1; the renderer shows it, on Android on the keypad's key of
	 * the soft key (CLR and A, keypad labels 1 and 2).
	 */
	public void setStatus(int key, String label) {
		if (label == null ? softLabels[key] == null : label.equals(softLabels[key])) {
			return;
		}
		softLabels[key] = label;
		if (renderer != null) {
			renderer.setEntry(key, label);
		}
		if (renderer instanceof AndroidDrawer) {
			final VirtualKeypadView keypad = (VirtualKeypadView) ((AndroidDrawer) renderer).keypad;
			final int id = key + 1;
			final String text = label;
			AndroidDojaSystem.postToMain(new Runnable() {
				public void run() {
					keypad.setLabel(id, text);
				}
			});
		}
	}

	public String getStatus(int key) {
		return softLabels[key];
	}

	public void setStatusText(int key, String label) {
		setStatus(key, label);
	}

	public void setSoftKeyLabel(int key, String label) {
		setStatus(key, label);
	}

	public void setText(int key, String label) {
		setStatus(key, label);
	}

	public void setMessage(int key, String label) {
		setStatus(key, label);
	}

	public void show(int key, String label) {
		setStatus(key, label);
	}

	public void showMessage(int key, String label) {
		setStatus(key, label);
	}

	public void showNotice(int key, String label) {
		setStatus(key, label);
	}

	public void showPrompt(int key, String label) {
		setStatus(key, label);
	}

	public void showText(int key, String label) {
		setStatus(key, label);
	}

	public void sendEvent(int key, String label) {
		setStatus(key, label);
	}

	public void sendCommand(int key, String label) {
		setStatus(key, label);
	}

	/**
	 * Key and touch events go to the canvas shown; a dialog takes its own from the platform.
	 */
	@Override
	public void onKeyEvent(int type, int param) {
		if (view instanceof KeyListener) {
			((KeyListener) view).onKeyEvent(type, param);
		}
	}

	/**
	 * Passes a key of the keypad or the device on as a press (type 0) or release (type 1) of its
	 * code; keys without a code are left to the platform.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		int code = toKeyCode(keyCode);
		if (code < 0 || event.getRepeatCount() > 0) {
			return code >= 0;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			onKeyEvent(0, code);
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			onKeyEvent(1, code);
		}
		return true;
	}

	static int toKeyCode(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			return keyCode - KeyEvent.KEYCODE_0;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_STAR:
			return 10;
		case KeyEvent.KEYCODE_POUND:
			return 11;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 16;
		case KeyEvent.KEYCODE_DPAD_UP:
			return 17;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 18;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 19;
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return 20;
		case KeyEvent.KEYCODE_D:
			return 21;
		case KeyEvent.KEYCODE_A:
			return 22;
		case KeyEvent.KEYCODE_S:
			return 24;
		default:
			return -1;
		}
	}

	@Override
	public Graphics getGraphics() {
		if (view instanceof KeyListener) {
			return ((KeyListener) view).getGraphics();
		}
		return renderer != null ? renderer.getRenderTarget() : null;
	}
}
