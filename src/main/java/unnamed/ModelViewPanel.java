/*
 * Displays one equipment item as a 3D model in a sliding panel with a title, and plays a timed
 * effect on request. init picks a pose by item type and starts loading model data. When the data
 * arrives, draw builds the model and passes the item set to BattleUtils.applyEffectsWith for the
 * player. It then renders either the model alone or, for legs, body and head, the player's figure.
 * After startAnimation, draw advances the effect and reports event 12 when it ends; subclasses
 * follow this through isModelReady, isAnimationDone and isAnimating.
 */
package unnamed;

import java.io.IOException;

public class ModelViewPanel extends ActionWidget {
	/**
	 * One row per pose, in the order offsetX, offsetY, rotateX, rotateY, rotateZ, scale, as
	 * applyPoseFor reads them.
	 */
	private static final float[][] poseTable = new float[][] { { 0.0f, -0.2f, 0.0f, 10.0f, 35.0f, 0.3f },
			{ 0.0f, 0.0f, 0.0f, 10.0f, 35.0f, 0.25f }, { 0.1f, 0.0f, 0.0f, 10.0f, -35.0f, 0.45f },
			{ 0.0f, 0.02f, 0.0f, 0.0f, 0.0f, 0.3f }, { -0.18f, -0.05f, -0.1f, 0.2f, 1.1f, 0.76f },
			{ -0.16f, 0.57f, 0.0f, 0.0f, 1.2f, 0.6f }, { -0.19f, 1.16f, 0.0f, 0.0f, 0.79f, 0.24f } };
	/**
	 * Milliseconds into the model's grow-in; it stops advancing once it reaches getRange().
	 */
	private int           animFrame;
	/**
	 * Milliseconds into the effect, clamped to effectDuration.
	 */
	private int           animTick;
	/**
	 * Pending model-data request. It is null when nothing is pending or the request failed, and
	 * isModelReady treats both as ready.
	 */
	private CourseData       modelLoader;
	private ItemSlot          nameLabel;
	protected ItemStack          item;
	public boolean        compact;
	public boolean        debugDraw;
	protected byte[][][]  modelData;
	private EquipItem        itemInfo;
	private int           variant;
	private float         offsetX;
	private float         offsetY;
	private float         rotateX;
	private float         rotateY;
	private float         rotateZ;
	private float         scale;
	private String        label = null;
	private Model3D            model = null;
	private Mesh3D[]          meshes = null;
	private Matrix        modelMatrix = new Matrix();
	private Matrix        viewMatrix = new Matrix();
	private boolean       animating = false;
	private Matrix        lightMatrix = new Matrix();
	/**
	 * The player's bankA item defs with the shown item swapped in, paired index by index with
	 * savedModelData.
	 */
	private EquipItem[]      savedItems = null;
	private byte[][][][]   savedModelData = (byte[][][][]) null;
	boolean       selected = false;
	/**
	 * The player whose figure is drawn for legs, body and head, and whose stats are changed and
	 * then recalculated.
	 */
	private Creature      textStyle = Player.instance;
	private Bitmap2       resources;
	FxEntry effect;
	private int           effectDuration;
	private Overlay        effectState;



	/**
	 * The effect named eff_002_008 must be registered, because its duration is read here.
	 */
	public ModelViewPanel(Bitmap2 bitmap) {
		resources = bitmap;
		renderer = new EquipFrame();
		renderer.applyBounds(this);
		drawEvenIfCovered = true;
		initLayout();
		setDuration(300);
		setBounds(6, 0, 6, 0);
		viewMatrix.translate(0.0f, -0.1f, 0.0f);
		viewMatrix.scale(1.0f, -1.0f, -1.0f);
		lightMatrix.translate(0.0f, 0.0f, -1.0f);
		lightMatrix.scale(0.3f, 0.3f, 0.3f);
		effect = FxRegistry.instance.findByName("eff_002_008");
		effectDuration = effect.duration;
		effectState = new Overlay();
		effectState.setMode(0);
		effectState.setAlpha(80);
	}

	/**
	 * Weapons pick rows 0 to 2 by subtype 1, 2 or other; shield, legs, body and head use rows 3 to
	 * 6; any other type uses row 0. The subtype is read from itemInfo, so itemInfo must already be
	 * this item, as init ensures.
	 */
	private void applyPoseFor(EquipItem equip) {
		int poseIndex;
		if (equip.type == EquipType.WEAPON) {
			if (itemInfo.subType == 1) {
				poseIndex = 0;
			} else if (itemInfo.subType == 2) {
				poseIndex = 1;
			} else {
				poseIndex = 2;
			}
		} else if (equip.type == EquipType.SHIELD) {
			poseIndex = 3;
		} else if (equip.type == EquipType.LEGS) {
			poseIndex = 4;
		} else if (equip.type == EquipType.BODY) {
			poseIndex = 5;
		} else if (equip.type == EquipType.HEAD) {
			poseIndex = 6;
		} else {
			poseIndex = 0;
		}
		offsetX = poseTable[poseIndex][0];
		offsetY = poseTable[poseIndex][1];
		rotateX = poseTable[poseIndex][2];
		rotateY = poseTable[poseIndex][3];
		rotateZ = poseTable[poseIndex][4];
		scale = poseTable[poseIndex][5];
	}

