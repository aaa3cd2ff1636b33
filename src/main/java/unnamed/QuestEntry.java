/*
 * Loads the player's active quests from per-quest CSV data into a six-slot static table, keeps
 * entries across reloads, and tracks the item definitions their rewards and targets need.
 * reloadActiveQuests reads QuestManager's active slots, reuses entries whose IDs are already in
 * activeQuests, and calls loadQuest for the rest. It then collects the distinct item IDs from
 * target keys and item targets and asks ServerProtocol for an entry per ID. ensureItemsLoaded must
 * return true before findItem or getRewards can see those definitions. The instance methods answer
 * display questions by checking quest or mission variable bits chosen by type.
 */
package unnamed;

import java.io.IOException;

public class QuestEntry {
    /** Slot 0 holds the quest with an ID in 5001-6000, slots 1-5 hold the others. */
    public static QuestEntry[] activeQuests = new QuestEntry[6];
    /**
     * Parallel to pendingItems: slot i is filled by ensureItemsLoaded once pendingItems[i].layout
     * is non-null, and stays null until then.
     */
    private static ItemDef[] items;
    /**
     * One entry from ServerProtocol.getEntry per distinct item ID; a slot is set to null once its
     * layout has been copied into items.
     */
    private static CourseData[] pendingItems;

    /** 1 for the quest in slot 0, 0 for the others. */
    public int type;
    /** Quest ID. */
    public int questId;
    /** Quest title. */
    public String title;
    /** Quest description string array. */
    private String[][] descriptionLines;
    /**
     * Read and written only through setQueued and isQueued by quest ID; false on a freshly loaded
     * entry, kept when reloadActiveQuests reuses the entry.
     */
    private boolean queued;
    /**
     * One {var, bit} pair per description page, or null for an unconditional page; the array
     * itself stays null when the description has a single page.
     */
    private int[][] flagConditions = null;
    /** Up to 5 target specs per quest; <code>null</code> where unset. */
    public String[] targetSpecs = new String[5];
    /**
     * Raw KEYn column per slot: either a plain item ID or FLG_var_bit_itemId, parsed later by
     * reloadActiveQuests and getRewards.
     */
    private String[] targetKeys = new String[5];
    /**
     * 0 for MOB targets and 1 for item targets; slots without a target keep the default 0.
     */
    private int[] targetKinds = new int[5];
    private int[] targetItemIds = new int[5];
    /**
     * Used by getTargetProgress as the variable index passed to getQuestVar or getMissionVar.
     */
    private int[] targetMobIds = new int[5];
    private String[] targetNames = new String[5];
    /**
     * Required count from the TGT数n column, -1 when that column is empty, 0 for slots without a
     * target.
     */
    public int[] targetCounts = new int[5];
    /**
     * Optional {var, bit} gate for isTargetMet; null means the target counts as met as soon as its
     * spec exists.
     */
    private int[][] targetParams = new int[5][];

