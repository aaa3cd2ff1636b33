package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks the server for the event of the arena (ArenaData): its list entry, a tab of it, or its
 * detail. Each request queues this object with TuusinManager; the reply fills ArenaData, the
 * list and detail replies through readFrom, the tab reply through readSub.
 */
public class RequestSender implements Persistable {
    public static RequestSender instance = new RequestSender();

    /** Chunk of the request being sent: 1074 list, 1075 tab, 1076 detail. */
    private int chunkId;
    private int first;
    private int second;

    public void requestList(int id, int page) {
        send(1074, id, page);
    }

    public void requestTab(int tab, int id) {
        send(1075, tab, id);
    }

    public void requestDetail(int id, int index) {
        send(1076, id, index);
    }

    private void send(int chunkId, int first, int second) {
        this.chunkId = chunkId;
        this.first = first;
        this.second = second;
        TuusinManager.instance.add(this);
    }

    public void write(DataOutput out) throws IOException {
        PacketUtil.writeChunkId(out, chunkId);
        out.writeInt(first);
        out.writeInt(second);
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Layout: the chunk, a result byte, then the arena record (ArenaData.readFrom, which ends with
     * its own end marker), or for a tab the sub block and an end marker. Returns false, so the
     * request is dropped once answered.
     */
    public boolean read(DataInputStream in) throws IOException {
        PacketUtil.expectChunkId(in, chunkId);
        PacketUtil.readSignedByte(in);
        ArenaData.createInstance();
        if (chunkId == 1075) {
            ArenaData.getInstance().readSub(in);
            PacketUtil.checkEndMarker(in);
        } else {
            ArenaData.getInstance().readFrom(in);
        }
        return false;
    }
}
