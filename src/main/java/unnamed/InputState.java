package unnamed;

/**
 * The keys as the game reads them once a frame: which are held, which went down or up since the
 * frame before and for how long they are held, taken from the key and touch events the keypad
 * passes to the canvas. Key codes are those of the keypad: 0 to 9 the digits, 10 '*', 11 '#',
 * 16 left, 17 up, 18 right, 19 down, 20 select (confirm), 21 soft key 1 (cancel, the field's
 * menu) and 22 soft key 2 (back, the field's chat line).
 */
public class InputState {
	public static final InputState instance = new InputState();
	/** The state the on-screen buttons press their keys in. */
	public static InputState current = instance;
	/** True while the keypad shows its stick in place of the direction keys. */
	public static boolean gamepadActive;

	public static final int KEY_LEFT = 16;
	public static final int KEY_UP = 17;
	public static final int KEY_RIGHT = 18;
	public static final int KEY_DOWN = 19;
	public static final int KEY_SELECT = 20;
	public static final int KEY_SOFT1 = 21;
	public static final int KEY_SOFT2 = 22;
	/** A held key repeats first after this many ms, then every REPEAT_INTERVAL ms. */
	private static final int REPEAT_DELAY = 400;
	private static final int REPEAT_INTERVAL = 100;
	/** A key or touch let go within this many ms counts as a tap. */
	private static final int TAP_TIME = 300;

	/** Keys held this frame, bit n for key code n. */
	public int buttons;
	/** Keys the on-screen buttons hold, until they clear them. */
	public int heldMask;
	/** Keys that went down this frame; on-screen buttons may add theirs. */
	public int pressedMask;
	private int releasedMask;
	/** Keys that went down this frame or repeat because they stay held. */
	private int repeatMask;
	/** Keys held across a reset, which count again only once let go. */
	private int ignoredMask;
	/** How long each key has been held, in ms. */
	public final int[] keys = new int[32];
	/** How long each key was held when it was last let go, in ms. */
	private final int[] lastHold = new int[32];
	/** The key that went down last, or -1. */
	public int lastKey = -1;
	/** Input is ignored until this many more ms have passed. */
	private int lockTime;

	/** The direction keys as a stick: unit vector in x (right) and z (forward), turned by the camera. */
	public final Vec3 stick = new Vec3();
	/** The heading the stick points in, in degrees. */
	public float heading;
	/** True while the stick points somewhere, which walks the player. */
	public boolean autoWalk;
	/** The camera's yaw the stick is turned by, set by the camera. */
	public float cameraYaw;
	/** Set by the camera: forward on the stick moves away from it. */
	public boolean invertFlag;

	/** False while input is switched off; nothing reads as pressed then. */
	private boolean active = true;
	private boolean touching;
	private boolean tapped;
	private int touchTime;

	/**
	 * Reads the keys the canvas took and the touch the keypad reports; the touch slots take the
	 * touches of this frame.
	 */
	public void onUpdate(GameRenderer canvas, int frameMs) {
		update(EffectSlot.tick(canvas.readKeys(), frameMs), frameMs);
	}

	/**
	 * As onUpdate, for the canvas or scene that takes the key events now.
	 */
	public void poll(KeyListener listener, int frameMs) {
		Object view = listener instanceof Scene ? ((Scene) listener).view : listener;
		GameRenderer canvas = view instanceof GameRenderer ? (GameRenderer) view : GameRenderer.instance;
		if (canvas != null) {
			onUpdate(canvas, frameMs);
		}
	}

	private void update(int keyState, int frameMs) {
		int held = active ? keyState | heldMask : 0;
		if (lockTime > 0) {
			lockTime -= frameMs;
			held = 0;
		}
		ignoredMask &= held;
		held &= ~ignoredMask;
		int previous = buttons;
		buttons = held;
		pressedMask = held & ~previous;
		releasedMask = previous & ~held;
		repeatMask = pressedMask;
		for (int i = 0; i < keys.length; i++) {
			int bit = 1 << i;
			if ((pressedMask & bit) != 0) {
				keys[i] = 0;
				lastKey = i;
			} else if ((held & bit) != 0) {
				int before = keys[i];
				keys[i] += frameMs;
				// Repeats when the hold passes the delay or another interval after it.
				if (keys[i] >= REPEAT_DELAY && (before < REPEAT_DELAY
						|| (keys[i] - REPEAT_DELAY) / REPEAT_INTERVAL != (before - REPEAT_DELAY) / REPEAT_INTERVAL)) {
					repeatMask |= bit;
				}
			} else if ((releasedMask & bit) != 0) {
				lastHold[i] = keys[i];
				keys[i] = 0;
			}
		}
		updateTouch(frameMs);
		updateStick();
	}

