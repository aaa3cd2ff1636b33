/*
 * Builds one field map scene and runs it. enter opens the map's resource archive, loads the main
 * map layer and an optional sub layer, places the player on ground, and registers an ordered set
 * of steps with a StepManager and packet handlers with a TuusinManager. It then loads area, NPC,
 * quest and script data from the downloaded map archive and re-summons pets. exit advances every
 * step once per call, ticks the hit cooldown and reacts to connection status codes. release
 * disposes the steps and clears the static instances that enter set. While enter runs,
 * ResourceLoader.instance points at the field archive, and it is restored afterwards.
 */
package unnamed;

import java.util.Vector;

public class FieldScene extends SceneBase {
    /**
     * Set to this scene inside enter and cleared by release.
     */
    public static FieldScene instance;
    /**
     * Taken from MapFieldTable.INSTANCE.flags for this field once enter has loaded it.
     */
    public static int counter;
    public int shadowId;
    /**
     * Milliseconds left on the hit record: updateHitState sets 15000 and tickTimer counts it down.
     */
    int cooldownTimer;
    public Camera view;
    public Creature player;
    public boolean ready;
    FxList renderer;
    public NpcSet partyList;
    public PacketDelegate partyCommand;
    public PacketDelegate charCommand;
    public PacketDelegate itemCommand;
    public ResourceLoader fileSystem;
    /**
     * Starts as fileSystem in enter, then is replaced by the downloaded map archive chained
     * through ArcLoader; area, NPC, quest and script files are read from it.
     */
    public ResourceLoader mapFiles;
    // Where the field's texts and scripts are read from, when they are not a quest's: its files.
    public FileSource textSource;
    /**
     * Copied into PacketUtil.packedState during enter, before the low word and middle byte are
     * read from PacketUtil.
     */
    public long startTime;
    /**
     * The main layer is always built in enter; subMap exists only when the field has a btf_01
     * config. switchMap chooses which layer's height map and config are active.
     */
    MapLayer mainMap;
    MapLayer subMap;
    /**
     * The last requestLimit already announced, so each new value below the threshold is shown only
     * once.
     */
    int lastLimit;
    /**
     * cooldownActive and the lastAttr, lastAttrB, target, targetPlayer and shadowId fields hold
     * the last hit recorded by updateHitState until the cooldown runs out.
     */
    public boolean cooldownActive;
    public int lastAttr;
    public int lastAttrB;
    /** Number of area events raised by the last area change, set by ScriptController.resetAreas. */
    public int areaEventCount;
    public ItemDef target;
    public Creature targetPlayer;
    /**
     * The constructor sets this to true, so the first enter restores the saved heading and
     * position once and then clears it.
     */
    public boolean started = false;
    /** Set when the player loses a battle here. */
    public boolean defeated;
    /**
     * Player position captured at construction and reapplied through loop.snapToGround on the
     * first enter.
     */
    public final Vec3 position = new Vec3();
    String mapName;
    /**
     * zoom and baseZoom both copy the player's heading at construction; enter puts zoom back on
     * the player and baseZoom on the camera yaw.
     */
    public float zoom;
    public float baseZoom;

    /**
     * Snapshots the player's heading and position before the map loads, because enter moves the
     * player while placing it on ground.
     */
    public FieldScene(GameLoop loop, String mapName) {
        this.mapName = mapName;
        this.started = true;
        this.zoom = Player.instance.heading;
        this.position.set(Player.instance.position);
        this.baseZoom = Player.instance.heading;
    }

    /**
     * If the height under the player is infinite (no ground), it scans X offsets -2..2 in the
     * outer loop and Z offsets -2..2 in the inner one. It moves the player to the first probe with
     * finite height, at that height. When none of the 25 probes has ground the position is left as
     * it was, and callers then fall back to SceneConfig's start position.
     */
    private void snapToGround() {
        if (Float.isInfinite(this.map.sampleHeight(this.player.position.getX(), this.player.position.getY(), this.player.position.getZ()))) {
            Vec3 probe = new Vec3();

            for(int offsetX = -2; offsetX <= 2; ++offsetX) {
                for(int offsetZ = -2; offsetZ <= 2; ++offsetZ) {
                    probe.set(this.player.position);
                    probe.add(offsetX, 0.0F, offsetZ);
                    float height = this.map.sampleHeight(probe.getX(), probe.getY(), probe.getZ());
                    if (!Float.isInfinite(height)) {
                        probe.setY(height);
                        this.player.position.set(probe);
                        return;
                    }
                }
            }
        }

    }

