/*
 * Draws map-area name labels in world space over the scene, through a single shared instance.
 * setup sizes per-area arrays from MapArea and places each label above the terrain. render, in
 * passes 2 and 3, projects the labels through the camera at most once per tick and decides which
 * are shown. update then draws the shown labels with distance-based fading, either as shadowed
 * text or as cached bitmaps.
 */
package unnamed;

public class MapNameRenderer implements GameStep, RenderPass {
	public static MapNameRenderer instance;
	/**
	 * Label cut-off depth, larger when GL graphics are in use; baseScale copies it when the class
	 * loads.
	 */
	public static float nameScale = GameLoop.useGlGraphics ? 280.0F : 250.0F;
	public static float baseScale = nameScale;
	private static Vec3 tmpVector = new Vec3();
	boolean visible;
	boolean paused;
	int lastMode;
	Vec3[] positions;
	boolean[] onScreen;
	Bitmap2[] textures;
	String[] labels;
	boolean[] showLabel;
	boolean[] highlight;
	int[] screenX;
	int[] screenY;
	float[] distances;
	float[] offsets;
	int filter;
	Vec3 tmp;

	private MapNameRenderer() {
		// Captures the render-step count at creation; once that count differs, updateLabels hides
		// every label.
		this.filter = RenderStep.instanceCount;
		this.tmp = new Vec3();
	}

	public static MapNameRenderer getInstance() {
		if (instance == null) {
			instance = new MapNameRenderer();
		}
		return instance;
	}

	private void releaseTexture(int i) {
		if (textures[i] != null) {
			textures[i].dispose();
			textures[i] = null;
		}
	}

	private void updateLabels(GameLoop loop) {
		// Visibility is recomputed on each projection: labels are hidden while a script scene is
		// active or while the renderer is paused.
		if ((ScriptScene.instance != null && ScriptScene.instance.isActive()) || paused) {
			this.setVisible(false);
		} else {
			this.setVisible(true);
		}
		if (this.visible) {
			Camera camera = Camera.instance;
			int centerX = Screen2.getWidth() / 2;
			int centerY = Screen2.getHeight() / 2;
			// Recording the tick here makes render skip further projections in the same tick;
			// while hidden, the tick is not recorded.
			this.lastMode = GameLoop.tickCount;
			for (int idx = 0; idx < MapArea.instance.count; idx++) {
				this.tmp.set(this.positions[idx]);
				this.tmp.setY(this.tmp.getY() + this.offsets[idx]);
				camera.transformPoint(tmpVector, this.tmp);
				float tanHalf = MathUtil.tan(camera.fieldOfView / 2.0F);
				float vx = tmpVector.getX();
				float vy = tmpVector.getY();
				float vz = tmpVector.getZ();
				// depthScale is the view's half-width at depth vz in the units of vx. With
				// tanHalf=1, vz=10 and a 320 by 240 centre it is about 13.3, so vx=6.67 maps to
				// screenX 480, halfway to the right edge.
				float depthScale = (vz * tanHalf * (float) centerX) / (float) centerY;
				this.distances[idx] = vz;
				this.screenX[idx] = (int) ((float) centerX * vx / depthScale) + centerX;
				this.screenY[idx] = (int) ((float) centerY * vy / (tanHalf * vz)) + centerY;
				// A label can show only between depths 5 and 50, within 12 units of the player's
				// height, and for areas that are enabled or locked.
				this.onScreen[idx] = 5.0F < this.distances[idx] && this.distances[idx] < 50.0F
						&& (Math.abs(Player.instance.position.getY() - this.positions[idx].getY()) < 12.0F)
						&& (MapArea.instance.enabledFlags[idx] || MapArea.instance.lockedFlags[idx]);
				if (!this.onScreen[idx] || this.filter != RenderStep.instanceCount) {
					this.showLabel[idx] = false;
					this.highlight[idx] = false;
				} else {
					// The label shows when vx lies within the view's half-width plus 2 units and
					// its depth is below baseScale.
					this.showLabel[idx] = Math.abs(vx) < depthScale + 2.0F && vz < baseScale;
					this.highlight[idx] = Math.abs(vx) < depthScale - 0.0F && vz < baseScale;
				}
			}
		}
	}

	public void setOffset(float offset, int index) {
		this.offsets[index] = offset;
	}

