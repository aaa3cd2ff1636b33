/*
 * Sends item-related requests to the server and applies the replies through TuusinManager. Each
 * request method checks that no SaveData is queued and no request is pending, stores its arguments
 * in fields, then queues a PacketDelegate whose type code selects a matching write and read pair.
 * write and read dispatch on pending.type, so pending must be non-null whenever TuusinManager
 * calls them. Each read method expects its chunk id, reads a status byte and applies the payload
 * only when the status is 0. It then clears pending so the next request may start.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class StateSync implements Persistable {
    /**
     * slotCount through values hold the last slots or empty-chunk reply, with one array element
     * per entry.
     */
    public int slotCount;
    public ItemStack[] items;
    public int[] amounts;
    public byte[] flagBytes;
    public String[] names;
    public String[] titles;
    public String[] descs;
    public int[] ids;
    public byte[] levels;
    public long[] times;
    public int[] values;
    public int total;
    public int offset;
    /**
     * Status byte of the last reply; 0 means the payload was applied.
     */
    public int status;
    /**
     * Non-null while a request is outstanding, and request methods refuse to start while it is
     * set. Every read method clears it, and all of them except readReset also remove it from
     * TuusinManager.
     */
    public PacketDelegate pending;
    /**
     * Cell values set by setCells and sent by writeSlots.
     */
    int cellX;
    int cellY;
    int cellZ;
    int cellW;
    /**
     * Entry count of the current request, matching the parallel arrays below; the write methods
     * send index 0 of those arrays.
     */
    int count;
    /**
     * Number of entries filled by the last slots or empty reply.
     */
    public int entryCount;
    byte[] keyBytes;
    byte[] valueBytes;
    long[] longValues;
    int[] keys;
    int[] valueInts;
    String[] stringValues;
    byte[] extraBytes;
    int[] extraInts;
    int[] sizes;
    /**
     * Net points gained in the last limit reply.
     */
    public int totalItems;
    /**
     * Entry count of the last limit reply; the limit arrays below have one element per entry.
     */
    public int limitCount;
    public ItemStack[] limitItems;
    public int[] limitCounts;
    public int[] limitMax;
    public String[] limitNames;
    public String[] limitTitles;
    public int[] limitCosts;
    /**
     * Mode byte set by requestSetup and sent by writeReset.
     */
    private int setupMode;
    /**
     * Sent as a byte by writeLimit for newer clients.
     */
    private boolean pendingState;
    /**
     * Stack whose uid and def id writeQueue sends; readQueue clears it after removing one unit
     * from the bank.
     */
    private ItemStack current;
    /**
     * category is sent as a byte in most chunks for newer clients; limit is sent as an int by
     * writeSlots and returned by getLimit.
     */
    private int category;
    private int limit;

    public StateSync(int category, int limit) {
        this.category = category;
        this.limit = limit;
    }

    /**
     * Sends the setup mode, the level of the first active pet (or 1 when there are none) and the
     * player's position.
     */
    private void writeReset(DataOutput dataOutput) throws IOException {
        PacketUtil.writeChunkId(dataOutput, 1055);
        dataOutput.writeByte(this.setupMode);
        dataOutput.writeByte(PetManager.instance.activePets.length > 0 ? PetManager.instance.activePets[0].level : 1);
        ServerProtocol.writePosition(Player.instance, dataOutput);
        PacketUtil.writeEndMarker(dataOutput);
    }

    /**
     * Reads only the status. It clears pending but returns false and leaves the delegate
     * registered in TuusinManager, unlike the other read methods.
     */
    private boolean readReset(DataInputStream dataInputStream) throws IOException {
        PacketUtil.expectChunkId(dataInputStream, 1055);
        this.status = PacketUtil.readUByte(dataInputStream);
        PacketUtil.checkEndMarker(dataInputStream);
        this.pending = null;
        return false;
    }

    /**
     * Queues type 45, so the exchange uses writeLimit and readLimit. Throws Error when SaveData is
     * queued or another request is pending.
     */
    public void requestReset() {
        if (TuusinManager.instance.contains(SaveData.INSTANCE)) {
            throw new Error();
        } else if (this.pending != null) {
            throw new Error();
        } else {
            this.pending = new PacketDelegate(45, this);
            TuusinManager.instance.add(this.pending);
        }
    }

    /**
     * Queues type 72 (the 1055 chunk) without the SaveData and pending checks the other request
     * methods make, so it replaces any pending delegate.
     */
    public void requestSetup(int mode) {
        this.setupMode = mode;
        this.pending = new PacketDelegate(72, this);
        TuusinManager.instance.add(this.pending);
    }

    /**
     * Stores the four cell values for writeSlots and queues type 43.
     */
    public void setCells(int x, int y, int z, int w) {
        if (TuusinManager.instance.contains(SaveData.INSTANCE)) {
            throw new Error();
        } else if (this.pending != null) {
            throw new Error();
        } else {
            this.cellX = x;
            this.cellY = y;
            this.cellZ = z;
            this.cellW = w;
            this.pending = new PacketDelegate(43, this);
            TuusinManager.instance.add(this.pending);
        }
    }

    /**
     * Builds a one-entry request for type 44 (writeBatch). size is not sent; readBatch adds it to
     * valueInt when totalling the points to deduct.
     */
    public void setSingle(int key, int keyByte, long uid, int valueInt, int valueByte, int size) {
        if (TuusinManager.instance.contains(SaveData.INSTANCE)) {
            throw new Error();
        } else if (this.pending != null) {
            throw new Error();
        } else {
            this.count = 1;
            this.keyBytes = new byte[]{(byte) keyByte};
            this.keys = new int[]{key};
            this.longValues = new long[]{uid};
            this.valueInts = new int[]{valueInt};
            this.valueBytes = new byte[]{(byte) valueByte};
            this.sizes = new int[]{size};
            this.pending = new PacketDelegate(44, this);
            TuusinManager.instance.add(this.pending);
        }
    }

    /**
     * Stores the caller's arrays as given and queues type 40. The local container changes at once,
     * before any reply: for each entry, the stack with that uid loses valueBytes[i] items and is
     * taken out of removedItems.
     */
    public void restoreBatch(int count, long[] longValues, byte[] valueBytes, byte[] keyBytes, int[] valueInts, String[] stringValues, byte[] extraBytes, int[] extraInts) {
        if (TuusinManager.instance.contains(SaveData.INSTANCE)) {
            throw new Error();
        } else if (this.pending != null) {
            throw new Error();
        } else {
            PlayerData playerData = PlayerData.instance;
            this.count = count;
            this.longValues = longValues;
            this.valueInts = valueInts;
            this.keyBytes = keyBytes;
            this.valueBytes = valueBytes;
            this.stringValues = stringValues;
            this.extraBytes = extraBytes;
            this.extraInts = extraInts;
            this.pending = new PacketDelegate(40, this);
            TuusinManager.instance.add(this.pending);
            for (int i = 0; i < this.count; i++) {
                ItemStack stack = playerData.container.getByUid(this.longValues[i]);
                playerData.container.removeCount(stack, this.valueBytes[i]);
                playerData.container.removedItems.removeElement(stack);
            }
        }
    }

    public void setCurrent(ItemStack itemStack) {
        this.current = itemStack;
    }

    /**
     * Type codes map to chunks: 40 queue (1025), 41 empty (1024), 42 single (1026), 43 slots
     * (1027), 44 batch (1028), 45 limit (1023), 72 reset (1055). Unknown codes write nothing.
     */
    @Override
    public void write(DataOutput dataOutput) throws IOException {
        switch (this.pending.type) {
            case 40:
                writeQueue(dataOutput);
                return;
            case 41:
                writeEmpty(dataOutput);
                return;
            case 42:
                writeSingle(dataOutput);
                return;
            case 43:
                writeSlots(dataOutput);
                return;
            case 44:
                writeBatch(dataOutput);
                return;
            case 45:
                writeLimit(dataOutput);
                return;
            case 72:
                writeReset(dataOutput);
                return;
            default:
                return;
        }
    }

    public void setPending(boolean state) {
        this.pendingState = state;
    }

    /**
     * count becomes the array length, while writeSingle sends only byte 0. Queues type 42.
     */
    public void setBytes(byte[] keyBytes) {
        if (TuusinManager.instance.contains(SaveData.INSTANCE)) {
            throw new Error();
        } else if (this.pending != null) {
            throw new Error();
        } else {
            this.count = keyBytes.length;
            this.keyBytes = keyBytes;
            this.pending = new PacketDelegate(42, this);
            TuusinManager.instance.add(this.pending);
        }
    }

    /**
     * Mirrors write's type mapping; an unknown type returns false without consuming any input.
     */
    @Override
    public boolean read(DataInputStream dataInputStream) throws IOException {
        switch (this.pending.type) {
            case 40:
                return readQueue(dataInputStream);
            case 41:
                return readEmpty(dataInputStream);
            case 42:
                return readSingle(dataInputStream);
            case 43:
                return readSlots(dataInputStream);
            case 44:
                return readBatch(dataInputStream);
            case 45:
                return readLimit(dataInputStream);
            case 72:
                return readReset(dataInputStream);
            default:
                return false;
        }
    }

    /**
     * Queues type 41, whose reply is parsed by readEmpty.
     */
    public void requestDelete() {
        if (TuusinManager.instance.contains(SaveData.INSTANCE)) {
            throw new Error();
        } else if (this.pending != null) {
            throw new Error();
        } else {
            this.pending = new PacketDelegate(41, this);
            TuusinManager.instance.add(this.pending);
        }
    }

    /**
     * The category byte and the pendingState byte each depend on their own client-version
     * threshold; the current points are always sent.
     */
    public void writeLimit(DataOutput dataOutput) throws IOException {
        PacketUtil.writeChunkId(dataOutput, 1023);
        if (ServerProtocol.clientVersion >= 13031421) {
            dataOutput.writeByte(this.category);
        }
        if (ServerProtocol.clientVersion >= 13031436) {
            dataOutput.writeByte(this.pendingState ? 1 : 0);
        }
        dataOutput.writeInt(PlayerData.instance.getPoints());
        PacketUtil.writeEndMarker(dataOutput);
    }

    /**
     * On success, each entry builds a bare ItemDef holding only id and name, wrapped in a new
     * ItemStack.
     */
    public boolean readLimit(DataInputStream dataInputStream) throws IOException {
        PacketUtil.expectChunkId(dataInputStream, 1023);
        this.status = PacketUtil.readUByte(dataInputStream);
        if (this.status == 0) {
            int points = dataInputStream.readInt();
            int entries = dataInputStream.readUnsignedByte();
            this.limitItems = new ItemStack[entries];
            this.limitCounts = new int[entries];
            this.limitMax = new int[entries];
            this.limitNames = new String[entries];
            this.limitTitles = new String[entries];
            this.limitCosts = new int[entries];
            int gained = 0;
            for (int i = 0; i < entries; i++) {
                ItemDef itemDef = new ItemDef();
                itemDef.id = dataInputStream.readInt();
                itemDef.name = PacketUtil.readString(dataInputStream);
                this.limitItems[i] = new ItemStack(itemDef);
                this.limitCounts[i] = dataInputStream.readUnsignedByte();
                this.limitMax[i] = dataInputStream.readInt();
                if (ServerProtocol.clientVersion >= 13031441) {
                    // Older clients get no cost, so it stays 0 and the full max counts as gained.
                    this.limitCosts[i] = dataInputStream.readInt();
                }
                this.limitTitles[i] = PacketUtil.readString(dataInputStream);
                if (ServerProtocol.clientVersion >= 14012300) {
                    this.limitItems[i].setOrder(dataInputStream.readUnsignedByte());
                }
                this.limitNames[i] = "";
                // Net gain per entry is max minus cost; for example, max 500 and cost 200 add 300.
                gained += this.limitMax[i] - this.limitCosts[i];
            }
            this.limitCount = entries;
            this.totalItems = gained;
            if (entries > 0) {
                // Points are added only when at least one entry arrived.
                PlayerData.instance.addPoints(gained);
            }
            PlayerData.instance.ticksLeft = PlayerData.instance.ticks;
            // Report a mismatch between the local state and the server's totals
            if (PlayerData.instance.ticks != PlayerData.instance.ticksLeft) {
                GameLoop.logError(MessageLog.getMessage(223));
            }
            // The server's point total is compared after the local addition; a mismatch is logged
            // with message 223 but not corrected.
            if (PlayerData.instance.getPoints() != points) {
                GameLoop.logError(MessageLog.getMessage(223));
            }
        }
        PacketUtil.checkEndMarker(dataInputStream);
        TuusinManager.instance.remove(this.pending);
        this.pending = null;
        return true;
    }

    public int getLimit() {
        return this.limit;
    }

    /**
     * Field order: category (newer clients), cellX and cellY as shorts, cellZ as a byte, limit as
     * an int, cellW as a byte.
     */
    public void writeSlots(DataOutput dataOutput) throws IOException {
        PacketUtil.writeChunkId(dataOutput, 1027);
        if (ServerProtocol.clientVersion >= 13031421) {
            dataOutput.writeByte(this.category);
        }
        dataOutput.writeShort(this.cellX);
        dataOutput.writeShort(this.cellY);
        dataOutput.writeByte(this.cellZ);
        dataOutput.writeInt(this.limit);
        dataOutput.writeByte(this.cellW);
        PacketUtil.writeEndMarker(dataOutput);
    }

    public boolean readSlots(DataInputStream dataInputStream) throws IOException {
        PacketUtil.expectChunkId(dataInputStream, 1027);
        this.status = PacketUtil.readUByte(dataInputStream);
        if (this.status == 0) {
            // The paging header (total, slot count and offset) comes before the entry count byte.
            this.total = dataInputStream.readInt();
            this.slotCount = dataInputStream.readUnsignedShort();
            this.offset = dataInputStream.readUnsignedShort();
            int entries = dataInputStream.readUnsignedByte();
            this.items = new ItemStack[entries];
            this.amounts = new int[entries];
            this.flagBytes = new byte[entries];
            this.names = new String[entries];
            this.titles = new String[entries];
            this.ids = new int[entries];
            this.descs = new String[entries];
            this.levels = new byte[entries];
            this.times = new long[entries];
            this.values = new int[entries];
            for (int i = 0; i < entries; i++) {
                this.ids[i] = dataInputStream.readInt();
                this.levels[i] = dataInputStream.readByte();
                this.titles[i] = PacketUtil.readString(dataInputStream);
                this.items[i] = ItemUtil2.readRecord(dataInputStream);
                // Ten bytes between the record and the amount are skipped unread.
                dataInputStream.skipBytes(10);
                this.amounts[i] = dataInputStream.readInt();
                this.names[i] = PacketUtil.readString(dataInputStream);
                this.descs[i] = "";
                this.times[i] = 0;
                this.values[i] = 0;
                int kind = KindTable.kindOf(this.items[i].def);
                // Kinds 2 and 6 derive a value as amount * pageIndex / 100 in long arithmetic, so
                // the product cannot overflow int. For example, amount 1500 with pageIndex 10
                // gives 150.
                if (kind == 2 || kind == 6) {
                    this.values[i] = (int) ((((long) this.amounts[i]) * SaveData2.instance.pageIndex) / 100L);
                }
            }
            this.entryCount = entries;
        }
        PacketUtil.checkEndMarker(dataInputStream);
        TuusinManager.instance.remove(this.pending);
        this.pending = null;
        return true;
    }

    /**
     * Sends the first entry's key, key byte, uid, value and value byte, then the current points
     * and the container hash.
     */
    public void writeBatch(DataOutput dataOutput) throws IOException {
        PacketUtil.writeChunkId(dataOutput, 1028);
        if (ServerProtocol.clientVersion >= 13031421) {
            dataOutput.writeByte(this.category);
        }
        for (int i = 0; i < 1; i++) {
            dataOutput.writeInt(this.keys[i]);
            dataOutput.writeByte(this.keyBytes[i]);
            dataOutput.writeLong(this.longValues[i]);
            dataOutput.writeInt(this.valueInts[i]);
            dataOutput.writeByte(this.valueBytes[i]);
        }
        dataOutput.writeInt(PlayerData.instance.getPoints());
        dataOutput.write(PlayerData.instance.container.computeHash());
        PacketUtil.writeEndMarker(dataOutput);
    }

    public boolean readBatch(DataInputStream dataInputStream) throws IOException {
        PacketUtil.expectChunkId(dataInputStream, 1028);
        this.status = PacketUtil.readUByte(dataInputStream);
        if (this.status == 0) {
            // checksum runs before the container is changed.
            PlayerData.instance.container.checksum();
            int points = dataInputStream.readInt();
            int spent = 0;
            // The points to deduct total valueInt plus size over count entries; one entry from
            // setSingle with value 300 and size 50 gives 350.
            for (int i = 0; i < this.count; i++) {
                spent += this.valueInts[i] + this.sizes[i];
            }
            for (int i = 0; i < 1; i++) {
                // Exactly one returned stack is read and added as non-stackable.
                ItemStack stack = ItemUtil2.readRecord(dataInputStream);
                stack.setStackable(false);
                PlayerData.instance.container.addItem(stack);
            }
            if (this.count > 0) {
                PlayerData.instance.subtractPoints(spent);
            }
            PlayerData.instance.ticksLeft = PlayerData.instance.ticks;
            if (PlayerData.instance.getPoints() != points) {
                GameLoop.logError(MessageLog.getMessage(223));
            }
            // A second check compares ticksLeft and ticks, also logging message 223.
            if (PlayerData.instance.ticksLeft != PlayerData.instance.ticks) {
                GameLoop.logError(MessageLog.getMessage(223));
            }
        }
        PacketUtil.checkEndMarker(dataInputStream);
        TuusinManager.instance.remove(this.pending);
        this.pending = null;
        return true;
    }

    /**
     * Sends the first entry's fields and the container hash. Newer clients then get the uid and
     * def id of current, or zeros when current is null.
     */
    public void writeQueue(DataOutput dataOutput) throws IOException {
        PacketUtil.writeChunkId(dataOutput, 1025);
        if (ServerProtocol.clientVersion >= 13031421) {
            dataOutput.writeByte(this.category);
        }
        for (int i = 0; i < 1; i++) {
            dataOutput.writeByte(this.keyBytes[i]);
            dataOutput.writeLong(this.longValues[i]);
            dataOutput.writeByte(this.valueBytes[i]);
            dataOutput.writeInt(this.valueInts[i]);
            dataOutput.writeByte(this.extraBytes[i]);
            dataOutput.writeInt(this.extraInts[i]);
            PacketUtil.writeString(dataOutput, this.stringValues[i]);
        }
        dataOutput.write(PlayerData.instance.container.computeHash());
        if (ServerProtocol.clientVersion >= 13031441) {
            if (this.current != null) {
                dataOutput.writeLong(this.current.uid);
                dataOutput.writeInt(this.current.def.id);
            } else {
                dataOutput.writeLong(0);
                dataOutput.writeInt(0);
            }
        }
        PacketUtil.writeEndMarker(dataOutput);
    }

    public boolean readQueue(DataInputStream dataInputStream) throws IOException {
        PlayerData playerData = PlayerData.instance;
        PacketUtil.expectChunkId(dataInputStream, 1025);
        this.status = PacketUtil.readUByte(dataInputStream);
        if (this.status == 0) {
            // One unit of current leaves the bank only after the server accepts.
            if (this.current != null) {
                PlayerData.instance.removeFromBank(this.current, 1);
                this.current = null;
            }
            playerData.container.checksum();
            // idCounter takes the server's value.
            playerData.idCounter = dataInputStream.readInt();
            // Copying modCount into minorVersion marks the container as in step with the server.
            playerData.container.minorVersion = playerData.container.modCount;
        }
        PacketUtil.checkEndMarker(dataInputStream);
        TuusinManager.instance.remove(this.pending);
        this.pending = null;
        return true;
    }

    /**
     * Sends the category (newer clients), the first key byte and the container hash.
     */
    public void writeSingle(DataOutput dataOutput) throws IOException {
        PacketUtil.writeChunkId(dataOutput, 1026);
        if (ServerProtocol.clientVersion >= 13031421) {
            dataOutput.writeByte(this.category);
        }
        for (int i = 0; i < 1; i++) {
            dataOutput.writeByte(this.keyBytes[i]);
        }
        dataOutput.write(PlayerData.instance.container.computeHash());
        PacketUtil.writeEndMarker(dataOutput);
    }

    /**
     * On success, a checksum runs, the returned stack is added as non-stackable, and minorVersion
     * is synced after any extra stack.
     */
    public boolean readSingle(DataInputStream dataInputStream) throws IOException {
        PacketUtil.expectChunkId(dataInputStream, 1026);
        this.status = PacketUtil.readUByte(dataInputStream);
        if (this.status == 0) {
            PlayerData.instance.container.checksum();
            for (int i = 0; i < 1; i++) {
                ItemStack stack = ItemUtil2.readRecord(dataInputStream);
                stack.setStackable(false);
                PlayerData.instance.container.addItem(stack);
                // Newer servers may follow with a second stack to add
                if (ServerProtocol.clientVersion >= 14012301 && dataInputStream.readUnsignedByte() != 0) {
                    // The extra stack is added through addNewItems by def and count rather than as
                    // the parsed object.
                    ItemStack extra = ItemUtil2.readRecord(dataInputStream);
                    PlayerData.instance.container.addNewItems(extra.def, extra.getCount());
                }
            }
            PlayerData.instance.container.minorVersion = PlayerData.instance.container.modCount;
        }
        PacketUtil.checkEndMarker(dataInputStream);
        TuusinManager.instance.remove(this.pending);
        this.pending = null;
        return true;
    }

    /**
     * Carries only the category, and only for newer clients.
     */
    public void writeEmpty(DataOutput dataOutput) throws IOException {
        PacketUtil.writeChunkId(dataOutput, 1024);
        if (ServerProtocol.clientVersion >= 13031421) {
            dataOutput.writeByte(this.category);
        }
        PacketUtil.writeEndMarker(dataOutput);
    }

    public boolean readEmpty(DataInputStream dataInputStream) throws IOException {
        PacketUtil.expectChunkId(dataInputStream, 1024);
        this.status = PacketUtil.readUByte(dataInputStream);
        if (this.status == 0) {
            // The entry count also becomes total. slotCount and offset reset to 0 because this
            // reply has no paging, and values is not reallocated, so it keeps its previous
            // contents.
            int entries = dataInputStream.readUnsignedByte();
            this.total = entries;
            this.slotCount = 0;
            this.offset = 0;
            this.items = new ItemStack[entries];
            this.amounts = new int[entries];
            this.flagBytes = new byte[entries];
            this.names = new String[entries];
            this.titles = new String[entries];
            this.descs = new String[entries];
            this.ids = new int[entries];
            this.levels = new byte[entries];
            this.times = new long[entries];
            for (int i = 0; i < entries; i++) {
                this.levels[i] = dataInputStream.readByte();
                // A string is read and dropped.
                PacketUtil.readString(dataInputStream);
                this.items[i] = ItemUtil2.readRecord(dataInputStream);
                this.amounts[i] = dataInputStream.readInt();
                this.flagBytes[i] = dataInputStream.readByte();
                this.descs[i] = PacketUtil.readString(dataInputStream);
                this.names[i] = PacketUtil.readString(dataInputStream);
                // Remaining time is sent in minutes
                this.times[i] = SaveData2.instance.getMillis() + 60000L * dataInputStream.readUnsignedShort();
                // Every entry takes the player's own comboCount and label instead of values from
                // the stream.
                this.ids[i] = Player.instance.comboCount;
                this.titles[i] = Player.instance.label;
            }
            this.entryCount = entries;
        }
        PacketUtil.checkEndMarker(dataInputStream);
        TuusinManager.instance.remove(this.pending);
        this.pending = null;
        return true;
    }
}
