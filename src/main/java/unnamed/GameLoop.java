package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * Base game thread. The constructor stores itself in the static instance, which the static error
 * and exit helpers dereference, so the loop must be constructed before they are called.
 */
public abstract class GameLoop extends Thread {
    public static GameLoop instance;
    public static StatusFile statusFile;
    public static boolean recordSkills;
    // Statistics of the last 3-second measuring window.
    public static int lastLateMs;
    public static int totalLateMs;
    public static int stallFrames;
    public static GameContext context;
    public static final boolean useGlGraphics = System.getProperty("dojamodoki.glgraphics") != null
            || Platform.isMobileDevice();
    public static boolean ultraDownload = System.getProperty("asobimo.system.ultradl") != null && Platform.isMobileDevice();
    // Local resources keep the resource server URLs that are already set.
    public static boolean useLocalResources = System.getProperty("asobimo.system.localres") != null;
    private static final Platform platform = new Platform();
    public static final boolean testBuild = false;
    // True for 240x320 viewports.
    public static boolean smallScreen = Screen2.getWidth() == 240 && Screen2.getHeight() == 320;
    public static final boolean apDevice = DeviceInfo.model.indexOf("ap") >= 0;
    public static boolean loopEnabled = true;
    public static boolean vsyncEnabled = true;
    private static int fps = 10;
    // Base frame budget in ms derived from fps.
    public static int frameTimeMs = 1000 / fps;
    public static boolean frameSkipEnabled = true;
    public static int currentFps = fps;
    public static int frameMs = frameTimeMs;
    public static boolean sleepEnabled = true;
    public static int loadPercent = 100;
    public static int tickCount = 100000 + frameMs;
    // True on devices with an FM sound chip, which play the "_n.mld" music files.
    public static boolean soundFm;
    private static long stageTime = System.currentTimeMillis();
    // Switches of the debug menu and the debug overlays.
    public static boolean chatSpam;
    public static boolean verboseLog;
    public static boolean showOverlay;
    public static boolean showMemoryInfo;
    public static int overlayX;
    public static int overlayY;
    public static boolean showNames = true;
    public static boolean hudVisible = true;
    public static boolean effectsEnabled = true;
    // Base skills with the debug patch's skills appended, built by DebugMenu.loadPatchData.
    public static SkillTable skillTable;
    public static boolean patchLoaded;
    // Touch phones steer the menus by touch rather than by the message cursor.
    public static boolean touchScreen = Platform.isReady();
    private static ObjectFactory moduleCache = new ObjectFactory();
    private static ResourceVersionChecker sceneCache = new ResourceVersionChecker();
    public Graphics baseGraphics;
    public SceneBase currentScene;
    public SceneBase nextScene;
    public boolean needsRedraw;
    public boolean resetStats;
    // Consecutive frames drawn through a LagScreen.
    int loopCount;
    public long renderTimeMs;
    public GameRenderer gameRenderer;
    public Graphics graphics;
    private ServerConfig logger = null;
    private ImageLoader2 network = null;
    // Tag sent along with error logs; "exit" while an exit is being reported.
    private String exitReason = "default";
    public final int initialSlots = 2;
    public final int slotCapacity = 10;
    public int actionCount = 10;
    public int[] actionValues = new int[10];
    public short[] actionIds = new short[10];
    public String[] actionTexts = new String[10];
    public FadeEffect fadeEffect = new FadeEffect();
    // The loop's own input state, apart from InputState.instance, whose keys of this frame the steps read.
    public InputState inputState = new InputState();
    public RenderContext renderContext = new RenderContext();
    // Rows at the top of the screen that the field does not draw on; the camera widens to make up.
    public int topInset;
    // The units and NPC behaviours that updated this frame; emptied at the start of each frame.
    public Vector entities = new Vector();
    public Vector behaviors = new Vector();
    // LoadingScreen starts made by showLoadingScreen and beginDownload, stopped by switchScene.
    private int loadingShown;

    public GameLoop() {
        super("GameThread");
        this.instance = this;
    }

    /**
     * The host the game runs on: where logs go, its server names, its game id, patch and level cap.
     */
    public static Platform platform() {
        return platform;
    }

