/*
 * Holds public arrays, counts and a validity flag for one block; callers set and read every field
 * directly.
 */
package unnamed;

public class DataBlock {
   public int index;
   public long[] startTimes;
   public long[] endTimes;
   public int[] ids;
   public int[] sizes;
   public byte[] payload;
   public boolean valid;
   public BlockItem[] items;
   public BlockEntry[] entries;
   public int count;
   public int capacity;
   public long[] timestamps;
}
