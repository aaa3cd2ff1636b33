/*
 * Drives two server exchanges over the player's item container. startSave registers a task with
 * code 12, records a checksum and a hash of the container, and queues SaveData. readSnapshot reads
 * chunk 1021 and may supply a ledger bag, which applyEntry and restoreEntry use together with the
 * container; writeFull then sends chunk 1022 with player data, both bags and the saved hash.
 * beginVerify registers a second task with code 13, and readFull applies its reply onto existing
 * items and checks it against a fresh hash. Each read removes its own task from TuusinManager and
 * clears the field that held it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class SaveManager {
    public int slotId;
    public int revision;
    public ItemBag ledger;
    public int mode;
    public int saveMode;
    public Persistable pendingTask;
    /**
     * Container checksum taken in startSave; readSnapshot compares it with a fresh checksum when
     * the reply arrives.
     */
    long startStamp;
    Persistable loadTask;
    /**
     * Container checksum taken in beginVerify.
     */
    long checkStamp;
    /**
     * Container hash captured in startSave. writeFull sends this stored value, not a freshly
     * computed one.
     */
    byte[] digest;

    /**
     * Queues the quest state for the server now (commands 21 and 22) if it changed since it was
     * last sent, as CommandBuffer.writeTo does before each send.
     */
    public static void save()
    {
        QuestManager quests = QuestManager.instance;
        // Because the counter is copied first, a second call with no change in between queues
        // nothing.
        if (quests.changeCount != quests.saveCounter) {
            quests.saveCounter = quests.changeCount;
            CommandBuffer.instance.recordSubmit(quests);
        }
    }

    public SaveManager()
    {
        slotId = 111;
        revision = 0;
    }

    public void startSave(int slot, int mode)
    {
        this.mode = 0;
        pendingTask = new PacketDelegate(12, this);
        startStamp = PlayerData.instance.container.checksum();
        TuusinManager.instance.add(pendingTask);
        ledger = null;
        // SaveData is inserted at position 0 only if it is not already queued. Otherwise a message
        // is logged and the queue is left as it is.
        if(TuusinManager.instance.contains(SaveData.INSTANCE))
        {
            GameLoop.log(Messages.get(226));
        } else
        {
            TuusinManager.instance.insert(SaveData.INSTANCE, 0);
        }
        digest = PlayerData.instance.container.computeHash();
    }

    public void applyEntry(long uid, int count)
    {
        // Needs a ledger, which exists only after a mode 0 snapshot. The entry is found by uid in
        // the ledger, and restoreEntry passes the two bags to ItemUtil2.transfer in the opposite
        // order.
        ItemStack entry = ledger.getByUid(uid);
        ItemUtil2.transfer(PlayerData.instance.container, ledger, entry, count);
    }

    public void writeSnapshot(DataOutput stream) throws IOException
    {
        PacketUtil.writeChunkId(stream, 1021);
        // The revision byte is written only for client version 13031432 and later; writeFull
        // applies the same check.
        if(Session.clientVersion >= 13031432)
        {
            stream.writeByte(revision);
        }
        stream.write(PlayerData.instance.container.computeHash());
        PacketUtil.writeEndMarker(stream);
    }

    public boolean isTaskRunning()
    {
        return pendingTask != null;
    }

    public boolean readSnapshot(DataInputStream stream) throws IOException
    {
        PacketUtil.expectChunkId(stream, 1021);
        mode = stream.readUnsignedByte();
        // Only mode 0 carries a ledger. Any other mode leaves ledger as startSave set it, which is
        // null.
        if(mode == 0)
        {
            ItemBag bag = new ItemBag(true);
            bag.label = Messages.get(227);
            // Each row holds a uid, an item id, a name, a quantity byte and member flags, followed
            // by a flag byte and fields that depend on the client version.
            int slotCount = bag.capacity = stream.readUnsignedShort();
            for(int n=0;n<slotCount;n++)
            {
                long uid = stream.readLong();
                int id = stream.readInt();
                String name = PacketUtil.readString(stream);
                int quantity = stream.readUnsignedByte();
                int member_flags = stream.readUnsignedShort();
                ItemDef def = new ItemDef();
                def.id = id;
                def.setFlags(member_flags);
                def.name = name;
                ItemStack item = new ItemStack(def);
                item.uid=uid;
                item.count = quantity;
                item.wearSlot++;
                int values = stream.readUnsignedByte();
                // In the flag byte, bit 0 set means not stackable, bit 1 sets members, and
                // ArrayUtil.bits(values, 4, 4) gives extra.
                item.setStackable(!ArrayUtil.testBit(values, 0));
                item.extra = ArrayUtil.bits(values, 4, 4);
                def.members = ArrayUtil.testBit(values, 1);
                if(Session.clientVersion >= 13031442)
                {
                    item.version = stream.readUnsignedShort();
                }
                if(Session.clientVersion >= 14012300)
                {
                    item.setOrder(stream.readUnsignedByte());
                }
                // Overrides the increment above, so every ledger item ends with wear and wearSlot
                // at 0.
                item.wearSlot = 0;
                item.wear = 0;
                bag.addItem(item);
            }
            // The row count is used only while reading; the final capacity comes from cooldowns
            // indexed by revision.
            bag.capacity = ConfigStore.instance.cooldowns[revision];
            ledger = bag;
        }
        PacketUtil.checkEndMarker(stream);
        // A changed checksum only logs a warning, and the reply is still accepted.
        if(PlayerData.instance.container.checksum() != startStamp)
        {
            GameLoop.logWarning(Messages.get(228));
        }
        TuusinManager.instance.remove(pendingTask);
        TuusinManager.instance.remove(SaveData.INSTANCE);
        // Clearing pendingTask is what makes isTaskRunning return false.
        pendingTask = null;
        return true;
    }

    public void restoreEntry(long uid, int count)
    {
        ItemStack entry = PlayerData.instance.container.getByUid(uid);
        ItemUtil2.transfer(ledger, PlayerData.instance.container, entry, count);
    }

    /**
     * Needs a non-null ledger, meaning a mode 0 snapshot must have been read since startSave.
     */
    public void writeFull(DataOutput stream) throws IOException
    {
        ItemBag main = PlayerData.instance.container;
        ItemBag ledger = this.ledger;
        PacketUtil.writeChunkId(stream, 1022);
        if(Session.clientVersion >= 13031432)
        {
            stream.writeByte(revision);
        }
        PlayerData.instance.writeTo(stream);
        stream.writeShort(((ItemBag) (ledger)).size());
        for(int n=0;n<((ItemBag) (ledger)).size();n++)
        {
            ItemStack item = ((ItemBag) (ledger)).getItem(n);
            stream.writeLong(item.uid);
            stream.writeInt(item.def.id);
            // writeByte sends only the low 8 bits of each count.
            stream.writeByte(item.getCount());
        }
        PacketUtil.writeEndMarker(stream);
        stream.writeShort(((ItemBag) (main)).size());
        for(int n=0;n<((ItemBag) (main)).size();n++)
        {
            ItemStack item = ((ItemBag) (main)).getItem(n);
            stream.writeLong(item.uid);
            stream.writeInt(item.def.id);
            stream.writeByte(item.getCount());
        }
        // This hash was captured in startSave, so it describes the container as it was before any
        // transfers.
        stream.write(digest);
        PacketUtil.writeEndMarker(stream);
    }

    public boolean isLoadPending()
    {
        return loadTask != null;
    }

    public boolean readFull(DataInputStream stream) throws IOException
    {
        ItemBag main = PlayerData.instance.container;
        PacketUtil.expectChunkId(stream, 1022);
        saveMode = PacketUtil.readUByte(stream);
        if(saveMode == 0)
        {
            if(checkStamp != PlayerData.instance.container.checksum())
            {
            }
            PlayerData.instance.readFrom(stream);
            ((ItemBag) (main)).modCount = 0;
            ((ItemBag) (main)).minorVersion = 0;
            // Each entry holds a short wear value, the uid of an item already in the container,
            // and then that item's body.
            int count = stream.readShort();
            for(int n=0;n<count;n++)
            {
                short count2 = stream.readShort();
                ItemStack me = ((ItemBag) (main)).getByUid(stream.readLong());
                ItemUtil2.readBody(me, stream);
                me.wear = count2;
                me.wearSlot = count2;
            }
            // Every container item must be covered. A count mismatch throws Error after the
            // updates have already been applied.
            if(count != ((ItemBag) (main)).size())
            {
                throw new Error();
            }
            ((ItemBag) (main)).clearRemoved();
            PacketUtil.checkEndMarker(stream);
            byte digest[] = new byte[16];
            stream.readFully(digest);
            // A hash mismatch is only logged.
            if(!ArrayUtil.equal(PlayerData.instance.container.computeHash(), digest))
            {
                GameLoop.log(Messages.get(230));
            }
        } else
        {
            PacketUtil.checkEndMarker(stream);
        }
        // Both branches end by removing the task and dropping the ledger.
        TuusinManager.instance.remove(loadTask);
        loadTask = null;
        ledger = null;
        return true;
    }

    public void beginVerify()
    {
        if(TuusinManager.instance.contains(SaveData.INSTANCE))
        {
            GameLoop.log(Messages.get(229));
        }
        // The SaveData check above only logs a message and does not stop the verify.
        loadTask = new PacketDelegate(13, this);
        checkStamp = PlayerData.instance.container.checksum();
        TuusinManager.instance.add(loadTask);
        ItemBag main = PlayerData.instance.container;
        ((ItemBag) (main)).clearRemoved();
        for(int n=0;n<((ItemBag) (main)).size();n++)
        {
            ((ItemBag) (main)).getItem(n).setStackable(false);
        }
    }
}
