/*
 * Holds one player's points, bonus points, item container, two banks of stacks and a list of core
 * tables, and carries out the item and point changes the game makes. Most changes first update the
 * container or points, then log a message and add a command to CommandBuffer.instance that carries
 * the resulting state. The add, subtract and set methods keep points and bonus points within
 * 0..999999999. Saved state is split into sections, each ended by a PacketUtil end marker; readAll
 * reads ids, container, banks and map data in that order. getLevel(byte) and nextId go through the
 * static instance rather than this object, so instance must be set first.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class PlayerData {
    public static PlayerData instance;
    public static final byte[][][] regions = new byte[3][][];
    /**
     * Used only by isThreshold, which tests for an exact match.
     */
    private static final int[] thresholds = {
            109999, 41621, 44391, 47861, 52919, 62130, 72130, 82150, 161999
    };
    public int sessionId;
    public int idCounter;
    public int stored;
    /**
     * Incremented by every addPoints and subtractPoints call, wrapping as a short; readFrom2
     * resets it to 0.
     */
    public short ticks;
    public short ticksLeft;
    /**
     * Bumped by reset, addEntry and removeEntry.
     */
    public short version;
    public int mode;
    public int subtype;
    private int points;
    private int bonusPoints;
    private final int maxValue;
    /**
     * Holds CoreNodeTable entries; findEntry returns the first whose typeId matches.
     */
    public Vector entries;
    public ItemBag container;
    public int cursor;
    /** The tab that the script last chose. */
    public int selectedTab;
    /**
     * readBank fills bankA slots 0, 1, 3 to 8, and bankB slots 0, 1 and 3 to 6. removeChecked
     * refuses any stack that either bank holds.
     */
    public ItemSlots bankA;
    public ItemSlots bankB;

    public PlayerData() {
        bonusPoints = 0;
        maxValue = 999999999;
        entries = new Vector();
        container = new ItemBag(true);
        cursor = 0;
        container.label = MessageLog.getMessage(102);
        bankA = new ItemSlots();
        bankB = new ItemSlots();
    }

    /**
     * Replaces each non-null bank entry with the container's stack that has the same uid, so the
     * banks point at the current objects after a reload. Null entries stay null.
     */
    static void remapBank(ItemSlots slots, ItemBag bag) {
        ItemStack[] items = new ItemStack[slots.slots.length];
        for (int i = 0; i < slots.slots.length; i++) {
            ItemStack item = slots.slots[i];
            if (item != null) {
                items[i] = bag.getByUid(item.uid);
            }
        }
        slots.copyFrom(items);
    }

    /**
     * Returns 1 or 0 rather than a boolean. 41621 gives 1, while 41622 gives 0.
     */
    public static int isThreshold(int value) {
        int result = 0;
        for (int i = 0; i < thresholds.length; i++) {
            if (thresholds[i] == value) {
                result = 1;
                break;
            }
        }
        return result;
    }

    public int getLevel(byte type) {
        // Any type other than 0 or 1 gives 0.
        return type == 0 ? instance.getPoints() : type == 1 ? instance.getBonus() : 0;
    }

    /**
     * The money points, as getLevel((byte) 0) reads them (GameLoop.getLevel).
     */
    public int getLevel() {
        return getLevel((byte) 0);
    }

    /**
     * Puts the stack of item into equipment slot slot of bankA (GameLoop.applyEffect).
     */
    public void apply(Slot item, int slot) {
        bankA.setSlot(item.owner, slot);
    }

    public long nextId() {
        // sessionId fills the high 32 bits and the counter is added below it. Session 2 with
        // counter 7 gives 8589934599, and the counter becomes 8.
        long id = ((long) instance.sessionId << 32) + instance.idCounter;
        instance.idCounter = instance.idCounter + 1;
        return id;
    }

    public ItemStack createItem(ItemDef def) {
        ItemStack item = makeItem(def);
        // makeItem leaves uid at 0; only this method assigns a fresh one.
        item.uid = nextId();
        return item;
    }

    public void resetTo(int value) {
        points = 0;
        // Going through addPoints clamps the value and increments ticks. resetTo(-5) leaves 0.
        addPoints(value);
    }

    /**
     * Type 5 adds amount to points. Type 8 treats amount as the new bonus total: with bonus 30 and
     * amount 50, addBonus(20) sets it to 50. Every type, including others, is recorded.
     */
    public void applyChange(int amount, int type) {
        if (type == 5) {
            addPoints(amount);
        } else if (type == 8) {
            addBonus(amount - bonusPoints);
        }
        CommandBuffer.instance.recordByte(amount, type);
    }

    public void sellStack(int price, ItemStack item, int amount) {
        GameLoop.instance.log(ArrayUtil.replaceAll(MessageLog.getMessage(108),
                new String[]{"$itemName", item.def.name, "$allNum", "" + amount, "$allPrice", "" + price}));
        // Removal comes before the payment, so a banked stack throws before any points are added.
        removeChecked(item, amount);
        addPoints(price);
        CommandBuffer.instance.recordRefIntInt(item, amount, getPoints());
    }

    /**
     * The total is split into stacks of at most maxAddable. Each part costs value*count/total with
     * integer division, so the parts can sum to less than value. For example, value 10 and total 3
     * split as 2 and 1 cost 6 and 3.
     */
    public void tradeItem(int value, ItemDef def, int total, byte type) {
        GameLoop.instance.log(ArrayUtil.replaceAll(MessageLog.getMessage(105),
                new String[]{"$itemName", def.name, "$allNum", "" + total}));
        // items and counts grow in step, so entry i of each describes the same new stack.
        ItemStack[] items = ItemStack.EMPTY;
        int[] counts = ArrayUtil.EMPTY_INTS;
        int remaining = total;
        // The loop ends only when maxAddable returns a positive count.
        while (remaining > 0) {
            int count = container.maxAddable(def, remaining);
            int cost = (value * count) / total;
            ItemStack item = container.addNewStack(def, count);
            if (type == 0) {
                subtractPoints(cost);
            } else if (type == 1) {
                addBonus(-cost);
            }
            counts = ArrayUtil.append(counts, count);
            items = (ItemStack[]) ArrayUtil.appendItem(new ItemStack[items.length + 1], items, item);
            remaining -= count;
        }
        // Only types 0 and 1 are charged and recorded; any other type adds the stacks without
        // recording them.
        if (type == 0) {
            CommandBuffer.instance.recordArrays(def, counts.length, counts, items, points, type);
        } else if (type == 1) {
            CommandBuffer.instance.recordArrays(def, counts.length, counts, items, getBonus(), type);
        }
    }

    /**
     * Throws message 103 before the container is touched.
     */
    public void removeChecked(ItemStack item, int amount) {
        if (bankA.contains(item) || bankB.contains(item)) {
            throw new RuntimeException(MessageLog.getMessage(103));
        }
        container.removeCount(item, amount);
    }

    /**
     * Each new stack is recorded on its own with the final flag false; dropItems does the same
     * with true.
     */
    public void addItems(ItemDef def, int remaining, int group, boolean notify) {
        if (notify) {
            GameLoop.instance.log(ArrayUtil.replaceAll(MessageLog.getMessage(106), "$itemName", def.name));
        }
        while (remaining > 0) {
            int count = container.maxAddable(def, remaining);
            ItemStack item = container.addNewStack(def, count);
            CommandBuffer.instance.recordBlock(group, 0, 0, item, count, false);
            remaining -= count;
        }
    }

    public void writeTo(ChunkWriter out) {
        // Writes only the bonus points, then an end marker.
        out.writeInt(bonusPoints);
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Reads a mode byte, then a subtype byte only from client version 13031418 on, then a count of
     * entries. Each entry has a core id, a count, that many unsigned shorts and an end marker.
     * entries is cleared first, so the read replaces the list. writeTo3 writes the same layout.
     */
    public void readFrom(DataInput input) {
        try {
            ResourceLoader loader = ResourceLoader.getInstance();
            entries.removeAllElements();
            mode = input.readUnsignedByte();
            if (ServerProtocol.clientVersion >= 13031418) {
                subtype = input.readUnsignedByte();
            }
            int entryCount = input.readUnsignedByte();
            for (int i = 0; i < entryCount; i++) {
                int coreId = input.readUnsignedByte();
                CoreNodeTable node = new CoreNodeTable(loader, coreId);
                int coreCount = input.readUnsignedByte();
                for (int j = 0; j < coreCount; j++) {
                    int value = input.readUnsignedShort();
                    if (value != 0) {
                        // A zero value is skipped. Any other value has 110000 added before lookup,
                        // and writeTo3 subtracts the same offset.
                        node.markUnlockedRecursive(node.indexOfCore(value + 110000));
                    }
                }
                PacketUtil.checkEndMarker(input);
                entries.addElement(node);
            }
            PacketUtil.checkEndMarker(input);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Java picks the overload by static type, so readAll's DataInputStream argument reaches this
     * method and not the DataInput one.
     */
    public void readFrom(DataInputStream stream) {
        try {
            sessionId = stream.readInt();
            idCounter = stream.readInt();
            PacketUtil.checkEndMarker(stream);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public void writeTo(DataOutput output) throws IOException {
        output.writeInt(sessionId);
        output.writeInt(idCounter);
        PacketUtil.writeEndMarker(output);
    }

    /**
     * Quadratic scan over the container. Every member of a duplicated uid group counts, but message
     * is logged at most once.
     */
    public void warnDuplicates(String message) {
        ItemBag bag = container;
        int duplicates = 0;
        for (int i = 0; i < bag.size(); i++) {
            ItemStack item = bag.getItem(i);
            int count = 0;
            for (int k = 0; k < bag.size(); k++) {
                if (bag.getItem(k).uid == item.uid) {
                    count++;
                }
            }
            if (count != 1) {
                duplicates++;
            }
        }
        if (duplicates > 0) {
            TraceLog.shared.logText(message);
        }
    }

    /**
     * The first count entries of deltas, items and amounts are taken pairwise. If removeChecked
     * throws partway, the earlier removals and points stay applied and nothing is recorded.
     */
    public void updateSlots(int[] deltas, ItemStack[] items, int[] amounts, int count) {
        for (int i = 0; i < count; i++) {
            removeChecked(items[i], amounts[i]);
            addPoints(deltas[i]);
        }
        CommandBuffer.instance.recordRefsWithCount(items, amounts, getPoints(), count);
    }

    public boolean isInBank(ItemStack item) {
        return bankA.contains(item) || bankB.contains(item);
    }

    public ItemStack[] withdrawItems(ItemDef def, int count, int group) {
        GameLoop.instance.log(ArrayUtil.replaceAll(MessageLog.getMessage(104), "$itemName", def.name));
        ItemStack[] items = container.addItems(def, count);
        CommandBuffer.instance.recordRefsLoop(def, count, items);
        return items;
    }

    public int getPoints() {
        return points;
    }

    /**
     * The stack's uid is 0 and its count is 1, and the stackable bit is set in flags.
     */
    public ItemStack makeItem(ItemDef def) {
        ItemStack item = new ItemStack(0L);
        item.def = def;
        item.wearSlot = 1;
        item.wear = 0;
        item.setStackable(true);
        if (def instanceof EquipItem) {
            item.rank = ((EquipItem) def).requiredLevel;
        }
        return item;
    }

    public void addPoints(int amount) {
        // The result is clamped and ticks advances even when clamped: 999999990 plus 20 gives
        // 999999999.
        points = ArrayUtil.clamp(points + amount, 0, 999999999);
        ticks = (short) (ticks + 1);
    }

    public void addWithLog(int amount, int group) {
        addPoints(amount);
        // Records amount with the final flag false; subtractWithLog passes true.
        CommandBuffer.instance.recordBlock(group, amount, 0, null, 0, false);
    }

    public void discardItem(ItemStack item, int amount) {
        // Removal runs first, so a banked stack throws before the log and the record.
        removeChecked(item, amount);
        GameLoop.instance.log(ArrayUtil.replaceAll(MessageLog.getMessage(107), "$itemName", item.def.name));
        CommandBuffer.instance.recordRefByte(item, amount);
    }

    public void dropItems(ItemDef def, int remaining, int group) {
        GameLoop.instance.log(ArrayUtil.replaceAll(MessageLog.getMessage(106), "$itemName", def.name));
        while (remaining > 0) {
            int count = container.maxAddable(def, remaining);
            ItemStack item = container.addNewStack(def, count);
            CommandBuffer.instance.recordBlock(group, 0, 0, item, count, true);
            remaining -= count;
        }
    }

    /**
     * Reads fourteen uids: eight for bankA in slot order 0, 1, 3, 5, 6, 7, 8, 4, then six for
     * bankB in 0, 1, 3, 5, 6, 4. Only bankB is cleared first, so a bankA slot not read keeps its
     * old stack. The order must match the writer's.
     */
    public void readBank(DataInput input) {
        try {
            bankA.setSlot(container.findByUid(input.readLong()), 0);
            bankA.setSlot(container.findByUid(input.readLong()), 1);
            bankA.setSlot(container.findByUid(input.readLong()), 3);
            bankA.setSlot(container.findByUid(input.readLong()), 5);
            bankA.setSlot(container.findByUid(input.readLong()), 6);
            bankA.setSlot(container.findByUid(input.readLong()), 7);
            bankA.setSlot(container.findByUid(input.readLong()), 8);
            bankA.setSlot(container.findByUid(input.readLong()), 4);
            bankB.clear();
            bankB.setSlot(container.findByUid(input.readLong()), 0);
            bankB.setSlot(container.findByUid(input.readLong()), 1);
            bankB.setSlot(container.findByUid(input.readLong()), 3);
            bankB.setSlot(container.findByUid(input.readLong()), 5);
            bankB.setSlot(container.findByUid(input.readLong()), 6);
            bankB.setSlot(container.findByUid(input.readLong()), 4);
            PacketUtil.checkEndMarker(input);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public void readFrom2(DataInputStream stream) {
        try {
            // Stored without clamping; ticks and ticksLeft restart at 0.
            points = stream.readInt();
            PacketUtil.checkEndMarker(stream);
            ticksLeft = 0;
            ticks = 0;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public void writeTo2(DataOutput output) throws IOException {
        output.writeInt(getPoints());
        PacketUtil.writeEndMarker(output);
    }

    public int getBonus() {
        return bonusPoints;
    }

    public void subtractPoints(int amount) {
        points = ArrayUtil.clamp(points - amount, 0, 999999999);
        ticks = (short) (ticks + 1);
    }

    public void subtractWithLog(int amount, int group) {
        addPoints(amount);
        CommandBuffer.instance.recordBlock(group, amount, 0, null, 0, true);
    }

    public void removeFromBank(ItemStack item, int amount) {
        removeChecked(item, amount);
        // The trace entry kind is 5 during an active battle and 4 otherwise. The amount is logged
        // as negative.
        if (Battle.instance.isActive2()) {
            TraceLog.shared.logEntry(5, item, -amount, 0, "", "");
        } else {
            TraceLog.shared.logEntry(4, item, -amount, 0, "", "");
        }
    }

    /**
     * Takes from stacks of def.id, recording each part as -count. removeAll differs only in
     * passing true, and removeFromSlot uses group 0.
     */
    public void removeStacks(ItemDef def, int remaining, int group) {
        while (remaining > 0) {
            int count = container.availableOf(def.id, remaining);
            ItemStack item = container.takeItem(def.id, count);
            CommandBuffer.instance.recordBlock(group, 0, 0, item, -count, false);
            remaining -= count;
        }
    }

    public void readFrom3(DataInputStream stream) {
        try {
            setBonus(stream.readInt());
            PacketUtil.checkEndMarker(stream);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Reply to command 90 (CommandBuffer.recordByteInt): the money and bonus points after it.
     */
    public void readFrom4(DataInputStream stream) {
        try {
            // Reads two ints with no end marker check. points is stored unclamped, while setBonus
            // clamps the bonus.
            points = stream.readInt();
            setBonus(stream.readInt());
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public void writeTo3(DataOutput output) throws IOException {
        output.writeByte(mode);
        if (ServerProtocol.clientVersion >= 13031418) {
            output.writeByte(subtype);
        }
        output.writeByte(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            CoreNodeTable node = (CoreNodeTable) entries.elementAt(i);
            output.writeByte(node.typeId);
            int count = 0;
            // The count byte has to come before the ids, so the same test runs twice. Only
            // unlocked nodes with no unlocked parent are written, and readFrom passes each back to
            // markUnlockedRecursive.
            for (int k = 0; k < node.nodeCount; k++) {
                if (node.unlocked[k] && node.countUnlockedParents(k) == 0) {
                    count++;
                }
            }
            output.writeByte(count);
            for (int k = 0; k < node.nodeCount; k++) {
                if (node.unlocked[k] && node.countUnlockedParents(k) == 0) {
                    output.writeShort(node.ids[k] - 110000);
                }
            }
            PacketUtil.writeEndMarker(output);
        }
        PacketUtil.writeEndMarker(output);
    }

    public int getTotal() {
        int total;
        // From 13031418 on, the total is the subtype. Before that, it sums jobStatE for
        // pendingAction and for each extra slot.
        if (ServerProtocol.clientVersion >= 13031418) {
            total = this.subtype;
        } else {
            total = GameConfig.instance.jobStatE[Player.instance.pendingAction];
            for (int i = 0; i < SaveData2.instance.extraSlots.length; i++) {
                total += GameConfig.instance.jobStatE[SaveData2.instance.extraSlots[i]];
            }
        }
        return total;
    }

    public void setBonus(int bonus) {
        // Clamps into 0..999999999, so -3 becomes 0.
        bonusPoints = bonus;
        if (bonusPoints > 999999999) {
            bonusPoints = 999999999;
        } else if (bonusPoints < 0) {
            bonusPoints = 0;
        }
    }

    public void refundPoints(int amount, int group) {
        subtractPoints(amount);
        // The record carries -amount; deductWithLog does the same with the final flag true.
        CommandBuffer.instance.recordBlock(group, -amount, 0, null, 0, false);
    }

    public void removeAll(ItemDef def, int remaining, int group) {
        while (remaining > 0) {
            int count = container.availableOf(def.id, remaining);
            ItemStack item = container.takeItem(def.id, count);
            CommandBuffer.instance.recordBlock(group, 0, 0, item, -count, true);
            remaining -= count;
        }
    }

    public void readAll(DataInputStream stream) throws IOException {
        readFrom(stream);
        container.load(stream);
        readBank(stream);
        int mapCount = stream.readUnsignedByte();
        for (int i = 0; i < mapCount; i++) {
            int key = stream.readInt();
            stream.readUnsignedByte();
            byte[][][] data = ServerProtocol.readMapData(stream);
            container.applyData(key, data);
        }
    }

    public void selectTab(int tab) {
        selectedTab = tab;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public void addBonus(int amount) {
        // Floors at 0, so tradeItem's addBonus(-cost) cannot drive the bonus negative.
        bonusPoints += amount;
        if (bonusPoints > 999999999) {
            bonusPoints = 999999999;
        } else if (bonusPoints < 0) {
            bonusPoints = 0;
        }
    }

    public void deductWithLog(int amount, int group) {
        subtractPoints(amount);
        CommandBuffer.instance.recordBlock(group, -amount, 0, null, 0, true);
    }

    public void reset() {
        mode = 0;
        entries.removeAllElements();
        // subtype is left unchanged.
        version = (short) (version + 1);
    }

    public void setPoints(int value) {
        // Passes the difference, so the recorded amount is the delta: with points 100,
        // setPoints(250) records 150.
        applyChange(value - points, 5);
    }

    public void removeFromSlot(int id, int remaining) {
        while (remaining > 0) {
            int count = container.availableOf(id, remaining);
            ItemStack item = container.takeItem(id, count);
            CommandBuffer.instance.recordBlock(0, 0, 0, item, -count, false);
            remaining -= count;
        }
    }

    public void syncBanks() {
        remapBank(bankA, container);
        remapBank(bankB, container);
    }

    public boolean isClear() {
        return CommandBuffer.instance.getCount() == 0;
    }

    /**
     * No duplicate check is made; findEntry will return the earliest table with a given id.
     */
    public CoreNodeTable addEntry(int coreId) {
        ResourceLoader loader = ResourceLoader.getInstance();
        CoreNodeTable node = new CoreNodeTable(loader, coreId);
        entries.addElement(node);
        version = (short) (version + 1);
        return node;
    }

    public void flush() {
        container.refresh();
    }

    public void removeEntry(int coreId) {
        // findEntry throws if the id is absent, so nothing is removed and version is unchanged.
        CoreNodeTable node = findEntry(coreId);
        entries.removeElement(node);
        version = (short) (version + 1);
    }

    public CoreNodeTable findEntry(int coreId) {
        for (int i = 0; i < entries.size(); i++) {
            CoreNodeTable node = (CoreNodeTable) entries.elementAt(i);
            if (node.typeId == coreId) {
                return node;
            }
        }
        throw new RuntimeException();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased and never fails here. The RuntimeException return type lets
        // callers write throw sneakyThrow(e), so the compiler sees that catch branch end.
        throw (T) thrown;
    }
}
