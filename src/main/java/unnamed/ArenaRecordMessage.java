/*
 * Exchanges arena record lists with the server through one shared instance, which resetInstance
 * replaces. setLevel and requestSlot register a type-51 PacketDelegate; writeSlot sends chunk
 * 1041, and readReply refills the ParamTable arrays. requestTarget, setPositions and
 * setIdsAndCounts register a type-52 delegate; writeState sends the take under chunk 1042, and
 * readState reads back the player data, the bag and a fresh table. Both reply readers unregister
 * their delegates and complete pending. ServerProtocol.clientVersion decides whether each entry
 * carries a long timestamp.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ArenaRecordMessage extends ParamTable {

    /**
     * Works like requestSlot, but it also clears dirtyFlag and does not create a new pending. A
     * record handed out by an earlier request completes when this reply arrives.
     */
    @Override
    public void setLevel(int record)
    {
        dirtyFlag = false;
        slot = record;
        primaryData = new PacketDelegate(51, this);
        TuusinManager.instance.add(primaryData);
    }

    public void writeSlot(DataOutput dataoutput) throws IOException
    {
        PacketUtil.writeChunkId(dataoutput, 1041);
        dataoutput.writeShort(slot);
        // The slot short is followed by the raw bytes of the hash computed over PlayerData's
        // container.
        dataoutput.write(PlayerData.instance.container.computeHash());
        PacketUtil.writeEndMarker(dataoutput);
    }

    /**
     * The result byte is discarded. Four shorts follow (count, index, index2, capacity), then
     * capacity entries. names and codes are allocated but not filled here. dirtyFlag turns true
     * only after the end marker has been checked.
     */
    public boolean readReply(DataInputStream datainputstream) throws IOException
    {
        PacketUtil.expectChunkId(datainputstream, 1041);
        PacketUtil.readSignedByte(datainputstream);
        count = datainputstream.readShort();
        index = datainputstream.readShort();
        index2 = datainputstream.readShort();
        capacity = datainputstream.readShort();
        if(capacity < 0)
            throw new IOException("inv capacity:" + capacity);
        timestamps = new long[capacity];
        frames = new ItemDef[capacity];
        ids = new int[capacity];
        names = new String[capacity];
        codes = new short[capacity];
        for(int i = 0; i < capacity; i++) {
            // On older clients each entry starts with an 8-byte timestamp, which writeState's
            // older branch sends back for the chosen target.
            if (ServerProtocol.clientVersion < 14012304) {
                timestamps[i] = datainputstream.readLong();
            }
            frames[i] = ItemDef.readItem(datainputstream);
            ids[i] = datainputstream.readUnsignedShort();
        }

        PacketUtil.checkEndMarker((DataInput) datainputstream);

        TuusinManager.instance.remove(primaryData);
        primaryData = null;
        if(pending != null)
            pending.complete();
        dirtyFlag = true;
        return true;
    }

    public int size()
    {
        return getSize();
    }

    /**
     * slot() reports index2 from the last readReply, not the slot value that was requested.
     */
    public int slot()
    {
        return getSlot();
    }

    /**
     * level() is index, the position that writeState echoes back.
     */
    public int level()
    {
        return getLevel();
    }

    public int count()
    {
        return getCount();
    }

    public int getSize()
    {
        return capacity;
    }

    public int getSlot()
    {
        return index2;
    }

    public int getLevel()
    {
        return index;
    }

    public int getCount()
    {
        return count;
    }

    public int getEntryValue(int id)
    {
        return ids[id];
    }

    public ItemDef getItem(int id)
    {
        return frames[id];
    }

    public CommandRecord requestSlot(int record)
    {
        slot = record;
        primaryData = new PacketDelegate(51, this);
        TuusinManager.instance.add(primaryData);
        pending = new CommandRecord();
        return pending;
    }

    /**
     * A table must already have been read, with target below capacity. The unsigned entry value is
     * cast to short: 40000 becomes -25536, yet writeShort sends the same 16 bits back.
     */
    public CommandRecord requestTarget(int target)
    {
        targetId = target;
        // The take names what it takes by item and count (writeState): the whole of that entry.
        ids5 = new int[] { frames[target].id };
        counts = new short[] { (short) ids[target] };
        primaryData = new PacketDelegate(52, this);
        TuusinManager.instance.add(primaryData);
        pending = new CommandRecord();
        return pending;
    }

    int[] ids5 = new int[0];
    short[] counts = new short[0];

    /**
     * writeState walks ids.length pairs, so values must be at least as long as ids. Each value is
     * cut to 16 bits; 70000 becomes 4464.
     */
    @Override
    public void setPositions(int[] ids, int[] values)
    {
        int n = values.length;
        ids5 = ids;
        counts = new short[n];
        for(int i = 0; i < n; i++)
            counts[i] = (short)values[i];

        secondaryData = new PacketDelegate(52, this);
        TuusinManager.instance.add(secondaryData);
    }

    /**
     * The arrays are kept as given, with the same length rule as setPositions.
     */
    public void setIdsAndCounts(int[] ids, short[] counts)
    {
        ids5 = ids;
        this.counts = counts;

        secondaryData = new PacketDelegate(52, this);
        TuusinManager.instance.add(secondaryData);
    }

    /**
     * The newer layout is a pair count, int/short pairs, a marker, a position short and a second
     * marker. The older one is the target's timestamp plus the position. For the position, a
     * single-entry table with index 3 sends 2; with capacity 2, index 3 sends 3; index 0 always
     * sends 0. The older branch needs targetId set by requestTarget.
     */
    public void writeState(DataOutput dataoutput)
            throws IOException
    {
        PacketUtil.writeChunkId(dataoutput, 1042);
        if (ServerProtocol.clientVersion >= 14012304) {
            int n = ids5.length;
            dataoutput.writeShort(n);
            for(int i = 0; i < n; i++)
            {
                dataoutput.writeInt(ids5[i]);
                dataoutput.writeShort(counts[i]);
            }
            PacketUtil.writeEndMarker(dataoutput);
            int u = (short)(capacity == 1 && index > 0 ? index-1 : index);
            dataoutput.writeShort(u);
            PacketUtil.writeEndMarker(dataoutput);
        } else {
            dataoutput.writeLong(timestamps[targetId]);
            dataoutput.writeShort(capacity == 1 && index > 0 ? index-1 : index);
        }
    }

    public boolean readState(DataInputStream datainputstream)
            throws IOException
    {
        PlayerData container = PlayerData.instance;
        PacketUtil.expectChunkId(datainputstream, 1042);
        // The result byte is dropped, and so is the long after the player data.
        PacketUtil.readSignedByte(datainputstream);
        container.readFrom(datainputstream);
        datainputstream.readLong();
        container.container.readFrom(datainputstream, true);
        // The bag's stacks are new objects: the worn slots follow them, as readFinal has them.
        container.syncBanks();
        count = datainputstream.readShort();
        // Unlike readReply there is no index2 here, so getSlot keeps the value from the last
        // readReply.
        index = datainputstream.readShort();
        capacity = datainputstream.readShort();
        if(capacity < 0)
            throw new IOException("inv capacity:" + capacity);
        timestamps = new long[capacity];
        frames = new ItemDef[capacity];
        ids = new int[capacity];
        names = new String[capacity];
        codes = new short[capacity];
        for(int i = 0; i < capacity; i++) {
            if (ServerProtocol.clientVersion < 14012304) {
                timestamps[i] = datainputstream.readLong();
            }
            frames[i] = ItemDef.readItem(datainputstream);
            ids[i] = datainputstream.readUnsignedShort();
        }

        PacketUtil.checkEndMarker((DataInput) datainputstream);

        // Either delegate may be outstanding, depending on whether requestTarget or
        // setPositions/setIdsAndCounts started the exchange. Each is removed only if set.
        if(primaryData != null) {
            TuusinManager.instance.remove(primaryData);
            primaryData = null;
        }
        if(secondaryData != null) {
            TuusinManager.instance.remove(secondaryData);
            secondaryData = null;
        }

        if(pending != null) {
            pending.complete();
        }
        return true;
    }

    private ArenaRecordMessage()
    {
    }

    public static ArenaRecordMessage getInstance()
    {
        return instance;
    }

    /**
     * Callers that still hold the old instance keep its table and delegates, and only getInstance
     * sees the fresh, empty one.
     */
    public static void resetInstance()
    {
        instance = new ArenaRecordMessage();
    }

    CommandRecord pending;
    short index2;
    int targetId;
    int slot;
    private static ArenaRecordMessage instance = new ArenaRecordMessage();
}
