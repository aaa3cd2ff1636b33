/*
 * Keeps a list of item stacks limited by a slot capacity. Queries look stacks up by id, uid or id
 * range, and add and remove methods keep per-stack counts, the bag's modCount and each stack's
 * wearSlot counter up to date. Adding fills the room of existing stacks of the same id before it
 * opens new ones, and fully emptied stacks move to removedItems. refresh sorts the stacks and then
 * merges stacks of the same id, and with checksEnabled it throws an Error if the total quantity
 * changes. readFrom rebuilds the list from a stream, and computeHash and checksum summarise the
 * contents.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class ItemBag {
   /**
    * Slot limit used by freeSlots and so by every add check; it is also the initial size of
    * removedItems, which works because this field is initialised first.
    */
   public int capacity = 50;
   /**
    * Bumped on structural changes such as adding or removing a stack, clearing, or reordering.
    * Partial count changes bump the stack's wearSlot instead, and readFrom resets this to the read
    * minor version.
    */
   public short modCount;
   public Vector items;
   /**
    * Stacks emptied through moveToRemoved collect here, with count 0, until clearRemoved or clear.
    */
   public Vector removedItems = new Vector(this.capacity);
   /**
    * Chooses between PlayerData.instance.createItem and makeItem for new stacks, and whether
    * mergeStacks writes TraceLog entries.
    */
   boolean useNewItems = true;
   public short minorVersion;
   public String label;
   static final boolean checksEnabled;

   static {
      // Read once at class load, so changing Flags.flagTwo later has no effect on the quantity
      // checks.
      checksEnabled = Flags.flagTwo;
   }

   public ItemBag(boolean useNewItems) {
      this(useNewItems, new Vector(50));
   }

   public ItemBag(boolean useNewItems, Vector items) {
      this.label = MessageLog.getMessage(109);
      this.useNewItems = useNewItems;
      this.items = items;
   }

   private static ItemStack searchByUid(Vector vector, long uid) {
      for (int i = 0; i < vector.size(); ++i) {
         ItemStack item = (ItemStack) vector.elementAt(i);
         if (item.uid == uid) {
            return item;
         }
      }
      return null;
   }

   /**
    * Insertion sort by compareTo into a copy, which is then written back over items in place. An
    * item is placed before the first element it compares below, so equal items keep their order.
    * For example, [3,1,2] becomes [3], then [1,3], then [1,2,3].
    */
   private void sortByPriority() {
      int checksBefore = ItemBag.checksEnabled ? this.totalQuantity() : 0;

      Vector sorted = new Vector(this.items.size());
      int swaps = 0;

      for (int i = 0; i < this.items.size(); ++i) {
         ItemStack item = (ItemStack) this.items.elementAt(i);

         int pos = sorted.size();
         for (int j = 0; j < sorted.size(); ++j) {
            if (item.compareTo((ItemStack) sorted.elementAt(j)) < 0) {
               pos = j;
               ++swaps;
               break;
            }
         }

         sorted.insertElementAt(item, pos);
      }

      for (int i = 0; i < this.items.size(); ++i) {
         this.items.setElementAt(sorted.elementAt(i), i);
      }

      // An item is inserted ahead of the end only when it precedes an earlier item, so swaps is
      // above zero exactly when the order changed.
      if (swaps > 0) {
         ++this.modCount;
      }

      if (ItemBag.checksEnabled && this.totalQuantity() != checksBefore) {
         ErrorReporter.report(MessageLog.getMessage(111));
         throw new Error(MessageLog.getMessage(111));
      }
   }

   public int countOf(ItemDef def) {
      return this.countById(def.id);
   }

   public final ItemStack getItem(int index) {
      return (ItemStack) this.items.elementAt(index);
   }

   /**
    * Takes from the first stack of this id that alone holds at least count. Smaller stacks whose
    * sum would be enough are not combined. The returned stack may already be in removedItems with
    * count 0.
    */
   public ItemStack takeItem(int id, int count) {
      if (count <= 0) {
         throw new RuntimeException();
      }

      for (int i = 0; i < this.items.size(); ++i) {
         ItemStack item = (ItemStack) this.items.elementAt(i);
         if (item.def.id == id && item.getCount() >= count) {
            this.removeCount(item, count);
            return item;
         }
      }

      throw new Error("bag_rem_err3");
   }

   public ItemStack getByUid(long uid) {
      ItemStack item = this.findByUid(uid);
      if (item == null) {
         throw new RuntimeException(uid + " nosuch uid");
      }
      return item;
   }

   public void clear() {
      this.items.removeAllElements();
      this.clearRemoved();
      ++this.modCount;
   }

   public void applyData(int id, byte[][][] data) {
      for (int i = 0; i < this.size(); ++i) {
         ItemStack item = this.getItem(i);
         if (item.def.id == id && item.isWeapon()) {
            item.setMapData(data);
         }
      }
   }

   /**
    * Skips a leading long, then reads without a minor version. Any Throwable, checked ones
    * included, is rethrown unchecked.
    */
   public void load(DataInputStream stream) {
      try {
         stream.readLong();
         this.readFrom(stream, false);
      } catch (Throwable t) {
         rethrow(t);
      }
   }

   /**
    * Expects an optional short minor version, an unsigned short entry count, the entries, and then
    * an end marker checked by PacketUtil.
    */
   public void readFrom(DataInputStream stream, boolean readMinor) throws IOException {
      this.items.removeAllElements();
      short newMinorVersion = 0;

      if (readMinor) {
         newMinorVersion = stream.readShort();
      }

      int count = stream.readUnsignedShort();
      for (int i = 0; i < count; ++i) {
         ItemStack item = ItemUtil2.readEntry(stream);
         this.items.addElement(item);
      }

      PacketUtil.checkEndMarker((DataInput) stream);
      // Both counters take the read version, or 0 when readMinor is false.
      this.modCount = newMinorVersion;
      this.minorVersion = newMinorVersion;
   }

   public boolean contains(ItemStack item) {
      return this.items.contains(item);
   }

   /**
    * Returns true only when the whole stack was taken and moved to removedItems. A partial take
    * lowers the count and bumps wearSlot but not modCount.
    */
   public boolean removeCount(ItemStack item, int count) {
      if (count > item.getCount()) {
         throw new Error("bag_rem_err:" + count + "/" + item.getCount());
      }

      boolean removed;
      if (count == item.getCount()) {
         this.moveToRemoved(item);
         removed = true;
      } else {
         item.count = item.getCount() - count;
         ++item.wearSlot;
         removed = false;
      }

      return removed;
   }

   /**
    * First counts the full stackLimit room of every free slot. Only stackable items then also use
    * each held stack's getCharges. For example, with limit 99, no free slots, count 30 and one
    * stack with 40 charges, remaining goes from 30 to -10, which gives true.
    */
   public boolean hasRoomFor(ItemDef def, int count) {
      boolean result = false;

      int remaining = count - this.freeSlots() * def.stackLimit;
      if (remaining <= 0) {
         result = true;
      } else if (def.isStack()) {
         for (int i = 0; i < this.items.size(); ++i) {
            ItemStack item = (ItemStack) this.items.elementAt(i);
            if (item.def.id == def.id) {
               remaining -= item.getCharges();
               if (remaining <= 0) {
                  return true;
               }
            }
         }
      }

      return result;
   }

   /**
    * A quick first pass assumes no existing room. If that fails, a second pass subtracts the room
    * of held stacks. Stack sizes are fixed at 99 here rather than read from stackLimit.
    */
   public boolean canFitAll(ItemDef[] defs, int[] counts) {
      boolean result = false;
      int slotsNeeded = 0;

      for (int i = 0; i < defs.length; ++i) {
         if (defs[i].isStack()) {
            if (counts[i] > 0) {
               // Ceiling of counts[i]/99. For example, 150 needs 1 + 1 = 2 slots.
               slotsNeeded += counts[i] / 99;
               if (counts[i] % 99 != 0) {
                  ++slotsNeeded;
               }
            }
         } else {
            for (int j = 0; j < counts[i]; ++j) {
               ++slotsNeeded;
            }
         }
      }

      if (slotsNeeded <= this.freeSlots()) {
         result = true;
      } else {
         int free = this.freeSlots();
         int[] needed = new int[defs.length];

         for (int i = 0; i < defs.length; ++i) {
            if (counts[i] <= 0) {
               needed[i] = 0;
            } else if (defs[i].isStack()) {
               if (this.countOf(defs[i]) > 0) {
                  for (int j = 0; j < this.items.size(); ++j) {
                     ItemStack item = (ItemStack) this.items.elementAt(j);
                     if (item.def.id == defs[i].id) {
                        // Writes into the caller's counts array. For example, 150 wanted with 60
                        // room held leaves 90, which needs one slot, so a bag with one free slot
                        // fits.
                        counts[i] -= item.getCharges();
                     }
                  }
               }

               if (counts[i] > 0) {
                  needed[i] = counts[i] % 99 == 0 ? counts[i] / 99 : counts[i] / 99 + 1;
               }
            } else {
               // Each non-stackable unit takes a whole slot, and free may go negative here, which
               // fails the check below.
               free -= counts[i];
            }
         }

         if (free >= 0) {
            for (int i = 0; i < needed.length; ++i) {
               free -= needed[i];
            }

            if (free >= 0) {
               result = true;
            }
         }
      }

      return result;
   }

   public ItemStack[] findInRange(int[] range) {
      Vector found = new Vector();

      for (int i = 0; i < this.items.size(); ++i) {
         ItemStack item = this.getItem(i);
         if (ArrayUtil.inRange(item.def.id, range[0], range[1])) {
            found.addElement(item);
         }
      }

      ItemStack[] result = new ItemStack[found.size()];
      found.copyInto(result);
      return result;
   }

   /**
    * Whether count more of item id fit: into the room of its stacks and the free slots, or, with no
    * stack of it held, into a free slot.
    */
   public boolean canAdd(int id, int count) {
      ItemStack held = this.findById(id);
      return held != null ? this.hasRoomFor(held.def, count) : this.freeSlots() > 0;
   }

   public int countById(int id) {
      int count = 0;
      for (int i = 0; i < this.items.size(); ++i) {
         ItemStack item = (ItemStack) this.items.elementAt(i);
         if (item.def.id == id) {
            count += item.getCount();
         }
      }
      return count;
   }

   /**
    * Uses only the first non-empty stack of the id, capped at count. It throws an Error when none
    * holds any.
    */
   public int availableOf(int id, int count) {
      if (count <= 0) {
         throw new RuntimeException();
      }

      for (int i = 0; i < this.items.size(); ++i) {
         ItemStack item = (ItemStack) this.items.elementAt(i);
         if (item.def.id == id && item.getCount() > 0) {
            return Math.min(item.getCount(), count);
         }
      }

      throw new Error("bag_rem_err4");
   }

   /**
    * Full stackLimit room in every free slot plus the charges of held stacks, which count only
    * when stackable. For example, 2 free slots, limit 99 and 40 charges give 238.
    */
   public int totalCount(ItemDef def) {
      int stackTotal = 0;
      if (def.isStack()) {
         for (int i = 0; i < this.items.size(); ++i) {
            ItemStack item = (ItemStack) this.items.elementAt(i);
            if (item.def.id == def.id) {
               stackTotal += item.getCharges();
            }
         }
      }

      return def.stackLimit * this.freeSlots() + stackTotal;
   }

   public ItemStack findByUid(long uid) {
      return searchByUid(this.items, uid);
   }

   public void clearRemoved() {
      this.removedItems.removeAllElements();
   }

   /**
    * Sets the stack's count to 0 and bumps both its wearSlot and the bag's modCount.
    */
   public void moveToRemoved(ItemStack item) {
      this.removedItems.addElement(item);
      if (!this.items.removeElement(item)) {
         throw new Error("bag_rem_err1" + item.getLabel());
      }
      item.count = 0;
      ++item.wearSlot;
      ++this.modCount;
   }

   /**
    * Spreads count over held stacks of the same id up to each one's charges, then opens new stacks
    * of at most stackLimit. For example, 250 with limit 99 and 30 room held gives 30 into that
    * stack, then new stacks of 99, 99 and 22.
    */
   public void addStack(ItemStack item, int count) {
      if (!this.hasRoomFor(item.def, count)) {
         throw new RuntimeException("bag_add_err");
      }

      if (count <= 0) {
         count = 1;
      }

      if (item.def.isStack()) {
         for (int i = 0; i < this.items.size(); ++i) {
            ItemStack other = (ItemStack) this.items.elementAt(i);
            if (other.def.id == item.def.id) {
               int space = Math.min(other.getCharges(), count);
               if (space > 0) {
                  other.count = other.getCount() + space;
                  ++other.wearSlot;
                  count -= space;
                  if (count <= 0) {
                     break;
                  }
               }
            }
         }
      }

      // A freeSlots check fails mid-way with an Error, leaving the stacks already filled or added
      // in place.
      while (count > 0) {
         if (this.freeSlots() == 0) {
            throw new Error("bag_add_err");
         }

         int amount = Math.min(item.def.stackLimit, count);
         ItemStack newItem;
         if (this.useNewItems) {
            newItem = PlayerData.instance.createItem(item.def);
         } else {
            newItem = PlayerData.instance.makeItem(item.def);
         }

         newItem.count = amount;
         ++newItem.wearSlot;
         // Runs after count is set, so it is applied on top of the fresh stack's amount.
         newItem.copyFrom(item);
         count -= amount;
         this.items.addElement(newItem);
         ++this.modCount;
      }
   }

   /**
    * Works like addStack but builds stacks from def alone. It returns every stack touched, held
    * ones first in list order and then the new ones, starting from ItemStack.EMPTY.
    */
   public ItemStack[] addItems(ItemDef def, int count) {
      if (count <= 0) {
         count = 1;
      }

      ItemStack[] added = ItemStack.EMPTY;

      if (!this.hasRoomFor(def, count)) {
         throw new RuntimeException("bag_add_err");
      }

      if (def.isStack()) {
         for (int i = 0; i < this.items.size(); ++i) {
            ItemStack existing = (ItemStack) this.items.elementAt(i);
            if (existing.def.id == def.id) {
               int space = Math.min(existing.getCharges(), count);
               if (space > 0) {
                  added = (ItemStack[]) (ItemStack[]) ArrayUtil.append(new ItemStack[added.length + 1], added, existing);
                  existing.count = existing.getCount() + space;
                  ++existing.wearSlot;
                  count -= space;
                  if (count <= 0) {
                     break;
                  }
               }
            }
         }
      }

      while (count > 0) {
         if (this.freeSlots() == 0) {
            throw new Error("bag_add_err");
         }

         int amount = Math.min(def.stackLimit, count);
         ItemStack newItem;
         if (this.useNewItems) {
            newItem = PlayerData.instance.createItem(def);
         } else {
            newItem = PlayerData.instance.makeItem(def);
         }

         newItem.count = amount;
         ++newItem.wearSlot;
         count -= amount;
         this.items.addElement(newItem);
         ++this.modCount;
         added = (ItemStack[]) (ItemStack[]) ArrayUtil.append(new ItemStack[added.length + 1], added, newItem);
      }

      return added;
   }

   public ItemStack findById(int id) {
      for (int i = 0; i < this.items.size(); ++i) {
         ItemStack item = (ItemStack) this.items.elementAt(i);
         if (item.def.id == id) {
            return item;
         }
      }
      return null;
   }

   /**
    * Puts the whole amount into one stack only: the first held stack whose charges cover all of
    * it, or else a single new stack. It never splits the amount.
    */
   public ItemStack addAmount(ItemStack item, int amount) {
      if (amount <= 0) {
         throw new Error("bag_add_err");
      }

      ItemStack target = null;
      if (item.def.isStack()) {
         for (int i = 0; i < this.items.size(); ++i) {
            ItemStack existing = (ItemStack) this.items.elementAt(i);
            if (existing.def.id == item.def.id && existing.getCharges() >= amount) {
               existing.count = existing.getCount() + amount;
               ++existing.wearSlot;
               amount = 0;
               target = existing;
               break;
            }
         }
      }

      if (amount > 0 && target == null) {
         if (this.freeSlots() == 0) {
            throw new Error("bag_add_err");
         }

         // A new stack can't hold more than stackLimit, so an oversized amount fails instead of
         // spilling into more stacks.
         if (amount > item.def.stackLimit) {
            throw new Error("bag_add_err");
         }

         ItemStack newItem;
         if (this.useNewItems) {
            newItem = PlayerData.instance.createItem(item.def);
         } else {
            newItem = PlayerData.instance.makeItem(item.def);
         }

         newItem.count = amount;
         ++newItem.wearSlot;
         newItem.copyFrom(item);
         target = newItem;
         this.items.addElement(newItem);
         ++this.modCount;
      }

      return target;
   }

   public ItemStack findByDef(ItemDef def) {
      return this.findById(def.id);
   }

   public void removeItem(ItemStack item) {
      if (!this.items.removeElement(item)) {
         throw new Error("bag_rem_err2");
      }
      ++this.modCount;
   }

   public void addNewItems(ItemDef def, int count) {
      this.addStack(new ItemStack(def), count);
   }

   /**
    * MD5 over the stacks in ascending uid order, with stacks of equal uid in list order. Every
    * stack writes the same sequence of fields, padding to 9 hit/size pairs and 8 slot values with
    * zeros, so the hash does not depend on list order.
    */
   public byte[] computeHash() {
      Digests digest = Digests.getInstance("MD5");
      Vector ordered = new Vector(this.items.size());

      // items are hashed in ascending uid order
      for (int i = 0; i < this.items.size(); ++i) {
         ItemStack item = (ItemStack) this.items.elementAt(i);

         int pos = ordered.size();
         for (int j = 0; j < ordered.size(); ++j) {
            ItemStack other = (ItemStack) ordered.elementAt(j);
            if (item.uid < other.uid) {
               pos = j;
               break;
            }
         }

         ordered.insertElementAt(item, pos);
      }

      for (int i = 0; i < ordered.size(); ++i) {
         ItemStack item = (ItemStack) ordered.elementAt(i);

         Geometry.writeLong(digest, item.uid);
         Geometry.writeLong(digest, item.def.id);
         Geometry.writeByte(digest, 0);
         Geometry.writeInt(digest, item.count);
         Geometry.writeByte(digest, item.flags);
         Geometry.writeByte(digest, item.mark);
         Geometry.writeByte(digest, item.extra);

         for (int j = 0; j < 9; ++j) {
            // Only the first extra entries come from hits and sizes, and the remaining positions
            // up to 9 are written as zeros.
            if (j < item.extra) {
               Geometry.writeByte(digest, item.hits[j]);
               Geometry.writeInt(digest, item.sizes[j]);
            } else {
               Geometry.writeByte(digest, 0);
               Geometry.writeInt(digest, 0);
            }
         }

         Geometry.writeByte(digest, item.rank);
         Geometry.writeByte(digest, item.bonus);

         for (int j = 0; j < 8; ++j) {
            if (j < item.slots.length) {
               // Only the first 8 slots are hashed, each offset by 110000.
               Geometry.writeInt(digest, item.slots[j].index - 110000);
            } else {
               Geometry.writeInt(digest, 0);
            }
         }
      }

      return digest.digest();
   }

   public final int size() {
      return this.items.size();
   }

   public ItemStack getById(int id) {
      ItemStack item = this.findById(id);
      if (item == null) {
         throw new RuntimeException("BagHasNoItemId:" + id);
      }
      return item;
   }

   public ItemStack addNewStack(ItemDef def, int count) {
      return this.addAmount(new ItemStack(def), count);
   }

   /**
    * Appends the given stack as is, without merging into stacks of the same id, and only needs one
    * free slot.
    */
   public void addItem(ItemStack item) {
      if (this.freeSlots() == 0) {
         throw new Error();
      }

      this.items.addElement(item);
      ++this.modCount;
   }

   /**
    * Appends one new stack of count items for each item id, as a battle reward.
    */
   public void addReward(int[] ids, int count) {
      for (int i = 0; i < ids.length; ++i) {
         ItemStack item = new ItemStack(ItemUtil2.instance.itemBank.getItem(ids[i]));
         item.count = count;
         // An Error when the bag fills mid-loop leaves the stacks already appended in place.
         this.addItem(item);
      }
   }

   /**
    * Clamped at zero, because items may start with more than capacity when passed to the
    * constructor. For example, 52 items with capacity 50 gives 0.
    */
   public int freeSlots() {
      return Math.max(0, this.capacity - this.items.size());
   }

   /**
    * Returns how much one add step can take: the room of the first held stack with charges, capped
    * at count, or otherwise one new stack's limit. It throws an Error when neither is possible.
    */
   public int maxAddable(ItemDef def, int count) {
      if (count <= 0) {
         throw new Error("bag_add_err");
      }

      if (def.isStack()) {
         for (int i = 0; i < this.items.size(); ++i) {
            ItemStack item = (ItemStack) this.items.elementAt(i);
            if (item.def.id == def.id && item.getCharges() > 0) {
               return Math.min(item.getCharges(), count);
            }
         }
      }

      if (this.freeSlots() == 0) {
         throw new Error("bag_add_err");
      }

      return Math.min(def.stackLimit, count);
   }

   public byte[][][] getDataById(int id) {
      for (int i = 0; i < this.size(); ++i) {
         ItemStack item = this.getItem(i);
         if (item.def.id == id && item.isWeapon() && item.getMapData() != null) {
            return item.getMapData();
         }
      }
      return null;
   }

   public int totalQuantity() {
      int total = 0;
      for (int i = 0; i < this.items.size(); ++i) {
         total += ((ItemStack) this.items.elementAt(i)).getCount();
      }
      return total;
   }

   /**
    * For each stackable stack with room, pulls from later stacks of the same id. The per-id and
    * total quantity checks run only with checksEnabled.
    */
   public void mergeStacks() {
      int checksBefore = ItemBag.checksEnabled ? this.totalQuantity() : 0;

      boolean transferred = false;

      for (int i = 0; i < this.items.size(); ++i) {
         ItemStack item = (ItemStack) this.items.elementAt(i);
         if (item.getCharges() <= 0 || !item.def.isStack()) {
            continue;
         }

         int countBefore = ItemBag.checksEnabled ? this.countOf(item.def) : 0;

         // pull from later stacks of the same item, starting at the end
         for (int j = this.items.size() - 1; j > i; --j) {
            ItemStack other = (ItemStack) this.items.elementAt(j);
            if (other.def.id != item.def.id) {
               continue;
            }

            // removeCount may drop other from items. Because j only descends and other lies after
            // item i, the removal shifts neither the index i nor any index still to visit.
            int merge = Math.min(item.getCharges(), other.getCount());
            if (merge <= 0) {
               continue;
            }

            transferred = true;
            item.count = item.getCount() + merge;
            ++item.wearSlot;
            this.removeCount(other, merge);

            if (this.useNewItems) {
               // Paired entries record the amount gained by item and lost by other.
               TraceLog.shared.logEntryWithFlag(6, item, merge, 0, "", "", false);
               TraceLog.shared.logEntryWithFlag(6, other, -merge, 0, "", "", false);
            }

            if (item.getCharges() == 0) {
               break;
            }
         }

         if (ItemBag.checksEnabled && this.countOf(item.def) != countBefore) {
            ErrorReporter.report(ArrayUtil.replace(MessageLog.getMessage(110), "$alphaMasName", item.def.name));
            throw new Error(ArrayUtil.replace(MessageLog.getMessage(110), "$alphaMasName", item.def.name));
         }
      }

      // Advances the TraceLog frame once per merge that moved anything, not once per transfer.
      if (this.useNewItems && transferred) {
         TraceLog.shared.advanceFrame();
      }

      if (ItemBag.checksEnabled && this.totalQuantity() != checksBefore) {
         ErrorReporter.report(MessageLog.getMessage(111));
         throw new Error(MessageLog.getMessage(111));
      }
   }

   /**
    * Sorting first means merging fills the stacks that sort earliest. A flag is recorded only when
    * this bag is the player's container.
    */
   public void refresh() {
      this.sortByPriority();
      this.mergeStacks();
      if (this == PlayerData.instance.container) {
         CommandBuffer.instance.recordFlag();
      }
   }

   // upper 32 bits: bag modification count, lower part: sum of item modification counters
   public long checksum() {
      // Only the low 16 bits of modCount and of each wearSlot are used.
      long hash = (this.modCount & 65535L) << 32;
      for (int i = 0; i < this.size(); ++i) {
         ItemStack item = this.getItem(i);
         hash += (item.wearSlot & 65535);
      }
      return hash;
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }
}