	/**
	 * A touch is held while the keypad reports a touch point; letting go soon after it began is a
	 * tap.
	 */
	private void updateTouch(int frameMs) {
		boolean pressed = TouchInjector.getX() >= 0 || TouchInjector.getY() >= 0;
		tapped = !pressed && touching && touchTime < TAP_TIME && lockTime <= 0;
		touchTime = pressed && touching ? touchTime + frameMs : 0;
		touching = pressed;
	}

	private void updateStick() {
		int dx = (isHeld(KEY_RIGHT) ? 1 : 0) - (isHeld(KEY_LEFT) ? 1 : 0);
		// z runs down the screen, toward the camera: cameraYaw is the heading from the view to it.
		int dz = (isHeld(KEY_DOWN) ? 1 : 0) - (isHeld(KEY_UP) ? 1 : 0);
		if (invertFlag) {
			dz = -dz;
		}
		autoWalk = dx != 0 || dz != 0;
		if (autoWalk) {
			heading = cameraYaw + (float) Math.toDegrees(Math.atan2(dx, dz));
			stick.setX((float) Math.sin(Math.toRadians(heading)));
			stick.setZ((float) Math.cos(Math.toRadians(heading)));
		} else {
			stick.setX(0.0F);
			stick.setZ(0.0F);
		}
	}

	/**
	 * Forgets what was pressed; keys held now count again only once let go.
	 */
	public void reset() {
		ignoredMask = buttons | heldMask;
		buttons = 0;
		pressedMask = 0;
		releasedMask = 0;
		repeatMask = 0;
		tapped = false;
		for (int i = 0; i < keys.length; i++) {
			keys[i] = 0;
		}
	}

	/**
	 * Ignores all input for the given time; keys held now must be let go first unless keepHeld.
	 */
	public void consumeKey(int ms, boolean keepHeld) {
		lockTime = ms;
		if (!keepHeld) {
			ignoredMask = buttons | heldMask;
		}
		pressedMask = 0;
		repeatMask = 0;
		tapped = false;
	}

	/**
	 * Switches input on or off; switching it off forgets what was pressed.
	 */
	public void setActive(boolean on) {
		active = on;
		if (!on) {
			reset();
		}
	}

	/** True while no key is held and input is not locked. */
	public boolean isReady() {
		return buttons == 0 && lockTime <= 0;
	}

	/** True while no key is held. */
	public boolean isEmpty() {
		return buttons == 0;
	}

	public boolean isPressed(int key) {
		return (pressedMask & (1 << key)) != 0;
	}

	public boolean isPressed() {
		return isAnyPressed();
	}

	public boolean wasPressed(int key) {
		return isPressed(key);
	}

	/** Went down this frame or repeats because it stays held. */
	public boolean isKeyPressed(int key) {
		return (repeatMask & (1 << key)) != 0;
	}

	public boolean isHeld(int key) {
		return (buttons & (1 << key)) != 0;
	}

	public boolean isKeyDown(int key) {
		return isHeld(key);
	}

	public boolean isDown(int key) {
		return isHeld(key);
	}

	public boolean isReleased(int key) {
		return (releasedMask & (1 << key)) != 0;
	}

	public boolean wasReleased(int key) {
		return isReleased(key);
	}

	/** Let go this frame after a short press. */
	public boolean isKeyTapped(int key) {
		return isReleased(key) && lastHold[key] < TAP_TIME;
	}

	public int holdDuration(int key) {
		return keys[key];
	}

	public int pressDuration(int key) {
		return keys[key];
	}

	public int getHoldTime(int key) {
		return keys[key];
	}

	public int getLastHoldTime(int key) {
		return lastHold[key];
	}