    /**
     * Maps id to its data index in QuestManager.questIds, opens that quest's info.csv and scans
     * rows until the ID column matches. Returns null for id <= 0, an unknown id, an IOException or
     * no matching row; type is stored as given.
     */
    private static QuestEntry loadQuest(int type, int id) {
        QuestEntry loaded = null;

        if (id > 0) {
            GameLoop.runGc();
            CsvReader reader = null;
            try {
                int questId = -1;
                QuestManager manager = QuestManager.instance;

                // The local questId holds the index into questIds and questData, not a quest ID.
                for (int i = 0; i < manager.questIds.length; i++) {
                    if (manager.questIds[i] == id) {
                        questId = i;
                        break;
                    }
                }

                if (questId >= 0) {
                    reader = new CsvReader(manager.questData[questId].load("info.csv"), "info.csv", 1, AssetReader.encoding);

                    while (reader.hasNext()) {
                        int currentId = reader.getInt("ID");

                        if (currentId == id) {
                            QuestEntry quest = new QuestEntry();
                            quest.type = type;
                            quest.questId = currentId;
                            quest.title = reader.getString("題名");
                            // Pages are separated by the \p marker, and a page may begin
                            // FLG_var_bit_; for example "FLG_3_2_text\pother" gives page 0 the
                            // condition {3,2} and page 1 none.
                            String description = reader.getString("概要", null);
                            String[] split = TextUtil.splitString(description, "\\p");
                            quest.descriptionLines = new String[split.length][];

                            // With one page flagConditions stays null, and getDescription returns
                            // that page without checking any bit.
                            if (split.length > 1) {
                                quest.flagConditions = new int[split.length][];
                                for (int i = 0; i < split.length; i++) {
                                    String[] elements = TextUtil.splitString(split[i], "_");

                                    if (elements[0].equals("FLG")) {
                                        quest.flagConditions[i] = new int[]{Integer.parseInt(elements[1]), Integer.parseInt(elements[2])};
                                        quest.descriptionLines[i] = TextUtil.splitString(elements[3], "\\n");
                                    } else {
                                        quest.descriptionLines[i] = TextUtil.splitString(elements[0], "\\n");
                                    }
                                }
                            } else {
                                quest.descriptionLines[0] = TextUtil.splitString(split[0], "\\n");
                            }

                            // Five target slots come from columns KEY1-KEY5, TGT1-TGT5 and
                            // TGT数1-5; an empty TGT leaves the slot's spec null and its numbers at
                            // their defaults.
                            for (int i = 0; i < 5; i++) {
                                quest.targetKeys[i] = reader.getString("KEY" + (i + 1), null);
                                String target = reader.getString("TGT" + (i + 1), null);

                                if (target != null) {
                                    quest.targetCounts[i] = reader.getInt("TGT数" + (i + 1), -1);
                                    quest.targetSpecs[i] = target;
                                    String[] elements = TextUtil.splitString(target, "_");

                                    // MOB specs are MOB_name_var with an optional _var_bit gate,
                                    // so "MOB_x_4_1_0" gives name x, variable 4 and gate {1,0}.
                                    if (elements[0].equals("MOB")) {
                                        quest.targetKinds[i] = 0;
                                        quest.targetNames[i] = elements[1];
                                        quest.targetMobIds[i] = Integer.parseInt(elements[2]);

                                        if (elements.length == 5) {
                                            quest.targetParams[i] = new int[]{Integer.parseInt(elements[3]), Integer.parseInt(elements[4])};
                                        }
                                    } else {
                                        // Any other spec is itemId with an optional _var_bit gate,
                                        // so "120_2_5" gives item 120 gated by {2,5}.
                                        quest.targetKinds[i] = 1;
                                        quest.targetItemIds[i] = Integer.parseInt(elements[0]);

                                        if (elements.length == 3) {
                                            quest.targetParams[i] = new int[]{Integer.parseInt(elements[1]), Integer.parseInt(elements[2])};
                                        }
                                    }
                                }
                            }

                            loaded = quest;
                            break;
                        }
                    }
                } else {
                    // The reader is still null here, so the finally block has nothing to close.
                    return loaded;
                }
            } catch (IOException e) {
                // The exception is printed and null returned; finally closes the reader first.
                e.printStackTrace();
                return loaded;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                        GameLoop.runGc();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached only when the file was read but no row had this ID.
            if (loaded == null) {
                GameLoop.log("QuestID" + id + "DB not found.");
            }
        }

        return loaded;
    }

    /**
     * Rebuilds activeQuests from QuestManager.active, then resets the item lists to match the new
     * quests. The loops assume QuestManager exposes at least six active and questIds slots, and
     * that at most five active IDs lie outside 5001-6000.
     */
    public static void reloadActiveQuests() {
        QuestManager manager = QuestManager.instance;
        int[] sortedQuestIds = new int[6];

        // -1 marks an empty slot, since later checks test >= 0.
        for(int i = 0; i < 6; i++) {
            sortedQuestIds[i] = -1;
        }

        int index = 0;

        for (int i = 0; i < 6; i++) {
            if (manager.active[i]) {
                if (manager.questIds[i] >= 5001 && manager.questIds[i] <= 6000) {
                    // If several active IDs fall in 5001-6000, the last one scanned takes slot 0.
                    sortedQuestIds[0] = manager.questIds[i];
                } else {
                    sortedQuestIds[1 + index] = manager.questIds[i];
                    index++;
                }
            }
        }

        QuestEntry[] loadedQuests = new QuestEntry[6];
        if (sortedQuestIds[0] >= 0) {
            // Reusing the existing entry keeps its queued flag and avoids rereading the CSV; only
            // new IDs are loaded.
            if (activeQuests[0] != null && sortedQuestIds[0] == activeQuests[0].questId) {
                loadedQuests[0] = activeQuests[0];
            } else {
                loadedQuests[0] = loadQuest(1, sortedQuestIds[0]);
            }
        }

        for (int i = 1; i < 6; i++) {
            if (sortedQuestIds[i] >= 0) {
                // Matches on ID in any of slots 1-5, because packing can shift a quest to a
                // different slot when an earlier one ends.
                for (int j = 1; j < 6; j++) {
                    if (activeQuests[j] != null && sortedQuestIds[i] == activeQuests[j].questId) {
                        loadedQuests[i] = activeQuests[j];
                        break;
                    }
                }

                if (loadedQuests[i] == null) {
                    loadedQuests[i] = loadQuest(0, sortedQuestIds[i]);
                }
            }
        }

        // Replacing the array drops entries for quests that are no longer active.
        activeQuests = loadedQuests;
        int[] potentialRewardIds = new int[60]; // up to 10 ids for each of 6 quests
        int index2 = 0;

        for (int i = 0; i < 6; i++) {
            if (loadedQuests[i] != null) {
                for (int j = 0; j < loadedQuests[i].targetKeys.length; j++) {
                    if (loadedQuests[i].targetKeys[j] != null) {
                        String[] split = TextUtil.splitString(loadedQuests[i].targetKeys[j], "_");
                        int targetItemId;

                        // FLG keys carry the item ID in their fourth field, so "FLG_2_3_77" yields
                        // 77.
                        if (split[0].equals("FLG")) {
                            targetItemId = Integer.parseInt(split[3]);
                        } else {
                            targetItemId = Integer.parseInt(split[0]);
                        }

                        // IDs of 0 or below are skipped, so unset targetItemIds slots and MOB
                        // targets never enter the list.
                        if (targetItemId > 0) {
                            boolean exists = false;

                            for (int k = 0; k < index2; k++) {
                                if (potentialRewardIds[k] == targetItemId) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                potentialRewardIds[index2] = targetItemId;
                                index2++;
                            }
                        }
                    }
                }

                for (int j = 0; j < loadedQuests[i].targetItemIds.length; j++) {
                    int rewardId = loadedQuests[i].targetItemIds[j];

                    if (rewardId > 0) {
                        boolean exists = false;

                        for (int k = 0; k < index2; k++) {
                            if (potentialRewardIds[k] == rewardId) {
                                exists = true;
                                break;
                            }
                        }

                        if (!exists) {
                            potentialRewardIds[index2] = rewardId;
                            index2++;
                        }
                    }
                }
            }
        }

        // Both arrays are reallocated, so definitions fetched before the reload are discarded and
        // ensureItemsLoaded returns false until every new entry has a layout.
        items = new ItemDef[index2];
        pendingItems = new CourseData[index2];

        for (int i = 0; i < index2; i++) {
            // A null entry here counts as nothing to wait for, since ensureItemsLoaded skips null
            // slots.
            pendingItems[i] = ServerProtocol.getEntry(potentialRewardIds[i]);
        }
    }

    /**
     * Changes only the first entry with this ID; an ID not in activeQuests is ignored.
     */
    public static void setQueued(int questId, boolean state) {
        for (int i = 0; i < activeQuests.length; i++) {
            if (activeQuests[i] != null && activeQuests[i].questId == questId) {
                activeQuests[i].queued = state;
                break;
            }
        }
    }

    /**
     * Returns false for IDs not in activeQuests.
     */
    public static boolean isQueued(int questId) {
        boolean queued = false;

        for (int i = 0; i < activeQuests.length; i++) {
            if (activeQuests[i] != null && activeQuests[i].questId == questId) {
                queued = activeQuests[i].queued;
                break;
            }
        }

        return queued;
    }

    /**
     * Copies each arrived layout into items and clears its pending slot, so repeated calls resume
     * where the last one stopped. Returns false at the first slot whose layout is still null and
     * true once nothing is pending, including when the list is empty. reloadActiveQuests must have
     * run first, as pendingItems starts null.
     */
    public static boolean ensureItemsLoaded() {
        boolean ready = false;

        for (int i = 0; i < pendingItems.length; i++) {
            if (pendingItems[i] != null) {
                if (pendingItems[i].layout == null) {
                    return ready;
                }

                items[i] = pendingItems[i].layout;
                pendingItems[i] = null;
            }
        }

        return true;
    }

    /**
     * Linear search over loaded definitions; returns null for IDs not yet loaded or never
     * requested.
     */
    public static ItemDef findItem(int id) {
        ItemDef item = null;

        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].id == id) {
                item = items[i];
                break;
            }
        }

        return item;
    }

    /**
     * Returns null until ensureItemsLoaded succeeds. An FLG key counts only while its bit is set
     * (quest bit for type 0, mission bit otherwise); a plain key counts only when onlyRare is
     * false and the player holds at least one of the item. Results keep slot order, or null when
     * none count.
     */
    public ItemDef[] getRewards(boolean onlyRare) {
        ItemDef[] rewards = null;
        int count = 0;

        if (!ensureItemsLoaded()) {
            rewards = null;
        } else {
            ItemDef[] found = new ItemDef[targetKeys.length];

            for (int i = 0; i < targetKeys.length; i++) {
                if (targetKeys[i] != null) {
                    String[] split = TextUtil.splitString(targetKeys[i], "_");
                    ItemDef item;

                    if (split[0].equals("FLG")) {
                        item = QuestEntry.findItem(Integer.parseInt(split[3]));
                    } else {
                        // A plain key is the item ID itself.
                        item = QuestEntry.findItem(Integer.parseInt(targetKeys[i]));
                    }

                    if (split[0].equals("FLG")) {
                        if (this.type == 0) {
                            if (QuestManager.instance.getQuestVarBit(this.questId, Integer.parseInt(split[1]), Integer.parseInt(split[2]))) {
                                found[i] = item;
                            }
                        } else {
                            if (QuestManager.instance.getMissionVarBit(this.questId, Integer.parseInt(split[1]), Integer.parseInt(split[2]))) {
                                found[i] = item;
                            }
                        }
                    } else {
                        if (!onlyRare && PlayerData.instance.container.countOf(item) > 0) {
                            found[i] = item;
                        }
                    }
                }
            }

            // Compaction, e.g. found {a, null, b, null, null} becomes {a, b}.
            int size = 0;
            for (int i = 0; i < found.length; i++) {
                if (found[i] != null) {
                    size++;
                }
            }

            if (size > 0) {
                rewards = new ItemDef[size];
                for (int i = 0; i < found.length; i++) {
                    if (found[i] != null) {
                        rewards[count] = found[i];
                        count++;
                    }
                }
            } else {
                rewards = null;
            }
        }

        return rewards;
    }

    /**
     * index must be 0-4. An empty slot is never met; an ungated target always is; a gated one
     * checks the mission bit for type 1 and the quest bit otherwise.
     */
    public boolean isTargetMet(int index) {
        boolean satisfied = false;

        if (targetSpecs[index] != null) {
            if (targetParams[index] == null) {
                satisfied = true;
            } else if (type == 1) {
                if (QuestManager.instance.getMissionVarBit(questId, targetParams[index][0], targetParams[index][1])) {
                    satisfied = true;
                }
            } else {
                if (QuestManager.instance.getQuestVarBit(questId, targetParams[index][0], targetParams[index][1])) {
                    satisfied = true;
                }
            }
        }

        return satisfied;
    }

    public String getTargetName(int index) {
        // Returns the name for MOB targets and null for item targets; an empty slot has kind 0 and
        // a null name, so it also gives null.
        return targetKinds[index] == 0 ? targetNames[index] : null;
    }

    /**
     * Returns the first page whose condition is null or whose bit is set, or null when none
     * qualifies. With pages gated {3,2} and ungated, page 0 shows while bit {3,2} is set and page
     * 1 otherwise.
     */
    public String[] getDescription() {
        String[] description = null;

        if (descriptionLines == null) {
            description = null;
        } else if (descriptionLines.length > 1) {
            // flagConditions is non-null here because loadQuest creates it whenever there is more
            // than one page.
            for (int i = 0; i < flagConditions.length; i++) {
                if (flagConditions[i] == null) {
                    description = descriptionLines[i];
                    break;
                } else {
                    if (type == 1) {
                        if (QuestManager.instance.getMissionVarBit(questId, flagConditions[i][0], flagConditions[i][1])) {
                            description = descriptionLines[i];
                            break;
                        }
                    } else {
                        if (QuestManager.instance.getQuestVarBit(questId, flagConditions[i][0], flagConditions[i][1])) {
                            description = descriptionLines[i];
                            break;
                        }
                    }
                }
            }
        } else {
            description = descriptionLines[0];
        }

        return description;
    }

    public int getTargetItemId(int index) {
        // Gives -1 for MOB targets and for empty slots, since their kind is 0.
        return targetKinds[index] == 1 ? targetItemIds[index] : -1;
    }

    public int getTargetProgress(int index) {
        // MOB targets read the quest or mission variable at the stored index; item targets use the
        // player's current count of that item ID.
        return targetKinds[index] == 0 ? (type == 1 ? QuestManager.instance.getMissionVar(questId, targetMobIds[index]) : QuestManager.instance.getQuestVar(questId, targetMobIds[index])) : PlayerData.instance.container.countById(targetItemIds[index]);
    }
}
