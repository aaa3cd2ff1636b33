/*
 * Keeps a growable list of item definitions and fills it from binary asset files. loadAll empties
 * the list and calls loadFile once per asset file. loadFile reads a tagged header, passes each
 * record to ItemDef.create and appends the result with addItem. Only the first count entries of
 * items are live; the slots past count are spare capacity. Lookups by id scan those live entries
 * in insertion order.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public class ItemList {
    /**
     * Number of live entries in items; addItem keeps it at most items.length.
     */
    public int count;
    public ItemDef[] items;

    public ItemList() {
    }

    /**
     * Preallocates capacity slots while leaving count at zero, so the first capacity additions
     * need no growth.
     */
    public ItemList(int capacity) {
        this.items = new ItemDef[capacity];
    }

    /**
     * Reads one record in a fixed order: id, name, flag bits, members byte, modelId, weight,
     * optional team, value, options. The order must match the stream byte for byte. The flag bits
     * are applied only after every field is read, and they are also the return value.
     */
    static int readItem(ItemDef itemDef, DataInput dataInput, int version, boolean flag) throws IOException {
        itemDef.id = dataInput.readInt();
        itemDef.name = AssetReader.readString(dataInput);
        int flagBits = dataInput.readUnsignedShort();
        itemDef.members = dataInput.readUnsignedByte() != 0;
        itemDef.modelId = dataInput.readUnsignedByte();
        itemDef.weight = dataInput.readInt();
        // Older clients also read the team field when forced by the flag
        if (ServerProtocol.clientVersion >= 13031445) {
            // For newer clients only the data version decides, so a version 100 record has no team
            // int and value is read next.
            if (version >= 105) {
                itemDef.team = dataInput.readInt();
            }
        } else if (flag) {
            itemDef.team = dataInput.readInt();
        } else if (version >= 105) {
            itemDef.team = dataInput.readInt();
        }
        itemDef.value = dataInput.readInt();
        itemDef.options = AssetReader.readString(dataInput);
        itemDef.setFlags(flagBits);
        return flagBits;
    }

    /**
     * Works like findItem, except that a missing id throws RuntimeException with the id in the
     * message instead of returning null.
     */
    public ItemDef getItem(int id) {
        ItemDef item = findItem(id);
        if (item != null) {
            return item;
        }
        throw new RuntimeException(id + " noSuchItemId");
    }

    /**
     * Locates the entry by the definition's id among the live entries, shifts the later entries
     * down, then shrinks count by one.
     */
    public void removeItem(ItemDef itemDef) {
        int index = ItemDef.indexOfId(itemDef.id, this.items, 0, this.count);
        ArrayUtil.removeAt(this.items, 0, this.count, index);
        this.count--;
    }

    /**
     * dir is joined to each file name with no separator added, so it must already end with one.
     * The list is emptied first, then the files load in a fixed order, each with its tag and type
     * code. Because addItem appends, this order fixes the positions in items, and for a duplicate
     * id findItem returns the copy from the earlier file.
     */
    public void loadAll(ResourceLoader resourceLoader, String dir) throws IOException {
        String itemPath = new StringBuffer().append(dir).append("item.bin").toString();
        String matePath = new StringBuffer().append(dir).append("mate.bin").toString();
        String equipPath = new StringBuffer().append(dir).append("eq.bin").toString();
        String questPath = new StringBuffer().append(dir).append("quest.bin").toString();
        String corePath = new StringBuffer().append(dir).append("core.bin").toString();
        String keepPath = new StringBuffer().append(dir).append("keep.bin").toString();
        String avaterPath = new StringBuffer().append(dir).append("avater.bin").toString();
        this.items = new ItemDef[0];
        this.count = 0;
        loadFile(resourceLoader, itemPath, "USE", 1);
        GameLoop.runGc();
        loadFile(resourceLoader, matePath, "MATE", 3);
        GameLoop.runGc();
        loadFile(resourceLoader, equipPath, "EQUIP", 6);
        GameLoop.runGc();
        loadFile(resourceLoader, avaterPath, "AVATER", 7);
        GameLoop.runGc();
        loadFile(resourceLoader, corePath, "CORE", 5);
        GameLoop.runGc();
        loadFile(resourceLoader, questPath, "QUEST", 4);
        GameLoop.runGc();
        loadFile(resourceLoader, keepPath, "KAKIN", 2);
        GameLoop.runGc();
    }

    /**
     * Expects the tag, then reads an int data version, skips four bytes and reads the record
     * count. Each record is built by ItemDef.create with the given type and version. The finally
     * block closes the stream even when a read fails, but records added before the failure stay in
     * the list.
     */
    public void loadFile(ResourceLoader resourceLoader, String path, String tag, int type) throws IOException {
        int index = 0;
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = resourceLoader.openDataStream(path);
            AssetReader.expectTag(dataInputStream, tag);
            int version = dataInputStream.readInt();
            dataInputStream.skipBytes(4);
            int itemCount = dataInputStream.readInt();
            while (index < itemCount) {
                addItem(ItemDef.create(type, dataInputStream, version, false));
                index++;
            }
            AssetReader.closeSection(dataInputStream);
        } finally {
            if (dataInputStream != null) {
                dataInputStream.close();
            }
        }
    }

    /**
     * Linear scan of the live entries; returns the first match, or null when nothing matches or
     * the list is empty.
     */
    public ItemDef findItem(int id) {
        for (int i = 0; i < this.count; i++) {
            if (this.items[i].id == id) {
                return this.items[i];
            }
        }
        return null;
    }

    public void addItem(ItemDef itemDef) {
        // Grow the backing array when it is full
        if (this.items.length < this.count + 1) {
            // New capacity is (count + 1) * 2: an empty list grows to 2 and a full list of 2 grows
            // to 6, so appends cost amortised constant time.
            ItemDef[] grown = new ItemDef[(this.count + 1) * 2];
            System.arraycopy(this.items, 0, grown, 0, this.items.length);
            this.items = grown;
        }
        this.items[this.count] = itemDef;
        this.count++;
    }
}
