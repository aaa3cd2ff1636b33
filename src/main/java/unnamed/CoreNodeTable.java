/*
 * Loads a tree of craftable core nodes for one core type from a node CSV, plus a grid CSV that
 * places those nodes on a map, and tracks which nodes the player has unlocked. Node data lives in
 * parallel arrays indexed by node index, and parents holds indices that are resolved from core ids
 * after parsing. init queues server entries for every item a node refers to, and hasPending drains
 * them into list; list exists only after init, so item lookups depend on it. Both craft paths take
 * items and points from PlayerData and record the result in CommandBuffer, and craftWithRecycle
 * also charges coins and unlocks the node. Releasing a node refunds its coins and cascades to its
 * dependents.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Vector;

public class CoreNodeTable
{
   /**
    * Upper bound on rows kept from the node CSV; parseNodes throws once a 201st matching row
    * appears.
    */
   public static int MAX_NODES = 200;
   /**
    * Bumped by every unlock or release, so it changes whenever the unlocked set changes.
    */
   public short tier;
   /**
    * Set only at the end of parseNodes, so it stays false if parsing threw.
    */
   public boolean enabled;
   ItemList list;
   public int nodeCount;
   /**
    * Per-node arrays indexed by node index, each sized MAX_NODES by parseNodes.
    */
   public int[] requiredRank;
   public int[] questIds;
   public int[] requiredCount;
   public int[] ids;
   /**
    * Parent node indices, not core ids; a node passes the craft checks only when every parent is
    * unlocked.
    */
   public int[][] parents;
   public int[] pointCost;
   /**
    * Coin price stored as a byte, deducted from player.mode by craftRecursive and refunded by
    * releaseCore.
    */
   public byte[] coinCost;
   /**
    * Ingredient ids and counts consumed by craftRecursive and checked by canCraftByStock.
    */
   public int[][] inputIds;
   public int[][] inputCounts;
   public int[] cost;
   /**
    * Item ids and counts consumed by craftNow and checked by canCraft.
    */
   public int[][] stockIds;
   public int[][] stockCounts;
   public boolean[] unlocked;
   public int typeId;
   public boolean ready = true;
   /**
    * Server entries queued by init and drained into list by hasPending.
    */
   Vector pending = new Vector();
   /**
    * When true, craftRecursive records only the created node's id instead of the consumed stacks.
    */
   public boolean legacyRecord = false;
   /**
    * Map grid size: width is the map CSV's header column count and height its row count.
    */
   public int width;
   public int height;
   private int[][] mapValues;

   public CoreNodeTable(ResourceLoader loader, int coreType) {
      this(loader, "item/core/node.csv", "item/core/" + coreType + "_map.csv", coreType);
      // typeId is assigned only here, so the four-argument constructor leaves it at 0.
      this.typeId = coreType;
   }

   public CoreNodeTable(ResourceLoader loader, String nodePath, String mapPath, int coreType) {
      try {
         // Nodes are parsed first because each map cell is turned into a node index through
         // indexOfCore.
         this.parseNodes(new CsvReader(loader, nodePath), coreType);
         int[] dims = new int[2];
         CsvReader mapCsv = new CsvReader(loader, mapPath);
         // dims becomes {columns, rows}, so mapValues is indexed [column][row]; a map with 3
         // header columns and 4 rows yields an int[3][4].
         int columnCount = dims[0] = mapCsv.headers.length;
         int rowCount = dims[1] = mapCsv.rowCount;
         this.width = mapCsv.headers.length;
         this.height = mapCsv.rowCount;
         this.mapValues = (int[][])Array.newInstance(int.class, dims);
         for (int row = 0; row < rowCount; row++) {
            mapCsv.nextRow();
            for (int column = 0; column < columnCount; column++) {
               // Empty cells become -1; a cell naming a core id absent from the node table makes
               // indexOfCore throw, which lands in the catch below.
               if (!mapCsv.hasValue(column)) {
                  this.mapValues[column][row] = -1;
               } else {
                  int coreId = mapCsv.intAt(column);
                  this.mapValues[column][row] = this.indexOfCore(coreId);
               }
            }
         }
      } catch (Exception e) {
         // Any failure, such as a missing file, an unknown core id or too many rows, is only
         // reported, leaving the table partly built.
         ErrorReporter.report("CoreSeisanSystemErr", e);
      }
   }

   /**
    * Crafts a node from its ingredient list. With consume true it removes inputCounts of each
    * inputIds item and charges pointCost and coinCost; either way it marks the node unlocked, adds
    * one new stack of the node item and records the result.
    */
   private void craftRecursive(int index, boolean consume) {
      PlayerData player = PlayerData.instance;
      PlayerData.instance.flush();
      ItemStack[] usedStacks = ItemStack.EMPTY;
      int[] usedCounts = ArrayUtil.EMPTY_INTS;
      if (consume) {
         for (int slot = 0; slot < this.getSlotCountOf(index); slot++) {
            int itemId = this.inputIds[index][slot];
            int taken;

            // Each pass takes what availableOf allows, at most the remaining count, and remembers
            // the stack it came from; the loop ends only when the takes add up to the required
            // count, so the player must hold enough, as canCraftByStock checks.
            for (int remaining = this.inputCounts[index][slot]; remaining > 0; remaining -= taken) {
               taken = player.container.availableOf(itemId, remaining);
               ItemStack stack = player.container.takeItem(itemId, taken);
               TraceLog.shared.logEntryWithFlag(8, stack, -taken, 0, "0", "", false);
               // Grows both arrays by one per take, keeping them aligned so entry i of each
               // describes the same take.
               usedStacks = (ItemStack[])((ItemStack[])ArrayUtil.copyAppend(new ItemStack[usedStacks.length + 1], usedStacks, stack));
               usedCounts = ArrayUtil.append(usedCounts, taken);
            }
         }

         player.subtractPoints(this.pointCost[index]);
         player.mode = player.mode - this.coinCost[index];
      }

      // Unlocking happens before the new stack is created, and it happens even when consume is
      // false.
      this.markUnlocked(index);
      ItemDef node = this.getNode(index);
      ItemStack created = player.container.addNewStack(node, 1);
      // The logged point change is the negative point cost only when something was consumed.
      TraceLog.shared.logEntryWithFlag(8, created, 1, -(consume ? this.pointCost[index] : 0), "0", "", false);
      TraceLog.shared.advanceFrame();
      if (!this.legacyRecord) {
         CommandBuffer.instance.recordSwitchDelegate(this.typeId, created, usedStacks.length, usedStacks, usedCounts);
      } else {
         CommandBuffer.instance.recordIntOp(node.id);
      }
   }

   public ItemDef getNode(int index) {
      return this.list.getItem(this.ids[index]);
   }

   public ItemDef getNodeAt(int index, int slot) {
      return this.list.getItem(this.inputIds[index][slot]);
   }

   /**
    * Resets TuusinManager, then queues a server entry for each node item, each of its input items
    * and each of its stock items; an id shared by several nodes is queued once per use. list is
    * then sized to the number of queued entries.
    */
   public void init() {
      TuusinManager.instance.reset();

      for (int index = 0; index < this.nodeCount; index++) {
         this.pending.addElement(ServerProtocol.getEntry(this.ids[index]));

         for (int slot = 0; slot < this.getSlotCountOf(index); slot++) {
            this.pending.addElement(ServerProtocol.getEntry(this.inputIds[index][slot]));
         }

         for (int slot = 0; slot < this.getChildCount(index); slot++) {
            this.pending.addElement(ServerProtocol.getEntry(this.stockIds[index][slot]));
         }
      }

      this.list = new ItemList(this.pending.size());
   }

   /**
    * Spends one of the given stack, if any, releases the node together with its dependents, and
    * records the node id with the stack. releaseCore throws if the node is not unlocked, and by
    * then the stack has already been removed.
    */
   public void attachCore(int index, ItemStack stack) {
      PlayerData player = PlayerData.instance;
      if (stack != null) {
         player.container.removeCount(stack, 1);
         TraceLog.shared.logEntry(24, stack, -1, 0, "" + this.typeId, "" + this.ids[index]);
      }

      this.releaseCore(index);
      CommandBuffer.instance.recordIntRef(this.ids[index], stack);
   }

   /**
    * Reads node rows into the parallel arrays. Columns: 0 core id, 2 core type, 4 required rank, 5
    * coin cost, 6 point cost, 8-17 five input id/count pairs, 19-23 five parent core ids, 24 cost,
    * 25-34 five stock id/count pairs.
    */
   void parseNodes(CsvReader csv, int coreType) {
      // Rows are kept only when their column-2 type appears in this chain.
      int[] allowedTypes = BattleUtils.buildParentChain(coreType);
      int capacity = MAX_NODES;
      this.ids = new int[capacity];
      this.inputIds = new int[capacity][];
      this.inputCounts = new int[capacity][];
      this.pointCost = new int[capacity];
      this.coinCost = new byte[capacity];
      this.stockIds = new int[capacity][];
      this.stockCounts = new int[capacity][];
      this.cost = new int[capacity];
      this.requiredRank = new int[capacity];
      this.parents = new int[capacity][];
      this.questIds = new int[capacity];
      this.requiredCount = new int[capacity];
      this.unlocked = new boolean[capacity];
      int[][] parentIds = new int[capacity][];
      int count = 0;

      while (csv.nextRow()) {
         // A negative core type accepts every row
         if (coreType >= 0 && ArrayUtil.indexOfRange(allowedTypes, 0, allowedTypes.length, csv.intAt(2)) < 0) {
            continue;
         }

         if (count >= capacity) {
            throw new RuntimeException(MessageLog.getMessage(222));
         }

         int parentCount = 0;
         int stockCount = 0;
         int inputCount = 0;

         // Only non-zero ids are counted, and then that many leading slots are read, so filled
         // slots must come first; with ids only in the first and third input columns the count is
         // 2, so the first two pairs are read, including the empty second one.
         for (int column = 0; column < 5; column++) {
            if (csv.intOr(column * 2 + 8, 0) != 0) {
               inputCount++;
            }

            if (csv.intOr(column + 19, 0) != 0) {
               parentCount++;
            }

            if (csv.intOr(column * 2 + 25, 0) != 0) {
               stockCount++;
            }
         }

         this.inputIds[count] = new int[inputCount];
         this.inputCounts[count] = new int[inputCount];
         this.stockIds[count] = new int[stockCount];
         this.stockCounts[count] = new int[stockCount];
         parentIds[count] = new int[parentCount];
         this.ids[count] = csv.intAt(0);
         this.requiredRank[count] = csv.intAt(4);
         // Cast to byte, so values outside -128..127 wrap.
         this.coinCost[count] = (byte)csv.intAt(5);
         this.pointCost[count] = csv.intAt(6);

         for (int slot = 0; slot < inputCount; slot++) {
            this.inputIds[count][slot] = csv.intAt(slot * 2 + 8);
            this.inputCounts[count][slot] = csv.intAt(slot * 2 + 9);
         }

         for (int slot = 0; slot < parentCount; slot++) {
            parentIds[count][slot] = csv.intAt(slot + 19);
         }

         this.cost[count] = csv.intAt(24);

         for (int slot = 0; slot < stockCount; slot++) {
            this.stockIds[count][slot] = csv.intAt(slot * 2 + 25);
            this.stockCounts[count][slot] = csv.intAt(slot * 2 + 26);
         }

         count++;
      }

      this.nodeCount = count;

      // Parent core ids are resolved to node indices once all rows are known
      for (int index = 0; index < this.nodeCount; index++) {
         int length = parentIds[index].length;
         this.parents[index] = new int[length];

         for (int slot = 0; slot < length; slot++) {
            // An id that names no parsed row throws, aborting the whole constructor into its
            // catch.
            int parentIndex = this.indexOfCore(parentIds[index][slot]);
            this.parents[index][slot] = parentIndex;
         }
      }

      this.enabled = true;
   }

   public int getSlotCountOf(int index) {
      return this.inputIds[index].length;
   }

   public ItemDef getChild(int index, int slot) {
      return this.list.getItem(this.stockIds[index][slot]);
   }

   public int getChildCount(int index) {
      return this.stockIds[index].length;
   }

   /**
    * True when coreIndex is one of node index's parents, so that index depends on it.
    */
   boolean containsCore(int index, int coreIndex) {
      boolean found = false;

      for (int slot = 0; slot < this.parents[index].length; slot++) {
         if (this.parents[index][slot] == coreIndex) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Counts how many of node index's parents are unlocked; the craft checks compare this with the
    * parent count, so a node with no parents passes (0 >= 0).
    */
   int countUnlockedChildren(int index) {
      int count = 0;

      for (int slot = 0; slot < this.parents[index].length; slot++) {
         int parentIndex = this.parents[index][slot];
         if (this.unlocked[parentIndex]) {
            count++;
         }
      }

      return count;
   }

   /**
    * Node index at a map cell, or -1 for an empty cell; column must be below width and row below
    * height.
    */
   public int getMapValue(int column, int row) {
      return this.mapValues[column][row];
   }

   /**
    * Counts unlocked nodes that list coreIndex as a parent, that is, the unlocked dependents of
    * that node.
    */
   public int countUnlockedParents(int coreIndex) {
      int count = 0;

      for (int index = 0; index < this.nodeCount; index++) {
         if (this.unlocked[index] && this.containsCore(index, coreIndex)) {
            count++;
         }
      }

      return count;
   }

   /**
    * Checks the stock recipe used by craftNow: points at least cost, rank at least requiredRank,
    * the quest flag when questId is positive, enough quest flags in total, each stock item held in
    * the needed count, and all parents unlocked. Returns false at the first failing check.
    */
   public boolean canCraft(int index) {
      boolean craftable = false;
      PlayerData player = PlayerData.instance;
      QuestManager quests = QuestManager.instance;
      if (player.getPoints() >= this.cost[index] && Player.instance.rank >= this.requiredRank[index]) {
         int questId = this.questIds[index];
         if ((questId <= 0 || quests.isFlagSet(questId)) && quests.countFlags() >= this.requiredCount[index]) {
            for (int slot = 0; slot < this.getChildCount(index); slot++) {
               int needed = this.stockCounts[index][slot];
               int itemId = this.stockIds[index][slot];
               if (player.container.countById(itemId) < needed) {
                  return craftable;
               }
            }

            if (this.countUnlockedChildren(index) >= this.parents[index].length) {
               craftable = true;
            }
         }
      }

      return craftable;
   }

   /**
    * Crafts a node from its stock list: removes each stock item count, possibly across several
    * stacks, deducts cost, adds one new stack of the node and records it with recordSwitch. Unlike
    * craftRecursive it neither marks the node unlocked nor charges coins, and its take loop ends
    * only when the count is met, so canCraft should pass first.
    */
   public void craftNow(int index) {
      PlayerData player = PlayerData.instance;
      PlayerData.instance.flush();
      ItemStack[] usedStacks = ItemStack.EMPTY;
      int[] usedCounts = ArrayUtil.EMPTY_INTS;

      for (int slot = 0; slot < this.getChildCount(index); slot++) {
         int itemId = this.stockIds[index][slot];
         int remaining = this.stockCounts[index][slot];

         while (remaining > 0) {
            int taken = player.container.availableOf(itemId, remaining);
            ItemStack stack = player.container.takeItem(itemId, taken);
            TraceLog.shared.logEntryWithFlag(8, stack, -taken, 0, "1", "", false);
            usedStacks = (ItemStack[])((ItemStack[])ArrayUtil.copyAppend(new ItemStack[usedStacks.length + 1], usedStacks, stack));
            usedCounts = ArrayUtil.append(usedCounts, taken);
            remaining -= taken;
         }
      }

      player.subtractPoints(this.cost[index]);
      ItemDef node = this.getNode(index);
      ItemStack created = player.container.addNewStack(node, 1);
      TraceLog.shared.logEntryWithFlag(8, created, 1, -this.cost[index], "1", "", false);
      TraceLog.shared.advanceFrame();
      CommandBuffer.instance.recordSwitch(this.typeId, created, usedStacks.length, usedStacks, usedCounts);
   }

   /**
    * Checks the ingredient recipe used by craftWithRecycle: coins in player.mode at least
    * coinCost, points at least pointCost, rank, the quest conditions, each input item counted
    * through its ItemDef, and all parents unlocked.
    */
   public boolean canCraftByStock(int index) {
      boolean craftable = false;
      PlayerData player = PlayerData.instance;
      QuestManager quests = QuestManager.instance;
      if (player.mode >= this.coinCost[index] && player.getPoints() >= this.pointCost[index] && Player.instance.rank >= this.requiredRank[index]) {
         int questId = this.questIds[index];
         if ((questId <= 0 || quests.isFlagSet(questId)) && quests.countFlags() >= this.requiredCount[index]) {
            for (int slot = 0; slot < this.getSlotCountOf(index); slot++) {
               int needed = this.inputCounts[index][slot];
               ItemDef input = this.getNodeAt(index, slot);
               if (player.container.countOf(input) < needed) {
                  return craftable;
               }
            }

            if (this.countUnlockedChildren(index) >= this.parents[index].length) {
               craftable = true;
            }
         }
      }

      return craftable;
   }

   public void craftWithRecycle(int index) {
      this.craftRecursive(index, true);
   }

   /**
    * Releasable means unlocked with a non-zero coin cost.
    */
   public boolean isReleasable(int index) {
      return this.unlocked[index] && this.coinCost[index] != 0;
   }

   /**
    * Locks a node and refunds its coin cost to player.mode; throws if the node is not unlocked.
    */
   void releaseCore(int index) {
      if (!this.unlocked[index]) {
         throw new RuntimeException();
      } else {
         PlayerData player = PlayerData.instance;
         player.mode += this.coinCost[index];
         // Cleared before recursing, so a dependent that reaches this node again finds it locked
         // and the cascade cannot loop.
         this.unlocked[index] = false;
         this.tier++;
         player.version++;

         // Nodes that depend on this one are released as well
         for (int other = 0; other < this.nodeCount; other++) {
            // If B lists A as a parent and C lists B, releasing A releases B, which releases C,
            // refunding all three coin costs.
            if (this.unlocked[other] && this.containsCore(other, index)) {
               this.releaseCore(other);
            }
         }
      }
   }

   public void markUnlocked(int index) {
      this.unlocked[index] = true;
      this.tier++;
      PlayerData.instance.version++;
   }

   /**
    * Unlocks a node and, recursively, every ancestor without checking what is already unlocked, so
    * shared ancestors are visited again: if A has parents B and C that both have parent D, D is
    * visited twice and tier rises by 5. Parent links must not form a cycle, or the recursion never
    * ends.
    */
   public void markUnlockedRecursive(int index) {
      this.unlocked[index] = true;

      for (int slot = 0; slot < this.parents[index].length; slot++) {
         this.markUnlockedRecursive(this.parents[index][slot]);
      }

      this.tier++;
      PlayerData.instance.version++;
   }

   /**
    * Linear search over the first nodeCount ids; an unknown id throws instead of returning -1.
    */
   public int indexOfCore(int coreId) {
      int index = ArrayUtil.indexOfRange(this.ids, 0, this.nodeCount, coreId);
      if (index < 0) {
         throw new RuntimeException(coreId + ":noSuchCoreId");
      } else {
         return index;
      }
   }

   /**
    * Moves queued entries into list through BattleUtils.addItemsToMap and returns true once
    * nothing remains queued; callers poll until it does.
    */
   public boolean hasPending() {
      boolean done = true;
      if (this.pending.size() > 0) {
         BattleUtils.addItemsToMap(this.list, this.pending);
         if (this.pending.size() != 0) {
            done = false;
         }
      }

      return done;
   }
}
