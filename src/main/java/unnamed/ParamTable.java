/*
 * Abstract holder of public parallel arrays with a capacity and count, two Persistable records and
 * a dirty flag. Subclasses implement setLevel and setPositions.
 */
package unnamed;

public abstract class ParamTable {
    public int index;
    public int capacity;
    public int count;
    public String[] names;
    public ItemDef[] frames;
    public short[] codes;
    public int[] ids;
    public long[] timestamps;
    public Persistable primaryData;
    public Persistable secondaryData;
    public boolean dirtyFlag;

    public abstract void setLevel(int level);

    public abstract void setPositions(int[] position, int[] thinkLevel);
}