    public static ResourceVersionChecker getSceneCache() {
        return sceneCache;
    }

    /**
     * Scales a per-100-ms amount to the current frame length: at frameMs 50, 10.0F becomes 5.0F.
     */
    public static float scaleByFrame(float average) {
        return (average * frameMs) / 100.0F;
    }

    public static void setModuleCache(ObjectFactory moduleCache2) {
        moduleCache = moduleCache2;
    }

    /**
     * Setting exitReason first makes reportError send the log tagged "exit" even without a
     * throwable; ErrorReporter.shutdown runs only after the dialog call returns.
     */
    public static void exit(String reason) {
        ((GameLoop) instance).exitReason = "exit";
        reportError(reason, false);
        ErrorReporter.shutdown();
    }

    public static void exit(String reason, String detail) {
        ((GameLoop) instance).exitReason = "exit";
        logError(reason, detail);
        ErrorReporter.shutdown();
    }

    public static void exit(String reason, Throwable throwable) {
        ((GameLoop) instance).exitReason = "exit";
        throwable.printStackTrace();
        reportError(reason, false, throwable);
        ErrorReporter.shutdown();
    }

    public static void reportError(String message, boolean modal) {
        reportError(message, modal, null);
    }

    /**
     * A log is sent when an exit set exitReason or when a throwable is given; in the throwable
     * case the sent text carries its description. exitReason is reset to "default" before the
     * dialog so later reports go out untagged.
     */
    public static void reportError(String message, boolean modal, Throwable throwable) {
        String dialogText;
        boolean sendLog;
        if (!((GameLoop) instance).exitReason.equals("default")) {
            sendLog = true;
        } else {
            sendLog = false;
        }
        if (throwable != null) {
            String logText = message + "\n" + describeThrowable(throwable);
            // Flags.flagTwo chooses between a dialog that includes ErrorReporter's description of
            // the throwable and one with the bare message.
            if (Flags.flagTwo) {
                dialogText = message + "\n" + ErrorReporter.describe(throwable);
                sendLog = true;
                message = logText;
            } else {
                sendLog = true;
                dialogText = message;
                message = logText;
            }
        } else {
            dialogText = message;
        }
        if (sendLog) {
            getSceneCache().sendLog(message, ((GameLoop) instance).exitReason);
        }
        ((GameLoop) instance).exitReason = "default";
        instance.showDialog(dialogText, modal);
    }

    public static void reportError(String message, Throwable throwable) {
        logError(message, throwable);
    }

    public static void reportError(Throwable throwable) {
        exit(MessageLog.getMessage(139), throwable);
    }

    public static void dispatchStrings(String[] list) {
        instance.sendArray(list);
    }

    /**
     * fps must be nonzero. For example, setFps(20) gives 50 ms frames.
     */
    public static void setFps(int fps2) {
        fps = fps2;
        frameTimeMs = 1000 / fps;
        frameMs = frameTimeMs;
    }

    public static void logError(String message) {
        reportError(message, false);
    }

    /**
     * The mark is appended only when Flags.flagTwo is set.
     */
    public static void logError(String errorDetail, String mark) {
        if (Flags.flagTwo) {
            reportError(errorDetail + "," + mark, false);
        } else {
            reportError(errorDetail, false);
        }
    }

    public static void logError(String message, Throwable throwable) {
        throwable.printStackTrace();
        reportError(message, false, throwable);
    }

    public static void logError(Throwable throwable) {
        logError(MessageLog.getMessage(139), throwable);
    }

    public static String describeThrowable(Throwable throwable) {
        if (instance != null) {
            return instance.getLogger().describeError(throwable);
        }
        return ErrorReporter.describe(throwable);
    }

