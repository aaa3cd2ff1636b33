/*
 * Holds timed entries read from a CSV file, each with an id, name, level, duration in minutes and
 * up to 30 drop lines, and rolls those drops for a pet. load fills the entry rows first and then
 * attaches each later drop row to the entry with the same id. buildPending gathers the pending
 * entries of every pet, and flushPending later moves them into itemList in order once each has a
 * layout.
 */
package unnamed;

import java.util.Vector;

public class AnimationTable {
    public int count;
    int[] ids;
    public String[] names;
    public int[] levels;
    public int[] durations;
    public int[] counts;
    public byte[][] levelReqs;
    public float[][] chances;
    public int[][] targetIds;
    public byte[][] minAmounts;
    public byte[][] maxAmounts;
    public byte[][] extraCodes;
    public float[][] extraChances;
    public ItemList itemList;
    Vector pending;

    // Parses "[days ]hours:minutes[:seconds]" into milliseconds.
    public static long parseDuration(String text) {
        String[] parts = ArrayUtil.split(text, ' ');
        int days = parts.length >= 2 ? Integer.parseInt(parts[0]) : 0;
        String[] hms = ArrayUtil.split(parts.length >= 2 ? parts[1] : parts[0], ':');
        int hours = Integer.parseInt(hms[0]);
        int minutes = Integer.parseInt(hms[1]);
        // Example: "1 02:30" gives 1 day, 2 hours, 30 minutes and no seconds: 86,400,000 +
        // 7,200,000 + 1,800,000 = 95,400,000 ms. Without a space the whole text is the time part
        // and days is 0.
        return (hms.length >= 3 ? Integer.parseInt(hms[2]) : 0) * 1000
                + 60000 * minutes
                + 3600000 * hours
                + 86400000L * days;
    }

    public void rollDrops(int index, PetManager manager, int petIndex) {
        int rank = manager.rankOfPet(petIndex);
        int[] selectedIds = new int[counts[index]];
        int[] selectedCounts = new int[counts[index]];
        int selectedCount = 0;
        byte maxLevel = 0;

        for (int i = 0; i < counts[index]; i++) {
            // A line is eligible only at or above its rank requirement, and chances are
            // percentages: a chance of 25 passes when a random float times 100 is below 25.
            if (rank >= levelReqs[index][i] && ArrayUtil.random.nextFloat() * 100.0F < chances[index][i]) {
                maxLevel = (byte) Math.max(maxLevel, levelReqs[index][i]);
                selectedIds[selectedCount] = targetIds[index][i];
                selectedCounts[selectedCount] = (byte) ArrayUtil.randomBetween(minAmounts[index][i], maxAmounts[index][i] + 1);
                selectedCount++;
                selectedCount = (byte) selectedCount;
            }
        }

        CommandBuffer.instance.recordAttachInt(
                new Object[]{manager, new Integer(petIndex)},
                manager.pets[petIndex],
                ids[index]
        );
        // The pet is stored at the active index found by its timestamp, after the command that
        // attaches this entry's id has been recorded.
        manager.storePet(manager.findActiveIndex(manager.pets[petIndex].timestamp), false);
    }

    public void buildPending(PetManager manager) {
        pending = new Vector(60);

        for (int i = 0; i < manager.petCount; i++) {
            for (int i1 = 0; i1 < manager.pets[i].spareFlag; i1++) {
                pending.addElement(ServerProtocol.getEntry(manager.pets[i].pendingIds[i1]));
            }
        }

        itemList = new ItemList(pending.size());
    }

    public void load(ResourceLoader loader, String path) {
        CsvReader csv = new CsvReader(loader, path);
        int rows = csv.rowCount;
        count = 0;
        ids = new int[rows];
        names = new String[rows];
        levels = new int[rows];
        durations = new int[rows];
        counts = new int[rows];
        levelReqs = new byte[rows][];
        chances = new float[rows][];
        targetIds = new int[rows][];
        minAmounts = new byte[rows][];
        maxAmounts = new byte[rows][];
        extraCodes = new byte[rows][];
        extraChances = new float[rows][];

        // Entry rows run until the first row whose first cell equals the marker string; the rows
        // after it are drop lines.
        while (csv.hasNext() && !csv.getString(0).equals("内部ID")) {
            int idx = count;
            ids[idx] = csv.getInt(0);
            names[idx] = csv.getString(1);
            levels[idx] = csv.getIntOr(2, 1);
            // Kept in whole minutes, so "1 02:30" becomes 1590.
            durations[idx] = (int) (parseDuration(csv.getString(3)) / 60000L);
            counts[idx] = 0;
            levelReqs[idx] = new byte[30];
            chances[idx] = new float[30];
            targetIds[idx] = new int[30];
            minAmounts[idx] = new byte[30];
            maxAmounts[idx] = new byte[30];
            extraCodes[idx] = new byte[30];
            extraChances[idx] = new float[30];
            count++;
        }

        csv.rowCopy = new String[csv.rowValues.length];
        System.arraycopy(csv.rowValues, 0, csv.rowCopy, 0, csv.rowValues.length);

        while (csv.hasNext()) {
            int rowId = csv.getInt(0);
            // Each drop row is attached to the entry with the same id in column 0, at that entry's
            // next free line out of 30.
            int slot = ArrayUtil.indexOf(ids, 0, count, rowId);
            int fill = counts[slot];
            // The requirement is the position of the rank letter in PetManager.rankLetters plus
            // one, so the first letter gives 1.
            levelReqs[slot][fill] = (byte) (ArrayUtil.indexOfChar(PetManager.rankLetters, 0, PetManager.rankLetters.length, csv.getString(1).charAt(0)) + 1);
            chances[slot][fill] = csv.getFloat(2);
            targetIds[slot][fill] = csv.getInt(3);
            minAmounts[slot][fill] = (byte) csv.getInt(4);
            maxAmounts[slot][fill] = (byte) csv.getInt(5);
            extraCodes[slot][fill] = (byte) csv.getInt(6);
            extraChances[slot][fill] = csv.getFloat(7);
            counts[slot]++;
        }
    }

    public boolean isReady() {
        return true;
    }

    public boolean flushPending() {
        if (pending != null) {
            while (pending.size() > 0) {
                CourseData entry = (CourseData) pending.elementAt(0);
                // Stops at the first entry without a layout and returns false, leaving it and the
                // ones after it queued for the next call; pending is dropped only once all have
                // moved.
                if (entry.layout == null) {
                    return false;
                }

                pending.removeElementAt(0);
                itemList.addItem(entry.layout);
            }

            pending = null;
        }

        return true;
    }
}
