/*
 * Persistable record that exchanges the player's items with the server as chunk 1035. write sends
 * the index of every slot of every container stack in batches, and read fills parallel id, name,
 * flag and level arrays until size entries have arrived. init must run first, since it sizes the
 * arrays from the container, resets the cursors and registers with TuusinManager; isFree reports
 * when TuusinManager no longer holds the record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ItemSaveData implements Persistable
{
   public int size;
   public int[] ids;
   public byte[] flags;
   public byte[] levels;
   public String[] names;
   private int saveCursor;
   private int loadIndex;

   public int findIndex(int id) {
      // Searches only the first size entries of ids.
      return ArrayUtil.searchRange(this.ids, 0, this.size, id);
   }

   public void init() {
      ItemBag container = PlayerData.instance.container;
      this.size = 0;
      this.saveCursor = 0;
      this.loadIndex = 0;

      int i = 0;

      while (i < container.size()) {
         ItemStack stack = container.getItem(i);
         int stackSize = stack.slots.length;
         // size totals slots, not stacks: stacks of 2 and 3 slots give 5 entries.
         this.size = this.size + stackSize;
         i++;
      }

      this.ids = new int[this.size];
      this.flags = new byte[this.size];
      this.levels = new byte[this.size];
      this.names = new String[this.size];
      TuusinManager.instance.reset();
      TuusinManager.instance.add(this);
   }

   @Override
   public void write(DataOutput out) throws IOException {
      ItemBag container = PlayerData.instance.container;
      PacketUtil.writeChunkId(out, 1035);
      int cursor = this.saveCursor;
      int totalSize = 0;

      // Send whole stacks until roughly 700 entries are queued
      while (cursor < container.size() && totalSize <= 700) {
         ItemStack stack = container.getItem(cursor);
         int stackSize = stack.slots.length;
         // The limit is checked before a stack is added, so a batch can pass 700: at 690 a 20-slot
         // stack still goes, making 710.
         totalSize += stackSize;
         cursor++;
      }

      out.writeShort(totalSize);

      // Writes the same stacks just counted, advancing saveCursor so the next write resumes after
      // them.
      while (totalSize > 0) {
         ItemStack stack = container.getItem(this.saveCursor++);

         for (int k = 0; k < stack.slots.length; k++) {
            out.writeInt(stack.slots[k].index);
         }

         totalSize -= stack.slots.length;
      }

      PacketUtil.writeEndMarker(out);
   }

   @Override
   public boolean read(DataInputStream in) throws IOException {
      boolean moreData = false;
      PacketUtil.expectChunkId(in, 1035);
      PacketUtil.readSignedByte(in);
      int count = in.readUnsignedShort();
      // Rejects a batch larger than the space left, so loadIndex never passes size.
      if (count > this.size - this.loadIndex) {
         throw new IOException("item count out of range: " + count);
      }

      for (int i = 0; i < count; i++) {
         this.ids[this.loadIndex] = in.readInt();
         this.names[this.loadIndex] = PacketUtil.readString(in);
         this.flags[this.loadIndex] = in.readByte();
         this.levels[this.loadIndex] = in.readByte();
         this.loadIndex++;
      }

      PacketUtil.checkEndMarker(in);
      if (this.loadIndex < this.size) {
         moreData = true;
      }

      // True means more entries are still expected.
      return moreData;
   }

   public boolean isFree() {
      return !TuusinManager.instance.contains(this);
   }
}
