/*
 * Models one item stack: a definition, a count starting at 1, a uid, a list of Slot entries, five
 * int values, and a flags word whose bit 0x10 holds the stackable mark. addSlot and removeSlot
 * never edit the slot list in place; each builds an array one longer or shorter and swaps it in,
 * while swapSlots exchanges two entries in place. copyFrom takes index, slot list, version, order
 * and values from another stack, but def, count and uid stay as they are. The predicates classify
 * a stack by the runtime type of def or by its id range.
 */
package unnamed;

public class ItemStack {
    /**
     * Shared zero-length array; PlayerData.tradeItem starts from it and grows a copy.
     */
    public static final ItemStack[] EMPTY = new ItemStack[0];
    public short wear;
    public short wearSlot;
    public boolean stackable;
    public int flags;
    public int mark;
    public int extra;
    public int rank;
    public int bonus;
    private byte[][][] mapData;
    protected int count = 1;
    public final int[] hits = new int[9];
    public final int[] sizes = new int[9];
    public int version = 0;
    /** The changes made on the stack (its cores set, moved or taken out, its enhancements, its glow); they leave its rank (version) as it is. */
    public int purchaseCount;
    public int order = 0;
    /**
     * Exactly five entries; getValue and setValue do no range check, so an index outside 0..4
     * throws ArrayIndexOutOfBoundsException.
     */
    private int[] values = new int[5];
    public int index = -1;
    public Slot[] slots = new Slot[0];
    public long uid;
    public ItemDef def;

    public ItemStack(long uid) {
        this.uid = uid;
    }

    public ItemStack(ItemDef def) {
        this.def = def;
    }

    /**
     * Orders by def id ascending, then by order descending, then by count ascending, then by uid.
     * For example, with the same def and orders 2 and 5, this stack's order 2 gives 5 - 2 = 3, so
     * it sorts after the other. Both defs must be non-null.
     */
    public int compareTo(ItemStack other) {
        int result = def.id - other.def.id;
        if (result == 0) {
            result = other.order - order;
            if (result == 0) {
                result = count - other.count;
                if (result == 0) {
                    // The uids are compared with branches because a long difference does not fit
                    // the int result.
                    if (uid < other.uid) result = -1;
                    else if (uid > other.uid) result = 1;
                    else result = 0;
                }
            }
        }
        return result;
    }

    /**
     * slotIndex must be in 0..length-1. For example, removing 1 from three slots copies slot 0,
     * then copies slot 2 into position 1.
     */
    public void removeSlot(int slotIndex) {
        Slot[] newSlots = new Slot[slots.length - 1];
        System.arraycopy(slots, 0, newSlots, 0, slotIndex);
        System.arraycopy(slots, slotIndex + 1, newSlots, slotIndex, slots.length - (slotIndex+1));
        slots = newSlots;
    }

    /**
     * The new Slot always goes at the end. index is stored in the slot and does not choose its
     * position.
     */
    public void addSlot(int index, int amount) {
        Slot[] newSlots = new Slot[slots.length + 1];
        System.arraycopy(slots, 0, newSlots, 0, slots.length);
        Slot slot = new Slot(this);
        slot.index = index;
        slot.amount = amount;
        newSlots[slots.length] = slot;
        slots = newSlots;
    }

    public void setStackable(boolean stackable) {
        // The value is kept in bit 0x10 of flags, which isStackable reads back. The public
        // stackable field is not touched: the stacks the player makes are marked through here.
        flags = ArrayUtil.setBit(flags, 0x10, stackable);
    }

    public void setMapData(byte[][][] mapData) {
        this.mapData = mapData;
    }

    public byte[][][] getMapData() {
        return mapData;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Both indexes must be valid positions in slots.
     */
    public void swapSlots(int i, int i1) {
        new Slot(this);
        Slot tmp = slots[i];
        slots[i] = slots[i1];
        slots[i1] = tmp;
    }

    public void copyFrom(ItemStack other) {
        int i = 0;
        index = other.index;
        slots = new Slot[other.slots.length];
        // Only the references are copied, so both stacks share the same Slot objects.
        System.arraycopy(other.slots, 0, slots, 0, other.slots.length);
        version = other.version;
        setOrder(other.getOrder());
        for (; i < 5; i++) setValue(i, other.getValue(i));
    }

    public boolean isStackable() {
        return ArrayUtil.hasBit(flags, 0x10);
    }

    public int getValue(int i) {
        return values[i];
    }

    public void setValue(int i, int value) {
        values[i] = value;
    }

    public boolean isEquipment() {
        return def instanceof Equipment;
    }

    public boolean isWeapon() {
        return def instanceof EquipItem;
    }

    public boolean isTradeable() {
        // The ranges are half-open: 40000 to 109999 and 300000 to 359999. An id of 110000 is not
        // tradeable.
        return 40000 <= def.id && def.id < 110000 || 300000 <= def.id && def.id < 360000;
    }

    public boolean isSpecialItem() {
        return def instanceof ItemExtra;
    }

    public EquipItem asTool() {
        // This throws ClassCastException unless isWeapon is true; asSkill likewise needs
        // isEquipment.
        return (EquipItem) def;
    }

    public Equipment asSkill() {
        return (Equipment) def;
    }

    public int getCharges() {
        // For a stacking def this is stackLimit minus count, floored at 0. A limit of 99 with
        // count 40 gives 59, and a count of 120 gives 0.
        return def.isStack() ? Math.max(0, def.stackLimit - count) : 0;
    }

    public int getCount() {
        return count;
    }

    public int getWeight() {
        // rank comes from the def's requiredLevel when PlayerData.makeItem builds the stack.
        return bonus + rank;
    }

    public String getLabel() {
        // With extra 0 this is just the name; with extra 3 it is the name followed by "+3".
        return extra == 0 ? def.name : def.name + "+" + extra;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return def.name + "\u00D7" + count;
    }
}
