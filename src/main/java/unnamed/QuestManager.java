/*
 * Keeps the saved quest progress: five regular quest slots (0 to 4) plus a mission slot (5), 2048
 * global flag bits, 32 counters and per-slot variables. Each active slot gets a script archive
 * through loadQuestFiles, and the script's label names decide which events fireEvent, canCancel
 * and disposeQuest run. Per-slot event flags are set and consumed by ScriptController, and the
 * area table from loadQuestTable is read by it every frame. Each change increments changeCount,
 * and hasUpdates compares it with saveCounter. save and load write and read the same binary
 * layout, and load fetches the scripts again after restoring the slots.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class QuestManager {
    public static final QuestManager instance = new QuestManager();
    final int maxSlots = 32;
    int missionStep;
    public ScriptModule script;
    public short changeCount;
    public short saveCounter;
    /**
     * Slots 0 to 4 hold regular quests, and slot 5 (missionSlot) holds the mission; findActiveSlot
     * and findFreeSlot search only 0 to 4.
     */
    public boolean[] active = new boolean[6];
    public int[] questIds = new int[6];
    /**
     * Each slot has 32 variables, but save and load keep only the first 6 of them.
     */
    int[][] questVars = new int[6][32];
    boolean[] batEndFlags = new boolean[6];
    boolean[] batLoseFlags = new boolean[6];
    boolean[] trapFlags = new boolean[6];
    boolean[] areaFlags = new boolean[6];
    boolean[] batResultFlags = new boolean[6];
    public FileSource[] questData = new FileSource[6];
    String[][] labels = new String[6][0];
    int maxQuests = 6;
    int missionSlot = 5;
    public int flagCount = 2048;
    /**
     * 2048 flags packed eight per byte into 256 bytes.
     */
    byte[] flagBits = new byte[flagCount / 8];
    int[] counters = new int[32];
    int counterCount = 32;
    public int loadedCount = 0;
    /**
     * These parallel arrays hold one row per loaded area, filled from index 0 up to loadedCount,
     * with room for 32 rows.
     */
    public float[] scale = new float[32];
    public float[] radius = new float[32];
    public float[] direction = new float[32];
    public float[] posX = new float[32];
    public float[] posY = new float[32];
    public float[] posZ = new float[32];
    public int[][] targets = new int[32][];
    public int[] param = new int[32];
    public int[] priority = new int[32];
    public int[] areaIds = new int[32];

    public QuestManager() {
    }

    /**
     * Fetches the archives for active slots that have no data yet in one request, then rebuilds
     * each active slot's label list from its script.
     */
    private void loadQuestFiles() {
        try {
            int fileIdx = 0;
            if(TuusinManager.instance != null) {
                TuusinManager.instance.flush();
            }

            Vector vector = new Vector(maxQuests);
            int[] indexes = new int[maxQuests];

            // indexes maps a slot to its position in the request; e.g. if only slots 0 and 3 need
            // data, paths has two entries, indexes[0] is 0, indexes[3] is 1 and the other slots
            // stay -1.
            for(int slot = 0; slot < maxQuests; ++slot) {
                indexes[slot] = -1;
                if(active[slot] && questData[slot] == null) {
                    String path = "quest/q" + ArrayUtil.formatId(questIds[slot]) + ".zip";
                    indexes[slot] = vector.size();
                    vector.addElement(path);
                }
            }

            byte[][] archives;
            String[] paths = new String[vector.size()];
            vector.copyInto(paths);

            int retry = 0;
            // Retries until every archive has been read.
            while(true) {
                try{
                    archives = UrlFileSource.shared.readRequired(paths);
                } catch(Exception e) {
                    GameLoop.warn(Messages.getMessage(416), e);
                    ++retry;
                    continue;
                }
                for(; fileIdx < maxQuests; ++fileIdx) {
                    if(active[fileIdx]) {
                        int fileSlot = indexes[fileIdx];
                        if(fileSlot >= 0) {
                            questData[fileIdx] = new ResourceArchive2(archives[fileSlot]);
                            GameLoop.runGc();
                        }

                        // Slots that already had data are not reloaded but still get their labels
                        // refreshed; a slot without data gets an empty list, so hasEvent is false
                        // for it.
                        labels[fileIdx] = questData[fileIdx] != null ? getScript(fileIdx).names : ArrayUtil.emptyStrings;
                    }
                }
                return;
            }
        } catch(Exception e) {
            GameLoop.error("questInit", e);
            // The exception is thrown again unchanged, checked ones included, through rethrow.
            throw rethrow(e);
        }
    }

    private void removeQuest(int questId) {
        // Throws if the quest is not active in slots 0 to 4.
        int slot = getActiveSlot(questId);
        active[slot] = false;
        questData[slot] = null;
        labels[slot] = ArrayUtil.emptyStrings;
        changeCount++;
    }

    public int getCounter(int counterId) {
        return counters[counterId];
    }

    public void reset() {
        missionStep = 0;
        // Clears the active marks, all flags and counters, but leaves slot data, variables and the
        // area table untouched.
        ArrayUtil.clearBooleans(active, 0, maxQuests);
        ArrayUtil.clearBytes(flagBits, 0, flagBits.length);
        ArrayUtil.clearInts(counters, 0, counterCount);
    }

    public void setCounter(int counterId, int value) {
        counters[counterId] = value;
        changeCount++;
    }

    public void setQuestVar(int questId, int index, int value) {
        int slot = getActiveSlot(questId);
        questVars[slot][index] = value;
        changeCount++;
    }

    public void setQuestVarBit(int questId, int index, int bit, boolean on) {
        int slot = getActiveSlot(questId);
        questVars[slot][index] = ArrayUtil.setBit(questVars[slot][index], bit, on);
        changeCount++;
    }

    public void setCounterBit(int counterId, int bit, boolean on) {
        counters[counterId] = ArrayUtil.setBit(counters[counterId], bit, on);
        changeCount++;
    }

    public void setFlag(int index, boolean on) {
        // Flag 19, for example, is bit 3 of byte 2; indexes past 2047 are ignored, though
        // changeCount still increases.
        int byteIdx = index / 8;
        int bitIdx = index % 8;
        if(byteIdx < flagBits.length) {
            flagBits[byteIdx] = (byte)ArrayUtil.setBit(flagBits[byteIdx], bitIdx, on);
        }

        changeCount++;
    }

    /**
     * Throws if the id is already active or if slots 0 to 4 are all taken; the new slot's event
     * flags and variables are cleared before its script is fetched.
     */
    public void startQuest(int questId, FileSource source) {
        if(isStarted(questId)) {
            throw new RuntimeException(questId + " is allredy start");
        } else {
            int slot = allocSlot();
            active[slot] = true;
            questIds[slot] = questId;
            batEndFlags[slot] = false;
            batLoseFlags[slot] = false;
            trapFlags[slot] = false;
            areaFlags[slot] = false;
            batResultFlags[slot] = false;
            questData[slot] = source;
            ArrayUtil.clearInts(questVars[slot], 0, maxSlots);
            loadQuestFiles();
            changeCount++;
            TraceLog.shared.logPair(questId, 0);
        }
    }

    /**
     * Appends one area row per CSV line at loadedCount without resetting it, so a second call adds
     * after the rows already loaded.
     */
    public void loadQuestTable(ResourceLoader source, String name) {
        CsvReader reader = new CsvReader(source, name);

        while(reader.next()) {
            String[] parts = ArrayUtil.split(reader.getString("\u8a31\u5bb9\u30af\u30a8\u30b9\u30c8ID", ""), ',');
            int[] ids;
            // An empty id column gives an empty target list; otherwise each comma-separated part
            // must parse as an int or parseInt throws.
            if(parts[0].length() == 0) {
                ids = new int[0];
            } else {
                ids = new int[parts.length];

                for(int k = 0; k < parts.length; ++k) {
                    ids[k] = Integer.parseInt(parts[k]);
                }
            }

            int slot = loadedCount;
            areaIds[slot] = reader.getRequiredInt("\u30a8\u30ea\u30a2ID");
            param[slot] = reader.getInt("\u30d1\u30e9\u30e1\u30fc\u30bf\u30fc", 0);
            targets[slot] = ids;
            radius[slot] = reader.getRequiredFloat("r");
            // The direction defaults to 1 and the height tolerance to 1.0 when their columns are
            // missing.
            direction[slot] = reader.getInt("dir", 1);
            scale[slot] = reader.getFloat("h", 1.0F);
            posX[slot] = reader.getRequiredFloat("x");
            posY[slot] = reader.getRequiredFloat("y");
            posZ[slot] = reader.getRequiredFloat("z");
            ++loadedCount;
        }
    }

    /**
     * Reads the layout written by save followed by the counter block written by saveCounters,
     * replacing all slots first.
     */
    public void load(DataInputStream stream) {
        try {
            reset();
            for(int i = 0; i < maxQuests; ++i) {
                active[i] = false;
                batEndFlags[i] = false;
                batLoseFlags[i] = false;
                trapFlags[i] = false;
                areaFlags[i] = false;
                batResultFlags[i] = false;
                questData[i] = null;
                ArrayUtil.clearInts(questVars[i], 0, maxSlots);
            }

            missionStep = stream.readUnsignedShort();
            int flagTotal = stream.readUnsignedShort();
            // More than 256 flag bytes is rejected; each flag byte must be followed by an end
            // marker.
            if(flagTotal > flagBits.length) {
                throw new IOException("flag count " + flagTotal);
            }

            for(int i = 0; i < flagTotal; ++i) {
                flagBits[i] = stream.readByte();
                DataUtil.checkEndMarker(stream);
            }

            ArrayUtil.clearBooleans(active, 0, maxQuests);
            int questTotal = stream.readUnsignedByte();
            // At most 5 regular quests are accepted, and they are packed into slots 0 upward in
            // the order read.
            if(questTotal > missionSlot) {
                throw new IOException("quest count " + questTotal);
            }

            for(int i = 0; i < questTotal; ++i) {
                active[i] = true;
                questIds[i] = stream.readUnsignedShort();

                for(int k = 0; k < 6; ++k) {
                    questVars[i][k] = stream.readInt();
                }

                DataUtil.checkEndMarker(stream);
            }

            // A true boolean means a mission record follows, which goes into slot 5.
            if(stream.readBoolean()) {
                int slot = missionSlot;
                active[slot] = true;
                questIds[slot] = stream.readUnsignedShort();

                for(int i = 0; i < 6; ++i) {
                    questVars[slot][i] = stream.readInt();
                }

                DataUtil.checkEndMarker(stream);
            }

            int counterTotal = stream.readUnsignedShort();
            if(counterTotal > counters.length) {
                throw new IOException("counter count " + counterTotal);
            }

            for(int i = 0; i < counterTotal; ++i) {
                counters[i] = stream.readInt();
            }

            // Both change counters start at zero, so hasUpdates is false right after loading.
            changeCount = 0;
            saveCounter = 0;
            loadQuestFiles();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void saveCounters(DataOutput output) throws IOException {
        // Writes a short count of 32 followed by each counter as an int, the block load reads
        // after the mission record.
        output.writeShort(counterCount);

        for(int i = 0; i < counterCount; ++i) {
            output.writeInt(counters[i]);
        }
    }

    /**
     * Writes the mission step, the flag bytes each with an end marker, the active regular quests
     * with their first 6 variables, then the mission if one is active; changeCount is appended
     * only when withChangeCount is true.
     */
    public void save(DataOutput output, boolean withChangeCount) throws IOException {
        int idx = 0;
        output.writeShort(missionStep);
        output.writeShort(flagBits.length);

        for(int i = 0; i < flagBits.length; ++i) {
            output.writeByte(flagBits[i]);
            DataUtil.writeEndMarker(output);
        }

        DataUtil.writeEndMarker(output);
        output.writeByte(countActive());

        for(int i = 0; i < missionSlot; ++i) {
            if(active[i]) {
                output.writeShort(questIds[i]);

                for(int j = 0; j < 6; ++j) {
                    output.writeInt(questVars[i][j]);
                }

                DataUtil.writeEndMarker(output);
            }
        }

        DataUtil.writeEndMarker(output);
        int activeMissions = missionActiveCount();
        output.writeBoolean(activeMissions > 0);
        if(activeMissions > 0) {
            int slot = missionSlot;
            output.writeShort(questIds[slot]);

            for(; idx < 6; ++idx) {
                output.writeInt(questVars[slot][idx]);
            }

            DataUtil.writeEndMarker(output);
        }

        if(withChangeCount) {
            output.writeShort(changeCount);
        }
    }

    /**
     * Each active slot whose labels contain the event runs it in turn; a failure in one slot is
     * logged and the remaining slots still run.
     */
    public void fireEvent(String event, Object[] args) {
        for(int i = 0; i < maxQuests; ++i) {
            if(active[i] && hasEvent(i, event)) {
                try {
                    ScriptModule hook = getScript(i);
                    MenuItem.current.setArguments(args);
                    MenuItem.current.execute(ScriptHandler.instance, hook, event);
                } catch (Exception e) {
                    GameLoop.warn(Messages.getMessage(31), e);
                }
            }
        }
    }

    public void onBatResult(Vector vector) {
        fireEvent("on_bat_result", new Object[]{vector});
    }

    /**
     * Reports the names a battle left behind to the quests (on_bat_result).
     */
    public void setList(Vector vector) {
        onBatResult(vector);
    }

    /**
     * True while quest state changed since it was last sent.
     */
    public boolean hasUpdates() {
        return changeCount != saveCounter;
    }

    public boolean hasEvent(int slot, String event) {
        // Slots without loaded data have an empty label list, so this is false for them.
        return ArrayUtil.indexOfString(labels[slot], 0, labels[slot].length, event) >= 0;
    }

    int getActiveSlot(int questId) {
        int slot = findActiveSlot(questId);
        if(slot < 0) {
            throw new RuntimeException(questId + " isnot activeQuest");
        } else {
            return slot;
        }
    }

    public void clearFlags() {
        ArrayUtil.clearBytes(flagBits, 0, flagBits.length);
        changeCount++;
    }

    /**
     * Mission accessors always use slot 5; checkMission may throw first when the id does not
     * match.
     */
    public void setMissionVarBit(int missionId, int index, int bit, boolean on) {
        checkMission(missionId);
        int slot = missionSlot;
        questVars[slot][index] = ArrayUtil.setBit(questVars[slot][index], bit, on);
        changeCount++;
    }

    public void startMission(int missionId, FileSource source) {
        if(missionActiveCount() > 0) {
            throw new RuntimeException("mission is allredy start");
        } else {
            int slot = missionSlot;
            active[slot] = true;
            questIds[slot] = missionId;
            batEndFlags[slot] = false;
            batLoseFlags[slot] = false;
            trapFlags[slot] = false;
            areaFlags[slot] = false;
            batResultFlags[slot] = false;
            questData[slot] = source;
            ArrayUtil.clearInts(questVars[slot], 0, maxSlots);
            loadQuestFiles();
            changeCount++;
        }
    }

    public boolean getCounterBit(int counterId, int bit) {
        return ArrayUtil.isBitSet(counters[counterId], bit);
    }

    public boolean getQuestVarBit(int questId, int index, int bit) {
        int slot = getActiveSlot(questId);
        return ArrayUtil.isBitSet(questVars[slot][index], bit);
    }

    /**
     * Scans all 2048 bits one by one.
     */
    public int countFlags() {
        int count = 0;

        for(int i = 0; i < flagCount; ++i) {
            if(isFlagSet(i)) {
                ++count;
            }
        }

        return count;
    }

    int findActiveSlot(int questId) {
        int i;

        for(i = 0; i < missionSlot; ++i) {
            if(active[i] && questIds[i] == questId) {
                return i;
            }
        }

        i = -1;
        return i;
    }

    public int getQuestVar(int questId, int index) {
        int slot = getActiveSlot(questId);
        return questVars[slot][index];
    }

    public void setMissionVar(int missionId, int index, int value) {
        checkMission(missionId);
        int slot = missionSlot;
        questVars[slot][index] = value;
        changeCount++;
    }

    int countActive() {
        int count = 0;

        for(int i = 0; i < missionSlot; ++i) {
            if(active[i]) {
                ++count;
            }
        }

        return count;
    }

    public int getMissionVar(int missionId, int index) {
        checkMission(missionId);
        int slot = missionSlot;
        return questVars[slot][index];
    }

    public boolean isStarted(int questId) {
        return findActiveSlot(questId) >= 0;
    }

    public boolean getMissionVarBit(int missionId, int index, int bit) {
        checkMission(missionId);
        int slot = missionSlot;
        return ArrayUtil.isBitSet(questVars[slot][index], bit);
    }

    /**
     * True when one of slots 0 to 4 is free.
     */
    public boolean hasMission() {
        return findFreeSlot() >= 0;
    }

    public boolean isFlagSet(int index) {
        int byteIdx = index / 8;
        int bitIdx = index % 8;
        return ArrayUtil.isBitSet(flagBits[byteIdx], bitIdx);
    }

    int allocSlot() {
        int slot = findFreeSlot();
        if(slot < 0) {
            throw new RuntimeException("full activeQuest");
        } else {
            return slot;
        }
    }

    public void completeQuest(int questId) {
        removeQuest(questId);
        // The quest id itself is used as the flag index, so ids of 2048 and above set no flag.
        setFlag(questId, true);
        TraceLog.shared.logPair(questId, 1);
    }

    int findFreeSlot() {
        int i;
        for(i = 0; i < missionSlot; ++i) {
            if(!active[i]) {
                return i;
            }
        }

        i = -1;
        return i;
    }

    public void abortQuest(int questId) {
        // on_dispose runs before removeQuest because removeQuest clears the slot's data and labels
        // that getScript and hasEvent need.
        disposeQuest(getActiveSlot(questId));
        removeQuest(questId);
        TraceLog.shared.logPair(questId, 2);
    }

    /**
     * Returns -1 when there is no mission, while getMissionQuest returns 0 in the same case.
     */
    public int getMissionId() {
        return active[missionSlot] ? questIds[missionSlot] : -1;
    }

    public ScriptModule getScript(int slot) {
        // Loads the script anew on each call and tags it with the slot's quest id.
        ScriptModule script = ScriptModule.load(questData[slot], "script");
        script.questId = questIds[slot];
        return script;
    }

    int missionActiveCount() {
        return active[missionSlot] ? 1 : 0;
    }

    public boolean canCancel(int slot) {
        boolean result;
        // Without an on_cancel label the quest can always be cancelled; otherwise the script's
        // first boolean result decides.
        if(hasEvent(slot, "on_cancel")) {
            ScriptModule hook = getScript(slot);
            MenuItem.current.execute(ScriptHandler.instance, hook, "on_cancel");
            result = MenuItem.current.getBoolean(0);
        } else {
            result = true;
        }

        return result;
    }

    public int getPhase() {
        return missionStep;
    }

    public void disposeQuest(int slot) {
        if(hasEvent(slot, "on_dispose")) {
            try {
                getScript(slot).invoke(ScriptHandler.instance, "on_dispose", new Object[]{new Integer(DataUtil.getLowWord())});
            } catch (Exception e) {
                GameLoop.warn(Messages.getMessage(31), e);
            }
        }
    }

    public int getMissionQuest() {
        int slot = missionSlot;
        return active[slot] ? questIds[slot] : 0;
    }

    public void setPhase(int phase) {
        missionStep = phase;
        changeCount++;
    }

    public void setMissionPhase(int phase) {
        // The phase is passed to endMission as the mission id, so with Flags.flagTwo set this
        // throws unless the active mission's id equals the phase.
        endMission(phase);
        missionStep = phase;
    }

    public boolean isFinished() {
        return getPhase() >= 5001;
    }

    public boolean isMissionActive(int questId) {
        return missionActiveCount() != 0 && questIds[missionSlot] == questId;
    }

    public void endMission(int missionId) {
        checkMission(missionId);
        active[missionSlot] = false;
        changeCount++;
    }

    void checkMission(int missionId) {
        int slot = missionSlot;
        // The check applies only while Flags.flagTwo is set; otherwise mission calls act on slot 5
        // whatever the id.
        if(Flags.flagTwo && (!active[slot] || questIds[slot] != missionId)) {
            throw new RuntimeException(missionId + " isnot activeMission");
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
