/*
 * Static helpers for item stacks: the binary stack record read by readRecord and readBody and
 * written by writeBody, moves between bags, link checks against the player's container, and a
 * score formula. readRecord is the parsing entry point: it reads the uid, lets readBody fill the
 * stack, then attaches region map data for preset item ids. computeScore reads levelMultipliers
 * through the static instance, so that field must be assigned before the first call. The
 * constructor stores two grids and fills only the first four entries of counts and sizes.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class ItemUtil2 {
    /**
     * The constructor does not assign this; computeScore throws NullPointerException while it is
     * null.
     */
    public static ItemUtil2 instance;

    /**
     * The attack skills of each weapon subType: maskBitsTable the normal attack, lastBitsTable the
     * critical one. No table the game loads (the skill data, the skill csv, job.csv) maps weapon
     * subtypes to skills, so every subtype keeps skill 22, the default of both.
     */
    public static class Arr {
        public static final int[] maskBitsTable = new int[256];
        public static final int[] lastBitsTable = new int[256];

        static {
            java.util.Arrays.fill(maskBitsTable, 22);
            java.util.Arrays.fill(lastBitsTable, 22);
        }
    }
    public static boolean initialized = false;
    /**
     * Seven ids, paired by index with the seven entries of thresholds.
     */
    public static final int[] ids1 = {14903, 14904, 14905, 14906, 14907, 14908, 14909};
    protected static final int[] thresholds = {3, 5, 8, 10, 15, 30, 100};
    public static final int ids1Length = ids1.length;
    /**
     * Nine ids, paired by index with defaultWeights and seq9.
     */
    public static final int[] ids2 = {14911, 14912, 14913, 14914, 14915, 14916, 14917, 14918, 14919};
    private static final int[] defaultWeights = {100, 100, 100, 100, 100, 100, 100, 100, 100};
    public static final int[] seq9 = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static final int ids2Length = ids2.length;
    /**
     * Three ids, paired by index with defaultWeights3 and seq3.
     */
    public static final int[] ids3 = {14921, 14922, 14923};
    private static final int[] defaultWeights3 = {100, 100, 100};
    public static final int[] seq3 = {1, 2, 3};
    public static final int ids3Length = ids3.length;
    public static final int[] singleId = {17011};
    public static float scale = 1.0f;
    public ItemList itemBank = new ItemList();
    /**
     * Refers to the same ItemList object as itemBank at construction; assigning a new list to
     * either field later does not update the other.
     */
    public ItemList itemBankAlias = this.itemBank;
    /**
     * Indexed by a stack's def.modelId in computeScore; modelIds 0 to 16 are valid, and larger
     * ones throw ArrayIndexOutOfBoundsException.
     */
    private final float[] levelMultipliers = {0.1f, 0.2f, 0.6f, 1.0f, 2.0f, 3.0f, 4.0f, 8.0f, 12.0f, 16.0f, 20.0f, 25.0f, 30.0f, 35.0f, 40.0f, 45.0f, 50.0f};
    /**
     * counts and sizes hold eight entries each; the constructor sets only indexes 0 to 3, leaving
     * 4 to 7 at zero.
     */
    public int[] counts = new int[8];
    public int[] sizes = new int[8];
    private float[][] grid1;
    private float[][] grid2;

    public ItemUtil2(float[][] grid1, float[][] grid2) {
        this.counts[0] = 1;
        this.sizes[0] = 2;
        this.counts[1] = 1;
        this.sizes[1] = 2;
        this.counts[2] = 3;
        this.sizes[2] = 4;
        this.counts[3] = 5;
        this.sizes[3] = 6;
        this.grid1 = grid1;
        this.grid2 = grid2;
    }

    /**
     * Returns the extra value of the last stack whose tool type is 0, because later matches
     * overwrite earlier ones. Returns 0 when nothing matches or the slots are empty.
     */
    public static int findEmptyIndex(ItemSlots itemSlots) {
        int result = 0;
        for (int i = 0; i < itemSlots.size(); i++) {
            ItemStack stack = itemSlots.getNth(i);
            if (stack.asTool().type == 0) {
                result = stack.extra;
            }
        }
        return result;
    }

    /**
     * Computes (level * 5 + 10) * (levelMultipliers[itemStack2 modelId] + itemStack modelId) * 100
     * * (extra + 1) / 10 * scale, truncated to int. Example: level 2, an itemStack2 modelId of 3
     * (multiplier 1.0), itemStack modelId 0 and extra 0 give 20 * 100 / 10 = 200.
     */
    public static int computeScore(ItemStack itemStack, ItemStack itemStack2, int level) {
        return (int) ((level * 5 + 10) * ((instance.levelMultipliers[itemStack2.def.modelId] + itemStack.def.modelId) * 100.0f * (itemStack.extra + 1)) / 10.0f * scale);
    }

    /**
     * Returns the first index whose id matches, or -1 when none does; every element must be
     * non-null.
     */
    public static int indexOfItemId(ItemDef[] defs, int id) {
        for (int i = 0; i < defs.length; i++) {
            if (defs[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The leading short is stored in both wearSlot and wear after readRecord returns, replacing
     * the wearSlot value readBody left.
     */
    public static ItemStack readEntry(DataInputStream dataInputStream) throws IOException {
        short readShort = dataInputStream.readShort();
        ItemStack stack = readRecord(dataInputStream);
        stack.wearSlot = readShort;
        stack.wear = readShort;
        return stack;
    }

    /**
     * Delegates to ItemDef.readItem on the same stream.
     */
    public static ItemDef readItem(DataInput dataInput, ItemList itemList, int index) throws IOException {
        return ItemDef.readItem(dataInput);
    }

    /**
     * Expects readRecord to have already consumed the uid. Reads and discards an int, a byte and
     * an int. Then it reads count, flags, index, version (newer clients only), mark, the extra
     * (hit, size) pairs, bonus, rank and the slots. An end marker follows, then optional order and
     * values, a required true flag, the embedded ItemDef and a final end marker.
     */
    public static void readBody(ItemStack itemStack, DataInputStream dataInputStream) throws IOException {
        dataInputStream.readInt();
        dataInputStream.readUnsignedByte();
        dataInputStream.readInt();
        int count = dataInputStream.readUnsignedShort();
        itemStack.flags = dataInputStream.readByte();
        itemStack.index = dataInputStream.readInt();
        if (ServerProtocol.clientVersion >= 13031442) {
            itemStack.version = dataInputStream.readUnsignedShort();
        }
        itemStack.count = count;
        // wearSlot goes up by one for each body parsed.
        itemStack.wearSlot++;
        itemStack.mark = dataInputStream.readUnsignedByte();
        itemStack.extra = dataInputStream.readUnsignedByte();
        // Rejects an extra beyond either array's length before the loop writes into them, so the
        // failure is an IOException rather than an index error.
        if (itemStack.extra > itemStack.hits.length || itemStack.extra > itemStack.sizes.length) {
            throw new IOException("extra " + itemStack.extra);
        }
        for (int i = 0; i < itemStack.extra; i++) {
            itemStack.hits[i] = dataInputStream.readUnsignedByte();
            itemStack.sizes[i] = dataInputStream.readUnsignedShort();
        }
        itemStack.bonus = dataInputStream.readByte();
        itemStack.rank = dataInputStream.readByte();
        // Slots start empty and grow only through addSlot, so locked is set on the last element
        // right after each add.
        itemStack.slots = new Slot[0];
        int slotCount = dataInputStream.readUnsignedByte();
        for (int i2 = 0; i2 < slotCount; i2++) {
            int slotId = dataInputStream.readUnsignedShort();
            // Each slot entry also carries an unsigned short that is read and dropped.
            dataInputStream.readUnsignedShort();
            boolean locked = dataInputStream.readBoolean();
            int slotValue = dataInputStream.readInt();
            // Slot ids are sent as offsets from 110000; zero means an empty slot
            if (slotId != 0) {
                itemStack.addSlot(slotId + 110000, slotValue);
                itemStack.slots[itemStack.slots.length - 1].locked = locked;
            }
        }
        PacketUtil.checkEndMarker(dataInputStream);
        // Newer clients get an order byte and five value bytes after the slot block.
        if (ServerProtocol.clientVersion >= 14012300) {
            itemStack.setOrder(dataInputStream.readUnsignedByte());
            for (int i3 = 0; i3 < 5; i3++) {
                itemStack.setValue(i3, dataInputStream.readUnsignedByte());
            }
        }
        // The definition must be flagged present; false aborts with RuntimeException before any
        // ItemDef is read.
        if (!dataInputStream.readBoolean()) {
            throw new RuntimeException();
        }
        itemStack.def = ItemDef.readItem(dataInputStream);
        PacketUtil.checkEndMarker(dataInputStream);
    }

    /**
     * Writes uid, def id, a zero byte, a zero int, count, flags, mark, the extra pairs, bonus and
     * rank, then eight slot ids and two end markers.
     */
    public static void writeBody(ItemStack itemStack, DataOutput dataOutput) throws IOException {
        dataOutput.writeLong(itemStack.uid);
        dataOutput.writeInt(itemStack.def.id);
        dataOutput.writeByte(0);
        dataOutput.writeInt(0);
        dataOutput.writeShort(itemStack.getCount());
        dataOutput.writeByte(itemStack.flags);
        dataOutput.writeByte(itemStack.mark);
        dataOutput.writeByte(itemStack.extra);
        for (int i = 0; i < itemStack.extra; i++) {
            dataOutput.writeByte(itemStack.hits[i]);
            dataOutput.writeShort(itemStack.sizes[i]);
        }
        dataOutput.writeByte(itemStack.bonus);
        dataOutput.writeByte(itemStack.rank);
        // Always eight slot entries, padded with zeros
        for (int i2 = 0; i2 < 8; i2++) {
            if (i2 < itemStack.slots.length) {
                // Slot indexes are written relative to 110000, so index 110005 goes out as 5;
                // slots past the eighth are not written.
                dataOutput.writeShort(itemStack.slots[i2].index - 110000);
            } else {
                dataOutput.writeShort(0);
            }
        }
        PacketUtil.writeEndMarker(dataOutput);
        PacketUtil.writeEndMarker(dataOutput);
    }

    /**
     * For stackable items, both the destination room and the source count are checked before
     * either bag changes, so a RuntimeException ("dst" or "src") leaves both bags untouched. The
     * destination then gets new items of the same def rather than the stack object itself. Other
     * items move as the same object, added before removal, and their wearSlot is bumped.
     */
    public static void transfer(ItemBag to, ItemBag from, ItemStack itemStack, int amount) {
        if (itemStack.def.isStack()) {
            if (!to.hasRoomFor(itemStack.def, amount)) {
                throw new RuntimeException("dst");
            } else if (itemStack.getCount() < amount) {
                throw new RuntimeException("src");
            } else {
                from.removeCount(itemStack, amount);
                to.addNewItems(itemStack.def, amount);
                return;
            }
        }
        to.addItem(itemStack);
        from.removeItem(itemStack);
        itemStack.wearSlot++;
    }

    /**
     * Delegates to the battle's exchangeItems with the vectors in the same order.
     */
    public static void mergeVectors(Vector vector, Vector vector2) {
        Battle.instance.exchangeItems(vector, vector2);
    }

    /**
     * Stacks in the bank never need a refresh. Otherwise the result is true for a quest item with
     * no slots, or for a stackable stack the bag already contains; every other case gives false.
     */
    public static boolean needsRefresh(ItemStack itemStack, ItemBag itemBag) {
        if (PlayerData.instance.isInBank(itemStack)) {
            return false;
        }
        boolean questItem = (itemStack.slots.length > 0 || !itemStack.def.isQuestItem()) ? false : true;
        return (questItem || !itemStack.isStackable() || !itemBag.contains(itemStack)) ? questItem : true;
    }

    /**
     * True only when the def is an ItemSlot3 whose count is above 0 and GameConfig.actionCategory
     * at that count equals the stack's tool type; count must stay within actionCategory's bounds.
     */
    public static boolean isLinked(ItemStack itemStack, ItemDef itemDef) {
        return (itemDef instanceof ItemSlot3) && ((ItemSlot3) itemDef).count > 0 && GameConfig.actionCategory[((ItemSlot3) itemDef).count] == itemStack.asTool().type;
    }

    /**
     * Scans the player's container in order and returns every stack whose def links to the given
     * stack; the array is empty when none match.
     */
    public static ItemStack[] findMatches(ItemStack itemStack) {
        ItemBag itemBag = PlayerData.instance.container;
        Vector vector = new Vector();
        for (int i = 0; i < itemBag.size(); i++) {
            ItemStack item = itemBag.getItem(i);
            if (isLinked(itemStack, item.def)) {
                vector.addElement(item);
            }
        }
        ItemStack[] result = new ItemStack[vector.size()];
        vector.copyInto(result);
        return result;
    }

    /**
     * Reads the long uid, builds the stack and parses the body. Region map data is attached only
     * when the def id is among the first presetLoaded entries of presetSlots.
     */
    public static ItemStack readRecord(DataInputStream dataInputStream) throws IOException {
        SaveData2 saveData = SaveData2.instance;
        long uid = dataInputStream.readLong();
        ItemStack itemStack = new ItemStack(uid);
        readBody(itemStack, dataInputStream);
        if (ArrayUtil.indexOf(saveData.presetSlots, 0, saveData.presetLoaded, itemStack.def.id) >= 0) {
            itemStack.setMapData(PlayerData.regions);
        }
        return itemStack;
    }

    /**
     * Non-weapons are always usable; a weapon is usable when its tool primaryId is 0 or it already
     * has map data.
     */
    public static boolean isUsable(ItemStack itemStack) {
        return !itemStack.isWeapon() || itemStack.asTool().primaryId == 0L || itemStack.getMapData() != null;
    }

    /**
     * Returns the rank-up price looked up for the stack, not its item count.
     */
    public static int getCount(ItemStack itemStack) throws IOException {
        return RankUpPriceTable.getRankUpPrice(ResourceLoader.getInstance(), itemStack);
    }
}
