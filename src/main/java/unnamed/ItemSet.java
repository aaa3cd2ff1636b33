/*
 * Loads recipe rows for one type from a CSV, caching the parsed rows by path, and copies the
 * matching rows into public arrays indexed by match. With request set it queues server entries for
 * every referenced item, and flush then drains them into list, which getItem and getItemAt read.
 * canUse checks a stack plus the player's points and items against one loaded row; loadCatalog
 * separately builds a model for an equip item.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class ItemSet {
   public boolean loaded;
   ItemList list;
   public int count;
   public int[] itemIds;
   public int[] itemTypes;
   public int[] ranks;
   public int[] slots;
   public int[][] subIds;
   public int[][] subLevels;
   private int[] rowItemIds;
   private int[] rowIds;
   private int[] rowTypes;
   private int[] rowRanks;
   private int[][] rowSubIds;
   private int[][] rowSubLevels;
   private String loadedPath;
   Vector pending = new Vector();

   /**
    * Builds the skin model for the item's primary part on the player at the given level, attaches
    * it to the player's skeleton and shows its first frame; result[0] must be a Model.
    */
   public static Object[] loadCatalog(EquipItem item, byte[][][] data, int level) throws IOException {
      Creature player = Player.instance;
      int savedLevel = player.level;
      player.level = level;
      Object[] result;
      try {
         long[] partIds = new long[1];
         partIds[0] = item.primaryId;
         result = PartsManager.instance.prepareSkin(player, partIds, data);
         Model model = (Model)result[0];
         model.attachSkeleton(player.skeleton, player.resolveName("Catalog"));
         model.setFrame(0);
      } finally {
         player.level = savedLevel;
      }

      return result;
   }

   public ItemDef getItem(int index) {
      return this.list.getItem(this.itemIds[index]);
   }

   public ItemDef getItemAt(int index, int sub) {
      return this.list.getItem(this.subIds[index][sub]);
   }

   public void load(ResourceLoader loader, String path, int type, boolean request) {
      // Room for ten matches only; more than ten rows of one type overflow these arrays.
      this.itemIds = new int[10];
      this.itemTypes = new int[10];
      this.ranks = new int[10];
      this.slots = new int[10];
      this.subIds = new int[10][];
      this.subLevels = new int[10][];
      int rowCount;
      // The CSV is parsed again only when the path changes; otherwise the cached row arrays are
      // reused.
      if (this.loadedPath == null || !this.loadedPath.equals(path)) {
         CsvReader csv = new CsvReader(loader, path, 0);
         rowCount = csv.rowCount;
         this.loadedPath = path;
         this.rowItemIds = new int[rowCount];
         this.rowIds = new int[rowCount];
         this.rowTypes = new int[rowCount];
         this.rowRanks = new int[rowCount];
         this.rowSubIds = new int[rowCount][];
         this.rowSubLevels = new int[rowCount][];
         int row = 0;

         while (csv.nextRow()) {
            int subCount = 0;

            // Counts non-zero sub ids in columns 4, 6, 8, 10 and 12, then reads that many leading
            // id/level pairs, so filled pairs must come first.
            for (int column = 0; column < 5; column++) {
               if (csv.intOr(column * 2 + 4, 0) != 0) {
                  subCount++;
               }
            }

            this.rowIds[row] = csv.intAt(0);
            this.rowItemIds[row] = csv.intAt(1);
            this.rowTypes[row] = csv.intAt(2);
            this.rowRanks[row] = csv.intAt(3);
            this.rowSubIds[row] = new int[subCount];
            this.rowSubLevels[row] = new int[subCount];

            for (int sub = 0; sub < subCount; sub++) {
               this.rowSubIds[row][sub] = csv.intAt(sub * 2 + 4);
               this.rowSubLevels[row][sub] = csv.intAt(sub * 2 + 5);
            }

            row++;
         }
      } else {
         rowCount = this.rowIds.length;
      }

      int matched = 0;

      for (int row = 0; row < rowCount; row++) {
         if (this.rowIds[row] == type) {
            int subCount = this.rowSubIds[row].length;
            // itemTypes holds the requested type itself, which canUse compares with the stack's
            // item id.
            this.itemTypes[matched] = type;
            this.itemIds[matched] = this.rowItemIds[row];
            // Column 2 lands in ranks and column 3 in slots; canUse compares the player's points
            // with slots.
            this.ranks[matched] = this.rowTypes[row];
            this.slots[matched] = this.rowRanks[row];
            this.subIds[matched] = new int[subCount];
            this.subLevels[matched] = new int[subCount];

            for (int sub = 0; sub < subCount; sub++) {
               this.subIds[matched][sub] = this.rowSubIds[row][sub];
               this.subLevels[matched][sub] = this.rowSubLevels[row][sub];
            }

            matched++;
         }
      }

      this.count = matched;
      this.loaded = true;
      if (request) {
         TuusinManager.instance.reset();
         ArrayUtil.addAll(this.pending, ServerProtocol.loadRange(this.itemTypes, 0, this.count));
         ArrayUtil.addAll(this.pending, ServerProtocol.loadRange(this.itemIds, 0, this.count));
         int index = 0;

         while (index < this.count) {
            ArrayUtil.addAll(this.pending, ServerProtocol.loadRange(this.subIds[index], 0, this.getSlotCount(index)));
            index++;
         }
      }

      // list is sized from pending even when request is false, in which case pending holds
      // whatever earlier loads left in it.
      this.list = new ItemList(this.pending.size());
   }

   /**
    * Moves pending entries into list and returns true once none remain.
    */
   public boolean flush() {
      boolean done = true;
      if (this.pending.size() > 0) {
         BattleUtils.addItemsToMap(this.list, this.pending);
         if (this.pending.size() != 0) {
            done = false;
         }
      }

      return done;
   }

   /**
    * True when the stack's item id equals the row's type, the player has at least slots[index]
    * points, and the container holds each sub item in at least its sub level count.
    */
   public boolean canUse(int index, ItemStack stack) {
      boolean usable = false;
      PlayerData player = PlayerData.instance;
      ItemBag container = player.container;
      if (stack.def.id == this.itemTypes[index] && player.getPoints() >= this.slots[index]) {
         for (int sub = 0; sub < this.getSlotCount(index); sub++) {
            if (container.countById(this.subIds[index][sub]) < this.subLevels[index][sub]) {
               return usable;
            }
         }

         usable = true;
      }

      return usable;
   }

   public int getSlotCount(int index) {
      return this.subIds[index].length;
   }
}
