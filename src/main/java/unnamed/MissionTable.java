/*
 * Loads missions from a CSV asset, tracks per-mission progress, and builds filtered arrays of the
 * missions whose prerequisites are met. load parses each row into parallel arrays, queues item ids
 * for definition lookup in itemNames, and sets up a tracker command. isReady feeds the queue to
 * itemTable and then waits on that tracker. readProgress and recordProgress set progressCounts,
 * and filter copies passing rows into the public filtered arrays. getRequiredItem, getRewardItem
 * and meetsRequirements index the filtered arrays, so they need filter to have run.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

public class MissionTable {
   private String[] names;
   private String[] descriptions;
   private int[] ids;
   private int[] ingredientCounts;
   /**
    * Code 0 means a specific item whose id is in ingredientIds. Codes 1 to 3 and 10 to 15 come
    * from the Cp category names.
    */
   private byte[][] ingredientTypes;
   private int[][] ingredientIds;
   private byte[][] ingredientQuantities;
   private byte[][] ingredientFlags;
   private int[] rewardCounts;
   /**
    * The sum of the amounts in every nonzero reward slot, including negative-id slots, which are
    * not stored as rewards.
    */
   private int[] totalAmounts;
   private int[][] rewardIds;
   private byte[][] rewardTypes;
   private byte[][] rewardFlags;
   private int[][] rewardAmounts;
   private int[] keys;
   private int[] sortOrders;
   /**
    * Three prerequisite slots per mission, each holding the key of another mission. prereqAmounts
    * holds the progress that mission must reach.
    */
   private int[][] prereqIds;
   private int[][] prereqAmounts;
   /**
    * Progress for each row, indexed like keys.
    */
   private int[] progressCounts;
   private CommandRecord tracker;
   public String sourcePath;
   public ItemList itemTable;
   public int count;
   public String[] filteredNames;
   public String[] filteredDescriptions;
   public int[] filteredIds;
   public int[] filteredIngredientCounts;
   public byte[][] filteredIngredientTypes;
   public int[][] filteredIngredientIds;
   public byte[][] filteredIngredientQuantities;
   public byte[][] filteredIngredientFlags;
   public int[] filteredRewardCounts;
   public int[] filteredTotalAmounts;
   public int[][] filteredRewardIds;
   public byte[][] filteredRewardTypes;
   public byte[][] filteredRewardFlags;
   public int[][] filteredRewardAmounts;
   public int[] filteredKeys;
   public int[] filteredSortOrders;
   public int[][] filteredPrereqIds;
   public int[][] filteredPrereqAmounts;
   /**
    * For each kept mission, the smallest positive shortfall of its progress against any
    * prerequisite that names its key. The value is 0 when there is no shortfall.
    */
   public int[] filteredProgressNeeded;
   /**
    * Counts the rows actually parsed. The arrays are sized by reader.rowCount, so they can be
    * longer than this.
    */
   private int rowCount;
   Vector itemNames = new Vector();
   public String label = "";
   public String summary = "";

   public ItemDef getRequiredItem(int missionIdx, int ingredientIdx) {
      return this.itemTable.getItem(this.filteredIngredientIds[missionIdx][ingredientIdx]);
   }

   public void load(ResourceLoader loader, String filePath) throws IOException {
      int idDimensions[] = new int[2];
      int dimensions2D[] = new int[2];
      // readRequired fails with an IOException when the file is missing.
      CsvReader reader = new CsvReader(loader.readRequired(new String[] { filePath })[0], filePath, 0, AssetReader.encoding);
      reader.skipRows(1);
      int elementAmount = reader.rowCount;
      this.sourcePath = filePath;
      this.rowCount = 0;
      int[] sortOrderArray = new int[elementAmount];
      this.ids = new int[elementAmount];
      this.names = new String[elementAmount];
      this.descriptions = new String[elementAmount];
      this.ingredientCounts = new int[elementAmount];
      this.ingredientTypes = new byte[elementAmount][];
      this.ingredientIds = new int[elementAmount][];
      this.ingredientQuantities = new byte[elementAmount][];
      this.ingredientFlags = new byte[elementAmount][];
      this.rewardCounts = new int[elementAmount];
      this.totalAmounts = new int[elementAmount];
      this.rewardIds = new int[elementAmount][];
      this.rewardTypes = new byte[elementAmount][];
      this.rewardFlags = new byte[elementAmount][];
      this.rewardAmounts = new int[elementAmount][];
      this.keys = new int[elementAmount];
      idDimensions[0] = elementAmount;
      idDimensions[1] = 3;
      this.sortOrders = sortOrderArray;
      dimensions2D[0] = elementAmount;
      dimensions2D[1] = 3;
      this.prereqIds = (int[][])Array.newInstance(Integer.TYPE, idDimensions);
      this.prereqAmounts = (int[][])Array.newInstance(Integer.TYPE, dimensions2D);
      this.progressCounts = new int[elementAmount];

      for(int rowIdx = 0; reader.nextRow(); ++rowIdx) {
         int ingCount = 0;

         // Column layout: 0 is the name and 1 the id. Ingredient slot i uses columns 3i+2 (type),
         // 3i+3 (quantity) and 3i+4 (flag). Reward slot r uses columns 4r+17 to 4r+20. Columns 29
         // to 37 hold the description, key, sort order and three prerequisite pairs. Only the
         // count of non-"0" type cells matters: slots 0 to ingCount-1 are read, whatever their
         // position.
         for(int slotIdx = 0; slotIdx < 5; ++slotIdx) {
            if (!reader.getStringOrDefault(slotIdx * 3 + 2, "0").equals("0")) {
               ++ingCount;
            }
         }

         int rewardSlots = 0;

         // Only positive ids are counted, matching the slots stored in the reward loop below.
         for(int rewardSlotIdx = 0; rewardSlotIdx < 3; ++rewardSlotIdx) {
            int w = reader.getIntOrDefault(rewardSlotIdx * 4 + 17, 0);
            if (w > 0) {
               ++rewardSlots;
            }
         }

         this.names[rowIdx] = reader.getString(0);
         this.ids[rowIdx] = reader.getInt(1);
         this.totalAmounts[rowIdx] = 0;
         this.ingredientCounts[rowIdx] = ingCount;
         this.ingredientTypes[rowIdx] = new byte[ingCount];
         this.ingredientIds[rowIdx] = new int[ingCount];
         this.ingredientQuantities[rowIdx] = new byte[ingCount];
         this.ingredientFlags[rowIdx] = new byte[ingCount];

         for(int ingIdx = 0; ingIdx < ingCount; ++ingIdx) {
            String cpType = reader.getString(ingIdx * 3 + 2);
            // Category names map to fixed codes. Any other string is parsed as a numeric item id,
            // and a non-numeric one throws NumberFormatException out of load.
            if (cpType.equals("CpItem")) {
               this.ingredientTypes[rowIdx][ingIdx] = 1;
            } else if (cpType.equals("CpUsable")) {
               this.ingredientTypes[rowIdx][ingIdx] = 2;
            } else if (cpType.equals("CpEquip")) {
               this.ingredientTypes[rowIdx][ingIdx] = 3;
            } else if (cpType.equals("CpHead")) {
               this.ingredientTypes[rowIdx][ingIdx] = 10;
            } else if (cpType.equals("CpUwagoromo")) {
               this.ingredientTypes[rowIdx][ingIdx] = 11;
            } else if (cpType.equals("CpSitagoromo")) {
               this.ingredientTypes[rowIdx][ingIdx] = 12;
            } else if (cpType.equals("CpMask")) {
               this.ingredientTypes[rowIdx][ingIdx] = 13;
            } else if (cpType.equals("CpArms")) {
               this.ingredientTypes[rowIdx][ingIdx] = 14;
            } else if (cpType.equals("CpShield")) {
               this.ingredientTypes[rowIdx][ingIdx] = 15;
            } else {
               this.ingredientTypes[rowIdx][ingIdx] = 0;
               this.ingredientIds[rowIdx][ingIdx] = Integer.parseInt(cpType);
               this.itemNames.addElement(ServerProtocol.getEntry(this.ingredientIds[rowIdx][ingIdx]));
            }

            // The casts to byte wrap values above 127; for example, 200 is stored as -56.
            this.ingredientQuantities[rowIdx][ingIdx] = (byte)reader.getInt(ingIdx * 3 + 3);
            this.ingredientFlags[rowIdx][ingIdx] = (byte)reader.getIntOrDefault(ingIdx * 3 + 4, 0);
         }

         this.rewardCounts[rowIdx] = rewardSlots;
         this.rewardIds[rowIdx] = new int[rewardSlots];
         this.rewardTypes[rowIdx] = new byte[rewardSlots];
         this.rewardFlags[rowIdx] = new byte[rewardSlots];
         this.rewardAmounts[rowIdx] = new int[rewardSlots];
         int actualRewardIdx = 0;

         for(int rewardScanIdx = 0; rewardScanIdx < 3; ++rewardScanIdx) {
            int rewardId = reader.getIntOrDefault(rewardScanIdx * 4 + 17, 0);
            // A negative id adds its amount to the total but gets no reward slot. For example, ids
            // 5, -1 and 0 with amounts 10, 3 and 7 give one reward (5, 10) and a total of 13.
            if (rewardId != 0) {
               if (rewardId > 0) {
                  this.rewardIds[rowIdx][actualRewardIdx] = rewardId;
                  this.rewardTypes[rowIdx][actualRewardIdx] = (byte)reader.getInt(rewardScanIdx * 4 + 18);
                  this.rewardFlags[rowIdx][actualRewardIdx] = (byte)reader.getInt(rewardScanIdx * 4 + 19);
                  this.rewardAmounts[rowIdx][actualRewardIdx] = reader.getInt(rewardScanIdx * 4 + 20);
                  ++actualRewardIdx;
                  this.itemNames.addElement(ServerProtocol.getEntry(rewardId));
               }

               this.totalAmounts[rowIdx] += reader.getInt(rewardScanIdx * 4 + 20);
            }
         }

         this.descriptions[rowIdx] = reader.getString(29);
         this.keys[rowIdx] = reader.getInt(30);
         this.sortOrders[rowIdx] = reader.getInt(31);

         for(int prereqIdx = 0; prereqIdx < 3; ++prereqIdx) {
            // These columns are read without defaults, so all six prerequisite cells must parse as
            // ints.
            this.prereqIds[rowIdx][prereqIdx] = reader.getInt(prereqIdx * 2 + 32);
            this.prereqAmounts[rowIdx][prereqIdx] = reader.getInt(prereqIdx * 2 + 33);
         }

         this.rowCount = rowIdx + 1;
      }

      TuusinManager.instance.reset();
      // Sized by the number of queued entries, which can count the same id more than once.
      this.itemTable = new ItemList(this.itemNames.size());
      PlayerData.instance.flush();
      // At this client version or later, a command is recorded with the mission keys. Older
      // clients get a record that is completed at once, so isReady waits only on item definitions.
      if (ServerProtocol.clientVersion >= 13031423) {
         this.tracker = CommandBuffer.instance.recordIntArray(this.keys);
         this.tracker.utils = new Object[]{this};
      } else {
         this.tracker = new CommandRecord();
         this.tracker.complete();
      }

   }

   public void readProgress(DataInputStream in) throws IOException {
      // The layout is an unsigned count byte, then pairs of ints: a mission key and its progress.
      // Every row is zeroed first, so a mission missing from the packet ends with progress 0. A
      // key that matches no row is ignored, and only the first row with a matching key is updated.
      int entryNum = in.readUnsignedByte();

      for(int rowIdx = 0; rowIdx < this.rowCount; ++rowIdx) {
         this.progressCounts[rowIdx] = 0;
      }

      for(int i = 0; i < entryNum; ++i) {
         int missionId = in.readInt();
         int progressCount = in.readInt();

         for(int j = 0; j < this.rowCount; ++j) {
            if (this.keys[j] == missionId) {
               this.progressCounts[j] = progressCount;
               break;
            }
         }
      }

   }

   /**
    * Ready once addItemsToMap leaves no queued names and the tracker is complete.
    */
   public boolean isReady() {
      // Each call hands whatever is still queued to addItemsToMap, so repeated calls keep retrying
      // until the queue is empty.
      if (this.itemNames.size() > 0) {
         BattleUtils.addItemsToMap(this.itemTable, this.itemNames);
         if (this.itemNames.size() > 0) {
            return false;
         }
      }

      return this.tracker.isComplete();
   }

   public boolean meetsRequirements(int missionIdx) {
      // The index refers to the filtered arrays. Returns false at the first reward the player's
      // container has no room for, checked with that reward's flag.
      for(int rewardIdx = 0; rewardIdx < this.filteredRewardCounts[missionIdx]; ++rewardIdx) {
         ItemDef rewardItem = this.getRewardItem(missionIdx, rewardIdx);
         byte rewardFlag = this.filteredRewardFlags[missionIdx][rewardIdx];
         if (!PlayerData.instance.container.hasRoomFor(rewardItem, rewardFlag)) {
            return false;
         }
      }

      return true;
   }

   public ItemDef getRewardItem(int missionIdx, int rewardIdx) {
      return this.itemTable.getItem(this.filteredRewardIds[missionIdx][rewardIdx]);
   }

   public void filter() {
      // A mission is kept only if every prerequisite mission has reached its required progress.
      boolean[] filterMask = new boolean[this.rowCount];
      int passingCount = 0;

      int rewardIdx;
      // A prerequisite id that matches no mission key never excludes the row. For example, if
      // prerequisite key 7 needs 3 and the row keyed 7 has progress 2, the row is excluded; at
      // progress 3 it is kept.
      for(rewardIdx = 0; rewardIdx < this.rowCount; ++rewardIdx) {
         filterMask[rewardIdx] = true;

         for(int prereqIdx = 0; prereqIdx < 3; ++prereqIdx) {
            for(int keyIdx = 0; keyIdx < this.rowCount; ++keyIdx) {
               if (this.prereqIds[rewardIdx][prereqIdx] == this.keys[keyIdx] && this.progressCounts[keyIdx] < this.prereqAmounts[rewardIdx][prereqIdx]) {
                  filterMask[rewardIdx] = false;
                  break;
               }
            }

            if (!filterMask[rewardIdx]) {
               break;
            }
         }

         if (filterMask[rewardIdx]) {
            ++passingCount;
         }
      }

      // The filtered arrays are rebuilt on every call. Their inner arrays are the same objects as
      // the unfiltered rows, so changing one changes the other.
      this.count = 0;
      this.filteredIds = new int[passingCount];
      this.filteredNames = new String[passingCount];
      this.filteredDescriptions = new String[passingCount];
      this.filteredIngredientCounts = new int[passingCount];
      this.filteredIngredientTypes = new byte[passingCount][];
      this.filteredIngredientIds = new int[passingCount][];
      this.filteredIngredientQuantities = new byte[passingCount][];
      this.filteredIngredientFlags = new byte[passingCount][];
      this.filteredRewardCounts = new int[passingCount];
      this.filteredTotalAmounts = new int[passingCount];
      this.filteredRewardIds = new int[passingCount][];
      this.filteredRewardTypes = new byte[passingCount][];
      this.filteredRewardFlags = new byte[passingCount][];
      this.filteredRewardAmounts = new int[passingCount][];
      this.filteredKeys = new int[passingCount];
      this.filteredSortOrders = new int[passingCount];
      int dims1[] = new int[]{passingCount, 3};
      this.filteredPrereqIds = (int[][])Array.newInstance(Integer.TYPE, dims1);
      int dims2[] = new int[]{passingCount, 3};
      this.filteredPrereqAmounts = (int[][])Array.newInstance(Integer.TYPE, dims2);
      this.filteredProgressNeeded = new int[passingCount];

      for(rewardIdx = 0; rewardIdx < this.rowCount; ++rewardIdx) {
         if (filterMask[rewardIdx]) {
            this.filteredIds[this.count] = this.ids[rewardIdx];
            this.filteredNames[this.count] = this.names[rewardIdx];
            this.filteredDescriptions[this.count] = this.descriptions[rewardIdx];
            this.filteredIngredientCounts[this.count] = this.ingredientCounts[rewardIdx];
            this.filteredIngredientTypes[this.count] = this.ingredientTypes[rewardIdx];
            this.filteredIngredientIds[this.count] = this.ingredientIds[rewardIdx];
            this.filteredIngredientQuantities[this.count] = this.ingredientQuantities[rewardIdx];
            this.filteredIngredientFlags[this.count] = this.ingredientFlags[rewardIdx];
            this.filteredRewardCounts[this.count] = this.rewardCounts[rewardIdx];
            this.filteredTotalAmounts[this.count] = this.totalAmounts[rewardIdx];
            this.filteredRewardIds[this.count] = this.rewardIds[rewardIdx];
            this.filteredRewardTypes[this.count] = this.rewardTypes[rewardIdx];
            this.filteredRewardFlags[this.count] = this.rewardFlags[rewardIdx];
            this.filteredRewardAmounts[this.count] = this.rewardAmounts[rewardIdx];
            this.filteredKeys[this.count] = this.keys[rewardIdx];
            this.filteredSortOrders[this.count] = this.sortOrders[rewardIdx];
            this.filteredPrereqIds[this.count] = this.prereqIds[rewardIdx];
            this.filteredPrereqAmounts[this.count] = this.prereqAmounts[rewardIdx];

            // Scans every row, including excluded ones, for prerequisites that name this mission's
            // key. For example, if row A needs key 7 ×5, row B needs key 7 ×3 and the progress is
            // 2, the shortfalls are 3 and 1, so 1 is stored.
            for(int checkIdx = 0; checkIdx < this.rowCount; ++checkIdx) {
               for(int checkSlotIdx = 0; checkSlotIdx < 3; ++checkSlotIdx) {
                  if (this.prereqIds[checkIdx][checkSlotIdx] == this.keys[rewardIdx]) {
                     int needed = this.prereqAmounts[checkIdx][checkSlotIdx] - this.progressCounts[rewardIdx];
                     if (needed > 0) {
                        this.filteredProgressNeeded[this.count] = this.filteredProgressNeeded[this.count] > 0 ? ArrayUtil.min(this.filteredProgressNeeded[this.count], needed) : needed;
                     }
                  }
               }
            }

            ++this.count;
         }
      }

   }

   /**
    * Increments the first row with a matching key and ignores unknown keys. The filtered arrays do
    * not change until filter runs again.
    */
   public void recordProgress(int missionKey) {
      for(int rowIdx = 0; rowIdx < this.rowCount; ++rowIdx) {
         if (this.keys[rowIdx] == missionKey) {
            ++this.progressCounts[rowIdx];
            return;
         }
      }

   }
}
