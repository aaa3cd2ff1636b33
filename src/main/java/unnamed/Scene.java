package unnamed;

/**
 * A frame the display shows, the game's canvas or a dialog. The renderer that shows it sets its
 * content views; it keeps the labels of the soft keys and passes key events on to the canvas.
 */
public class Scene implements KeyListener {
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
	 * Sets the label of soft key 0 (left) or 1 (right); the renderer shows it.
	 */
	public void setStatus(int key, String label) {
		softLabels[key] = label;
		if (renderer != null) {
			renderer.setEntry(key, label);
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

	@Override
	public Graphics getGraphics() {
		if (view instanceof KeyListener) {
			return ((KeyListener) view).getGraphics();
		}
		return renderer != null ? renderer.getRenderTarget() : null;
	}
}
