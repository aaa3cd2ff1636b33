/*
 * Builds one map's scene from files under the map's base path and adds each drawable to a
 * StepManager. It loads the scene config, a height sampler, optional fog overlays for land and
 * sky, a sky dome, up to 26 land layers and road objects. The height sampler is also handed to the
 * road objects, and every land layer that enables fog shares the one land fog overlay. Update and
 * render forward to the scene only while RenderStep.instanceCount equals skyMode, and dispose
 * releases the overlays, the scene and the height sampler.
 */
package unnamed;

public class MapLayer implements GameStep, RenderPass {
	public int skyMode;
	Overlay heightShape;
	public SceneConfig config;
	public HeightSampler heightMap;
	protected StepManager scene;
	Overlay skyShape;

	public MapLayer(ResourceLoader loader, String mapName, int variant) {
		String basePath = MapFieldTable.fieldPath(mapName);
		this.heightShape = null;
		config = new SceneConfig();
		this.config.load(loader, basePath + "config.txt");
		this.config.pathPrefix = mapName.replace('/', '@');
		String heightFile = "height.bmp";
		try {
			// When the alternatively spelled hight.bmp exists, it replaces height.bmp and a
			// warning is shown. A height_junction.bmp next to it switches to the two-map sampler.
			if (loader.exists(basePath + "hight.bmp")) {
				heightFile = "hight.bmp";
				GameLoop.showWarning(MessageLog.getMessage(422));
			}
			if (loader.exists(basePath + "height_junction.bmp")) {
				this.heightMap = new DualHeightSampler(loader, basePath + heightFile,
						basePath + "height_junction.bmp", 0.1F, this.config);
			} else {
				this.heightMap = new BitmapHeightMap(loader, basePath + heightFile, 0.1F);
			}
		} catch (Exception e) {
			ErrorReporter.report("hmap_err", e);
		}
		GameLoop.runGc();
		this.scene = new StepManager();
		int fogMode;
		int fogColor;
		float fogNear;
		float fogFar;
		float density;
		// A negative variant selects the config's single fog settings. Any other value indexes the
		// per-variant arrays, so it must be within their length.
		if (variant < 0) {
			fogMode = this.config.fogEnable;
			fogColor = this.config.landFogColor;
			fogNear = this.config.fogBegin;
			fogFar = this.config.fogLimit;
			density = this.config.fogDensity;
		} else {
			fogMode = this.config.fogEnables[variant];
			fogColor = this.config.landFogColors[variant];
			fogNear = this.config.fogBegins[variant];
			fogFar = this.config.fogLimits[variant];
			density = this.config.fogDensities[variant];
		}
		// Fog mode 3 sets the overlay up with a density, and any other nonzero mode sets it up
		// with a near/far range. Mode 0 leaves heightShape null, so land layers get no fog.
		if (fogMode == 3) {
			this.heightShape = new Overlay();
			this.heightShape.setMode(80);
			this.heightShape.setDensity(density);
			this.heightShape.setColor(fogColor);
		} else if (fogMode != 0) {
			this.heightShape = new Overlay();
			this.heightShape.setMode(81);
			this.heightShape.setRange(fogNear, fogFar);
			this.heightShape.setColor(fogColor);
		}
		try {
			// The sky dome is searched in this order: the map folder, a skyd subfolder there, the
			// shared map/sky folder, then the parent of the map folder. An empty path means none
			// was found, and no sky is added.
			String skyPath = basePath + "skydome.d4d";
			if (!loader.exists(skyPath)) {
				skyPath = basePath + this.config.skyd + "/skydome.d4d";
				if (!loader.exists(skyPath)) {
					skyPath = "map/sky/" + this.config.skyd + "/skydome.d4d";
					if (!loader.exists(skyPath)) {
						skyPath = AssetReader.parentPath(basePath) + "skydome.d4d";
						if (!loader.exists(skyPath)) {
							skyPath = "";
						}
					}
				}
			}
			GameLoop.runGc();
			if (skyPath.length() > 0) {
				if (this.config.skydFogEnable == 3) {
					this.skyShape = new Overlay();
					this.skyShape.setMode(80);
					this.skyShape.setDensity(this.config.skydFogDensity);
					this.skyShape.setColor(this.config.skydFogColor);
				} else if (this.config.skydFogEnable != 0) {
					this.skyShape = new Overlay();
					this.skyShape.setMode(81);
					this.skyShape.setRange(this.config.skydFogBegin, this.config.skydFogLimit);
					this.skyShape.setColor(this.config.skydFogColor);
				}
				this.scene.addStep(new TimedSprite(this, loader, skyPath, this.config.skydBlend, this.config.skydAlpha,
						this.skyShape, 0));
				GameLoop.runGc();
			}
		} catch (Exception ex) {
			ErrorReporter.log("skyErr:" + ex.getMessage());
		}
		// Land layers map_a.d4d through map_z.d4d read their blend, alpha and fog-enable entries
		// at mapIndex. A missing file is skipped, but an exception stops loading the remaining
		// letters.
		for (int mapIndex = 0; mapIndex < 26; ++mapIndex) {
			try {
				String landPath = basePath + "map_" + (char) (mapIndex + 97) + ".d4d";
				if (loader.exists(landPath)) {
					int blend = this.config.landBlend[mapIndex];
					int alpha = this.config.landAlpha[mapIndex];
					// Every fogged layer receives the same heightShape instance, which dispose
					// releases once.
					Overlay landShape = this.config.landFogEnable[mapIndex] ? this.heightShape : null;
					TimedSprite landSprite = new TimedSprite(this, loader, landPath, blend, alpha, landShape, mapIndex);
					this.scene.addStep(landSprite);
				}
				GameLoop.runGc();
			} catch (Exception ex) {
				ErrorReporter.log("landErr:" + ex.getMessage());
				break;
			}
		}
		RoadObjects roads = RoadObjects.create(this, loader, basePath, "", this.heightMap, this.heightShape);
		if (roads != null) {
			this.scene.addStep(roads);
			GameLoop.runGc();
		}
	}

	@Override
	public void update(final GameLoop loop) {
		if (RenderStep.instanceCount == skyMode)
			this.scene.update(loop);
	}

	@Override
	public void render(final GameLoop loop, GlRenderer renderer, int pass) {
		if (RenderStep.instanceCount == skyMode)
			this.scene.render(loop, renderer, pass);
	}

	@Override
	public void dispose() {
		if (this.skyShape != null) {
			this.skyShape.release();
		}
		if (this.heightShape != null) {
			this.heightShape.release();
		}
		this.scene.dispose();
		if (this.heightMap != null) {
			this.heightMap.reset();
		}
	}

	@Override
	public String toString() {
		return "Map";
	}
}