	/**
	 * loadCatalog returns the model at index 0 and its meshes at index 1. On any exception, a
	 * choice window shows message 404 with the item name, and model keeps its previous value.
	 */
	private void loadModel(byte[][][] data) {
		try {
			Object[] parts = ItemSet.loadCatalog(itemInfo, data, variant);
			model = (Model3D)parts[0];
			meshes = (Mesh3D[])parts[1];
			model.setMeshes(meshes);
		} catch (Exception e) {
			ChoiceWindow.showChoice(0, MessageLog.getMessage(404) + itemInfo.name, (KeyListener)Screen2.getInstance());
		}
	}

	/**
	 * Builds the item set from bankA, replacing the first entry of the same type with equip and
	 * the current modelData, or appending it if none match; other entries carry null data. For
	 * example, three bank items with no head piece plus a head equip give four entries, with equip
	 * last. Each bankA def must be an EquipItem or the cast fails.
	 */
	private void saveItemModel(EquipItem equip) {
		ItemStack[] stacks = PlayerData.instance.bankA.toArray();
		savedItems = new EquipItem[stacks.length];
		savedModelData = new byte[stacks.length][][][];
		for (int i = 0; i < stacks.length; i++) {
			savedItems[i] = (EquipItem)stacks[i].def;
			savedModelData[i] = (byte[][][]) null;
		}
		boolean replaced = false;
		for (int i = 0; i < savedItems.length; i++) {
			if (savedItems[i].type == equip.type) {
				savedItems[i] = equip;
				savedModelData[i] = modelData;
				replaced = true;
				break;
			}
		}
		if (!replaced) {
			EquipItem[] items = new EquipItem[savedItems.length + 1];
			byte[][][][] data = new byte[items.length][][][];
			System.arraycopy(savedItems, 0, items, 0, savedItems.length);
			System.arraycopy(savedModelData, 0, data, 0, savedModelData.length);
			items[items.length - 1] = equip;
			data[data.length - 1] = modelData;
			savedItems = items;
			savedModelData = data;
		}
		BattleUtils.applyEffectsWith(textStyle, savedItems, savedModelData, 0, null);
	}

	/**
	 * Only weapon, shield, legs, body and head items get a model. With forceReload a load request
	 * starts and draw finishes it. An IOException logs message 403 and leaves modelLoader null, so
	 * isModelReady reports true with no model. itemInfo is set before applyPoseFor, which reads
	 * it.
	 */
	public void init(EquipItem equip, int variant, String label, boolean forceReload, ItemStack item) {
		this.item = item;
		itemInfo = equip;
		this.label = label;
		this.variant = variant;
		model = null;
		meshes = null;
		modelLoader = null;
		if (equip.type == EquipType.WEAPON || equip.type == EquipType.SHIELD || equip.type == EquipType.LEGS || equip.type == EquipType.BODY || equip.type == EquipType.HEAD) {
			if (forceReload) {
				try {
					TuusinManager.instance.reset();
					modelLoader = ServerProtocol.loadChunk(equip);
				} catch (IOException e) {
					e.printStackTrace();
					GameLoop.log(MessageLog.getMessage(403));
				}
			} else {
				loadModel((byte[][][]) null);
			}
		}
		applyPoseFor(equip);
		animTick = 0;
		animFrame = 0;
		if (!compact)
			effectState.setScale(1.8f);
		nameLabel = null;
		// A name label is built only when a stack is given and no label is; otherwise draw uses
		// the title bar.
		if (this.item != null && label == null) {
			nameLabel = new ItemSlot(this.item, TextUtil.scaleX(120), TextUtil.scaleX(12));
			nameLabel.active3 = false;
			nameLabel.showPrimary = false;
			nameLabel.showCount = false;
		}
	}

	@Override
	public void show() {
		animating = false;
		animTick = 0;
		animFrame = 0;
		super.show();
	}

	/**
	 * Laid out hidden: the view has no item until init, and its owner opens it then.
	 */
	@Override
	protected void initLayout() {
	}

	/**
	 * Opens the view set by init; the owner takes its open event (11) as the start of the effect.
	 */
	@Override
	public void reset() {
		show();
	}

