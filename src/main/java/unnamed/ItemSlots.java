/*
 * Nine equipment slots holding ItemStack references, compared by identity. Every mutating method
 * bumps version; size, getNth and the array conversions walk only the non-null slots, in slot
 * order.
 */
package unnamed;

public class ItemSlots
{
   public short lastSlot;
   public short version;
   /**
    * Slots are fixed positions, not a packed list; empty positions are null.
    */
   public final ItemStack[] slots = new ItemStack[9];

   public ItemSlots()
   {
   }

   /**
    * Each item goes to the slot named by its type, which must be 0..8; a later item of the same
    * type replaces an earlier one.
    */
   public ItemSlots(EquipItem[] items)
   {
      for (int i = 0; i < items.length; ++i)
      {
         EquipItem item = items[i];
         this.slots[item.type] = new ItemStack(item);
      }
   }

   /**
    * Needs the flag for the creature's pending action, plus the creature's gender bit in equipMask
    * and rank at least requiredLevel, both waived for special creatures; gender 1 tests mask value
    * 2.
    */
   public static boolean canEquip(EquipItem item, Creature creature)
   {
      return item.hasFlag(creature.pendingAction) && ((item.equipMask & 1 << creature.gender) != 0 || creature.isSpecial()) && (creature.rank >= item.requiredLevel || creature.isSpecial());
   }

   /**
    * Toggles a stack at index: if it is already there the slot is cleared, otherwise it leaves its
    * old slot, if any, and replaces whatever held index. With stack S in slot 2, swapSlot(stacks,
    * S, 5) leaves slot 2 null and slot 5 holding S.
    */
   public static ItemStack[] swapSlot(ItemStack[] stacks, ItemStack stack, int index)
   {
      if (stack != stacks[index])
      {
         int found = -1;

         for (int i = 0; i < stacks.length; ++i)
         {
            if (stacks[i] == stack)
            {
               found = i;
               break;
            }
         }

         if (found >= 0)
         {
            stacks[found] = null;
         }

         stacks[index] = stack;
      }
      else
      {
         stacks[index] = null;
      }

      return stacks;
   }

   public int indexOfItem(ItemStack stack)
   {
      for (int i = 0; i < this.slots.length; ++i)
      {
         if (this.slots[i] == stack)
         {
            return i;
         }
      }

      return -1;
   }

   public ItemStack getSlot(int index)
   {
      return this.slots[index];
   }

   public void clear()
   {
      ArrayUtil.clearRange(this.slots, 0, this.slots.length);
      ++this.version;
   }

   public void setSlot(ItemStack stack, int index)
   {
      swapSlot(this.slots, stack, index);
      ++this.version;
   }

   public void copyFrom(ItemStack[] stacks)
   {
      // Copies exactly nine entries, so stacks must have at least nine.
      System.arraycopy(stacks, 0, this.slots, 0, this.slots.length);
      ++this.version;
   }

   public ItemStack findByItemId(int itemId)
   {
      for (int i = 0; i < this.slots.length; ++i)
      {
         if (this.slots[i] != null && this.slots[i].def.id == itemId)
         {
            return this.slots[i];
         }
      }

      return null;
   }

   public boolean contains(ItemStack stack)
   {
      return ArrayUtil.indexOf(this.slots, stack) >= 0;
   }

   /**
    * Every stored stack must carry an EquipItem definition, or the cast throws.
    */
   public EquipItem[] toLoadArray()
   {
      int count = this.size();
      EquipItem[] items = new EquipItem[count];

      for (int i = 0; i < count; ++i)
      {
         items[i] = (EquipItem)this.getNth(i).def;
      }

      return items;
   }

   public ItemStack[] toArray()
   {
      int count = this.size();
      ItemStack[] stacks = new ItemStack[count];

      for (int i = 0; i < count; ++i)
      {
         stacks[i] = this.getNth(i);
      }

      return stacks;
   }

   /**
    * Returns the n-th non-null slot; n must be below size(), since otherwise the loop runs off the
    * end and slots[9] throws.
    */
   public ItemStack getNth(int n)
   {
      int index = 0;

      for (int seen = 0; index < this.slots.length; ++index)
      {
         if (this.slots[index] != null)
         {
            if (seen == n)
            {
               break;
            }

            ++seen;
         }
      }

      return this.slots[index];
   }

   public int size()
   {
      int count = 0;

      for (int i = 0; i < this.slots.length; ++i)
      {
         if (this.slots[i] != null)
         {
            ++count;
         }
      }

      return count;
   }
}
