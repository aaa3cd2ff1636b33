/*
 * Runs a session scene: on enter it sets up the town map, camera, music and step list; it loads
 * account units on a background thread and moves unit skin data along each time exit runs.
 * startLoader fills units through LoadTask2, and joinLoader waits for that thread. collectUnits
 * applies skins and queues units in equipment, which exit then moves into the step list at index
 * 0. exit also picks one unit with timestamps but no tileData as currentUnit; saveState writes
 * that unit's item grid and loadState consumes it. loadFile starts a server session and, on
 * success, tears down units, equipment and steps.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class GameSession extends SceneBase {
	/**
	 * When set, collectUnits clears the saved tutorialSeen flag.
	 */
	public boolean reset;
	Camera player;
	Player[] units;
	MapLayer config;
	TuusinProtocol scheduler;
	DataLoadTask helper;
	/**
	 * Unit whose item grid is being exchanged; exit picks it and loadState clears it.
	 */
	Player currentUnit;
	private Thread loader;
	Vector equipment;
	/**
	 * Entries the scheduler sends from exit; enter replaces this with a vector holding one
	 * PacketDelegate.
	 */
	Vector pending;
	/**
	 * Passed with every placeUnit submission.
	 */
	public int saveVersion;

	public GameSession() {
		this.equipment = new Vector();
		this.pending = new Vector();
		this.saveVersion = 0;
	}

	/**
	 * Submits the creature's look to the server for slot index. A result of 0 means accepted; any
	 * other value is returned unchanged. On success the creature takes the current player's combo,
	 * energy, MP and HP values and is stored in units[index], so it must be a Player and units
	 * must be non-null. Its stats are then recalculated. On failure comboCount is set to zero,
	 * which makes applyUnitChange skip sending.
	 */
	public int placeUnit(int index, Creature creature) {
		String label = creature.label;
		// The look is what the character editor set: its pose, face, body and colour.
		int kind = creature.pose;
		int slot = creature.body;
		int result = ServerProtocol.submitEntry(index, label, kind, creature.face,
				creature.variant, slot, creature.color, this.saveVersion);
		if (result == 0) {
			creature.pathStart = index;
			creature.comboCount = Player.instance.comboCount;
			creature.maxMp = Player.instance.maxMp;
			creature.maxHp = Player.instance.maxHp;
			creature.setEnergy(Player.instance.getEnergy());
			creature.mp = Player.instance.mp;
			this.units[index] = (Player) creature;
			BattleUtils.recalcStatsWith(creature, true);
		} else {
			creature.comboCount = 0;
		}

		return result;
	}

	/**
	 * Returns 2 for account 0 without contacting the server, 3 if anything throws, and otherwise
	 * the result of startSession. On 0, the scene's units, equipment and steps are torn down, so
	 * the scene's step list is no longer usable afterwards.
	 */
	public int loadFile(int accountId, String name) {
		int result;
		if (accountId == 0) {
			result = 2;
			return result;
		} else {
			try {
				result = ServerProtocol.startSession(accountId, name);
				if (result == 0) {
					// The player is the character logged in, and goes by its name.
					for (int i = 0; this.units != null && i < this.units.length; ++i) {
						if (this.units[i] != null && this.units[i].comboCount == accountId) {
							Player.instance.setLabel(this.units[i].label);
						}
					}
					this.units = null;
					this.equipment = null;
					this.steps.dispose();
					new ResourceManager();
				}

				return result;
			} catch (Exception e) {
				GameLoop.logError(GameLoop.describeThrowable(e));
				result = 3;
				return result;
			}
		}
	}

	public String translate(String text) {
		return Translator.instance.translate(text);
	}

	/**
	 * Chooses a message from the save data's frame and error codes. Both codes at 0 shows nothing.
	 * A -2 in either code takes precedence over every other case. frameCode 1 has its own text,
	 * and frameCode 0 with an error uses one message. Any other frameCode uses a generic message,
	 * with ':' and the code appended when flagTwo is set. For example, frameCode 7 and errorCode 0
	 * with flagTwo set gives message 4 followed by ':7'.
	 */
	void showError() {
		int frameCode = SaveData2.instance.frameCount;
		int errorCode = SaveData2.instance.errorCode;
		// The save error takes precedence over the load error as the logged cause.
		Object cause = SaveData2.instance.saveError != null
				? SaveData2.instance.saveError
				: SaveData2.instance.loadError;
		String message = null;
		if (frameCode == 0 && errorCode == 0) {
			message = null;
		} else if (frameCode == -2 || errorCode == -2) {
			message = MessageLog.getMessage(294);
		} else if (frameCode == 1) {
			message = MessageLog.getMessage(295);
		} else if (frameCode == 0) {
			if (errorCode != 0) {
				message = MessageLog.getMessage(5);
			} else {
				message = MessageLog.getMessage(5);
			}
		} else {
			message = MessageLog.getMessage(4) + (Flags.flagTwo ? ":" + frameCode : "");
		}

		if (message != null) {
			if (cause != null) {
				GameLoop.logText(message, (Throwable) cause);
			} else {
				GameLoop.logText(message);
			}

			// Only frameCode 1 offers to send a report; because && short-circuits, the question is
			// not asked for other codes.
			if (frameCode == 1 && ErrorReporter
					.ask(MessageLog.getMessage(296))) {
				ErrorReporter.report(ServerProtocol.userAgent);
			}

			ErrorReporter.flush();
		}

	}

	@Override
	public void enter(GameLoop loop) {
		try {
			ServerProtocol.currentUrl = ServerProtocol.fallbackUrls[0];
			PartsManager.verbose = true;
			ServerProtocol.resetState(Player.instance);
			ResourceLoader resources = ArcLoader.instance.loadWith(SaveData2.instance.delayFrames,
					SaveData2.instance.buffer, 0, "twn_001");
			SaveData2.instance.statusText = "twn_001";
			// The camera looks at a creature of its own, which the character screens move.
			this.player = new Camera(new Creature());
			RenderStep renderStep = new RenderStep();
			String fieldPath = MapFieldTable.fieldPath("twn_001");
			SceneConfig.instance.load(resources, fieldPath + "config.txt");
			this.config = new MapLayer(resources, "twn_001", -1);
			// The stage height map comes from the map layer; getStage returns it.
			this.map = this.config.heightMap;
			GameScene scene = new GameScene(loop, this);
			BgmPlayer bgm = new BgmPlayer(resources, "bgm/" + "bgm_title");
			this.steps = new StepManager();
			this.steps.addStep(this.player);
			this.steps.addStep(this.config);
			this.steps.addStep(renderStep);
			this.steps.addStep(new TimedStep());
			this.steps.addStep(bgm);
			this.steps.addStep(new SoundManager());
			this.steps.addStep(scene);
			this.scheduler = new TuusinProtocol();
			// pending is replaced here, so anything added to it before enter is dropped.
			this.pending = new Vector();
			this.pending.addElement(new PacketDelegate(16, this));
			this.helper = new DataLoadTask();
			this.steps.addStep(this.helper);
			if (Flags.flagTwo) {
				this.steps.addStep(new FpsOverlay());
			}

			GameLoop.instance.showLoadingScreen();
			this.showError();
			bgm.playSubTrack();
			Camera.instance.init();
			loop.resetStats = true;
		} catch (Exception e) {
			GameLoop.logException(e);
		}

	}

	/**
	 * Writes chunk 6 for currentUnit, which must be set. The chunk holds the combined length of
	 * both grid rows as a single byte, then a kind byte and an item id for each item.
	 */
	public void saveState(DataOutput output) throws IOException {
		Player unit = this.currentUnit;
		PacketUtil.writeChunkId(output, 6);
		output.writeByte(unit.cellGrid[0].length + unit.cellGrid[1].length);

		for (int row = 0; row < 2; ++row) {
			EquipItem[] items = unit.cellGrid[row];

			for (int i = 0; i < items.length; ++i) {
				output.writeByte(unit.kind);
				output.writeInt(items[i].id);
			}
		}

		PacketUtil.writeEndMarker(output);
	}

	/**
	 * Sends the creature's slot and combo only when comboCount is nonzero. Returns true when
	 * nothing was sent or the send completed, and false if it threw.
	 */
	public boolean applyUnitChange(Creature creature) {
		boolean applied = false;

		try {
			if (creature.comboCount != 0) {
				ServerProtocol.sendValue(creature.pathStart, creature.comboCount);
			}

			applied = true;
		} catch (Exception e) {
			;
		}

		return applied;
	}

	/**
	 * Reads chunk 6: a skipped signed byte, a short count, then for each entry an item id, a
	 * skipped byte and a tile set. Each tile set goes to the index of its item in row 0 and onto
	 * the matching stack of row 1; ids found in neither are read and dropped. The stat vector
	 * computed from these becomes the unit's timestamps and tileData. The grid and currentUnit are
	 * then cleared, so exit can hand this unit to the helper and pick the next one.
	 */
	public boolean loadState(DataInput input) throws IOException {
		Player unit = this.currentUnit;
		ItemSlots slots = new ItemSlots(unit.cellGrid[1]);
		EquipItem[] items = unit.cellGrid[0];
		// Entries for items that receive no tile set stay null.
		byte[][][][] tileSets = new byte[items.length][][][];
		Object[] result = null;
		PacketUtil.expectChunkId(input, 6);
		PacketUtil.readSignedByte(input);
		short count = input.readShort();

		for (int i = 0; i < count; ++i) {
			int itemId = input.readInt();
			input.readUnsignedByte();
			byte[][][] tiles = ServerProtocol.readTileSet(input);
			int index = ItemUtil2.indexOfItemId(items, itemId);
			if (index >= 0) {
				tileSets[index] = tiles;
			}

			ItemStack stack = slots.findByItemId(itemId);
			if (stack != null) {
				stack.setMapData(tiles);
			}
		}

		PacketUtil.checkEndMarker(input);
		result = (Object[]) BattleUtils
				.computeStatVector(unit, items, tileSets, slots);
		unit.timestamps = (long[]) ((long[]) result[0]);
		unit.tileData = (byte[][][]) ((byte[][][]) result[1]);
		unit.cellGrid = (EquipItem[][]) null;
		this.currentUnit = null;
		return true;
	}

	/**
	 * With skip true, returns units untouched. Otherwise each present unit gets its pending skin
	 * applied from timestamps and tileData, or plain effects with no equipment when it has none.
	 * It is then set to the Equipment state and queued in equipment for exit to add as a step;
	 * units must be non-null here.
	 */
	public Creature[] collectUnits(boolean skip) {
		if (!skip) {
			String message;
			if (SaveData2.instance.scrolling) {
				message = MessageLog.getMessage(298) + SaveData2.instance.label;
				GameLoop.logMessage(message, true);
			}

			if (this.reset) {
				SaveData2.instance.tutorialSeen = false;
			}

			for (int i = 0; i < this.units.length; ++i) {
				Creature unit = this.units[i];
				if (unit != null) {
					if (unit.timestamps != null) {
						PartsManager.instance.applySkinWithBytes(unit,
								unit.timestamps, unit.tileData);
						unit.timestamps = null;
						unit.tileData = (byte[][][]) null;
					} else {
						BattleUtils.applyEffects(unit, new EquipItem[0], 0, null);
					}

					unit.trySelect("Equipment");
					this.equipment.addElement(unit);
				}
			}
		}

		return this.units;
	}

	/**
	 * Starts at most one loader thread; joinLoader clears the field so another can be started.
	 */
	public void startLoader() {
		if (this.loader == null) {
			this.loader = new Thread(new LoadTask2(this, this));
			this.loader.start();
		}

	}

	public void removeUnit(Creature creature) {
		BattleUtils.recalcStats(creature);
	}

	@Override
	public void exit(GameLoop loop) {
		// Moves queued creatures to the front of the step list and runs every step once, resetting
		// input before and re-enabling it after. Once units exist, it also polls the scheduler and
		// advances skin uploads.
		int i;
		if (this.equipment != null) {
			// Inserting each creature at index 0 puts later queued creatures ahead of earlier
			// ones.
			while (!this.equipment.isEmpty()) {
				Creature queued = (Creature) this.equipment.elementAt(0);
				this.steps.insertStep(0, queued);
				this.equipment.removeElementAt(0);
			}
		}

		loop.inputState.reset();
		this.steps.update(loop);
		loop.inputState.setActive(true);
		if (this.units != null) {
			if (this.scheduler.hasResponse()) {
				try {
					this.scheduler.checkResult();
				} catch (Exception e) {
					GameLoop.logException(e);
					// A failed result check ends this call before any unit is advanced.
					return;
				}
			}

			// Units with pending skin data are either picked for upload or handed to the loader.
			for (i = 0; i < this.units.length; ++i) {
				Player unit = this.units[i];
				if (unit != null && unit.timestamps != null) {
					// Only one unit at a time is picked for the save and load exchange. Units that
					// already have tileData go to the helper only when it is idle, and their data
					// is moved off the unit so each unit is started once.
					if (unit.tileData == null && this.currentUnit == null) {
						this.currentUnit = unit;
					} else if (unit.tileData != null && this.helper.isDone()) {
						this.helper.delay = 0;
						unit.skillIds = unit.timestamps;
						this.helper.start(unit);
						unit.tileData = (byte[][][]) null;
						unit.timestamps = null;
					}
				}
			}

			// Entries are sent only while a unit waits for its exchange.
			if (this.scheduler.isReady() && this.currentUnit != null) {
				this.scheduler.sendEntries(ServerProtocol.currentUrl,
						0, this.pending, true);
			}
		}

	}

	/**
	 * Waits for the loader thread if one was started. Any exception from join is ignored, and the
	 * field is cleared so startLoader can run again.
	 */
	public void joinLoader() {
		try {
			this.loader.join();
		} catch (Exception e) {
			;
		}

		this.loader = null;
	}

	/**
	 * Creates a player with the default parts in the Guts Pose state and queues it for exit to add
	 * as a step.
	 */
	public Creature createGutsPose() {
		Player pose = new Player();
		PartsManager.instance.applySkin(pose,
				PartsManager.instance.getDefaultParts());
		pose.trySelect("Guts Pose");
		pose.setState(1);
		this.equipment.addElement(pose);
		return pose;
	}

	@Override
	public void release() {
		// Disposes every step, which also nulls the manager's step array.
		PartsManager.verbose = false;
		this.steps.dispose();
	}

	public Camera getPlayer() {
		return this.player;
	}

	public HeightSampler getStage() {
		return this.map;
	}

	/**
	 * Disposes each unit and removes it from the step list before dropping the array.
	 */
	public void clearUnits() {
		if (this.units != null) {
			for (int i = 0; i < this.units.length; ++i) {
				Player unit = this.units[i];
				if (unit != null) {
					this.steps.disposeStep(unit);
				}
			}

			this.units = null;
		}
	}

	public boolean hasUnits() {
		return this.units != null;
	}
}
