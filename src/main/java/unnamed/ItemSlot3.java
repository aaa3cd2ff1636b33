/*
 * Item definition carrying equip state, level, experience, rarity, slot and count; -1 marks unset
 * rarity and slot.
 */
package unnamed;

public class ItemSlot3 extends ItemDef
{
   public boolean equipped;
   public int level;
   public int exp;
   public int rarity = -1;
   public int slot = -1;
   public int count = 0;
}
