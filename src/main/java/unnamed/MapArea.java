/*
 * Keeps a table of box-shaped trigger areas loaded from a CSV and moves the player to another map
 * when one is entered. Each update, while no step is pending, the first enabled box containing the
 * player is found; on entering a new box the player is either refused with a level message or the
 * area queues itself as a pending step with that box's destination. onActive then fades in and,
 * once the fade time has passed, loads the destination scene and passes it the stored zoom,
 * position and base zoom. The constructor publishes the object through the static instance, which
 * dispose clears.
 */
package unnamed;

public class MapArea extends ConditionalStep {

	public static MapArea instance;
	public int count;
	public int[] mapIds;
	float[] cameraStartDirs;
	float[] startDirs;
	Vec3[] targetPositions;
	public Vec3[] centers;
	Vec3[] halfSizes;
	short[] levelLimits;
	public boolean[] enabledFlags;
	public boolean[] visitedFlags;
	public int[] targetMaps;
	public boolean[] lockedFlags;
	/**
	 * Time left before the scene loads; -1 means the fade has not started.
	 */
	int timer;
	long questId;
	float targetScale;
	float zoom;
	public boolean pendingReset;
	Vec3 position = new Vec3();

	public MapArea(GameLoop loop, String prefix, Creature player, Camera camera) {
		instance = this;
		this.active = false;
		this.currentIndex = -1;
	}

	public void activate(long l, float f, Vec3 destination) {
		// The same value serves as both zoom and base zoom.
		activateWithScale(l, f, destination, f);
	}

	public void activateWithScale(long questId, float zoom, Vec3 destination, float startDir) {
		this.active = true;
		// -1 makes the next onActive start the fade.
		this.timer = -1;
		this.questId = questId;
		this.zoom = zoom;
		this.position.set(destination);
		this.targetScale = startDir;
		this.pendingReset = false;
		// Queued on the step manager, whose pending count also pauses update.
		GameLoop.instance.getStepManager().pending.add(this);
	}

	public void load(ResourceLoader loader, String path, HeightSampler heightSampler) {
		try {
			if (loader.exists(path)) {
				CsvReader csv = new CsvReader(loader, path, AssetReader.HEADER_KEYS);
				int n = csv.rowCount;
				this.mapIds = new int[n];
				this.targetPositions = new Vec3[n];
				this.centers = new Vec3[n];
				this.halfSizes = new Vec3[n];
				this.cameraStartDirs = new float[n];
				this.startDirs = new float[n];
				this.levelLimits = new short[n];
				this.enabledFlags = new boolean[n];
				this.visitedFlags = new boolean[n];
				this.targetMaps = new int[n];
				this.lockedFlags = new boolean[n];
				// Rows are counted here so count matches the rows actually read.
				int count = 0;

				while (csv.next()) {
					float ay = csv.getFloat("エリアY1");
					float ctx = csv.getFloat("エリアY2");
					float cty = csv.getFloat("エリアX1");
					float ctz = csv.getFloat("エリアX2");
					float fz = csv.getFloat("エリアZ1");
					float fw = csv.getFloat("エリアZ2");
					float maxY = Math.max(ay, ctx);
					float minY = Math.min(ay, ctx);

					this.mapIds[count] = csv.getInt("移動先マップ");
					this.targetPositions[count] = new Vec3(
							csv.getFloat("移動先X"),
							csv.getFloat("移動先Y"),
							csv.getFloat("移動先Z"));

					// the area is stored as a box: its center and half extents on each axis
					this.centers[count] = new Vec3((cty + ctz) / 2.0F, (minY + maxY) / 2.0F, (fz + fw) / 2.0F);
					// The Y bounds are ordered with min and max, while X and Z rely on abs: X
					// bounds 10 and 4 give center x 7 and half size 3.
					this.halfSizes[count] = new Vec3(Math.abs(cty - ctz) / 2.0F, Math.abs(minY - maxY) / 2.0F, Math.abs(fz - fw) / 2.0F);

					this.cameraStartDirs[count] = csv.getFloat("カメラ開始向き");
					this.startDirs[count] = csv.getFloat("開始向き");
					this.levelLimits[count] = csv.getShort("LV制限", 0);
					// Every row starts enabled, visited, unlocked and with target map 0.
					this.enabledFlags[count] = true;
					this.visitedFlags[count] = true;
					this.targetMaps[count] = 0;
					this.lockedFlags[count] = false;
					count = count + 1;
				}

				this.count = count;
				if (MapNameRenderer.instance != null) {
					MapNameRenderer.instance.setup(heightSampler);
				}

				// When set, every area within 10000 of the origin is disabled; setFlagsAround also
				// clears visitedFlags, so they are set back to true afterwards.
				if (PacketUtil.getMiddleByte() != 0) {
					this.disableAround(new Vec3(0.0F, 0.0F, 0.0F), 10000.0F);

					for (int jj = 0; jj < this.count; jj++) {
						this.visitedFlags[jj] = true;
					}
				}
			}
		} catch (Exception e) {
			// With count 0 update checks no areas.
			this.count = 0;
		}
	}

