/*
 * Touch button that draws an image region with an optional bounce and a fading highlight, then
 * centres an optional label. updateTouch scans the touch slots each call. A start inside the hit
 * area claims that slot's key, sets the held bit and restarts the glow. A delayed event for the
 * claimed key clears the held bit if it lands inside, and always releases the claim. A decaying
 * event inside sets the pressed bit and refreshes the glow, while one outside releases the claim.
 * The frame constructor needs at least two frames, and the size-only constructor draws just the
 * label.
 */
package unnamed;

/**
 * Touch button drawn from an image region, with bounce and press highlight.
 */
public class SelectableButton extends BounceSprite {

	/**
	 * Key of the touch slot this button follows, or -1 when none.
	 */
	private int touchedId;
	/**
	 * Bit in InputState masks; a negative value sets no bits.
	 */
	private int bitIndex;
	private int offsetX;

	private int offsetY;

	private int width;
	private int height;
	// size the label is centred in, as set by setupLayout
	private int layoutWidth;
	private int layoutHeight;

	private Bitmap2 normalFrame;
	private Bitmap2 pressedFrame;
	private int srcX;
	private int srcY;
	private int srcWidth;
	private int srcHeight;
	private int glowTimer;

	private String label;
	private int bounceTick;

	public SelectableButton(int bitIndex, int w, int h) {
		this.touchedId = -1;
		setupLayout(bitIndex, w, h);
	}

	public SelectableButton(int bitIndex, Bitmap2[] frames) {
		this.touchedId = -1;
		initFrames(bitIndex, frames, 0, 0, frames[0].getWidth(), frames[0].getHeight());
	}

	private void setupLayout(int bitIndex, int w, int h) {
		this.bitIndex = bitIndex;
		this.width = w;
		this.layoutWidth = w;
		this.height = h;
		this.layoutHeight = h;
		this.offsetY = 0;
		this.offsetX = 0;
		this.active = true;
		this.enabled = false;
		setAlpha(192);
		setHoldTime(300);
		setPadding(6, 0, 6, 0);
	}

	private void initFrames(int bitIndex, Bitmap2[] frames, int srcX, int srcY, int srcW, int srcH) {
		setupLayout(bitIndex, srcW, srcH);
		this.normalFrame = frames[0];
		this.pressedFrame = frames[1];
		this.srcX = srcX;
		this.srcY = srcY;
		this.srcWidth = srcW;
		this.srcHeight = srcH;
	}

	@Override
	protected void draw(Graphics g) {
		if (this.normalFrame != null) {
			int offsetX = 0;
			int offsetY = 0;
			int bx = 0;
			int by = 0;

			if (this.direction >= 0) {

				// The phase wraps every 500 ticks, and the sin argument runs from 0 to 179 across
				// it.
				int deg = this.bounceTick % 500;
				int amp = this.amplitude - (int) (this.amplitude * MathUtil.sin(deg * 180 / 500));

				switch (this.direction) {
				case 0:
					by = -amp;
					// For directions 0 and 2 the drawn shift is amplitude − amp rather than −amp,
					// so it is offset by the full amplitude.
					offsetY = this.amplitude;
					break;
				case 1:
					by = amp;
					break;
				case 2:
					bx = -amp;
					offsetX = this.amplitude;
					break;
				case 3:
					bx = amp;
					break;
				}

				this.bounceTick += GameLoop.frameMs;
				// Resets the counter when adding frame time overflows it.
				if (this.bounceTick < 0) {
					this.bounceTick = 0;
				}
			}

			// Scales the widget alpha by the fade, e.g. 192 × 255 / 255 = 192.
			this.normalFrame.setAlpha(getAlpha() * getFadeAlpha(255) / 255);

			g.drawRegion(this.normalFrame, this.posX + this.marginRight + bx + offsetX, this.posY + this.marginLeft + by
					+ offsetY, this.srcX, this.srcY, this.srcWidth, this.srcHeight);

			if (this.glowTimer > 0) {
				if (this.pressedFrame != null) {
					TintedGraphics tg = (TintedGraphics) g;
					// Blends the pressed frame over the normal one, weighted by the remaining
					// glow, then restores the default blend.
					tg.setBlend(1, this.glowTimer, 255 - this.glowTimer);
					tg.drawRegion(this.pressedFrame, this.posX + this.marginRight + bx + offsetX, this.posY + this.marginLeft
							+ by + offsetY, this.srcX, this.srcY, this.srcWidth, this.srcHeight);
					tg.setBlend(0, 255, 0);
				}
				// Decays the glow in proportion to itself. For example, 160 × 33 / 2 / 100 gives a
				// step of 26 at 33 ms frames, and the step never falls below 1.
				int step = this.glowTimer * GameLoop.frameMs * 1 / 2 / 100;
				if (step <= 1) {
					step = 1;
				}
				this.glowTimer -= step;
			}
		}

		if (this.label != null) {
			g.setColor(Theme.WHITE);
			g.drawString(this.label, this.posX + (this.layoutWidth - Theme.defaultFont.stringWidth(this.label)) / 2, this.posY
					+ (this.layoutHeight - Theme.defaultFont.getHeight()) / 2 + Theme.defaultFont.getAscent());
		}
	}

	@Override
	public void setHitArea(int offsetX, int offsetY, int width, int height) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;
	}

	@Override
	public void updateTouch() {
		EffectSlot[] slots = EffectSlot.getSlots();

		for (int j = 0; j < slots.length; j++) {
			EffectSlot e = slots[j];

			if (e.active) {
				int x = this.posX + this.offsetX;
				int y = this.posY + this.offsetY;

				// A touch start is only claimed while no other slot is being followed.
				if (e.instant && (this.touchedId < 0)) {
					if ((x <= e.prevStartX) && (e.prevStartX <= x + this.width) && (y <= e.prevStartY)
							&& (e.prevStartY <= y + this.height)) {
						this.touchedId = e.key;
						if (this.bitIndex >= 0) {
							InputState.current.heldMask |= 1 << this.bitIndex;
						}
						this.glowTimer = 160;
					}

				}

				if (e.delayed && (this.touchedId == e.key)) {
					if ((x <= e.delayedStartX) && (e.delayedStartX <= x + this.width) && (y <= e.delayedStartY)
							&& (e.delayedStartY <= y + this.height)) {
						if (this.bitIndex >= 0) {
							InputState.current.heldMask &= ~(1 << this.bitIndex);
						}
					}
					this.touchedId = -1;
				}

				if (e.decaying && (this.touchedId == e.key)) {
					if ((x <= e.endX) && (e.endX <= x + this.width) && (y <= e.endY) && (e.endY <= y + this.height)) {
						if (this.bitIndex >= 0) {
							InputState.current.pressedMask |= 1 << this.bitIndex;
						}
						this.glowTimer = 160;
					} else {
						this.touchedId = -1;
					}
				}
			}
		}
	}
}