    /**
     * Probes each logged resource. A probe that succeeds, or a SizedResource with a nonzero count,
     * puts its URL in the report. PlayerException code 1 is not printed, while other codes print a
     * stack trace. The log is emptied either way.
     */
    public static void clearCaches() {
        String url;
        runGc();
        Vector failures = new Vector();
        for (int i = 0; i < ScratchpadStore.loadLog.size(); i++) {
            Object[] entry = (Object[]) ScratchpadStore.loadLog.elementAt(i);
            url = (String) entry[0];
            Object resource = entry[1];
            if (resource != null && (resource instanceof SizedResource) && ((SizedResource) resource).count() != 0) {
                failures.addElement(url);
            } else if (resource instanceof Bitmap2) {
                try {
                    ((Bitmap2) resource).getTexture().prepare();
                    failures.addElement(url);
                } catch (PlayerException exc) {
                    if (exc.getCode() != 1) {
                        exc.printStackTrace();
                    }
                }
            } else if (resource instanceof Loadable) {
                try {
                    ((Loadable) resource).load("a");
                    failures.addElement(url);
                } catch (PlayerException exc2) {
                    if (exc2.getCode() != 1) {
                        exc2.printStackTrace();
                    }
                }
            } else if (resource instanceof Graphics) {
                try {
                    ((Graphics) resource).probe(0, 0);
                    failures.addElement(url);
                } catch (PlayerException exc3) {
                    if (exc3.getCode() != 1) {
                        exc3.printStackTrace();
                    }
                }
            }
        }
        ScratchpadStore.loadLog.removeAllElements();
        if (failures.size() > 0) {
            failures.insertElementAt(MessageLog.getMessage(138), 0);
            ErrorReporter.reportList(failures);
        }
    }

    public static void clearCachesAndLog(String message) {
        runGc();
        ErrorReporter.logOnly(message);
    }

    /**
     * Sends a request only on mobile devices; runGc is the counterpart that calls System.gc only
     * off mobile.
     */
    public static void requestGc() {
        if (Platform.isMobileDevice()) {
            RequestQueue.getInstance().send(18, new String[] {"0"});
        }
    }

    public static void logMessage(String message) {
        getSceneCache().sendLog(message, "default");
    }

    /**
     * Logs message like logMessage(String); with show set the player is shown it too.
     */
    public static void logMessage(String message, boolean show) {
        logMessage(message);
        if (show) {
            showMessage(message);
        }
    }

    /**
     * Keeps the message in ErrorReporter's log (printed, and sent with the next report) without
     * showing anything.
     */
    public static void log(String message) {
        ErrorReporter.log(message);
    }

    public static void log(String message, Throwable throwable) {
        ErrorReporter.log(message, throwable);
    }

    public static void logText(String message) {
        log(message);
    }

    public static void logText(String message, Throwable throwable) {
        log(message, throwable);
    }

    public static void logLine(String message) {
        log(message);
    }

    public static void logInfo(String message) {
        log(message);
    }

    public static void logException(Throwable throwable) {
        log(MessageLog.getMessage(139), throwable);
    }

    public static void logException(String message, Throwable throwable) {
        log(message, throwable);
    }

    /**
     * A warning is only logged; the detail is appended after a comma, as in logError.
     */
    public static void logWarning(String message) {
        log(message);
    }

    public static void logWarning(String message, String detail) {
        log(message + "," + detail);
    }

    public static void logWarning(String message, Throwable throwable) {
        ErrorReporter.reportWarning(message, throwable);
    }

    public static void warn(String message, Throwable throwable) {
        logWarning(message, throwable);
    }

    public static void clearLog() {
        ErrorReporter.clear();
    }

    /**
     * Errors are reported as logError reports them: logged, sent and shown without waiting.
     */
    public static void error(String message) {
        logError(message);
    }

    public static void error(String message, Throwable throwable) {
        logError(message, throwable);
    }

    public static void handleError(String tag, Throwable throwable) {
        logError(tag, throwable);
    }

    /**
     * Alerts are the modal form of the error report: the dialog waits for the answer.
     */
    public static void alert(String message) {
        reportError(message, true);
    }

    public static void alert(String message, String detail) {
        reportError(Flags.flagTwo ? message + "," + detail : message, true);
    }

    public static void alert(String message, Throwable throwable) {
        throwable.printStackTrace();
        reportError(message, true, throwable);
    }

    public static void reportFatal(String message, Throwable throwable) {
        exit(message, throwable);
    }

    /**
     * Shows the message in the system's dialog without logging it.
     */
    public static void showMessage(String message) {
        ErrorReporter.show(message);
    }

    public static void showNotice(String message) {
        showMessage(message);
    }

    public static void showWarning(String message) {
        showMessage(message);
    }