	@Override
	public void update(GameLoop loop) {
		if (loop.getStepManager().pendingCount() <= 0) {
			Creature creature = loop.getPlayer();

			for (int i = 0; i < this.count; i++) {
				if (this.enabledFlags[i] && Geometry.isInsideBox(creature.position, this.centers[i], this.halfSizes[i])) {
					// currentIndex keeps a box from retriggering every frame; it returns to -1
					// only once the player is outside all enabled boxes.
					if (i != this.currentIndex) {
						this.currentIndex = i;

						// The index is already recorded, so the message appears once per entry
						// rather than every frame.
						if (creature.getLevelCap() < this.levelLimits[i]) {
							GameLoop.showMessage(ArrayUtil.replace(MessageLog.getMessage(282), "$LEVEL", "" + this.levelLimits[i]));
							return;
						}

						// The map id travels as the key onActive hands to BattleUtils.loadByKey.
						this.activateWithScale(this.mapIds[i], this.startDirs[i], this.targetPositions[i], this.cameraStartDirs[i]);
					}

					return;
				}
			}

			this.currentIndex = -1;
		}
	}

	@Override
	public void onActive(GameLoop loop, InputState inputState) {
		// A pending reset zeroes the timer, so after setting fade phase 2 with a hold of 100 the
		// scene loads on this same call.
		if (this.pendingReset) {
			this.timer = 0;
			loop.fadeEffect.fadeIn();
			loop.fadeEffect.phase = 2;
			loop.fadeEffect.holdTime = 100;
		}

		if (this.timer < 0) {
			loop.fadeEffect.fadeIn();
			this.timer = loop.fadeEffect.fadeTime;
		}

		// Counts down by the frame time until the fade time has passed.
		this.timer -= GameLoop.frameMs;
		if (this.timer <= 0) {
			FieldScene fieldScene = BattleUtils.loadByKey(this.questId);
			fieldScene.started = true;
			fieldScene.zoom = this.zoom;
			fieldScene.position.set(this.position);
			fieldScene.baseZoom = this.targetScale;
		}
	}

	public void disableAround(Vec3 position, float f) {
		this.setFlagsAround(position, f, false);
	}

	void setFlagsAround(Vec3 center, float radius, boolean enabled) {
		for (int i = 0; i < this.count; i++) {
			// measure at the area's own height
			center.setY(this.centers[i].getY());

			// Because Y was matched first, this is a horizontal distance; the caller's vector is
			// modified in place.
			if (Geometry.distance(this.centers[i], center) < radius) {
				this.enabledFlags[i] = enabled;
				this.visitedFlags[i] = enabled;
			}
		}
	}

	@Override
	public void dispose() {
		instance = null;
	}

	@Override
	public boolean isActive() {
		return this.active;
	}

	@Override
	public String toString() {
		return "MapArea";
	}

	boolean active;
	int currentIndex;
}
