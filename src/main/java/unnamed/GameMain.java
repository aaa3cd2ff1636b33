/*
 * Runs the game's startup and hands services to the GameLoop base class. initScene loads resources
 * in named stages, then builds the shared singletons and queues the first GameSession. Ten
 * quick-action slots (actionIds, actionValues, actionTexts) are saved in scratchpad 3, and UI
 * settings are saved in scratchpad 1. onRewardTick fires a slot only while a rate limit built on
 * actionTimes and lastActionTick allows it. Other methods simulate a battle action from its
 * scripts and seed, correct unit heights against the terrain, and pass logs, dialogs and settings
 * on to the subsystems.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameMain extends GameLoop {
	/**
	 * Used for the message file in initScene and for every loadBitmap call; it is not replaced
	 * when initScene rebuilds FileSource.current.
	 */
	public static FileSource localSource = DefaultFileSource.instance;
	/**
	 * Scratch vectors shared by every slideWithCollision call; each call overwrites them, so they
	 * carry nothing from one call to the next.
	 */
	private static Vec3 tempStart = new Vec3();
	private static Vec3 tempEnd = new Vec3();
	final boolean enabled = true;
	/**
	 * The last ten tick stamps at which onRewardTick accepted a slot with text, newest at index 0;
	 * the constructor fills it with zeros.
	 */
	public int[] actionTimes;
	/**
	 * The CurrentView version seen at the last fired action; a different version makes
	 * onRewardTick reset the view.
	 */
	public int savedState;
	/**
	 * Tick at which the rate limit last tripped; for the next 60000 ticks, onRewardTick shows a
	 * message instead of running a slot.
	 */
	public int lastActionTick;
	
	// Tries the cache first, then each extra URL in turn; only the last failure is rethrown.
	private byte[] loadWithFallback(String filename, int flags) throws IOException {
		// A non-null chunk from the logger is returned as is, and no URL is tried; if it is null
		// and extraUrls is empty, null comes back.
		byte[] result = getLogger().loadChunk(filename, flags);
		if(result == null) {
			for(int i = 0; i < Session.extraUrls.length; i++) {
				try {
					// Each attempt puts the extra URL first and the default source second in one
					// composite source.
					return StreamUtil.readBytes(new CompositeFileSource(new FileSource[] {
							new UrlFileSource(Session.extraUrls[i], Session.gummaKey),
							DefaultFileSource.instance
					}), filename);
				} catch (Exception e) {
					// True only for the last index. With three URLs, failures at 0 and 1 move on,
					// and a failure at 2 is rethrown.
					if(i > Session.extraUrls.length - 2) {
						throw e;
					}
					continue;
				}
			}
		}
		return result;
	}
	
	@Override
	public void initSession() {
		Session.loadConfig();
		ConfigStore.instance.ready = true;
		nextScene = new GameSession();
	}
	
	@Override
	public void resetScene() {
		// Queues a new GameSession without reloading any config.
		nextScene = new GameSession();
	}
	
	@Override
	public void saveSafely() {
		try {
			saveActions();
		} catch(Exception e) {
			logDebug(Messages.getMessage(378));
		}
	}
	
	/**
	 * Record layout: version byte 2, count byte, then a short id, an int value and a string for
	 * each slot. loadActions reads the same scratchpad (3, 0, 400) and rejects any other version
	 * byte.
	 */
	public void saveActions() throws IOException {
		DataOutputStream output = ScratchpadStore.openScratchpadOutput(3, 0, 400);
		try {
			
			output.writeByte(2);
			// writeByte keeps only the low 8 bits and loadActions reads them back unsigned, so
			// counts from 0 to 255 survive the round trip.
			output.writeByte(actionCount);
			for(int i = 0; i < actionCount; i++) {
				output.writeShort(actionIds[i]);
				output.writeInt(actionValues[i]);
				DataUtil.writeString(output, actionTexts[i]);
			}
			
		} finally {
			// Closed in finally, so the scratchpad is released even when a write throws.
			output.close();
		}
	}
	
	public void loadActions() throws IOException {
		// Defaults are written before reading, so they stay in place when the stored version byte
		// is wrong or a slot is beyond the stored count. Slots 0..9 get ids -1, 1..7, 10, 8.
		actionIds[0] = -1;
		actionIds[1] = 1;
		actionIds[2] = 2;
		actionIds[3] = 3;
		actionIds[4] = 4;
		actionIds[5] = 5;
		actionIds[6] = 6;
		actionIds[7] = 7;
		actionIds[8] = 10;
		actionIds[9] = 8;
		// Assumes actionTexts has at least ten entries; the text of every slot starts empty.
		for(int i = 0; i < 10; i++) {
			actionTexts[i] = "";
		}
		DataInputStream input = ScratchpadStore.openScratchpadInput(3, 0, 400);
		try {
			// Any version other than 2 leaves the defaults in place; the finally block still
			// closes the stream.
			if(input.readByte() != 2) {
				return;
			}
			
			actionCount = input.readUnsignedByte();
			for(int i = 0; i < actionCount; i++) {
				// readShort sign-extends, so ids written as 16 bits come back as -32768..32767.
				actionIds[i] = input.readShort();
				actionValues[i] = input.readInt();
				actionTexts[i] = DataUtil.readString(input);
			}
		} finally {
			input.close();
		}
	}
	
	public GameMain() {
		// Ten stamps, matching the window that onRewardTick checks.
		actionTimes = new int[10];
	}

	/**
	 * During a battle the cursor frame is returned, otherwise the configured scale; onRewardTick
	 * passes it as the level when it sends a value or text.
	 */
	public int getStatusLevel() {
		if(isBusy()) {
			return CursorView.instance.currentCursorFrame();
		}
		return ConfigStore.instance.scale;
	}
	
	public void loadConfig() {
		try {
			// Reads the UI settings from scratchpad 1; saveConfig writes the same slot.
			DataInputStream input = ScratchpadStore.openScratchpadInput(1, 0);
			try {
				UiSettings.instance.load(input);
			} finally {
				StreamUtil.closeQuietly(input);
			}
		} catch(Exception e) {
			// Errors are logged and not rethrown, so startup and applyGraphicSetting go on.
			GameLoop.logError("config_load_failer", e);
		}
	}
	
	@Override
	public int lookupValue(int actorId, int arg, int param) {
		return PlayerStatus.instance.expForLevel(actorId, arg, param);
	}

	@Override
	public int resolveAction(Waza action, Creature target) {
		return BattleUtils.scaledByPercent(action, target);
	}

	@Override
	public void postText(int type, String text) {
		ChatManager.instance.send(text, type);
	}

	@Override
	public void applyEffect(Slot slot, int effectId) {
		Game2.instance.apply(slot, effectId);
	}

	@Override
	public void updateUnit(Creature unit) {
		FieldScene.instance.updateHitState(unit);
	}

	@Override
	public void setUnitFlag(Creature unit, boolean flag) {
		BattleUtils.recalcStatsWith(unit, flag);
	}

	/**
	 * Three passes. First, clear each target's result arrays and run animData2 once for the owner.
	 * Second, for each target, run animData repeatCount times and decide hit or miss; record the
	 * charge; on a hit, run animData4 and roll attribute statuses. Third, flag any target whose
	 * type-1 damage reaches its HP. Any exception is logged with message 31, and the arrays keep
	 * whatever was filled before it.
	 */
	@Override
	@SuppressWarnings("unused")
	public void simulateBattle(BattleAction2 context) {
		try {
			Waza waza = context.getWaza();
			ScriptHandler state = ScriptHandler.instance;
			// Taken once, so the first two passes cover exactly the targets present when the call
			// starts.
			int targetCount = context.targets.length;
			// Seeding happens before any effect runs, so every random draw in this call follows
			// from context.phase, the seed the action was started with.
			ArrayUtil.random.setSeed(context.phase);
			for(int i = 0; i < targetCount; i++) {
				// Per-target result arrays are cleared before the animData2 script runs, so entries it adds
				// are kept.
				context.targetDataA[i] = new int[0];
				context.targetDataB[i] = new int[0];
				context.targetDataC[i] = new int[0];
				context.targetCharge[i] = 0;
			}
			// Puts the shared script state at slot 0 before any script of this action runs.
			state.resetToSlot0();
			if(waza.animData2 != null) {
				BattleUtils.runScriptBytes(state, waza.animData2, context.owner, context);
			}
			for(int i = 0; i < targetCount; i++) {
				Creature target = context.targets[i];
				boolean isHit = false;
				// Without an animData script, isHit stays false. The target then gets status 2 and no
				// main effect.
				if(waza.animData != null) {
					// stage and targetIndex are cleared before and, through finally, after each
					// target's runs, so no target inherits another target's script position.
					state.stage = null;
					state.targetIndex = 0;
					try {
						for(int j = 0; j < context.repeatCount; j++) {
							state.initEnemyAt(context.repeatCount);
							BattleUtils.runScriptBytes(state, waza.animData, target, context);
						}
						int count1 = 0;
						int count2 = 0;
						// Counts type-5 entries in this target's results.
						for(int j = 0; j < context.targetDataA[i].length; j++) {
							if(context.targetDataA[i][j] == 5) {
								count1++;
							}
							if(context.targetDataA[i][j] == 1) {
								count2++;
							}
						}
						// A miss needs at least one type-5 entry for each repeat: with repeatCount
						// 3, three entries give a miss and two give a hit. If repeatCount is 0,
						// the scripts never run and the target counts as a hit.
						if(count1 >= context.repeatCount && context.repeatCount != 0) {
							isHit = false;
						} else {
							isHit = true;
						}
					} finally {
						state.stage = null;
						state.targetIndex = 0;
					}
				}
				// pendingValue is whatever the scripts left in the shared state. The byte cast
				// keeps the low 8 bits, so 300 is stored as 44.
				if(state.pendingValue >= 0) {
					context.targetCharge[i] = (byte)state.pendingValue;
				} else {
					// A negative pendingValue is stored as 8.
					context.targetCharge[i] = 8;
				}
				int resistResult = isHit ? 0 : 2;
				context.setTargetValue(i, resistResult);
				if(isHit) {
					if(waza.animData4 != null) {
						BattleUtils.runScriptBytes(state, waza.animData4, target, context);
					}
					// Status rolls happen only for attack categories that carry attribute flag 0,
					// and only after a hit.
					if(Waza.isAttack(waza.category) && waza.hasAttrFlag0()) {
						for(int j = 0; j < ConfigHolder.attrCount; j++) {
							// The chance in percent is caster attack plus row 3 of extraStat minus
							// target resist. Example: 30 + 5 - 10 = 25 gives a 25% roll. Since
							// nextInt(100) is 0..99, 100 or more always triggers.
							int value = context.owner.slotBonus[j] + state.extraStat[3][j] - target.slotLevels[j];
							// A random number is drawn whenever value is positive, even when the
							// attribute has no status, so the seeded sequence depends only on the
							// values.
							if(value > 0 && ArrayUtil.random.nextInt(100) < value) {
								// Attributes 0..3 and 5..8 map to status ids; attribute 4 and any
								// attribute above 8 leave -1, so nothing is added for them.
								int statusId = -1;
								if(j == 3) {
									statusId = 103;
								} else if(j == 6) {
									statusId = 105;
								} else if(j == 2) {
									statusId = 102;
								} else if(j == 8) {
									statusId = 108;
								} else if(j == 1) {
									statusId = 101;
								} else if(j == 5) {
									statusId = 110;
								} else if(j == 0) {
									statusId = 100;
								} else if(j == 7) {
									statusId = 106;
								}
								if(statusId >= 0) {
									context.addTarget(target, statusId, 1);
								}
							}
						}
					}
				}
			}
			// Adds up the targetDataB values whose targetDataA entry is 1. Example: A = [1, 5, 1]
			// and B = [40, 0, 25] give 65, which flags a target with 60 HP. A target with 0 HP is
			// flagged even with no damage.
			for(int i = 0; i < context.targets.length; i++) {
				int totalDamage = 0;
				for(int j = 0; j < context.targetDataA[i].length; j++) {
					int effectType = context.targetDataA[i][j];
					int effectValue = context.targetDataB[i][j];
					if(effectType == 1) {
						totalDamage += effectValue;
					}
				}
				if(totalDamage >= context.targets[i].getHp()) {
					context.setTargetFlag(i, true);
				}
			}
		} catch(Exception e) {
			GameLoop.logError(Messages.getMessage(31), e);
		}
	}

	@Override
	public void applyTurn(BattleAction2 context, int turn) {
		SkillEffects.applyAllEffects(context, turn);
	}

	public void applyGraphicSetting(StatusFile settings) {
		// A "graphic" value of "2" selects preset 0 and "1" selects preset 1; anything else,
		// including the default "0", selects 2.
		String value = settings.getString("graphic", "0");
		int quality = 2;
		if(value.equals("2")) {
			quality = 0;
		} else if(value.equals("1")) {
			quality = 1;
		}
		UiSettings.instance.applyPreset(quality);
		// The preset is pushed to the subsystems first; loadConfig then reads the stored settings
		// from scratchpad 1 on top of it.
		updateSettings();
		loadConfig();
	}

	public void checkRegistration(StatusFile settings, String name) {
		try {
			RequestQueue queue = RequestQueue.getInstance();
			// When the platform reports an update, request type 2 is posted and message 380 is
			// shown; any exception becomes an error toast with message 381 and does not propagate.
			if(platform().hasUpdate()) {
				queue.post(2, null);
				Toaster.show(Messages.getMessage(380));
			}
		} catch(Exception e) {			
			Toaster.showError(Messages.getMessage(381), e);
		}
	}
	
	@Override
	public void logMessage(String message, int level) {
		// Messages are dropped silently until FocusManager exists.
		if(FocusManager.instance != null) {
			FocusManager.instance.send(message, level);
		}
	}
	
	@Override
	public void logEntry(String message, int priority, String tag, int level) {
		// This method has no null check, unlike logMessage, so FocusManager.instance must already
		// be set; initScene sets it at stage "b".
		FocusManager.instance.sendTagged(message, priority, tag, level);
	}

	@Override
	public void applyItemBuffs(GlRenderer gl, Matrix transform, Creature unit) {
		for(int i = 0; i < ConfigHolder.attrCount; i++) {
			// Each attribute bit set in statusFlags that has a nonzero buffEffects id is looked up
			// in the effect registry and drawn on the unit.
			if(ArrayUtil.hasBit(unit.statusFlags, i) && ConfigHolder.buffEffects[i] != 0) {
				FxEntry entry = FxRegistry.instance.findById(ConfigHolder.buffEffects[i]);
				FxRegistry.instance.renderOn(entry, gl, unit);
			}
		}
	}

	@Override
	public boolean tryMoveUnit(Creature unit, float dx, SceneConfig camera) {
		// Floating units are left where they are and count as moved.
		if(unit.floating) {
			return true;
		}
		HeightSampler sampler = GameMain.instance.getHeightSampler();
		float newHeight;
		// The simple clamped sample is used when layoutMode is below 1 or the unit is low detail;
		// otherwise the filtered sample is used.
		if(UiSettings.instance.layoutMode < 1 || unit.isLowDetail()) {
			newHeight = sampler.clampSample(unit.position.getX(), dx, unit.position.getZ(), camera);
		} else {
			newHeight = sampler.sampleHeightFiltered(unit.position.getX(), dx, unit.position.getZ(), camera);
		}
		// An infinite sample means there is no usable ground: the method returns false and the
		// position stays unchanged.
		if(Float.isInfinite(newHeight)) {
			return false;
		}
		newHeight += Camera.instance.heightOffset;
		unit.position.setY(newHeight);
		return true;
	}

	@Override
	public boolean tryMoveAlong(Vec3 input, Vec3 output,
			float pitch, float yaw, float speed,
			HeightSampler heightSampler, Camera camera) {
		// pitch, yaw and speed are passed in as slideWithCollision's dx, dy and dz.
		return slideWithCollision(input, output, pitch, yaw, speed, heightSampler, camera);
	}

	@Override
	public void showDialog(String value, boolean flag) {
		// A true flag selects choice type 1, false selects type 0; sendArray always uses type 0.
		ChoiceWindow.showChoice(flag ? 1 : 0, value, CursorStyle.instance);
	}

	@Override
	public void sendArray(String[] values) {
		ChoiceWindow.showChoice(0, values, CursorStyle.instance);
	}
	
	/**
	 * Steps playerPos from targetPos, then samples ground height along the path every 0.5 units.
	 * It lifts the path whenever the ground plus 0.5 clearance is more than 0.1 above it. The
	 * method returns true at once for positive dx or a free-move camera, true when no sample
	 * lifted the path, and false once any sample did.
	 */
	public boolean slideWithCollision(Vec3 playerPos, Vec3 targetPos,
			  float dx, float dy, float dz,
			  HeightSampler heightSampler,
			  Camera camera) {
		VectorMath.stepFrom(playerPos, targetPos, dx, dy, dz);
		if(dx > 0) {
			return true;
		}
		if(camera.freeMove) {
			return true;
		}
		tempStart.copy(targetPos);
		Vec3 start = tempStart;
		tempEnd.copy(targetPos);
		Vec3 end = tempEnd;
		boolean moved = false;
		final float stepSize = 0.5f;
		// Samples run while offset + 0.5 < dz: with dz = 2, offsets 0.5 and 1.0 are checked, and
		// 1.5 stops the loop.
		for(float offset = stepSize; offset + stepSize < dz; offset += stepSize) {
			// t grows from near 0 toward 1 along the path; with dz = 2 and offset 0.5, t is 0.25.
			float t = offset / dz;
			VectorMath.interpolate(start, end, 1 - t, playerPos, t);
			float groundHeight;
			if(camera.freeMove) {
				groundHeight = start.getY();
			} else {
				groundHeight = heightSampler.sampleHeight(start.getX(), start.getY(), start.getZ());
			}
			// A negative-infinite sample is skipped with no correction, and a positive-infinite
			// one is treated as ground at 1000.
			if(groundHeight == Float.NEGATIVE_INFINITY) {
				continue;
			}
			if(groundHeight == Float.POSITIVE_INFINITY) {
				groundHeight = 1000;
			}
			groundHeight += 0.5f;
			float correction = groundHeight - start.getY();
			if(correction > 0.1f) {
				// The lift is capped at dz - offset, so it never exceeds the part of the path
				// still ahead.
				start.add(0, Math.min(correction, dz - offset), 0);
				// offset becomes the distance from end to the lifted start, which also moves where
				// the loop continues.
				offset = VectorMath.distance(end, start);
				float dirX = start.getX() - end.getX();
				float dirY = start.getY() - end.getY();
				float dirZ = start.getZ() - end.getZ();
				// playerPos is set along the direction from end through start, scaled to length
				// dz: if start is 1 away from end and dz is 2, playerPos lands 2 away.
				float scale = dz / offset;
				float corrX = end.getX() + dirX * scale;
				float corrY = end.getY() + dirY * scale;
				float corrZ = end.getZ() + dirZ * scale;
				playerPos.set(corrX, corrY, corrZ);
				moved = true;
			}
		}
		return !moved;
	}
	
	@Override
	public void onRewardTick(int slotIndex) {
		// Slots react only while the current scene is a FieldScene.
		if(currentScene instanceof FieldScene) {
			// Stamps are recorded only when the rate limit is not already active and the slot has
			// text.
			if(GameLoop.tickCount - lastActionTick >= 60000) {
				if(actionTexts[slotIndex].length() > 0) {
					// System.arraycopy copies correctly between overlapping ranges, so this shifts
					// every stamp one place later and drops the oldest.
					System.arraycopy(actionTimes, 0, actionTimes, 1, actionTimes.length - 1);
					actionTimes[0] = GameLoop.tickCount;
					// The limit trips when ten text sends fall within 30000 ticks: with stamps at
					// 100..1000, the oldest is 900 ticks old.
					if(GameLoop.tickCount - actionTimes[actionTimes.length - 1] < 30000) {
						lastActionTick = GameLoop.tickCount;
					}
				}
			}
			// The call that trips the limit is also refused. lastActionTick starts at 0, so this
			// branch is taken whenever tickCount itself is below 60000.
			if(GameLoop.tickCount - lastActionTick < 60000) {
				if(GameLoop.instance.isBusy()) {
					GameLoop.instance.showLog(Messages.getMessage(379));
				} else {
					UiBuilder.newCenteredDialog(0, WorldScreen.instance.root, Messages.getMessage(379).replace('\n', '\t'));
				}
			} else {
				Creature player = getPlayerUnit();
				// The encounter start is skipped during a battle, but the value and text below are
				// still sent.
				if(actionIds[slotIndex] != 0 && !GameLoop.instance.isBusy()) {
					EncounterManager.instance.clear(player);
					EncounterManager.instance.start(actionIds[slotIndex], player);
				}
				if(actionValues[slotIndex] != 0) {
					TuusinManager.instance.sendValue(actionValues[slotIndex], getStatusLevel());
				}
				if(actionTexts[slotIndex].length() > 0) {
					ChatSender.instance.send(SaveData2.instance.stage, actionTexts[slotIndex], getStatusLevel());
				}
				if(savedState != CurrentView.instance.version) {
					CurrentView.instance.reset();
					savedState = CurrentView.instance.version;
				}
			}
		}
	}

	@Override
	public void refreshUnit(Creature unit) {
		StatusEffects.applyEffects(unit);
	}
	
	@Override
	public void logDebug(String text) {
		if(FocusManager.instance != null) {
			FocusManager.instance.send(text, 7);
		}
	}
	
	@Override
	public void logDebugLines(String[] lines) {
		if(FocusManager.instance != null) {
			for(int i = 0; i < lines.length; i++) {
				// Each line goes through dispatch at level 7, while logDebug uses send.
				FocusManager.instance.dispatch(lines[i], 7);
			}
		}
	}
	
	/**
	 * Runs startup as a sequence of named stages. Each stage is stored in stage before its work,
	 * so the Throwable handler reports message 385 plus the step where loading stopped. Later
	 * stages read FileSource.current, which becomes the archive-backed composite only after the
	 * netres stage. The ImageLoadState begin/end pair is closed in finally even when a stage
	 * fails.
	 */
	@Override
	public void initScene() {
		String stage = "";
		try {
			// Messages are loaded before anything else, so the later stages can look up their
			// texts.
			Messages.load(ResourceReader.read("ui/txt/game_string.msg", localSource));
			super.initScene();
			
			stage = "a";
			statusFile = new StatusFile(ArrayUtil.toText(RequestQueue.getInstance().getArguments()));
			ScratchpadStore.storage = null;
			// FileSource.current and ResourceLoader.instance are set together here and again after
			// the archive loads, so both always point at the same source.
			FileSource.current = new DefaultFileSource();
			ResourceLoader.instance = FileSource.current;
			getLogger().configureUrls();
			
			Session.currentUrl = Session.fallbackUrls[0];
			if(ServerConfig.devMode) {
				ScratchpadStore.enabled = false;
				// Dev mode turns the scratchpad off and sets four fixed sizes.
				ScratchpadStore.sizes = new int[] {
						1984,
						64,
						32,
						400
				};
			}
			if(ServerConfig.devMode && BuildFlags.debug && !Distribution.isSmartphone()) {
				CompositeFileSource.verbose = true;
			}
			
			stage = "b";
			FocusManager.init();
			
			stage = "c";
			UiImages.loadAll();
			
			stage = "d";
			ImageLoadState.instance.begin();
			try {
				StatusFile args = statusFile;
				stage = "arg";
				GameLoop.markStage(stage);
				// Two device model prefixes turn FM sound on; an FM "sound" argument also turns it
				// on, and other values never turn it off.
				GameLoop.soundFm = DeviceInfo.model.startsWith("N903i")
						|| DeviceInfo.model.startsWith("N904i");
				if(args.getString("sound", "").equals("FM")) {
					GameLoop.soundFm = true;
				}
	
				stage = "light";
				Toaster.init();
				GameLoop.markStage(stage);
				ConfigStore.instance.presetLoader = args;
				
				stage = "cache";
				BattleUtils.initCache();
				GameLoop.markStage(stage);
				
				stage = "verup_dl";
				// The registration check runs only when the launch arguments carry ver_file.
				if(args.get("ver_file") != null) {
					stage = "verup";
					checkRegistration(args, null);
					GameLoop.markStage(stage);
				}
				
				// Reads extraUrls[0], so at least one extra URL must be configured at this point.
				UrlFileSource.shared = new CompositeFileSource(new FileSource[] {
						new UrlFileSource(Session.extraUrls[0],
								Session.gummaKey),
								DefaultFileSource.instance
				});
				
				stage = "patch";
				// The platform's patch version is passed through loadWithFallback as the flags for
				// loadChunk.
				byte[] patchData = loadWithFallback("patch.jar", platform().getPatchVersion());
				
				stage = "netres";
				byte[] netresData = loadWithFallback("netres/netres.csv", 0);
	
				ArcLoader.instance = new ArcLoader(patchData, netresData);
				GameLoop.markStage("netres");
				
				// The archive source is listed before the previous default source in the new
				// composite.
				FileSource.current = new CompositeFileSource(new FileSource[] {
						ArcLoader.instance.source, FileSource.current
				});
				ResourceLoader.instance = FileSource.current;
				
	
				getLogger().reset();
				
				stage = "sd";
				try {
					ScratchpadStore.initStorage();
				} catch(Exception e) {
					GameLoop.logError(Messages.getMessage(383), e);
				}
	
				stage = "mi";
				ResourceArchive.instance = new ResourceArchive(FileSource.current,
					"_sys/download/test.jpg");
				GameLoop.markStage(stage);
				
				stage = "res";
				String resName = args.get("res");
				if(resName != null) {
					DefaultFileSource.mount(resName, false);
				}
				GameLoop.markStage(stage);
	
				// An archive whose maxSp is 200 or more ends the game with message 384.
				if(ArcLoader.instance.maxSp() >= 200) {
					GameLoop.exit(Messages.getMessage(384));
				}
				
				stage = "preset";
				ConfigStore.instance.initPresets(ScratchpadStore.isAvailable(), FileSource.current,
					ArcLoader.instance);
				GameLoop.markStage(stage);
				
				stage = "game.ini";
				StatusFile ini = new StatusFile(FileSource.current, "game/game.ini");
				String lvCap = "lv_cap";
				String deathPenalty = "death_penalty";
				// A positive platform level cap wins over the ini. Otherwise lv_cap is used, or
				// its alternative key for distribution type 3, with 99 as the default.
				int levelCap = platform().getLevelCap();
				if(Distribution.getType() == 3) {
					lvCap = "iphone_lv_cap";
					deathPenalty = "iphone_death_penalty";
				}
				PlayerStatus.loadExpTable(FileSource.current, "status/tnl.csv",
						levelCap > 0 ? levelCap : ini.getInt(lvCap, 99));
				PlayerStatus.expLossReduction = ini.getInt(deathPenalty, 0);
				FeatureFlags.petAvatar = ini.getBoolean("petAvatar", false);
				FeatureFlags.mail = ini.getBoolean("Mail", false);
				FeatureFlags.petNatuki = ini.getBoolean("petNatuki", false);
				float[][] weaponBuildup;
				float[][] guardBuildup;
				// Campaign mode reads the Campaign-prefixed keys; both branches build three rows,
				// A, B and C, which ItemUtil2 receives at the "item" stage.
				if(ini.getBoolean("kyouka_campaign_mode", false)) {
					weaponBuildup = new float[][] {
						ini.getFloats("CampaignBuildupProbabilityWeaponA"),
						ini.getFloats("CampaignBuildupProbabilityWeaponB"),
						ini.getFloats("CampaignBuildupProbabilityWeaponC")
					};
					guardBuildup = new float[][] {
						ini.getFloats("CampaignBuildupProbabilityGuardA"),
						ini.getFloats("CampaignBuildupProbabilityGuardB"),
						ini.getFloats("CampaignBuildupProbabilityGuardC")
					};
				} else {
					weaponBuildup = new float[][] {
						ini.getFloats("BuildupProbabilityWeaponA"),
						ini.getFloats("BuildupProbabilityWeaponB"),
						ini.getFloats("BuildupProbabilityWeaponC")
					};
					guardBuildup = new float[][] {
						ini.getFloats("BuildupProbabilityGuardA"),
						ini.getFloats("BuildupProbabilityGuardB"),
						ini.getFloats("BuildupProbabilityGuardC")
					};
				}
				PlayerDialog.maxPlayers = ini.getInt("friend_max", 150);
				if(Distribution.isSmartphone()) {
					Battle2.defaultDelay = ini.getInt("smartphone_bat_start_cone_interval", 3000);
				} else {
					Battle2.defaultDelay = ini.getInt("bat_start_cone_interval", 3000);
				}
				PetManager.petSlots = ini.getInt("PetSlot", 8);
				PetManager.maxPets = ini.getInt("PetType", 8);
				PetManager.initialHappiness = ini.getInt("pet_battle_participation_level_difference",
					PetManager.initialHappiness);
				PetManager.minHappiness = ini.getInt("petNatukiBonus_Breeder", 0);
				CoreNodeTable.MAX_NODES = ini.getInt("core_node_num", CoreNodeTable.MAX_NODES);
				PlayerStatus.defaultStat = ini.getInt("distribute_point_min",
					PlayerStatus.defaultStat);
				PlayerStatus.maxLevelCap = ini.getInt("distribute_point_max",
					PlayerStatus.maxLevelCap);
				PlayerStatus.startLevel = ini.getInt("item_kouka_max",
					PlayerStatus.startLevel);
				ItemUtil2.scale = ini.getFloat("BuildupCostRate", 1f);
				PlayerStatus.expEnabled = ini.getBoolean("enable_incarnated_query",
					PlayerStatus.expEnabled);
				// The exp rate is read only when the feature is enabled; otherwise the existing
				// rate stays.
				if(PlayerStatus.expEnabled) {
					PlayerStatus.expRate = ini.getFloat("incarnated_exp_bonus_rate",
						PlayerStatus.expRate);
				}
				StageMenu.refineContinue = ini.getInt("can_fefine_continue", 0);
				int mailType = ini.getInt("use_new_post", 0);
				// Mail type 2 always enables the network, type 1 follows the debug build, and any
				// other value disables it.
				if(mailType == 2) {
					BaseMailScreen.useNetwork = true;
				} else if(mailType == 1) {
					BaseMailScreen.useNetwork = BuildFlags.debug;
				} else {
					BaseMailScreen.useNetwork = false;
				}
				Battle2.queueLimit = ini.getInt("noSkipCommandCap", 4);
				PetManager.maxHappiness = ini.getInt("petMixCountMax", 99);
				ConfigHolder.equipRankupEnabled = ini.getInt("enble_equip_rankup", 0) == 1;
				if(ConfigHolder.equipRankupEnabled) {
					ConfigHolder.maxEquipRate = ini.getInt("max_equip_rate", 0);
					// equip_rank_rate must hold at least as many comma-separated numbers as
					// equipRankRates has entries; fewer, or any text that does not parse, aborts
					// startup at stage "game.ini".
					String[] rateStrings = ArrayUtil.split(ini.getText("equip_rank_rate", ""), ',');
					for(int i = 0; i < ConfigHolder.equipRankRates.length; i++) {
						ConfigHolder.equipRankRates[i] = Float.parseFloat(rateStrings[i]);
					}
				}
				PetManager.rewardFactor = ini.getInt("PetPatBonusOwner", 3);
				PetManager.happyBonus = ini.getInt("PetPatBonusFriend", 2);
				PetManager.sadPenalty = ini.getInt("PetPatBonusOtherPlayer", 1);
				GameLoop.markStage(stage);
				
				stage = "cons";
				ConfigHolder.load(FileSource.current);
				GameLoop.markStage(stage);
				
				
				stage = "ng";
				NameValidator.instance = new NameValidator(FileSource.current);
				GameLoop.markStage(stage);
				
				
				stage = "se";
				FileSource seFiles = (FileSource) ArcLoader.instance.loadWith(
						ConfigStore.instance.delayFrames, ConfigStore.instance.buffer, 0, "se");
				GameLoop.markStage("se_arc");
				Sound.instance.load(seFiles);
				GameLoop.markStage(stage);
				
				stage = "map";
				MapFieldTable.INSTANCE.load(FileSource.current, "map/map_mas.csv");
				GameLoop.markStage(stage);
				
				stage = "anim";
				FileSource animFiles = (FileSource) ArcLoader.instance.loadWith(
						ConfigStore.instance.delayFrames, ConfigStore.instance.buffer, 0, "anim");
				NameTable.instance = new NameTable(animFiles);
				GameLoop.markStage("anim");
				EmotionTable.instance = new EmotionTable(animFiles, "emo/emotion.csv");
				stage = "motion";
				AnimConfig.instance = new AnimConfig();
				
				stage = "parts";
				PartsManager.instance = new PartsManager(
						animFiles, ConfigStore.instance.presetSource);
				KindTable.loadKinds();
				GameLoop.markStage(stage);
				
				stage = "eff";
				FileSource effFiles = (FileSource) ArcLoader.instance.load("sys_eff");
				// With GL graphics the effect files are wrapped through the logger, and the
				// registry is told so.
				if(GameLoop.useGlGraphics) { // check gl
					effFiles = (FileSource) getLogger().wrapResources(effFiles);
					FxRegistry.instance = new FxRegistry(effFiles, true);
				} else {
					FxRegistry.instance = new FxRegistry(effFiles, false);
				}
				FxRegistry.instance.prepareResources(effFiles, 1, -1);
				GameLoop.markStage(stage);
				
				stage = "item";
				ItemUtil2.instance = new ItemUtil2(weaponBuildup, guardBuildup);
				ItemCatalog.ensureLoaded();
				GameLoop.markStage(stage);
				
				stage = "waza";
				SkillTable.base = new SkillTable(
						FileSource.current,
						"waza/sys_skill_data.bin",
						"waza/sys_skill_effect.bin");
				SkillTable.extra = new SkillTable();
				// Keep only skills below 1000 and those in the 50000..50999 range.
				for(int i = SkillTable.base.size - 1; i >= 0; i--) {
					Waza waza = SkillTable.base.skills[i];
					if(waza.category >= 1000) {
						if(50000 <= waza.category && waza.category < 51000) {
							continue;
						}
						SkillTable.base.removeAt(i);
					}
				}
				GameLoop.markStage(stage);
				
				
				stage = "dbg";
				if(Distribution.isSmartphone()) {
					DebugTools.setup(-1, BuildFlags.debug ? 1 : 0);
				}
				GameLoop.markStage("end"); // load end
				
				
				
				stage = "guid";
				// Outside dev mode the guid is cleared; in dev mode the launch arguments can set
				// it, and the current value is the default.
				if(!ServerConfig.devMode) {
					Session.guid = "";
				} else {
					Session.guid = args.getString("guid", Session.guid);
				}
				
				
				stage = "config";
				ConfigHolder.loadSettings(FileSource.getRoot());
				loadConfig();
				stage = "chat";
				try {
					loadActions();
				} catch(Exception e) {
					GameLoop.logError("action_load_err");
				}
				
				ImeDictionary.load(FileSource.getRoot(), "etc/ime_dictionary.csv");
				
				stage = "init";
				StageCameraTable.INSTANCE.load(FileSource.current);
				
				stage = "item";
				Game2.instance = new Game2();
				CommandBuffer.instance = new CommandBuffer();
				
				stage = "status";
				PlayerStatus.instance = new PlayerStatus();
				
				stage = "pc";
				GameSettings.player = new GameSettings();
				
				stage = "job";
				IndexKeys.instance = new IndexKeys(1);	
				
				stage = "pet";
				PetManager.instance = new PetManager();
				
				stage = "party";
				BattleSlots.instance = new BattleSlots();
				GameLoop.markStage(stage);
				
				StoreLoader.instance.load(
						ScratchpadStore.isAvailable());
	
				ConfigStore.instance.loadSystemData();
				
				// On a launch where the tutorial flag is unset, firstRun becomes true; the flag is
				// then set, and saveSystemData below stores it.
				if(!ConfigStore.instance.tutorialSeenFlag) {
					ConfigStore.instance.firstRun = true;
				}
				if(ConfigStore.instance.firstRun) {
					ConfigStore.instance.tutorialSeenFlag = true;
				}
				
				stage = "ninsyou";
				Session.loadConfig();
				
				ConfigStore.instance.saveSystemData();
				// presetLoader holds the launch arguments, so their "graphic" key selects the
				// preset.
				applyGraphicSetting(ConfigStore.instance.presetLoader);
				stage = "scene";
				// The GameSession is queued only after every earlier stage succeeds.
				resetScene();
				
			} finally {
				ImageLoadState.instance.end();
			}
		
		} catch(Throwable e) {
			logException(Messages.getMessage(385) + stage, e);
		}
	}
	
	@Override
	public void addLog(String text) {
		// Removing the oldest entry before adding keeps size within capacity(), so the history
		// never grows and keeps a fixed number of lines.
		if(FocusManager.instance.history.size() >= FocusManager.instance.history.capacity()) {
			FocusManager.instance.history.removeElementAt(0);
		}
		FocusManager.instance.history.addElement(text);
	}
	
	@Override
	public void showLog(String text) {
		postText(0, text);
	}
	
	@Override
	public Bitmap2 loadBitmap(String path) {
		// Bitmaps come from localSource, not from the archive-backed FileSource.current.
		return loadImage(localSource, path);
	}
	
	@Override
	public void flushCache() {
		DictionaryUi.instance.flush();
	}
	
	@Override
	public int getLevel() {
		return Game2.instance.getLevel();
	}

	@Override
	public boolean isBusy() {
		return Battle.instance != null && Battle.instance.isActive();
	}
	
	@Override
	public int getTeamCount() {
		Battle2 battle = Battle2.current();
		// A team count is given only for an active battle that is over; otherwise it is 0.
		if(battle != null && battle.isActive() && battle.isOver) {
			return battle.count();
		}
		return 0;
	}
	
	@Override
	public boolean isFlagSet() {
		return ConfigStore.instance.debugMode;
	}
	
	@Override
	public Creature getPlayer() {
		return GameSettings.player;
	}
	
	@Override
	public Creature getPlayerUnit() {
		return GameSettings.player;
	}
	
	@Override
	public void flushCurrentView() {
		if(CurrentView.instance != null) {
			CurrentView.instance.reset();
		}
	}
	
	@Override
	public boolean isLoading() {
		return ScriptScene.instance != null && ScriptScene.instance.isActive();
	}
	
	@Override
	public boolean isReady() {
		// True only when the current screen is showing this loop's gameRenderer.
		return Screen2.current() != null && Screen2.current().view == gameRenderer;
	}
	
	@Override
	public boolean isIdle() {
		SaveData2 store = ConfigStore.instance;
		// Idle means both the save queue and the pending queue are empty.
		return store.saveQueue.size() == 0 && store.pendingQueue.size() == 0;
	}
	
	@Override
	public void saveConfig() {
		try {
			// The stream is opened outside the inner try, so a failed open goes straight to the
			// log and there is nothing to close.
			DataOutputStream output = ScratchpadStore.openScratchpadOutput(1, 0);
			try {
				UiSettings.instance.save(output);
			} finally {
				output.close();
			}
		} catch(Exception e) {
			GameLoop.logError("config_save_err", e);
		}
	}
	
	@Override
	public void updateSettings() {
		UiSettings settings = UiSettings.instance;
		EventDispatcher dispatcher = currentScene != null ? (EventDispatcher) getStepManager().findStep(EventDispatcher.class) : null;
		if(dispatcher != null) {
			// layoutMode 2 or higher enables the event dispatcher; 1 or higher marks the scene
			// high quality.
			dispatcher.enabled = settings.layoutMode >= 2;
		}
		if(BgmPlayer.instance != null) {
			BgmPlayer.instance.setVolume(settings.width);
			BgmPlayer.instance.setEnabled(settings.visible);
		}
		if(SoundManager.instance != null) {
			SoundManager.instance.enabled = settings.visible;
			SoundManager.instance.volume = settings.height;
		}
		if(Camera.instance != null) {
			Camera.instance.zoomSetting = Camera.defaultZoom + settings.layoutWidth;
			// Each step of layoutHeight lowers the pitch by 5: a value of 2 gives defaultPitch -
			// 10.
			Camera.instance.pitchSetting = Camera.defaultPitch + settings.layoutHeight * -5;
		}
		if(currentScene != null) {
			currentScene.highQuality = UiSettings.instance.layoutMode >= 1;
		}
		Creature.currentRange = Creature.baseRange + settings.layoutX * 2;
		int partsScale = Distribution.isSmartphone() ? 6 : 2;
		// layoutY moves the detail height 6 per step on smartphones and 2 elsewhere: 3 steps on a
		// smartphone add 18.
		Creature.detailHeight = Creature.baseHeight + partsScale * settings.layoutY;
		applySettings(settings);
	}
	
	
}
