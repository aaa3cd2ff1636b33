/*
 * Keeps a server-side list of entries, one selected slot's details and a set of metadata, each
 * kept in step with the server by a request and response pair. createSaveNode, createLoadNode,
 * createDeleteNode and startBatch queue a PacketDelegate numbered 60, 61, 62 and 65 on
 * TuusinManager; the write methods send chunks 1044, 1045, 1046 and 1059, and each read method
 * checks the same chunk id. Every read clears the pending request, which hasPendingSave reports. A
 * response is applied only when its revision is not older than the local one, which then becomes
 * that revision plus one.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class PlayerSave {
    /**
     * Created when the class loads, and the initializer of playerLabel reads Player.instance, so
     * Player.instance must exist by then.
     */
    public static PlayerSave instance = new PlayerSave();
    public int mode;
    private long[] values;
    private PacketDelegate request;
    public int[] types;
    public long[] ids;
    public long[] extras;
    public int slot;
    public String text;
    public ItemStack item;
    public int rank;
    public String title;
    public String note;
    public long stamp;
    public int storedSize;
    public int kind = 0;
    public int revision = 0;
    public int offset = 0;
    public int baseCount = 1;
    public int storedFlag = 1;
    public String[] names = null;
    public String[] tags = null;
    public int savedRevision = 0;
    public int itemCount = 0;
    public int metaRevision = 0;
    public String playerLabel = Player.instance.label;
    public int entryCount = 0;
    public int pendingCount = 0;
    public int variant = 0;
    public int formatVersion = 0;
    // the number the world screen's badge shows in sandbox; the badge hides at 0
    public int fadeTimer;

    private void reset() {
        rank = 0;
        title = null;
        note = null;
        stamp = 0L;
        variant = 0;
    }

    public CallRecord createRecord(int index) {
        // The container checksum is taken before the command is recorded and is attached to it as
        // a Long in utils.
        long nextValue = PlayerData.instance.container.checksum();
        CallRecord record = CommandBuffer.instance.recordLongArray(
                kind,
                1,
                new long[]{ids[index]}
        );
        record.utils = new Object[]{new Long(nextValue)};
        return record;
    }

    public void createSaveNode() {
        request = new PacketDelegate(60, this);
        TuusinManager.instance.add(request);
    }

    public void startBatch(int mode, long[] values) {
        this.mode = mode;
        this.values = values;
        request = new PacketDelegate(65, this);
        TuusinManager.instance.add(request);
    }

    public void writeSave(DataOutput output) throws IOException {
        PacketUtil.writeChunkId(output, 1044);
        output.writeByte(kind);
        output.writeInt(revision);
        output.writeInt(offset);
        output.writeByte(baseCount);
        PacketUtil.writeEndMarker(output);
    }

    public boolean readSave(DataInputStream stream) throws IOException {
        PacketUtil.expectChunkId(stream, 1044);
        formatVersion = PacketUtil.readUByte(stream);
        // Only format 0 has a body; any other format skips straight to the final end marker,
        // leaving the list unchanged.
        if (formatVersion == 0) {
            kind = stream.readUnsignedByte();
            int revisionIn = stream.readInt();
            offset = stream.readInt();
            if (stream.readBoolean()) {
                int countIn = stream.readUnsignedByte();
                int[] typesIn = new int[countIn];
                long[] idsIn = new long[countIn];
                long[] extrasIn = new long[countIn];
                String[] namesIn = new String[countIn];
                String[] tagsIn = new String[countIn];

                // All entries are read even when the response is then discarded, so the stream
                // stays aligned for the end markers.
                for (int idx = 0; idx < countIn; idx++) {
                    typesIn[idx] = stream.readByte();
                    idsIn[idx] = stream.readLong();
                    extrasIn[idx] = stream.readLong();
                    namesIn[idx] = PacketUtil.readString(stream);
                    tagsIn[idx] = PacketUtil.readString(stream);
                    PacketUtil.checkEndMarker((DataInput) stream);
                }

                int flagIn = stream.readByte();
                PacketUtil.checkEndMarker((DataInput) stream);
                // Example: local revision 3 and a response at 3 are accepted and the local
                // revision becomes 4; a response at 2 is dropped.
                if (revisionIn >= revision) {
                    revisionIn++;
                    revision = revisionIn;
                    entryCount = countIn;
                    types = typesIn;
                    ids = idsIn;
                    extras = extrasIn;
                    names = namesIn;
                    tags = tagsIn;
                    storedFlag = flagIn;
                }
            }
        }

        PacketUtil.checkEndMarker((DataInput) stream);
        request = null;
        return false;
    }

    public void createLoadNode() {
        request = new PacketDelegate(61, this);
        TuusinManager.instance.add(request);
    }

    public void writeSlot(DataOutput output) throws IOException {
        PacketUtil.writeChunkId(output, 1045);
        output.writeInt(savedRevision);
        output.writeByte(kind);
        output.writeLong(ids[slot]);
        PacketUtil.writeEndMarker(output);
    }

    public boolean readSlot(DataInputStream stream) throws IOException {
        PacketUtil.expectChunkId(stream, 1045);
        formatVersion = PacketUtil.readUByte(stream);
        int revisionIn = stream.readInt();
        // Uses savedRevision, a counter of its own; slot must index arrays filled by an earlier
        // readSave.
        if (revisionIn >= savedRevision) {
            kind = stream.readUnsignedByte();
            ids[slot] = stream.readLong();
            types[slot] = stream.readUnsignedByte();
            names[slot] = PacketUtil.readString(stream);
            tags[slot] = PacketUtil.readString(stream);
            storedSize = stream.readInt();
            text = PacketUtil.readString(stream);
            // Bit value 2 in the type means an item record follows.
            if ((types[slot] & 2) != 0) {
                item = ItemUtil2.readRecord(stream);
                itemCount = item.getCount();
            } else {
                item = null;
                itemCount = 0;
            }

            revisionIn++;
            savedRevision = revisionIn;
        } else {
            // A stale response is read field by field and discarded so the end marker check still
            // lines up.
            stream.readByte();
            stream.readLong();
            int flagsIn = stream.readUnsignedByte();
            PacketUtil.readString(stream);
            PacketUtil.readString(stream);
            stream.readInt();
            PacketUtil.readString(stream);
            if ((flagsIn & 2) != 0) {
                ItemUtil2.readEntry(stream);
            }
        }

        PacketUtil.checkEndMarker((DataInput) stream);
        request = null;
        return false;
    }

    public void createDeleteNode() {
        request = new PacketDelegate(62, this);
        TuusinManager.instance.add(request);
    }

    public void writeMeta(DataOutput output) throws IOException {
        PacketUtil.writeChunkId(output, 1046);
        output.writeInt(metaRevision);
        output.writeByte(kind);
        output.writeInt(rank);
        PacketUtil.writeString(output, title);
        PacketUtil.writeString(output, playerLabel);
        PacketUtil.writeString(output, note);
        output.writeLong(stamp);
        // The variant byte is sent only with a nonzero stamp, so the reader must follow the same
        // rule.
        if (stamp != 0L) {
            output.writeByte(variant);
        }

        PacketUtil.writeEndMarker(output);
    }

    public boolean readMeta(DataInputStream stream) throws IOException {
        PacketUtil.expectChunkId(stream, 1046);
        formatVersion = stream.readByte();
        int revisionIn = stream.readInt();
        if (revisionIn >= metaRevision) {
            revisionIn++;
            metaRevision = revisionIn;
        }

        PacketUtil.checkEndMarker((DataInput) stream);
        // After the response the metadata fields are cleared, ready for the next write.
        reset();
        request = null;
        return false;
    }

    public void writeValues(DataOutput output) throws IOException {
        PacketUtil.writeChunkId(output, 1059);
        output.writeByte(kind);
        output.writeByte(mode);
        // values must have been set by startBatch; its length goes out as a single byte ahead of
        // the longs.
        output.writeByte(values.length);

        for (int i = 0; i < values.length; i++) {
            output.writeLong(values[i]);
        }

        PacketUtil.writeEndMarker(output);
    }

    public boolean hasPendingSave() {
        return request != null;
    }

    public boolean readValues(DataInputStream stream) throws IOException {
        PacketUtil.expectChunkId(stream, 1059);
        formatVersion = PacketUtil.readUByte(stream);
        PacketUtil.checkEndMarker((DataInput) stream);
        request = null;
        return false;
    }
}