    /**
     * Returns the active height map, which enter passes to loop.snapToGround.
     */
    public HeightSampler getCamera() {
        return this.map;
    }

    /**
     * Reads the CSV named after SceneConfig.pathPrefix. npcs is emptied first, so a missing file
     * leaves the list empty. A "*camera" row sets camera fields, "*pl" moves the given player, and
     * any other id creates an NpcBehavior and adds it. Any exception is only logged, so rows read
     * before it stay applied.
     */
    public void loadTestScenario(NpcSet npcs, Creature pl, Camera camera) {
        try {
            String path = "_test/haiti/" + SceneConfig.instance.pathPrefix + ".csv";
            npcs.removeAll();
            ResourceLoader loader = ResourceLoader.instance;
            if (!loader.exists(path)) {
                return;
            }

            CsvReader reader = new CsvReader(loader, path);

            while(reader.next()) {
                Creature npc = null;
                String npcId = reader.getString("npc");
                if (npcId.equals("*camera")) {
                    // getOr passes the current value as the default, so a column left out of the
                    // row keeps that camera field unchanged.
                    ScratchpadStore.bindVector(camera.target, reader, "at.", camera.target);
                    // The column is read as walk, which is the inverse of frozen; the default
                    // !frozen keeps frozen unchanged when the column is absent.
                    camera.frozen = !reader.getOr("walk", !camera.frozen);
                    camera.distance = reader.getOr("z", camera.distance);
                    camera.yaw = reader.getOr("角度", camera.yaw);
                    camera.pitch = reader.getOr("あおり", camera.pitch);
                    camera.offsetX = reader.getOr("offset.x", camera.offsetX);
                    camera.offsetY = reader.getOr("offset.y", camera.offsetY);
                } else {
                    if (npcId.equals("*pl")) {
                        npc = pl;
                    } else {
                        NpcBehavior behavior = new NpcBehavior();
                        npc = behavior;
                        behavior.label = reader.getOr("表示名", behavior.label);
                        npc.loadNpcMotionDefault(npcId);
                        npcs.add(npc);
                    }

                    // Only X, Z and heading come from the row; Y is left for later ground
                    // placement.
                    npc.position.setX(reader.getFloat("x"));
                    npc.position.setZ(reader.getFloat("z"));
                    npc.heading = reader.getFloat("角度");
                }
            }
        } catch (Exception e) {
            ErrorReporter.log("", e);
        }

    }

    /**
     * Stops the field's music, as a battle begins.
     */
    public void stopAmbient() {
        if (BgmPlayer.instance != null) {
            BgmPlayer.instance.stop();
        }
    }

    /**
     * Records a hit only when the creature's action is running, it is not mounted and the action
     * has at least one target, which keeps targets[0] in range. Each record restarts the 15000 ms
     * cooldown.
     */
    public void updateHitState(Creature creature) {
        BattleAction2 action = creature.stateMachine;
        boolean running = creature.stateMachine.isRunning() && !creature.isMounted;
        boolean hasTargets = running && action.getTargetCount() > 0;
        if (hasTargets) {
            this.cooldownActive = true;
            this.lastAttr = creature.stateMachine.actionCount;
            this.lastAttrB = creature.stateMachine.getWaza().wazaId;
            this.target = creature.stateMachine.chargeItem != null ? creature.stateMachine.chargeItem.def : null;
            this.targetPlayer = creature.stateMachine.targets[0];
            this.shadowId = creature.stateMachine.phase;
            this.cooldownTimer = 15000;
        }

    }

