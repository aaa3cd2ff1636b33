/*
 * Plays a looping sprite animation whose time advances by the frame duration each update, drawing
 * it with its overlay in render pass 0, or in pass 1 when mode is positive.
 */
package unnamed;

public class TimedSprite implements GameStep, RenderPass {

	public TimedSprite(MapLayer scene, ResourceLoader loader, String path, int pivotMode, int timeMs, Overlay overlay, int mode) {
		this.scene = scene;
		this.sprite = (SpriteAnimation) ScratchpadStore.loadResource(loader, path);
		this.sprite.setLooping(true);

		// A positive pivot mode sets the sprite mode and speed; a negative timeMs defaults to 100
		// for mode 64 and 50 otherwise.
		if (pivotMode >= 0 && pivotMode != 0) {
			this.sprite.setMode(pivotMode);
			if (timeMs < 0) {
				timeMs = pivotMode == 64 ? 100 : 50;
			}

			this.sprite.setSpeed((float) timeMs);
		}

		this.overlay = overlay;
		this.elapsed = 0;
		this.reverse = mode > 0;
	}

	@Override
	public void update(GameLoop loop) {
		this.elapsed = this.elapsed + GameLoop.frameMs;
		this.sprite.setTime(this.elapsed);
	}

	@Override
	public void render(GameLoop loop, GlRenderer renderer, int pass) {
		// Reverse sprites draw only in pass 1, the others only in pass 0.
		if ((!this.reverse || pass == 1) && (this.reverse || pass == 0)) {
			renderer.setOverlay(this.overlay);
			renderer.draw(this.sprite, null);
			// The overlay is cleared so later draws are not affected.
			renderer.setOverlay((Overlay) null);
		}
	}

	@Override
	public void dispose() {
		// The sprite cannot be updated or drawn after dispose.
		this.sprite.dispose();
		this.sprite = null;
		this.elapsed = 0;
	}

	private SpriteAnimation sprite;
	private Overlay overlay;
	private int elapsed;
	boolean reverse;
	MapLayer scene;
}