    public static void showError(String message) {
        ErrorReporter.showError(message);
    }

    public static void gc() {
        runGc();
    }

    /**
     * The factory of the game's screens and windows, the module cache.
     */
    public static ObjectFactory getFactory() {
        return moduleCache;
    }

    public static ObjectFactory getWindowFactory() {
        return moduleCache;
    }

    public static void runGc() {
        if (!Platform.isMobileDevice()) {
            System.gc();
        }
    }

    public static int getFps() {
        return fps;
    }

    public static int getFrameRate() {
        // With fps 10 this returns 6; any fps above 60 gives 0 through integer division.
        return 60 / fps;
    }

    public static ObjectFactory getModuleCache() {
        return moduleCache;
    }

    /**
     * Marks the end of a loading stage: prints its name and the milliseconds since the last mark.
     */
    public static void markStage(String stage) {
        long now = System.currentTimeMillis();
        System.out.println("stage " + stage + ":" + (now - stageTime) + "ms");
        stageTime = now;
    }

    public abstract void initSession();

    public abstract void resetScene();

    public abstract void saveSafely();

    /**
     * For example, the starting tickCount 100100 gives tickMod(200) = 100.
     */
    public int tickMod(int num) {
        return tickCount % num;
    }

    /**
     * True while the system has the application paused.
     */
    public boolean isPaused() {
        return DojaSystem.instance.isPaused();
    }

    public abstract int lookupValue(int r, int g, int b);

    public abstract int resolveAction(Waza move, Creature target);

    @Override
    public void run() {
        try {
            // initScene must run first, because it creates the logger reset each frame and the
            // graphics the loop draws to.
            initScene();
            if (nextScene == null) {
                // This is only logged. With no scene, the first frame's currentScene.exit throws
                // and is handled by the catch below.
                logError(MessageLog.getMessage(137));
            }
            long startTs = System.currentTimeMillis();
            int fpsLoopCount = 0;
            int lateAccum = 0;
            int gcCount = 0;
            while (true) {
                logger.reset();
                entities.removeAllElements();
                behaviors.removeAllElements();
                InputState.instance.onUpdate(gameRenderer, frameMs);
                currentFps = fps;
                frameMs = frameTimeMs;
                // frameMs is refreshed from frameTimeMs here, so a setFps call takes effect only
                // between frames.
                tickCount += frameMs;
                // Scene switches happen only at frame start, so a scene requested mid-frame starts
                // on the next frame.
                if (nextScene != null) {
                    switchScene();
                }
                SaveData2.instance.timestamp += (long) frameMs;
                currentScene.exit(this);
                gameRenderer.flush();
                Thread.yield();
                long currentTs = System.currentTimeMillis();
                fpsLoopCount++;
                if (graphics == baseGraphics) {
                    gcCount++;
                }
                // Frame budget scaled by the load percentage.
                int skipFrameTs = frameTimeMs * loadPercent / 100;
                // Targets count from the window start rather than the previous frame, so sleeping
                // catches up lost time instead of letting drift accumulate. For example, frame 3
                // at 100 ms targets startTs + 300.
                long targetTs = fpsLoopCount * skipFrameTs + startTs;
                long frameRemainingTs = currentTs - targetTs;
                if (sleepEnabled) {
                    // Sleep is capped at one frame budget. A frame that is already late
                    // (frameRemainingTs >= 0) does not sleep.
                    long period = Math.min(-frameRemainingTs, skipFrameTs);
                    if (period > 0L) {
                        ErrorReporter.sleep(period);
                    }
                }
                long nextTs = System.currentTimeMillis();
                // How late this frame ended relative to its target, never negative.
                long skipFrameTs2 = Math.max(0L, nextTs - targetTs);
                lateAccum += (int) skipFrameTs2;
                long maxLateTs = skipFrameTs * 1;
                // Frames in a roughly 3-second window, e.g. 3000 / 100 = 30. skipFrameTs must be
                // at least 1 ms or this division throws.
                int loopThresholdTs = 3000 / skipFrameTs;
                if (resetStats || fpsLoopCount >= loopThresholdTs) {
                    resetStats = false;
                    totalLateMs = lateAccum;
                    lastLateMs = (int) skipFrameTs2;
                    // Frames drawn on baseGraphics per second over the window, e.g. 27 / 3 = 9.
                    stallFrames = gcCount / 3;
                    fpsLoopCount = 0;
                    lateAccum = 0;
                    gcCount = 0;
                    startTs = nextTs;
                }
                // When running late, draw the next frame through a LagScreen once.
                if (frameSkipEnabled && !SaveData2.instance.ready && skipFrameTs2 > maxLateTs && loopCount < 1) {
                    loopCount++;
                    graphics = new LagScreen(baseGraphics);
                } else {
                    loopCount = 0;
                    graphics = baseGraphics;
                }
            }
        } catch (Throwable throwable) {
            try {
                exit(MessageLog.getMessage(139), throwable);
            } catch (Throwable unused) {
                ErrorReporter.report(MessageLog.getMessage(139), throwable);
            }
        }
    }

