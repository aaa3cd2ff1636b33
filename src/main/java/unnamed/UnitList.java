/*
 * Holds an id/name list loaded from chunk 1040 and queues the requests that change it.
 * requestRefresh clears loaded, stores TuusinManager's sendCount in lastTick and queues a type-19
 * delegate; load fills the parallel arrays and sets loaded. requestOp keeps its request in
 * pendingRequest, and clearFinishedRequest is polled to release it once done. createRequest queues
 * at most one type-15 record at a time, returning null while one is queued.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * UnitList - 서버에서 받는 id/이름 목록 (청크 1040).
 */
public class UnitList {

    // --- 정적 필드 ---

    public static UnitList current;

    // --- 인스턴스 필드 ---

    public int[] ids;
    public String[] names;
    public int count;
    // 서버에서 목록을 받으면 true
    public boolean loaded;

    // 진행 중인 요청
    public CallRecord pendingRequest;
    /**
     * The sendCount value at the most recent requestRefresh.
     */
    public int lastTick;
    public int retryCount = 0;

    // --- 메서드 ---

    public CallRecord createRequest(int type, int id, String text, int option) {
        RecordEntry entry;
        // While a type-15 delegate is queued, no second one is added and null is returned;
        // requestOp then stores null in pendingRequest.
        if (PacketDelegate.isQueued(TuusinManager.instance, 15)) {
            entry = null;
        } else {
            entry = new RecordEntry(++SaveData2.instance.retryCount, type, id, text, 0, option);
            TuusinManager.instance.add(new PacketDelegate(15, entry));
        }
        return entry;
    }

    public void refresh() {
        requestRefresh();
    }

    public void save(DataOutput output) {
        PacketUtil.writeChunkId(output, 1040);
        // The request carries only the chunk id and the end marker.
        PacketUtil.writeEndMarker(output);
    }

    public boolean hasId(int id) {
        // Checks only the first count ids; any non-negative result from ArrayUtil.search counts as
        // found.
        if (ArrayUtil.search(ids, 0, count, id) >= 0) {
            return true;
        }
        return false;
    }

    public boolean load(DataInput input) throws IOException {
        PacketUtil.expectChunkId(input, 1040);
        PacketUtil.readSignedByte(input);
        // Unsigned byte, so 0 to 255 entries; both arrays are replaced on each load.
        count = input.readUnsignedByte();
        ids = new int[count];
        names = new String[count];
        for (int i = 0; i < count; ) {
            // Record layout: int id, string name, end marker.
            ids[i] = input.readInt();
            names[i] = PacketUtil.readString(input);
            PacketUtil.checkEndMarker(input);
            i++;
        }
        PacketUtil.checkEndMarker(input);
        loaded = true;
        return false;
    }

    public void requestRefresh() {
        loaded = false;
        lastTick = TuusinManager.instance.sendCount;
        // The list is marked not loaded until load handles the type-19 reply.
        TuusinManager.instance.add(new PacketDelegate(19, this));
    }

    public void requestOp(int id) {
        // Type 40; the result is polled later through clearFinishedRequest.
        pendingRequest = createRequest(40, id, "", 0);
    }

    public CallRecord requestOpAlt(int id) {
        return createRequest(41, id, "", 0);
    }

    /**
     * Returns true when the pending request has finished, and clears it.
     */
    public boolean clearFinishedRequest() {
        if (pendingRequest != null && pendingRequest.isDone()) {
            pendingRequest = null;
            // retryCount goes back to 0 whenever a finished request is cleared.
            retryCount = 0;
            return true;
        }
        return false;
    }

    public boolean hasMember(int id) {
        boolean bool = false;
        // Linear scan that stops at the first matching id.
        for (int i = 0; i < names.length; ) {
            if (ids[i] == id) {
                bool = true;
                break;
            }
            i++;
        }
        return bool;
    }
}