	/**
	 * Each label starts 4 units above the terrain at its area's centre; where the sampler has no
	 * height, the default 0 gives y=4. The arrays are sized to MapArea.instance.count, so update
	 * and render need that count unchanged.
	 */
	public void setup(HeightSampler grid) {
		int labelIndex = 0;
		this.visible = true;
		this.paused = false;
		MapArea mapArea = MapArea.instance;
		int count = mapArea.count;
		this.positions = new Vec3[count];
		this.onScreen = new boolean[count];
		this.textures = new Bitmap2[count];
		this.showLabel = new boolean[count];
		this.highlight = new boolean[count];
		this.screenX = new int[count];
		this.screenY = new int[count];
		this.distances = new float[count];
		this.offsets = new float[count];
		for (int pos = 0; pos < count; ++pos) {
			this.onScreen[pos] = true;
			this.positions[pos] = new Vec3(mapArea.centers[pos]);
			float height = grid.sampleHeightWithDefault(this.positions[pos].getX(), this.positions[pos].getY(),
					this.positions[pos].getZ(), 0.0F) + 4.0F;
			this.positions[pos].setY(height);
			this.offsets[pos] = 0.0F;
		}
		this.labels = new String[MapArea.instance.count];
		while (labelIndex < MapArea.instance.count) {
			this.labels[labelIndex] = MapFieldTable.INSTANCE.nameOf(MapArea.instance.mapIds[labelIndex]);
			++labelIndex;
		}
	}

	@Override
	public void update(GameLoop loop) {
		if (this.visible && !this.paused) {
			Graphics graphics = loop.graphics;
			MapArea mapArea = MapArea.instance;
			for (int idx = 0; idx < mapArea.count; ++idx) {
				if (this.onScreen[idx] && this.showLabel[idx]) {
					int gold = Graphics.rgb(218, 165, 32);
					int alpha;
					// Labels fade beyond depth 25 with alpha 10*(50-d), clamped to 1..255, so d=30
					// gives 200; nearer labels are opaque.
					if (this.distances[idx] >= 25.0F) {
						alpha = ArrayUtil.clamp((int) (10.0F * (50.0F - this.distances[idx])), 1, 255);
					} else {
						alpha = 255;
					}
					if (GameLoop.useGlGraphics) {
						// The text is centred on screenX, and its baseline sits 12 scaled units
						// below screenY.
						int halfWidth = TextUtil.scaleY(TextCatalog.current.toChars(this.labels[idx])) / 2;
						int left = this.screenX[idx] - halfWidth;
						int top = this.screenY[idx];
						int baseline = TextUtil.scaleX(12) + top;
						int shadowColor = Graphics.argb(0, 0, 0, alpha);
						int fillColor = Graphics.argb(218, 165, 32, alpha);
						graphics.setBlend(false);
						TextUtil.drawTextShadow(graphics, this.labels[idx], left, baseline, fillColor, shadowColor);
					} else {
						// The bitmap is built once per label and then reused; if creation returns
						// null, the label is skipped and retried next frame.
						if (this.textures[idx] == null) {
							this.textures[idx] = TextUtil.createLabel(graphics, this.labels[idx], gold);
						}
						if (this.textures[idx] != null) {
							Bitmap2 icon = this.textures[idx];
							int width = icon.getWidth();
							int height = icon.getHeight();
							int centerOffset = TextUtil.measureGlyph(graphics, width / 2);
							int textX = this.screenX[idx] - centerOffset;
							int textY = this.screenY[idx] + TextUtil.scaleX(12);
							icon.setAlpha(alpha);
							TextUtil.drawScaledImage(graphics, icon, textX, textY, TextUtil.measureGlyph(graphics, width),
									TextUtil.measureGlyph(graphics, height), 0, 0, width, height, width, height);
						}
					}
				}
			}
		}
	}

	@Override
	public void render(final GameLoop loop, GlRenderer renderer, int pass) {
		// Only passes 2 and 3 project the labels, and never twice within one tick.
		if (((pass != 3 && pass != 2)) || GameLoop.tickCount == lastMode)
			return;
		this.updateLabels(loop);
	}

	public void setLabel(String label, int index) {
		// A changed text drops the cached bitmap so that update rebuilds it from the new label.
		if (!this.labels[index].equals(label)) {
			this.releaseTexture(index);
		}
		this.labels[index] = label;
	}

	public void setVisible(boolean flag) {
		this.visible = flag;
	}

	public void pause() {
		this.paused = true;
	}

	@Override
	public void dispose() {
		if (this.textures != null) {
			for (int i = 0; i < this.textures.length; ++i) {
				this.releaseTexture(i);
			}
			this.textures = null;
		}
		this.positions = null;
		this.onScreen = null;
		this.labels = null;
		this.showLabel = null;
		this.highlight = null;
		this.screenX = null;
		this.screenY = null;
		this.distances = null;
	}

	public void resume() {
		this.paused = false;
	}

	@Override
	public String toString() {
		return "DrawMapNames";
	}
}