    /**
     * Returns null when opening or decoding fails. The stream is closed on every path, and if
     * reporting itself throws, that error is rethrown after closing.
     */
    public Bitmap2 loadImage(ResourceLoader loader, String path) {
        InputStream in = null;
        Bitmap2 bitmap = null;
        try {
            in = loader.openRequired(path);
            bitmap = decodeImage(in);
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable loadError) {
            try {
                ErrorReporter.report(" img load failed.", loadError);
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
            } catch (Throwable reportFailure) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }
                throw reportFailure;
            }
        }
        return bitmap;
    }

    public abstract void saveConfig();

    public abstract void updateSettings();

    public abstract void postText(int optionId, String optionLabel);

    /**
     * One level sets both the frame rate and the load percentage, so the two always change
     * together.
     */
    public void applySettings(UiSettings settings) {
        int level = settings.getFontSize();
        setFps(logger.getLevel(level));
        loadPercent = logger.getOffset(level);
    }

    public abstract void applyEffect(Slot item, int slot);

    public abstract void updateUnit(Creature target);

    /**
     * Only x and z are kept; y becomes the sampled ground height, with 0.0F passed as the default.
     */
    public void snapToGround(Creature target, Vec3 xz, HeightSampler sampler) {
        float x = xz.getX();
        float y = xz.getY();
        float z = xz.getZ();
        float groundY = sampler.sampleHeightWithDefault(x, y, z, 0.0F);
        target.setTargetPosition(x, groundY, z);
    }

    public abstract void setUnitFlag(Creature target, boolean locked);

    public abstract void simulateBattle(BattleAction2 action);

    public abstract void applyTurn(BattleAction2 action, int arg);

    public abstract void logMessage(String path, int priority);

    public abstract void logEntry(String path, int priority, String argLists, int filterKind);

    public abstract void applyItemBuffs(GlRenderer r, Matrix m, Creature c);

    public abstract boolean tryMoveUnit(Creature c1, float x, SceneConfig c2);

    public abstract boolean tryMoveAlong(Vec3 from, Vec3 to, float radius, float stepSize, float maxTime,
            HeightSampler sampler, Camera camera);

    public StepManager getStepManager() {
        return currentScene.steps;
    }

    public final void snapCreatureTo(Creature creature) {
        // Idle creatures are filtered by SceneConfig.instance; others pass no filter.
        tryMoveUnit(creature, creature.position.getY(), creature.isIdle ? SceneConfig.instance : null);
    }

    public abstract void showDialog(String message, boolean modal);

    public abstract void sendArray(String[] params);

    public HeightSampler getHeightSampler() {
        return currentScene.map;
    }

    public abstract void onRewardTick(int volume);

    public abstract void refreshUnit(Creature creature);

    public abstract void logDebug(String label);

    public abstract void logDebugLines(String[] data);

    /**
     * baseGraphics keeps the first graphics so the loop can return to it after a LagScreen frame.
     */
    public void initScene() {
        logger = moduleCache.createServerConfig();
        this.network = moduleCache.createNetwork();
        ViewHandler.instance = moduleCache.createViewHandler();
        gameRenderer = new GameRenderer();
        Screen2.attach(gameRenderer);
        graphics = gameRenderer.createGraphics();
        if (ScratchpadStore.loadLog != null) {
            ScratchpadStore.loadLog.addElement(new Object[] {"g", graphics});
        }
        baseGraphics = graphics;
        GameRenderer.instance = gameRenderer;
    }

    public abstract void addLog(String music);

    public void switchScene() {
        // The old scene is released before the new one enters. nextScene is cleared first, so a
        // scene that requests another during enter is switched on the next frame.
        SceneBase oldScene = currentScene;
        if (oldScene != null) {
            oldScene.release();
        }
        currentScene = nextScene;
        nextScene = null;
        if (ScratchpadStore.loadLog != null) {
            clearCaches();
        }
        clearCachesAndLog("scene_end");
        currentScene.enter(this);
        hideLoadingScreen();
        clearCachesAndLog("scene_ch");
    }

    /**
     * Covers the screen with LoadingScreen until the scene that is entering has entered;
     * switchScene takes it down then.
     */
    public void showLoadingScreen() {
        LoadingScreen.instance.start();
        loadingShown++;
    }

    /**
     * An archive download starts: the loading screen shows while it runs.
     */
    public void beginDownload() {
        showLoadingScreen();
    }

    public void hideLoadingScreen() {
        for (; loadingShown > 0; loadingShown--) {
            LoadingScreen.instance.stop();
        }
    }

    public abstract void showLog(String message);

    public abstract Bitmap2 loadBitmap(String path);

    public abstract void flushCache();

    public abstract int getLevel();

    public abstract boolean isBusy();

    public abstract int getTeamCount();

    public abstract boolean isFlagSet();

    public abstract Creature getPlayer();

    public abstract Creature getPlayerUnit();

    public abstract void flushCurrentView();

    public abstract boolean isLoading();

    public abstract boolean isReady();

    public abstract boolean isIdle();

    public ImageLoader2 getNetwork() {
        return this.network;
    }

    /**
     * The exp that the level needs, looked up as lookupValue(level, highest level, delay).
     */
    public int getRequiredExp(int level, int highestLevel, int delay) {
        return lookupValue(level, highestLevel, delay);
    }

    public Creature getActivePlayer() {
        return getPlayer();
    }

    /**
     * The options changed: they are applied at once.
     */
    public void markChanged() {
        updateSettings();
    }

    public ServerConfig getLogger() {
        return this.logger;
    }

    public Bitmap2 decodeImage(InputStream in) {
        // Decodes through the static instance's network, not necessarily this object's.
        return instance.getNetwork().loadStream(in, 0, 0, 0);
    }

    public void playEffect(SoundEffect effect) {
        SoundManager.instance.play(effect);
    }

    public int getTopInset() {
        return topInset;
    }

    public void addEntity(Creature creature) {
        entities.addElement(creature);
    }

    public void registerBehavior(NpcBehavior behavior) {
        behaviors.addElement(behavior);
    }

    /**
     * The field and HUD are to be drawn again.
     */
    public void refreshHud() {
        needsRedraw = true;
    }

    public static void refresh() {
        instance.refreshHud();
    }

    /**
     * A field finished loading: the frame statistics start a new window, leaving out the load.
     */
    public void onFieldReady() {
        resetStats = true;
    }

    /**
     * The player's action started: keys pressed until now are not queued for another.
     */
    public void resetQueue() {
        InputState.instance.reset();
    }

    /**
     * In battle the field's requests ask for the longer interval.
     */
    public boolean useLongInterval() {
        return isBusy();
    }

    /**
     * The server refused the session's requests: the session starts again.
     */
    public void onRequestRejected() {
        resetScene();
    }

    /**
     * The scene's steps that hold the input now (menus, scripts and battles on its pending stack),
     * as the walk task reads them: while any is up, the field keys neither walk nor turn.
     */
    public StepManager getInputEvents() {
        return currentScene.steps;
    }

    /**
     * Timed entries of the player ran out at the given tick: the player's stats are worked out again.
     */
    public void notifyChange(int tick, boolean recalc) {
        setUnitFlag(getPlayer(), recalc);
    }

    public int getStateId() {
        return currentScene != null ? currentScene.mode : -1;
    }

    public GlRenderer getRenderer() {
        // The cast throws ClassCastException unless graphics is a GlRenderer.
        return (GlRenderer) graphics;
    }
}
