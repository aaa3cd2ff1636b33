/*
 * Item definition that adds integer min, max and step fields to ItemDef.
 */
package unnamed;

public class ItemExtra extends ItemDef {
    public int min;
    public int max;
    public int step;
}