	/** The screen was touched and let go again quickly this frame. */
	public boolean isTapped() {
		return tapped;
	}

	public boolean isAnyPressed() {
		return pressedMask != 0 || tapped;
	}

	/** The action (select) key went down: a choice is to be carried out. */
	public boolean hasAction() {
		return isPressed(KEY_SELECT);
	}

	public boolean isConfirmPressed() {
		return isPressed(KEY_SELECT);
	}

	public boolean isConfirmed() {
		return isPressed(KEY_SELECT);
	}

	public boolean isSubmitPressed() {
		return isPressed(KEY_SELECT);
	}

	public boolean isActionPressed() {
		return isPressed(KEY_SELECT);
	}

	public boolean isSelectPressed() {
		return isPressed(KEY_SELECT);
	}

	public boolean isSelectHeld() {
		return isHeld(KEY_SELECT);
	}

	public boolean isCancelPressed() {
		return isPressed(KEY_SOFT1);
	}

	public boolean isCancelled() {
		return isPressed(KEY_SOFT1);
	}

	public boolean isCancel() {
		return isPressed(KEY_SOFT1);
	}

	public boolean isBackPressed() {
		return isPressed(KEY_SOFT2);
	}

	public boolean isBackHeld() {
		return isHeld(KEY_SOFT2);
	}

	public boolean isMenuPressed() {
		return isPressed(KEY_SOFT1);
	}

	public boolean isSecondaryPressed() {
		return isPressed(KEY_SOFT2);
	}

	/** Confirm or a tap skips what is shown. */
	public boolean isSkipPressed() {
		return isPressed(KEY_SELECT) || tapped;
	}

	/** 1 for down, -1 for up, repeating while held; 0 otherwise. */
	public int getVertical() {
		return (isKeyPressed(KEY_DOWN) ? 1 : 0) - (isKeyPressed(KEY_UP) ? 1 : 0);
	}

	/** 1 for right, -1 for left, repeating while held; 0 otherwise. */
	public int getHorizontal() {
		return (isKeyPressed(KEY_RIGHT) ? 1 : 0) - (isKeyPressed(KEY_LEFT) ? 1 : 0);
	}

	public int getScrollDelta() {
		return getVertical();
	}

	public int getScrollY() {
		return getVertical();
	}

	public int getVerticalDelta() {
		return getVertical();
	}

	public int getVerticalMove() {
		return getVertical();
	}

	public int getVerticalInput() {
		return getVertical();
	}

	public int getMoveDelta() {
		return getVertical();
	}

	// ShopScreen2 flips its slots by this while the slot's dialog, whose buttons stand in a column,
	// takes the vertical keys.
	public int getCursorDelta() {
		return getHorizontal();
	}

	public int getDelta() {
		return getVertical();
	}

	public int getDeltaY() {
		return getVertical();
	}


	public int getScrollX() {
		return getHorizontal();
	}

	public int getHorizontalDelta() {
		return getHorizontal();
	}

	public int getHorizontalMove() {
		return getHorizontal();
	}

	public int getHorizontalInput() {
		return getHorizontal();
	}

	public int getDeltaX() {
		return getHorizontal();
	}

	public int getTabDelta() {
		return getHorizontal();
	}

	public int getAxisDelta() {
		return getHorizontal();
	}

	public int getWheelDelta() {
		return getHorizontal();
	}

	/** The character slots stand side by side. */
	public int readDirection() {
		return getHorizontal();
	}

	/** True while a direction key is held. */
	public boolean hasDirection() {
		return (buttons & (1 << KEY_LEFT | 1 << KEY_UP | 1 << KEY_RIGHT | 1 << KEY_DOWN)) != 0;
	}

	/** 1 while down is held (turn back), -1 while up is held (forward), else 0. */
	public int getTurnDir() {
		return (isHeld(KEY_DOWN) ? 1 : 0) - (isHeld(KEY_UP) ? 1 : 0);
	}

	/** 1 while left is held, -1 while right is held, else 0. */
	public int getTurnAmount() {
		return (isHeld(KEY_LEFT) ? 1 : 0) - (isHeld(KEY_RIGHT) ? 1 : 0);
	}
}
