/*
 * Equipment item definition with up to three part ids, equip requirements, stats and one 64-bit
 * flag word read from a stream. The part ids feed an overlap test through Hasher.slotOf, and the
 * flag word answers hasFlag, which ItemSlots.canEquip uses together with equipMask and
 * requiredLevel.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public class EquipItem extends ItemDef
{
   public int type;
   public int subType;
   public long primaryId;
   public long secondaryId;
   public long tertiaryId;
   public int equipMask;
   public int requiredLevel;
   public int bonusType;
   public int statA;
   public int statB;
   public int statC;
   public int statD;
   public int statE;
   public byte[] rawData;
   /**
    * A single 64-bit word, so hasFlag accepts bits 0 to 63 only.
    */
   private long[] flagBits = new long[1];

   /**
    * Counts up to the last non-zero id, so an item with only tertiaryId set reports 3; ids are
    * expected to fill from primaryId upward.
    */
   public int getIdCount() {
      return this.tertiaryId != 0L ? 3 : (this.secondaryId != 0L ? 2 : (this.primaryId != 0L ? 1 : 0));
   }

   /**
    * Indices outside 0..2 give 0L, the same value as an unset id.
    */
   public long getId(int index) {
      return index == 0 ? this.primaryId : (index == 1 ? this.secondaryId : (index == 2 ? this.tertiaryId : 0L));
   }

   /**
    * Packed input is one long. Otherwise four ints are combined by Hasher.hash, and either way
    * only the first flag word is set.
    */
   public void readFrom(DataInput input, boolean packed) throws IOException
   {
      if (packed)
      {
         flagBits[0] = input.readLong();
      }
      else
      {
         int first = input.readInt();
         int second = input.readInt();
         int third = input.readInt();
         int fourth = input.readInt();
         flagBits[0] = Hasher.hash(first, second, third, fourth);
      }
   }

   /**
    * True when any non-zero id of this item maps through Hasher.slotOf to the same slot as any
    * non-zero id of other; zero ids get slot -1 and are skipped, so an item with no ids overlaps
    * nothing.
    */
   public boolean sharesIdWith(EquipItem other)
   {
      int otherTertiary = -1;
      int ownPrimary;
      if (this.primaryId != 0L) {
         ownPrimary = Hasher.slotOf(this.primaryId);
      } else {
         ownPrimary = -1;
      }

      int ownSecondary;
      if (this.secondaryId != 0L) {
         ownSecondary = Hasher.slotOf(this.secondaryId);
      } else {
         ownSecondary = -1;
      }

      int ownTertiary;
      if (this.tertiaryId != 0L) {
         ownTertiary = Hasher.slotOf(this.tertiaryId);
      } else {
         ownTertiary = -1;
      }

      int otherPrimary;
      if (other.primaryId != 0L) {
         otherPrimary = Hasher.slotOf(other.primaryId);
      } else {
         otherPrimary = -1;
      }

      int otherSecondary;
      if (other.secondaryId != 0L) {
         otherSecondary = Hasher.slotOf(other.secondaryId);
      } else {
         otherSecondary = -1;
      }

      if (other.tertiaryId != 0L) {
         otherTertiary = Hasher.slotOf(other.tertiaryId);
      }

      // Compares each own slot with each of the other item's slots, nine pairs in all, returning
      // at the first match.
      if (ownPrimary >= 0) {
         if (otherPrimary >= 0 && ownPrimary == otherPrimary) {
            return true;
         }

         if (otherSecondary >= 0 && ownPrimary == otherSecondary) {
            return true;
         }

         if (otherTertiary >= 0 && ownPrimary == otherTertiary) {
            return true;
         }
      }

      if (ownSecondary >= 0) {
         if (otherPrimary >= 0 && ownSecondary == otherPrimary) {
            return true;
         }

         if (otherSecondary >= 0 && ownSecondary == otherSecondary) {
            return true;
         }

         if (otherTertiary >= 0 && ownSecondary == otherTertiary) {
            return true;
         }
      }

      if (ownTertiary >= 0) {
         if (otherPrimary >= 0 && ownTertiary == otherPrimary) {
            return true;
         }

         if (otherSecondary >= 0 && ownTertiary == otherSecondary) {
            return true;
         }

         if (otherTertiary >= 0 && ownTertiary == otherTertiary) {
            return true;
         }
      }

      return false;
   }

   public int getStartLevel()
   {
      // Flag 8 in the inherited flags array lowers the start level from 5 to 0.
      return ArrayUtil.contains(this.flags, 8) ? 0 : 5;
   }

   public boolean hasFlag(int bit)
   {
      int bitsPerWord = 64;
      // Picks word bit/64, then bit bit%64 of it; bit 5 reads word 0 shifted by 5, while bit 70
      // would index word 1 and throw.
      return (this.flagBits[bit / bitsPerWord] >> bit % bitsPerWord & 1L) != 0L;
   }

   public int getMaxLevel()
   {
      // Type 0 caps at 9, or at 5 with flag 8; every other type caps at 3.
      return this.type == 0 ? (ArrayUtil.contains(this.flags, 8) ? 5 : 9) : 3;
   }

   /**
    * How many bonus points an item of this kind can take, the bonus byte of its definition.
    */
   public int getCapacity()
   {
      return this.bonusType;
   }
}
