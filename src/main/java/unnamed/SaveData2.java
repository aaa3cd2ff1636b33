/*
 * Holds shared game state in one static instance: settings flags, preset and world lists, paging
 * values and many Vector queues that other code such as ServerProtocol fills and clears.
 * initPresets picks a preset level from the device class and free memory, chains the preset
 * archives 0 through that level into one source, then reads slot ids from the matching CSV files
 * into presetSlots. The time helpers derive seconds and day numbers from timestamp after a
 * nine-hour shift. loadSystemData and saveSystemData use one record layout in scratchpad 2 at
 * offset 0, so their field order must stay the same.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class SaveData2 {
    public static final SaveData2 instance = new SaveData2();
    public String label;
    public boolean tutorialSeen;
    public boolean hasBonus;
    public boolean paused;
    public int presetCount;
    public String presetName;
    public int presetIndex;
    public int[] hitCounts;
    public boolean[] presetFlags;
    public String[] presetNames;
    public String[] presetTitles;
    public int[] presetIds;
    public int presetLoaded;
    public ResourceLoader presetSource;
    public boolean ready;
    public long playTime;
    public boolean firstRun;
    public int frameCount;
    public int errorCode;
    public String shopName;
    public String shopId;
    public Throwable loadError;
    public String shopTag;
    public Throwable saveError;
    public boolean muted;
    public boolean debugMode;
    public boolean finished;
    public String currentPreset;
    public String noticeText;
    public String messageText;
    public long timestamp;
    public short versionCode;
    public int maxPresets;
    public boolean tutorialSeenFlag;
    public int gridSize;
    public int retryCount;
    public short shortFlags;
    public int selectedIndex;
    public boolean dirty;
    /** Skill ids of the equipped cores, and the ids whose skill data still has to be loaded. */
    public Vector selectedIds = new Vector();
    public Vector missingIds = new Vector();
    public float scrollX;
    public float scrollY;
    public boolean scrolling;
    public int stage;
    public boolean loaded = false;
    public int turnCount = 1;
    public int[] delayFrames = {0};
    public byte[] buffer = new byte[512000];
    public String statusText = "";
    public long timeoutMs = 30010;
    public final Vec3 defaultPosition = new Vec3(GameConfig.defaultVector);
    /** The same position, as the warp and restart code reach it. */
    public final Vec3 textRenderer = defaultPosition;
    /**
     * The minutes of play time the account has left, from each block's reply (TuusinProtocol; 0 there
     * is no limit): the field tells it at 30 or less, and an effect item is used only while more
     * than 30 and its own time are left.
     */
    public int requestLimit = Integer.MAX_VALUE;
    /** True while the sandbox badge is hidden. */
    public boolean badgeHidden;
    /** The session, region and server time the scripts read. */
    public int sessionId;
    public int regionId;
    public int serverTime;
    public int[] cooldowns = {0};
    /** The slots of the player's goods in the market and in its own shop (1048; none: no shop). */
    public int pageSize = 1;
    public int pageCount = 1;
    public int pageIndex = 0;
    public int pageOffset = 0;
    public int rowOffset = 0;
    public int minPresets = 1;
    public int maxLevel = 4;
    public int currentLevel = -1;
    public int[] presetSlots = new int[0];
    public StatusFile presetLoader = new StatusFile();
    public int scale = 1;
    public int[] extraSlots = new int[0];
    public Vector partQueue = new Vector();
    public Vector pendingQueue = new Vector();
    public Vector loadQueue = new Vector();
    public Vector saveQueue = new Vector();
    public Vector eventQueue = new Vector();
    public Vector taskQueue = new Vector();
    public Vector messageQueue = new Vector();
    public Vector callbackQueue = new Vector();
    public Vector jobQueue = new Vector();

    /**
     * The level is 0 on a low-spec device, minPresets when useExtended is false, and otherwise
     * derived from memory; in every case it is then capped at maxLevel, which is 4 by default.
     */
    public void initPresets(boolean useExtended, ResourceLoader baseScript, ArcLoader provider) {
        if (Platform.isLowSpec()) {
            currentLevel = 0;
        } else if (useExtended) {
            // Integer math with a floor of 1000 before dividing by 300 makes the result at least
            // 3. For example, 2,600,000 gives 2600 - 2000 = 600, raised to 1000, which makes level
            // 3. A value of 3,500,000 gives 1500 / 300 = 5, which the cap then cuts to 4.
            currentLevel = (int) (Math.max(MemoryStats.getInstance().getStats()[0] / 1000 - 2000, 1000) / 300);
            currentLevel = Math.max(minPresets, currentLevel);
        } else {
            currentLevel = minPresets;
        }
        currentLevel = Math.min(maxLevel, currentLevel);
        // Holds level + 1 archives, preset_lv0 through preset_lvN, so a low-spec device loads only
        // preset_lv0.
        ResourceLoader[] resources = new ResourceLoader[currentLevel + 1];
        for (int i = 0; i < resources.length; i++) {
            resources[i] = provider.loadSync(null, null, 0, "preset_lv" + i);
        }
        presetSource = provider.chainSource(new CompositeFileSource(resources));
        GameLoop.runGc();
        // Leaves room for 250 rows per level; CSV files are read only for levels 1 through N. At
        // level 0 the array is empty and the loop does not run.
        presetSlots = new int[currentLevel * 250];
        for (int i = 1; i <= currentLevel; i++) {
            CsvReader reader = new CsvReader(baseScript, "preset/preset_lv" + i + ".csv");
            int rows = reader.rowCount;
            for (int j = 0; j < rows; j++) {
                reader.nextRow();
                // Takes column 1 of each row and stores it after the current value of
                // presetLoaded, which this method does not reset.
                presetSlots[presetLoaded] = reader.getInt(1);
                presetLoaded++;
            }
        }
        GameLoop.runGc();
    }

    /**
     * True until PlayerData reports the game as cleared.
     */
    public boolean isEnabled() {
        return !PlayerData.instance.isClear();
    }

    public int getSeconds() {
        return (int) (timestamp / 1000);
    }

    // timestamp shifted by nine hours
    public long getMillis() {
        return timestamp + 32400000;
    }

    public int getLocalSeconds() {
        return (int) (getMillis() / 1000);
    }

    public int getLocalDays() {
        // 86400000 ms is one day, so this is a day number on the shifted clock: timestamp 0 gives
        // 32400000 / 86400000 = day 0.
        return (int) (getMillis() / 86400000);
    }

    /**
     * Any read failure is only reported, and fields set before the failure keep their new values.
     */
    public void loadSystemData() {
        try {
            DataInputStream in = ScratchpadStore.openScratchpadInput(2, 0);
            try {
                // Skips the two shorts that saveSystemData writes as zeros.
                in.readShort();
                in.readShort();
                playTime = in.readLong();
                firstRun = in.readBoolean();
                tutorialSeenFlag = in.readBoolean();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            ErrorReporter.report("load_systemData_err", e);
        }
    }

    public void saveSystemData() {
        try {
            // The write order must match the reads in loadSystemData: two shorts, playTime,
            // firstRun, then tutorialSeenFlag.
            DataOutputStream out = ScratchpadStore.openScratchpadOutput(2, 0);
            try {
                out.writeShort(0);
                out.writeShort(0);
                out.writeLong(playTime);
                out.writeBoolean(firstRun);
                out.writeBoolean(tutorialSeenFlag);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            ErrorReporter.report("save_systemData_err", e);
        }
    }

    public boolean isNewGame() {
        // True only while the game loop is alive and jobQueue holds no entries.
        return GameLoop.instance.isAlive() && jobQueue.size() == 0;
    }
}
