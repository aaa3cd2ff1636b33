/*
 * Reads pet-mix item records from a binary asset into parallel arrays and finds a record's index
 * by id. Each record is an int id followed by nine shorts in the order of the fields.
 */
package unnamed;

import java.io.DataInputStream;

public class PetMixItemTable {
   public int[] ids;
   public short[] weight;
   public short[] cost;
   public short[] needA;
   public short[] needB;
   public short[] resultId;
   public short[] countA;
   public short[] countB;
   public short[] countC;
   public short[] countD;

   /**
    * A linear scan that returns the first match, or -1 when no id matches. It throws
    * NullPointerException if load never allocated ids.
    */
   public int indexOfId(int targetId) {
      for(int i = 0; i < this.ids.length; ++i) {
         if (this.ids[i] == targetId) {
            return i;
         }
      }

      return -1;
   }

   public void load(ResourceLoader loader) {
      DataInputStream in = null;

      try {
         in = loader.openDataStream("pet/petmixitem_mst.bin");
         // After the header comes a version int and 4 skipped bytes, then the record count.
         AssetReader.checkHeader(in, "PETMIXITEM");
         in.readInt();
         in.skipBytes(4);
         int elementCount = in.readInt();
         this.ids = new int[elementCount];
         this.weight = new short[elementCount];
         this.cost = new short[elementCount];
         this.needA = new short[elementCount];
         this.needB = new short[elementCount];
         this.resultId = new short[elementCount];
         this.countA = new short[elementCount];
         this.countB = new short[elementCount];
         this.countC = new short[elementCount];
         this.countD = new short[elementCount];

         for(int i = 0; i < elementCount; ++i) {
            this.ids[i] = in.readInt();
            this.weight[i] = in.readShort();
            this.cost[i] = in.readShort();
            this.needA[i] = in.readShort();
            this.needB[i] = in.readShort();
            this.resultId[i] = in.readShort();
            this.countA[i] = in.readShort();
            this.countB[i] = in.readShort();
            this.countC[i] = in.readShort();
            this.countD[i] = in.readShort();
         }
      } catch (Exception e) {
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (Exception ignored) {
            }
         }

      }

   }
}
