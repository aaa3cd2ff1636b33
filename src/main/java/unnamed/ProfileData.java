/*
 * Holds one page of a server-side board list plus a last stamp and label, synced through two
 * request slots. createSaveNode queues delegate 63 into saveRequest and createLoadNode queues 64
 * into loadRequest on TuusinManager. Chunk 1049 sends the revision and page and returns that
 * page's entries, and chunk 1050 sends the last stamp and label. readSave clears saveRequest and
 * readSaveV2 clears loadRequest, which isSaving and isLoading report.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ProfileData {
    public long[] timestamps;
    public int pendingCount;
    public int[] levels;
    public long lastStamp;
    public String lastLabel;
    public int pendingSlot;
    PacketDelegate saveRequest;
    PacketDelegate loadRequest;
    public int kind = 0;
    public int revision = 0;
    public int formatVersion = 1;
    public int extraFlags = 1;
    public String[] names = null;
    public String[] titles = null;
    public String[] descriptions = null;
    public String[] tags = null;
    public int loadedRevision = 0;
    public int entryCount = 0;
    public int readFormat = 0;
    /** Board page shown (from 1), the number of pages, and the event type a post belongs to. */
    public int page = 1;
    public int pageCount = 1;
    public int type;

    private void clearPending() {
        lastStamp = 0L;
        lastLabel = null;
    }

    public void createSaveNode() {
        saveRequest = new PacketDelegate(63, this);
        TuusinManager.instance.add(saveRequest);
    }

    public void writeSave(DataOutput output) throws IOException {
        PacketUtil.writeChunkId(output, 1049);
        output.writeInt(revision);
        output.writeByte(page);
        PacketUtil.writeEndMarker(output);
    }

    public boolean readSave(DataInputStream stream) throws IOException {
        PacketUtil.expectChunkId(stream, 1049);
        readFormat = PacketUtil.readUByte(stream);
        int revisionIn = stream.readInt();
        int countIn = stream.readUnsignedByte();
        long[] stamps = new long[countIn];
        String[] namesIn = new String[countIn];
        String[] titlesIn = new String[countIn];
        String[] descIn = new String[countIn];
        int[] levelsIn = new int[countIn];
        String[] tagsIn = new String[countIn];

        // Every entry is read before the revision check so the stream stays aligned even when the
        // page is discarded.
        for (int idx = 0; idx < countIn; idx++) {
            stamps[idx] = stream.readLong();
            namesIn[idx] = PacketUtil.readString(stream);
            tagsIn[idx] = PacketUtil.readString(stream);
            levelsIn[idx] = stream.readInt();
            titlesIn[idx] = PacketUtil.readString(stream);
            descIn[idx] = PacketUtil.readString(stream);
            PacketUtil.checkEndMarker((DataInput) stream);
        }

        // The trailing byte becomes pageCount, applied only together with the entries.
        int flagsIn = stream.readByte();
        // Accepted when not older than the local revision, which becomes the received one plus
        // one: 5 against a local 5 gives 6.
        if (revisionIn >= revision) {
            revisionIn++;
            revision = revisionIn;
            entryCount = countIn;
            timestamps = stamps;
            names = namesIn;
            tags = tagsIn;
            levels = levelsIn;
            descriptions = descIn;
            titles = titlesIn;
            pageCount = flagsIn;
        }

        PacketUtil.checkEndMarker((DataInput) stream);
        saveRequest = null;
        return false;
    }

    public void writeSaveV2(DataOutput output) throws IOException {
        PacketUtil.writeChunkId(output, 1050);
        output.writeInt(revision);
        output.writeByte(kind);
        // Sends lastStamp and lastLabel as they stand; clearPending resets them to 0 and null
        // after the response.
        output.writeLong(lastStamp);
        PacketUtil.writeString(output, lastLabel);
        PacketUtil.writeEndMarker(output);
    }

    public boolean isSaving() {
        return saveRequest != null;
    }

    public boolean readSaveV2(DataInputStream stream) throws IOException {
        PacketUtil.expectChunkId(stream, 1050);
        readFormat = stream.readByte();
        int rev = stream.readInt();
        // Tracked in loadedRevision, separate from the list's revision.
        if (rev >= loadedRevision) {
            rev++;
            loadedRevision = rev;
        }

        PacketUtil.checkEndMarker((DataInput) stream);
        // The stamp and label sent are cleared once the response arrives.
        clearPending();
        loadRequest = null;
        return false;
    }

    public void createLoadNode() {
        loadRequest = new PacketDelegate(64, this);
        TuusinManager.instance.add(loadRequest);
    }

    public boolean isLoading() {
        return loadRequest != null;
    }
}