    @Override
    public void enter(GameLoop loop) {
        // The matching stop is in the finally block, so the loading screen ends on success, on a
        // reported error and on a rethrown Throwable.
        LoadingScreen.instance.start();

        try {
            GameLoop.runGc();
            int fieldIndex = MapFieldTable.INSTANCE.indexOf(this.mapName);
            String name = this.mapName;
            // The archive is opened only when fileSystem is still null, so a scene that already
            // holds one keeps it.
            if (this.fileSystem == null) {
                // When the map name equals the name stored in statusText, the archive is rebuilt
                // from the buffer SaveData2 already holds, with delayFrames[0] as its length.
                // Otherwise the map is loaded by name (empty buffer) or through loadWith, and the
                // name is stored so a later entry to the same map takes the first branch.
                if (name.equals(SaveData2.instance.statusText)) {
                    this.fileSystem = ArcLoader.instance.chainSource(new ResourceArchive2(SaveData2.instance.buffer, 0, SaveData2.instance.delayFrames[0]));
                    GameLoop.runGc();
                } else {
                    byte[] buffer = SaveData2.instance.buffer;
                    GameLoop.runGc();
                    if (buffer.length == 0) {
                        this.fileSystem = ArcLoader.instance.load(name);
                    } else {
                        this.fileSystem = ArcLoader.instance.loadWith(SaveData2.instance.delayFrames, buffer, 0, name);
                    }

                    SaveData2.instance.statusText = name;
                    GameLoop.runGc();
                }
            }

            FxRegistry.instance.unloadAll();
            String configDir = MapFieldTable.fieldPath(name);
            SceneConfig.instance.load(this.fileSystem, configDir + "config.txt");
            // Slashes become '@', so "town/east" gives the prefix "town@east" that
            // loadTestScenario puts in its file name.
            SceneConfig.instance.pathPrefix = name.replace('/', '@');
            // The download starts here and its data is only taken in the loop near the end of the
            // method.
            FileDownloadJob download = new FileDownloadJob();
            download.download("mapres/" + name + ".zip", true);
            ErrorReporter.log("Field.onCreate");
            // The previous loader is put back both after a normal build and in the Throwable
            // handler below.
            ResourceLoader previousLoader = ResourceLoader.instance;
            ResourceLoader.instance = this.fileSystem;
            this.textSource = new CompositeFileSource(new ResourceLoader[] { this.fileSystem });
            PartsManager.verbose = true;

            try {
                instance = this;
                ErrorReporter.clear();
                this.player = Player.instance;
                this.view = new Camera(this.player);
                RenderStep renderStep = new RenderStep();
                ErrorReporter.log("make_map");
                String subMapName = null;
                // A sub layer is built only when map/field/<map>/btf_01/config.txt exists; it is
                // then drawn with skyMode 1.
                if (this.fileSystem.exists("map/field/" + this.mapName + "/btf_01/config.txt")) {
                    subMapName = this.mapName + "/btf_01";
                }

                this.mainMap = new MapLayer(this.fileSystem, this.mapName, -1);
                if (subMapName != null) {
                    this.subMap = new MapLayer(this.fileSystem, subMapName, -1);
                    this.subMap.skyMode = 1;
                }

                // The main layer is active first; switchMap can later move both the height map and
                // SceneConfig.instance to the sub layer.
                this.map = this.mainMap.heightMap;
                SceneConfig.instance = this.mainMap.config;
                // First placement: snap to nearby ground, else the config's start position. Then Y
                // comes from the height there, or 0 when there is still no ground.
                this.snapToGround();
                if (Float.isInfinite(this.map.sampleHeight(this.player.position.getX(), this.player.position.getY(), this.player.position.getZ()))) {
                    this.player.position.set(SceneConfig.instance.startPosition);
                }

                float groundHeight = this.map.sampleHeightWithDefault(this.player.position.getX(), this.player.position.getY(), this.player.position.getZ(), 0.0F);
                this.player.position.setY(groundHeight);
                this.view.target.set(this.player.position);
                String fieldPath = MapFieldTable.fieldPath(name);
                GameLoop.runGc();
                PacketUtil.packedState = this.startTime;
                int bgmIndex = MapFieldTable.INSTANCE.indexOf(name);
                int lowWord = PacketUtil.getLowWord();
                this.steps = new StepManager();
                this.steps.addStep(MapGuide.INSTANCE);
                MapGuide.INSTANCE.refresh();
                this.steps.addStep(new FieldPreUpdate());
                SkinSet.preloadAll(this.fileSystem);
                ErrorReporter.log("cache_all_mobNpc");
                BattleUtils.recalcStats(this.player);

                try {
                    String backImagePath = fieldPath + "bg.bmp";
                    if (this.fileSystem.exists(backImagePath)) {
                        ErrorReporter.debug("back image");
                        this.ui = ScratchpadStore.parseFromSource(this.fileSystem, backImagePath, -1L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.renderer = new FxList(this.view);
                GameLoop.markStage("make_ui");
                WorldScreen worldScreen = GameLoop.getModuleCache().createWorldScreen(loop, this.mapName);
                TuusinManager tuusin = new TuusinManager(Player.eventCount);
                UnitList.current.refresh();
                // Runs newCloseEvent only while debugMode is false and then sets it, so it happens
                // once until something clears the flag.
                if (!ServerConfig.debugMode) {
                    BattleUtils.newCloseEvent();
                    ServerConfig.debugMode = true;
                }

                ShadowRenderer shadow = new ShadowRenderer(ResourceLoader.instance, "_sys/character/shadow.d4d", this.player);
                FieldBackdrop backdrop = new FieldBackdrop();
                this.player.comboCount = Player.eventCount;
                this.partyList = new NpcSet(this.player);
                int middleByte = PacketUtil.getMiddleByte();
                // Test placement runs only when the middle byte is 0; the same test gates the
                // npc.csv load further down.
                if (middleByte == 0) {
                    this.loadTestScenario(this.partyList, this.player, this.view);
                }

                PartyManager partyManager = new PartyManager();
                String bgmPath = MapFieldTable.INSTANCE.bgmPaths[bgmIndex];
                BgmPlayer bgm = new BgmPlayer(bgmPath);
                // Only on the first enter after construction: restore the heading, snap the player
                // to the saved position on this height map, aim the camera there and apply the
                // saved yaw.
                if (this.started) {
                    this.started = false;
                    this.player.heading = this.zoom;
                    loop.snapToGround(this.player, this.position, this.getCamera());
                    this.view.target.set(this.player.position);
                    this.view.yaw = this.baseZoom;
                }

                // Steps are registered in the order of these addStep calls. MapGuide and
                // FieldPreUpdate come first, and FieldPostUpdate, SoundManager, DataLoadTask and
                // the route navigator come last.
                Battle2 battle = new Battle2(this.partyList);
                this.steps.addStep(new PcSelector());
                this.steps.addStep(this.view);
                this.steps.addStep(GameLoop.getModuleCache().createLetWalkTask(this.player));
                this.steps.addStep(new StatusEffects());
                this.steps.addStep(battle);
                this.steps.addStep(new BattleHap(battle));
                this.steps.addStep(this.mainMap);
                if (this.subMap != null) {
                    this.steps.addStep(this.subMap);
                }

                this.steps.addStep(backdrop);
                this.steps.addStep(this.player);
                this.steps.addStep(this.partyList);
                this.steps.addStep(shadow);
                this.steps.addStep(renderStep);
                this.steps.addStep(this.renderer);
                FieldOverlay overlay = new FieldOverlay();
                this.steps.addStep(overlay);
                this.steps.addStep(new FieldEffects());
                StepManager stepManager = this.steps;
                MapArea mapArea = new MapArea(loop, this.mapName, this.player, this.view);
                stepManager.addStep(mapArea);
                this.steps.addStep(bgm);
                this.steps.addStep(new NpcLabels(this.partyList));
                this.steps.addStep(MapNameRenderer.getInstance());
                this.steps.addStep(new FieldHud());
                this.steps.addStep(partyManager);
                this.steps.addStep(worldScreen);
                // The static ScriptScene.instance is set inline here; release clears it.
                this.steps.addStep(ScriptScene.instance = new ScriptScene(null, worldScreen));
                this.steps.addStep(new ScriptController());
                StatusPanel statusPanel = new StatusPanel(lowWord, this.player);
                this.steps.addStep(statusPanel);
                this.steps.addStep(ChatWindow.getInstance());
                this.steps.addStep(DamageList.instance);
                this.steps.addStep(new BattlePaintHap(battle));
                GameLoop.runGc();
                if (Flags.flagTwo) {
                    this.steps.addStep(new DebugMenu());
                }

                this.steps.addStep(loop.fadeEffect);
                this.steps.addStep(new ExpiredItemSweeper());
                this.steps.addStep(new Encounter());
                GameLoop.runGc();
                // Handlers are registered with tuusin in this order. charCommand and partyCommand
                // are kept as fields and are bound to partyList.
                tuusin.add(SaveData.INSTANCE);
                tuusin.add(new PacketDelegate(35, null));
                tuusin.add(new PacketDelegate(53, null));
                tuusin.add(new PacketDelegate(33, null));
                tuusin.add(new PacketDelegate(34, null));
                tuusin.add(new PacketDelegate(32, null));
                tuusin.add(new PacketDelegate(36, null));
                tuusin.add(new PacketDelegate(31, null));
                // The server's settings for the character (its storage boxes' sizes among them),
                // which the storage and mail screens otherwise ask for only after a purchase.
                tuusin.add(new PacketDelegate(70, null));
                tuusin.add(this.charCommand = new PacketDelegate(2, this.partyList));
                tuusin.add(this.partyCommand = new PacketDelegate(1, this.partyList));
                // itemCommand is created only for client versions 13031421 and later; otherwise it
                // stays null.
                if (GameClient.clientVersion >= 13031421) {
                    tuusin.add(this.itemCommand = new PacketDelegate(71, this.partyList));
                }

                tuusin.add(statusPanel);
                tuusin.add(new PacketDelegate(4, TraceLog.shared));
                tuusin.add(partyManager);
                tuusin.add(new PacketDelegate(9, BattleSlots.instance));
                tuusin.add(new PacketDelegate(10, BattleSlots.instance));
                tuusin.add(new PacketDelegate(5, null));
                tuusin.add(new PacketDelegate(30, null));
                this.steps.addStep(tuusin);
                this.steps.addStep(new FieldController(this));
                if (Flags.flagTwo) {
                    this.steps.addStep(new FpsOverlay());
                }

                this.steps.addStep(new FieldPostUpdate());
                this.steps.addStep(new SoundManager());
                this.steps.addStep(DataLoadTask.instance = new DataLoadTask());
                this.steps.addStep(RouteNavigator.instances[0]);
                this.steps.enableProfiling();
                // Second placement after all steps exist: the same snap and fallback, then Y is
                // raised by the config's landStep above the ground.
                this.snapToGround();
                if (Float.isInfinite(this.map.sampleHeight(this.player.position.getX(), this.player.position.getY(), this.player.position.getZ()))) {
                    this.player.position.set(SceneConfig.instance.startPosition);
                }

                float landHeight = this.map.sampleHeightWithDefault(this.player.position.getX(), this.player.position.getY(), this.player.position.getZ(), 0.0F);
                this.player.position.setY(landHeight + SceneConfig.instance.landStep);
                this.player.setState(1);
                this.view.init();
                // fieldIndex was looked up from mapName at the start of enter and also picks
                // counter's flag below.
                WorldScreen.instance.loadAndShow(this.fileSystem, fieldPath, MapFieldTable.INSTANCE.names[fieldIndex]);
                counter = MapFieldTable.INSTANCE.flags[fieldIndex];
                GameLoop.instance.onFieldReady();
                this.restoreParty();
                this.onEnter();
                BgmPlayer.instance.playSubTrack();
                // Default source used until the downloaded archive replaces it in the loop.
                this.mapFiles = this.fileSystem;

                // The loop body normally runs once and ends at break. It goes round again only
                // when the downloaded data cannot be opened: after a confirmed retry it downloads
                // again, and after ErrorReporter.fatal it also continues.
                while(true) {
                    if (download != null) {
                        try {
                            this.mapFiles = new ResourceArchive2(download.getData());
                            GameLoop.runGc();
                            this.mapFiles = ArcLoader.instance.chainSource(this.mapFiles);
                        } catch (Exception e) {
                            if (ErrorReporter.confirm(MessageLog.getMessage(289))) {
                                download.download(download.url, true);
                                continue;
                            }

                            ErrorReporter.fatal(MessageLog.getMessage(290), e);
                            continue;
                        }
                    }

                    if (mapArea != null) {
                        mapArea.load(this.mapFiles, "map/area/" + this.mapName + "/area.csv", this.map);
                    }

                    String areaPath;
                    if (PacketUtil.getMiddleByte() == 0) {
                        areaPath = "map/area/" + this.mapName + "/npc.csv";
                        BattleUtils.loadNpcList(this.partyList, this.mapFiles, areaPath);
                        MapGuide.INSTANCE.loadIconAliases(this.mapFiles, "map/area/" + this.mapName + "/npc.csv");
                    }

                    areaPath = "map/area/" + this.mapName + "/trap_area.csv";
                    // The count is reset before the optional trap_area load, so a field without
                    // that file ends with 0 loaded.
                    QuestManager.instance.loadedCount = 0;
                    if (this.mapFiles.exists(areaPath)) {
                        QuestManager.instance.loadQuestTable(this.mapFiles, areaPath);
                    }

                    areaPath = "map/area/" + this.mapName + "/ctrl.bin";
                    QuestManager.instance.script = ScriptModule.load(this.mapFiles, areaPath);
                    // Areas are reset only after the field's ctrl.bin script has been installed in
                    // QuestManager.
                    ScriptController.instance.resetAreas();
                    MapGuide.INSTANCE.applyMissionStates();
                    RouteNavigator.instances[0].activate();
                    GameLoop.runGc();

                    // With active pets on client version 13031420 or later, each pass works on
                    // activePets[0]. It puts the pet at the player's position and adds it to
                    // partyList, keeps its energy and mp, stores it and summons its pet index
                    // again, then gives those values to the last active pet. When more than one
                    // pet is active, that pet's target is set to the player on the first pass and
                    // to the pet before it on later passes.
                    if (PetManager.instance != null && PetManager.instance.activePets.length > 0) {
                        if (GameClient.clientVersion >= 13031420) {
                            for(int slot = 0; slot < PetManager.instance.activePets.length; ++slot) {
                                PetManager pets = PetManager.instance;
                                Creature firstPet = PetManager.instance.activePets[0];
                                firstPet.position.set(Player.instance.position);
                                this.partyList.add(pets.activePets[0]);
                                int energy = pets.activePets[0].getEnergy();
                                int mp = pets.activePets[0].mp;
                                int petIndex = pets.slotToPetIndex(0);
                                pets.storePet(0, true);
                                pets.summonPetSlot(petIndex);
                                pets.activePets[PetManager.instance.activePets.length - 1].setEnergy(energy);
                                pets.activePets[PetManager.instance.activePets.length - 1].setMp(mp);
                                if (PetManager.instance.activePets.length > 1) {
                                    pets.activePets[PetManager.instance.activePets.length - 1].setTarget(slot == 0 ? Player.instance : pets.activePets[PetManager.instance.activePets.length - 2]);
                                    pets.activePets[PetManager.instance.activePets.length - 1].flags3 = 1;
                                }
                            }
                        } else {
                            PetManager pets = PetManager.instance;
                            Creature firstPet = PetManager.instance.activePets[0];
                            firstPet.position.set(Player.instance.position);
                            this.partyList.add(pets.activePets[0]);
                            int energy = pets.activePets[0].getEnergy();
                            int mp = pets.activePets[0].mp;
                            int firstSlot = pets.firstActiveSlot();
                            pets.storePet(0, true);
                            pets.summonPetSlot(firstSlot);
                            pets.activePets[0].setEnergy(energy);
                            pets.activePets[0].setMp(mp);
                        }
                    } else if (PetManager.instance != null) {
                        for(int slot = 0; slot < PetManager.maxActivePets() && slot < PetManager.instance.slotPetIndex.length; ++slot) {
                            if (PetManager.instance.slotPetIndex[slot] != -1) {
                                PetManager.instance.summonPetSlot(PetManager.instance.slotPetIndex[slot]);
                                PetManager.instance.activePets[slot].setEnergy(PetManager.instance.slotPosX[slot]);
                                PetManager.instance.activePets[slot].setMp(PetManager.instance.slotPosY[slot]);
                                PetManager.instance.slotPetIndex[slot] = -1;
                            }
                        }
                    }

                    break;
                }
            } catch (Throwable e) {
                // Puts back the verbose flag and the previous loader before rethrowing. The outer
                // catch reports an Exception with message 139, while an Error passes through after
                // the finally block.
                PartsManager.verbose = false;
                ResourceLoader.instance = previousLoader;
                GameLoop.markStage("~Field.onCreate");
                if (Flags.flagTwo) {
                }

                throw e;
            }

            PartsManager.verbose = false;
            ResourceLoader.instance = previousLoader;
            GameLoop.markStage("~Field.onCreate");
            if (Flags.flagTwo && GameLoop.showMemoryInfo) {
                String summary = DebugInfo.summary();
                GameLoop.instance.showNotice(summary);
            }
        } catch (Exception e) {
            GameLoop.reportError(MessageLog.getMessage(139), e);
            return;
        } finally {
            LoadingScreen.instance.stop();
            // The intro is shown once when SaveData2 marks finished; the flag is cleared first.
            if (SaveData2.instance.finished) {
                SaveData2.instance.finished = false;
                UiBuilder.showIntro();
            }

            loop.resetStats = true;
        }
    }

    /**
     * false, or a field without a sub layer, selects the main layer.
     */
    public void switchMap(boolean useSubMap) {
        if (!useSubMap || this.subMap == null) {
            SceneConfig.instance = this.mainMap.config;
            this.map = this.mainMap.heightMap;
        } else {
            SceneConfig.instance = this.subMap.config;
            this.map = this.subMap.heightMap;
        }

    }

    /**
     * Counts down by the frame time. At 16 ms per frame, 15000 ms runs out on the 938th call. It
     * clears only targetPlayer and the active flag; the other recorded values stay.
     */
    void tickTimer() {
        if (this.cooldownActive) {
            this.cooldownTimer -= GameLoop.frameMs;
            if (this.cooldownTimer <= 0) {
                this.cooldownActive = false;
                this.targetPlayer = null;
            }
        }

    }

    /**
     * Per call: reset graphics, clip a GL viewport below the top inset, update every step once,
     * tick the cooldown, then show limit and connection notices.
     */
    @Override
    public void exit(GameLoop loop) {
        try {
            loop.graphics.reset();
            if (GameLoop.useGlGraphics && loop.graphics instanceof Viewport) {
                Viewport viewport = (Viewport) loop.graphics;
                viewport.setClip(0, loop.getTopInset(), Screen2.width(), Screen2.height());
            }

            this.steps.update(loop);
            this.tickTimer();
            // A notice appears only for limits of 30 or below that differ from the last one shown.
            // For example, 30 then 29 gives two notices, and a repeated 29 gives none.
            if (SaveData2.instance.requestLimit <= 30 && SaveData2.instance.requestLimit != this.lastLimit) {
                this.lastLimit = SaveData2.instance.requestLimit;
                GameLoop.instance.showNotice(ArrayUtil.replaceTokens(MessageLog.getMessage(291), "$Limit", "" + this.lastLimit));
            }

            // Status 8 shows message 20 and resets the scene without resetting the session. Status
            // 105 shows message 292, and any other positive code clears the log and shows the
            // formatted message; both of these end by resetting the session.
            if (TuusinManager.instance.lastStatus > 0) {
                String message = ArrayUtil.replaceTokens(MessageLog.getMessage(293), new String[]{"$Err", MessageLog.getMessage(21), "$CodeNum", "" + TuusinManager.instance.lastStatus});
                GameLoop.logMessage(message);
                if (TuusinManager.instance.lastStatus == 8) {
                    GameLoop.showMessage(MessageLog.getMessage(20));
                    GameLoop.instance.resetScene();
                } else {
                    if (TuusinManager.instance.lastStatus == 105) {
                        GameLoop.showMessage(MessageLog.getMessage(292));
                    } else {
                        GameLoop.clearLog();
                        GameLoop.showMessage(message);
                    }

                    GameClient.resetSession();
                }
            }
        } catch (Exception e) {
            GameLoop.reportError(MessageLog.getMessage(34), e);
        } catch (Throwable e) {
            // Unlike an Exception, any other Throwable also resets the session.
            GameLoop.reportFatal(MessageLog.getMessage(139), e);
            GameClient.resetSession();
        }

    }

    /**
     * Returns the party members in list order, followed by the player as the last element.
     */
    public Vector getNpcList() {
        Vector npcs = new Vector(this.partyList.size() + 1);

        for(int i = 0; i < this.partyList.size(); ++i) {
            npcs.addElement(this.partyList.get(i));
        }

        npcs.addElement(this.player);
        return npcs;
    }

    /**
     * For each member that matches the current stage but not the model, it finishes any running
     * action, resets the creature to its default and drops its move target.
     */
    public void clearDeadPlayers() {
        for(int i = 0; i < this.partyList.size(); ++i) {
            Creature creature = this.partyList.get(i);
            if (PartsManager.instance.matchesStage(creature) && !PartsManager.instance.matchesModel(creature)) {
                if (creature.stateMachine.isRunning()) {
                    creature.stateMachine.finish();
                }

                creature.resetToDefault();
                creature.moveTargetUnit = null;
            }
        }

    }

    @Override
    public void release() {
        // Active pets are removed from NpcSet.instance before the steps are disposed;
        // PetManager.instance must not be null here.
        for(int i = 0; i < PetManager.instance.activePets.length; ++i) {
            NpcSet.instance.removeQuiet(PetManager.instance.activePets[i]);
        }

        this.steps.dispose();
        this.steps = null;
        instance = null;
        ScriptScene.instance = null;
        SkinSet.clearCache();
        DataLoadTask.instance = null;
    }

    void onEnter() {
    }

    void restoreParty() {
        // Only with an empty container: stats are recalculated with the flag set, then again
        // plainly.
        if (PlayerData.instance.container.size() <= 0) {
            BattleUtils.recalcStatsWith(Player.instance, true);
            BattleUtils.recalcStats(Player.instance);
        }

    }

    public void onResumeScreen() {
        this.refreshPlayerStats();
    }

    /**
     * Revives the player at full hp and mp, clears battle points and status effects, and moves the
     * player to the arena origin when an arena exists, else to the saved position. It then loads
     * by the matching key, takes the exp loss, raises stepCount and records the new exp.
     */
    public void refreshPlayerStats() {
        Player.instance.isDead = false;
        Battle.points = 0;
        Player.instance.setEnergy(Player.instance.maxHp);
        Player.instance.mp = Player.instance.maxMp;
        StatusEffects.resetEffects(Player.instance);
        if (!ArenaData.hasInstance()) {
            Player.instance.position.set(SaveData2.instance.textRenderer);
            BattleUtils.loadByKey(SaveData2.instance.timeoutMs);
        } else {
            Player.instance.position.set(ArenaData.getInstance().getOrigin());
            BattleUtils.loadByKey((long)ArenaData.getInstance().getVersion());
        }

        // currentHealth holds exp here. The loss is a tenth of the exp to next level, less
        // expLossReduction percent of it. So 500 to next level costs 50 with no reduction and 25
        // with a reduction of 50. The result is clamped at 0.
        Player.instance.currentHealth = Math.max(0, Player.instance.currentHealth - GameLoop.instance.getRequiredExp(Player.instance.level, Player.instance.maxLevel, Player.instance.spawnDelay) / 10 * (100 - PlayerStatus.expLossReduction) / 100);
        // Capped at 10; levelUp sets it back to 0.
        if (PlayerStatus.instance.stepCount < 10) {
            ++PlayerStatus.instance.stepCount;
        }

        CommandBuffer.instance.recordInt60(Player.instance.currentHealth);
    }

    public void resetUiState() {
        // Expects a BattleHap step to be registered, as enter adds one.
        BattleHap battleHap = (BattleHap)this.steps.findStep(BattleHap.class);
        battleHap.resetTimer();
    }
}
