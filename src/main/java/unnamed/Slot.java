/*
 * An entry in an ItemStack's slot list; amount stays -1 until addSlot sets it.
 */
package unnamed;

public class Slot {
    final ItemStack owner;
    public int index;
    public boolean locked;
    public int amount;

    public Slot(ItemStack owner) {
        this.owner = owner;
        index = 0;
        locked = false;
        amount = -1;
    }
}