	@Override
	protected void draw(Graphics g) {
		// Loaded data is adopted once: clearing modelLoader makes isModelReady true and stops this
		// block from running again.
		if (modelLoader != null && modelLoader.cells != null) {
			modelData = modelLoader.cells;
			loadModel(modelData);
			modelLoader = null;
			saveItemModel(itemInfo);
		}
		int alpha = this.applyFade(255);
		setAlpha(alpha);
		renderer.paint(this, g);
		GlRenderer gl = (GlRenderer)g;
		gl.setMatrix(viewMatrix);
		// Legs, body and head switch to the player's figure only after loading; until then, and
		// for every other type, the item model is drawn alone.
		if ((itemInfo.type != EquipType.LEGS && itemInfo.type != EquipType.BODY && itemInfo.type != EquipType.HEAD) || !isModelReady()) {
			if (model != null) {
				float fadeAlpha;
				if (animFrame < getRange()) {
					// The angle runs from 0 to 90 over getRange(); for example, animFrame 150
					// of 300 gives 45.
					fadeAlpha = (int)(255.0f * MathUtil.sinLookup(animFrame * 90 / getRange()));
					animFrame += GameLoop.frameMs;
				} else {
					fadeAlpha = alpha;
				}
				float normalized = fadeAlpha / 255.0f;
				// Transform order: translate, grow, rotate about X, then Z, then Y, apply the pose
				// offset, then scale by 0.0101 times the pose scale.
				modelMatrix.setIdentity();
				modelMatrix.translate(0.0f, 0.0f, -1.0f);
				modelMatrix.scale(normalized, normalized, normalized);
				modelMatrix.rotate(1.0f, 0.0f, 0.0f, rotateX);
				modelMatrix.rotate(0.0f, 0.0f, 1.0f, rotateZ);
				modelMatrix.rotate(0.0f, 1.0f, 0.0f, rotateY);
				modelMatrix.translate(offsetX, offsetY, 0.0f);
				modelMatrix.scale(0.0101f * scale, 0.0101f * scale, 0.0101f * scale);
				if (!compact) {
					gl.setOverlay(effectState);
				}
				gl.drawModel(model, modelMatrix);
				gl.endFrame();
				gl.setOverlay(null);
			}
		} else {
			BurstRenderer.drawModelViewWithHook(textStyle, textStyle.resolveName("idel Normal"),
					Theme.panelX, baseY + TextUtil.scaleX(20), TextUtil.scaleX(256), TextUtil.scaleX(110), scale,
					rotateZ, offsetX, offsetY, rotateX, rotateY, g, effectState);
		}
		if (animating) {
			// The overlay shrinks linearly from 1.8 to 0; for example, effectDuration 600 and
			// animTick 300 give a scale of 0.9. Event 12 is sent once, on the frame after animTick
			// reaches effectDuration.
			if (animTick >= effectDuration) {
				animating = false;
				if (!compact)
					effectState.setScale(0.0f);
				notifyListeners(12, 0);
			} else {
				animTick += GameLoop.frameMs;
				if (animTick > effectDuration)
					animTick = effectDuration;
				if (!compact)
					effectState.setScale(1.8f - 1.8f * animTick / effectDuration);
			}
		}
		if (animating && effect != null) {
			FxRegistry.instance.renderAt(effect, gl, lightMatrix, 100.0f, animTick * GameLoop.frameMs / 100);
			gl.endFrame();
		}
		int x = Theme.panelX + TextUtil.scaleX(4);
		int y = baseY + TextUtil.scaleX(4);
		int w = Theme.panelWidth - TextUtil.scaleX(8);
		int slideW = Screen2.getWidth() - x;
		// Slides the title by slideW minus applyFade(slideW), which is 0 once the fade is
		// complete.
		x += slideW - this.applyFade(slideW);
		if (nameLabel != null) {
			TextUtil.drawScaledImage(g, resources, x, y, TextUtil.scaleX(24), TextUtil.scaleX(11), 0, 0, 24, 11, 24, 11);
			int lineY = TextUtil.scaleX(11) + y;
			g.setColor(Theme.getLightOliveWithAlpha(alpha));
			g.drawLine(x, lineY, x + w, lineY);
			g.setColor(Theme.getOliveWithAlpha(alpha));
			lineY += TextUtil.scaleX(2);
			g.drawLine(x, lineY, x + w, lineY);
			// Centres the name horizontally and places it just above the first divider line.
			nameLabel.posX = x + (w - nameLabel.getWidth()) / 2;
			nameLabel.posY = lineY - TextUtil.scaleX(2) - nameLabel.getHeight();
			nameLabel.setAlpha(alpha);
			nameLabel.render(g);
		} else {
			BurstRenderer.drawTitleBar(label != null ? label : itemInfo.name, x, y, w, resources, g, alpha);
		}
		if (debugDraw) {
			g.setColor(Graphics.argb(255, 0, 0, 95));
			g.fillRect(0, 0, Screen2.getWidth(), Screen2.getHeight());
		}
	}

	/**
	 * Ready when no load is pending, including after a failed request.
	 */
	protected boolean isModelReady() {
		return modelLoader == null;
	}

	public void startAnimation() {
		animating = true;
		animTick = 0;
	}

	/**
	 * Releases each mesh and then the model, then recomputes the player's stats, which
	 * saveItemModel changed.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (model != null) {
			for (int i = 0; i < meshes.length; i++)
				meshes[i].release();
			model.release();
		}
		BattleUtils.recalcStats(textStyle);
		GameLoop.runGc();
	}

	public boolean isAnimationDone() {
		// With a positive effectDuration this is false after init or show, since both reset
		// animTick to 0, until an effect started by startAnimation has run its full duration.
		return !animating && animTick >= effectDuration;
	}

	public boolean isAnimating() {
		return animating;
	}
}
