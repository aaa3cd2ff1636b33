/*
 * Holds the gacha master table and each gacha's prize list, both read from assets, plus the slot
 * results of a pull read from a stream. load fills per-gacha arrays from the master asset and then
 * reads one prize asset per gacha. Item ids that still need definitions are queued in pendingItems
 * as protocol entries, and flushItems passes them to BattleUtils.addItemsToMap along with
 * itemStore. startGacha records a pull command, readSlots stores its result, and claimSlot adds
 * one slot's item stack to the player's container.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

public class GachaTable {
   private int count = 0;
   private int[] gachaIds = null;
   private String[] names = null;
   private int[] prices = null;
   private int[] limits = null;
   private String[] prizeFileNames = null;
   /**
    * Holds one reward item id per gacha, as a [count][1] array.
    */
   private int[][] rewardItemIds = (int[][])null;
   private int[] tiers = null;
   /**
    * Jagged per-gacha prize ids. A row stays null when that gacha's prize asset fails to read.
    */
   private int[][] prizeIds = (int[][])null;
   private ItemList itemStore = new ItemList(12);
   /**
    * Protocol entries for item ids still awaiting definitions. hasNoPendingItems, isEmpty and
    * isFinished test whether it is empty.
    */
   private Vector pendingItems = new Vector();
   private CommandRecord roller = null;
   private int pullCount = 0;
   private int[] slotItemIds = null;
   private int[] slotCounts = null;
   private int[] slotRates = null;
   /**
    * startGacha sets this to 2, and readSlots replaces it with the first byte of the result.
    */
   private int pullType = 2;

   public ItemDef getPrizeItem(int gachaIndex, int prizeIndex) {
      return this.itemStore.getItem(this.prizeIds[gachaIndex][prizeIndex]);
   }

   public String getName(int gachaIndex) {
      return this.names[gachaIndex];
   }

   public void startGacha(int gachaIndex, int roll1, int roll2) {
      // Resetting pullCount makes getSlotCount report zero until readSlots stores the new result.
      this.pullCount = 0;
      this.pullType = 2;
      this.roller = CommandBuffer.instance.recordInts(this.gachaIds[gachaIndex], roll1, roll2);
      this.roller.utils = new Object[]{this};
   }

   public void load(ResourceLoader loader) {
      this.count = 0;
      DataInputStream in = null;

      int i;
      try {
         in = loader.openDataStream("gacha/gacha_mst.bin");
         AssetReader.checkHeader(in, "GACHA");
         // This int is the data version. From version 101 on, each entry has a tier byte after the
         // name. At version 100 the byte is not read and the tier is 0.
         i = in.readInt();
         in.skipBytes(4);
         int gachaCount = in.readInt();
         this.gachaIds = new int[gachaCount];
         this.names = new String[gachaCount];
         this.prices = new int[gachaCount];
         this.limits = new int[gachaCount];
         this.prizeFileNames = new String[gachaCount];
         int[] prizeBlock = new int[]{gachaCount, 1};
         this.rewardItemIds = (int[][])Array.newInstance(Integer.TYPE, prizeBlock);
         this.tiers = new int[gachaCount];

         for(int idx = 0; idx < gachaCount; ++idx) {
            this.gachaIds[idx] = in.readInt();
            this.names[idx] = AssetReader.readString((DataInput) in);
            this.tiers[idx] = i < 101 ? 0 : in.readUnsignedByte();
            this.prices[idx] = in.readInt();
            this.limits[idx] = in.readInt();
            this.prizeFileNames[idx] = AssetReader.readString((DataInput) in);
            this.rewardItemIds[idx][0] = in.readInt();
            // Every reward id is queued, even one itemStore already holds. Slot and prize ids are
            // checked with findItem first.
            this.pendingItems.addElement(ServerProtocol.getEntry(this.rewardItemIds[idx][0]));
         }

         this.count = gachaCount;
         // Each row is allocated when its prize asset is read below.
         this.prizeIds = new int[this.count][];
      } catch (Exception e) {
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (Exception ignored) {
            }

            in = null;
         }

      }

      // Reads one prize asset per gacha, named by its prizeFileNames entry. If one asset fails,
      // its row stays null and the loop continues with the next gacha.
      for(i = 0; i < this.count; ++i) {
         try {
            in = loader.openDataStream("gacha/" + this.prizeFileNames[i] + ".bin");
            AssetReader.checkHeader(in, "GACHA_PRIZE");
            in.readInt();
            in.skipBytes(4);
            int prizeCount = in.readInt();
            this.prizeIds[i] = new int[prizeCount];

            for(int p = 0; p < prizeCount; ++p) {
               this.prizeIds[i][p] = in.readInt();
               // Each prize record is an int id followed by a byte, an int and a byte. Only the id
               // is kept.
               in.readUnsignedByte();
               in.readInt();
               in.readUnsignedByte();
            }
         } catch (Exception e) {
         } finally {
            if (in != null) {
               try {
                  in.close();
               } catch (Exception ignored) {
               }

               in = null;
            }

         }
      }

   }

   public void readSlots(DataInputStream in) throws IOException {
      // The layout is a pull-type byte, a slot-count byte, then for each slot an int item id, a
      // rate byte and a count byte. Both counts are unsigned, so each lies in 0..255.
      this.pullType = in.readUnsignedByte();
      int slotCount = in.readUnsignedByte();
      this.slotItemIds = new int[slotCount];
      this.slotCounts = new int[slotCount];
      this.slotRates = new int[slotCount];

      for(int i = 0; i < slotCount; ++i) {
         this.slotItemIds[i] = in.readInt();
         this.slotRates[i] = in.readUnsignedByte();
         this.slotCounts[i] = in.readUnsignedByte();
         // Only ids that itemStore does not yet know are queued for lookup.
         if (this.itemStore.findItem(this.slotItemIds[i]) == null) {
            this.pendingItems.addElement(ServerProtocol.getEntry(this.slotItemIds[i]));
         }
      }

      this.pullCount = slotCount;
   }

   public boolean hasNoPendingItems() {
      return this.pendingItems.size() <= 0;
   }

   public int getPrice(int index) {
      return this.prices[index];
   }

   public void flushItems() {
      BattleUtils.addItemsToMap(this.itemStore, this.pendingItems);
   }

   public int getPrizeCount() {
      return this.count;
   }

   public int getLimit(int index) {
      return this.limits[index];
   }

   public ItemDef getRewardItem(int index) {
      return this.itemStore.getItem(this.rewardItemIds[index][0]);
   }

   public boolean isEmpty() {
      return this.pendingItems.size() <= 0;
   }

   public int getRarity(int index) {
      return this.tiers[index];
   }

   public boolean isFinished() {
      // True when no pull command is outstanding or its record is complete, and no item
      // definitions are still queued.
      return (this.roller == null || this.roller.isComplete()) && this.pendingItems.size() <= 0;
   }

   public int getPullType() {
      return this.pullType;
   }

   /**
    * Requires that gacha's prize row to have loaded, because a null row throws
    * NullPointerException at .length.
    */
   public void addPrizeItems(int index) {
      for(int i = 0; i < this.prizeIds[index].length; ++i) {
         if (this.itemStore.findItem(this.prizeIds[index][i]) == null) {
            this.pendingItems.addElement(ServerProtocol.getEntry(this.prizeIds[index][i]));
         }
      }

   }

   public int getSlotCount() {
      return this.pullCount;
   }

   public int getPrizeCountAt(int index) {
      return this.prizeIds[index].length;
   }

   /**
    * Reads the item definition from itemStore, so the definition must already be there (after
    * flushItems). The shown message is text 106 with $itemName replaced by the item's name.
    */
   public void claimSlot(int slotIndex) {
      ItemDef item = this.itemStore.getItem(this.slotItemIds[slotIndex]);
      int amount = this.slotCounts[slotIndex];
      PlayerData.instance.container.addNewStack(item, amount);
      GameLoop.instance.showMessage(ArrayUtil.replace(MessageLog.getMessage(106), "$itemName", item.name));
   }

   public ItemDef getSlotItem(int slotIndex) {
      return this.itemStore.getItem(this.slotItemIds[slotIndex]);
   }

   public int getSlotAmount(int slotIndex) {
      return this.slotCounts[slotIndex];
   }

   public int getSlotRate(int slotIndex) {
      return this.slotRates[slotIndex];
   }
}
