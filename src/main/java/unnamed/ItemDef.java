/*
 * Describes one kind of item, with its id, name, flags and stack limit, and can read definitions
 * from a DataInput. create switches on a type code from 1 to 7, builds the matching subclass and
 * passes it to ItemList.readItem for the shared fields. It then reads the fields of that type, and
 * some of these depend on the compressed flag, ver and ServerProtocol.clientVersion. setFlags sets
 * the flags bit field and derives stackLimit from bit 3, which in turn decides isStack.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public class ItemDef {
   public String options;
   public int weight;
   public boolean members;
   public int modelId;
   /**
    * Stays 1, meaning not stackable, until setFlags sets it to 99 or 1.
    */
   public int stackLimit = 1;
   public String name;
   public int id;
   public int flags;
   public int team;
   public int value;
   // The effect a battle plays when the item is used, like Waza.effectId for a skill.
   public int effectId;

   /**
    * Linear search over the half-open range [from, to), returning the first matching index or -1.
    */
   public static int indexOfId(int id, ItemDef[] defs, int from, int to) {
      for (int i = from; i < to; ++i) {
         if (defs[i].id == id) {
            return i;
         }
      }
      return -1;
   }

   /**
    * The order of reads must match the writer exactly. An unknown type throws a RuntimeException
    * after nothing past the type specific to it has been read.
    */
   public static ItemDef create(int type, DataInput stream, int ver, boolean compressed) throws IOException {
      switch (type) {
         case 1: {
            Equipment def = new Equipment();
            ItemList.readItem(def, stream, ver, compressed);
            // Read and discarded to keep the stream aligned.
            stream.readInt();
            def.type = stream.readUnsignedByte();
            def.flags2 = stream.readUnsignedByte();
            def.unlockAll();
            if (ver >= 106) {
               def.readMask(stream, compressed);
               def.state = stream.readUnsignedShort();
            }
            def.rawData = StringReader.read(stream);
            def.index = 7;
            return def;
         }
         case 2: {
            ItemExtra def = new ItemExtra();
            ItemList.readItem(def, stream, ver, compressed);
            def.min = stream.readUnsignedShort();
            def.max = stream.readInt();
            if (compressed) {
               def.step = stream.readInt();
            } else {
               // five comma-separated parts converted to minutes
               String[] parts = ArrayUtil.split(AssetReader.readString(stream), ',', 5);
               def.step = 0;
               // For example, "0,0,1,2,30" gives 30 + 2*60 + 1*1440 = 1590.
               def.step = def.step + Integer.parseInt(parts[4]);
               def.step = def.step + Integer.parseInt(parts[3]) * 60;
               def.step = def.step + Integer.parseInt(parts[2]) * 1440;
               def.step += Integer.parseInt(parts[1]) * 10080;
               def.step += Integer.parseInt(parts[0]) * 44640;
            }
            return def;
         }
         case 3: {
            ItemDef def = new ItemDef();
            ItemList.readItem(def, stream, ver, compressed);
            return def;
         }
         case 4: {
            ItemDef def = new ItemDef();
            ItemList.readItem(def, stream, ver, compressed);
            // The uncompressed form carries one extra byte, which is skipped.
            if (!compressed) {
               stream.readByte();
            }
            return def;
         }
         case 5: {
            ItemSlot3 def = new ItemSlot3();
            ItemList.readItem(def, stream, ver, compressed);
            def.rarity = stream.readInt();
            def.count = stream.readUnsignedByte();
            def.exp = stream.readInt();
            def.equipped = stream.readUnsignedByte() == 0 ? false : true;
            def.level = stream.readUnsignedByte();
            // With newer client versions only ver decides whether slot is present, while older
            // clients also read it whenever compressed.
            if (ServerProtocol.clientVersion >= 13031445) {
               if (ver >= 106) {
                  def.slot = stream.readInt();
               }
            } else if (compressed) {
               def.slot = stream.readInt();
            } else if (ver >= 106) {
               def.slot = stream.readInt();
            }
            return def;
         }
         case 6: {
            EquipItem def = new EquipItem();
            ItemList.readItem(def, stream, ver, compressed);
            def.type = stream.readUnsignedByte() - 1;
            def.subType = stream.readUnsignedByte();
            if (compressed) {
               def.primaryId = stream.readLong();
               def.equipMask = stream.readByte();
               def.readFrom(stream, compressed);
            } else {
               // In the uncompressed form an id is sent as two ints and an unsigned short, and it
               // is combined only when the first int is nonzero, otherwise primaryId keeps its
               // default.
               int hi = stream.readInt();
               int mid = stream.readInt();
               int lo = stream.readUnsignedShort();
               if (hi != 0) {
                  def.primaryId = Hasher.combine(hi, mid, lo);
               }

               // Bits 0 and 1 of the stream byte go into equipMask swapped: bit 0 becomes bit 1
               // and bit 1 becomes bit 0.
               int flags = stream.readUnsignedByte();
               boolean bit0 = ArrayUtil.isBitSet(flags, 0);
               boolean bit1 = ArrayUtil.isBitSet(flags, 1);
               def.equipMask = ArrayUtil.setBit(def.equipMask, 0, bit1);
               def.equipMask = ArrayUtil.setBit(def.equipMask, 1, bit0);

               def.readFrom(stream, compressed);
            }

            // requiredLevel is read as an unsigned short or an unsigned byte, chosen by the client
            // version, compression and ver, so the wrong width would misalign every field after
            // it.
            if (ServerProtocol.clientVersion >= 13031445) {
               if (ver >= 106) {
                  def.requiredLevel = stream.readUnsignedShort();
               } else {
                  def.requiredLevel = stream.readUnsignedByte();
               }
            } else if (compressed) {
               if (ServerProtocol.clientVersion >= 13031417) {
                  def.requiredLevel = stream.readUnsignedShort();
               } else {
                  def.requiredLevel = stream.readUnsignedByte();
               }
            } else if (ver >= 106) {
               def.requiredLevel = stream.readUnsignedShort();
            } else {
               def.requiredLevel = stream.readUnsignedByte();
            }

            def.bonusType = stream.readUnsignedByte();
            def.statA = stream.readShort();
            def.statB = stream.readShort();
            def.statC = stream.readShort();
            def.statD = stream.readShort();
            def.rawData = StringReader.read(stream);

            return def;
         }
         case 7: {
            EquipItem def = new EquipItem();
            ItemList.readItem(def, stream, ver, compressed);
            def.type = stream.readUnsignedByte() - 1;
            def.subType = stream.readUnsignedByte();
            if (compressed) {
               def.primaryId = stream.readLong();
               def.secondaryId = stream.readLong();
               def.tertiaryId = stream.readLong();
               def.equipMask = stream.readByte();
               def.readFrom(stream, compressed);
               stream.readByte();
            } else {
               int hi = stream.readInt();
               int mid = stream.readInt();
               int lo = stream.readUnsignedShort();
               if (hi != 0) {
                  def.primaryId = Hasher.combine(hi, mid, lo);
               }

               hi = stream.readInt();
               mid = stream.readInt();
               lo = stream.readUnsignedShort();
               if (hi != 0) {
                  def.secondaryId = Hasher.combine(hi, mid, lo);
               }

               hi = stream.readInt();
               mid = stream.readInt();
               lo = stream.readUnsignedShort();
               if (hi != 0) {
                  def.tertiaryId = Hasher.combine(hi, mid, lo);
               }

               int flags = stream.readUnsignedByte();
               boolean bit0 = ArrayUtil.isBitSet(flags, 0);
               boolean bit1 = ArrayUtil.isBitSet(flags, 1);
               def.equipMask = ArrayUtil.setBit(def.equipMask, 0, bit1);
               def.equipMask = ArrayUtil.setBit(def.equipMask, 1, bit0);

               def.readFrom(stream, compressed);
            }
            def.rawData = StringReader.read(stream);
            return def;
         }
      }
      throw new RuntimeException(type + ":NoScuhItemType");
   }

   /**
    * Reads the type byte, then a version short only for newer client versions (0 otherwise), and
    * always takes the compressed layout.
    */
   public static ItemDef readItem(DataInput stream) throws IOException {
      return create(stream.readUnsignedByte(), stream, ServerProtocol.clientVersion >= 13031445 ? stream.readUnsignedShort() : 0, true);
   }

   public void setFlags(int newFlags) {
      this.flags = newFlags;
      // Bit 3 alone decides stackability: set gives 99 per stack, clear gives 1.
      this.stackLimit = ArrayUtil.isBitSet(newFlags, 3) ? 99 : 1;
   }

   public int getCategory() {
      // Integer division, so for example id 20345 is in category 2.
      return this.id / 10000;
   }

   public boolean isNoteable() {
      return ArrayUtil.isBitSet(this.flags, 2);
   }

   public boolean isTradeable() {
      return ArrayUtil.isBitSet(this.flags, 1);
   }

   public boolean isMembers() {
      return ArrayUtil.isBitSet(this.flags, 0);
   }

   public boolean isWearable() {
      return ArrayUtil.isBitSet(this.flags, 4);
   }

   public boolean isQuestItem() {
      return ArrayUtil.isBitSet(this.flags, 5);
   }

   public boolean isStack() {
      return this.stackLimit > 1;
   }

   public boolean isNoted() {
      // True only for Equipment instances, which create builds for type 1.
      return this instanceof Equipment;
   }
}
