/*
 * Queues list and shop requests and parses their chunk-1032 and chunk-1033 replies. requestSync
 * queues a type-18 delegate, answered through readResponse. requestByName queues a type-17
 * delegate with the text, answered through loadAndApply. The other requests go through
 * buildRequest, which always queues a type-15 RecordEntry, with no check for one already queued.
 * Each reply starts with an unsigned status byte; 0 means the payload follows, and the status is
 * stored in the CallRecord after the closing end marker.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * ShopData - 청크 1032/1033으로 주고받는 목록 데이터.
 */
public class ShopData {

    // --- 인스턴스 필드 ---

    public int code;
    public byte[] entryFlags;
    public short[] entryLevels;
    public byte[] entryKinds;
    public String name;
    public String[] entryNames;
    public String[] entryTexts;
    public int entryCount;
    public int[] entryIds;
    /**
     * Stays 1 unless a reply for client version 13031427 or later carries a revision.
     */
    public int revision = 1;

    // --- 메서드 ---

    public CallRecord requestSync() {
	CallRecord request = new CallRecord();
	TuusinManager.instance.add(new PacketDelegate(request, 18, this, null));
	return request;
    }

    public CallRecord requestSelect(int id) {
	// Type 10 with no amount.
	return buildRequest(10, id, 0);
    }

    public CallRecord requestAmount(int id, int amount) {
	return buildRequest(12, id, amount);
    }

    public CallRecord buildRequest(int type, int id, int amount) {
	// The shared counter is pre-incremented so each record takes the next number; the amount goes
	// into the fifth constructor slot and the last slot is 0.
	RecordEntry record = new RecordEntry(++SaveData2.instance.retryCount, type, id, "", amount, 0);
	TuusinManager.instance.add(new PacketDelegate(15, record));
	return record;
    }

    public CallRecord requestFlag(int id, boolean enabled) {
	// The flag is sent as amount 1 for enabled and 0 for disabled.
	return buildRequest(14, id, enabled ? 1 : 0);
    }

    public CallRecord requestByName(String text) {
	CallRecord request = new CallRecord();
	TuusinManager.instance.add(new PacketDelegate(request, 17, this, text));
	return request;
    }

    public void save(DataOutput output) {
	PacketUtil.writeChunkId(output, 1032);
	PacketUtil.writeEndMarker(output);
    }

    public void saveWithName(DataOutput output, String text) throws IOException {
	PacketUtil.writeChunkId(output, 1033);
	// The name follows the chunk id as a length-prefixed string.
	PacketUtil.writeString(output, text);
	PacketUtil.writeEndMarker(output);
    }

    public boolean loadAndApply(CallRecord request, DataInputStream stream) throws IOException {
	PacketUtil.expectChunkId(stream, 1033);
	int status = PacketUtil.readUByte(stream);
	if (status == 0) {
	    // On success the new shop id is stored and shopIndex is reset to -1.
	    PlayerStatus.instance.shopId = stream.readInt();
	    PlayerStatus.instance.shopIndex = -1;
	}
	PacketUtil.checkEndMarker(stream);
	// Set only after the end marker, so a malformed reply throws before the request gets a result.
	request.setResult(status);
	return false;
    }

    public CallRecord requestDelete(int id) {
	// Type 11 sends the current shopId in the amount slot.
	return buildRequest(11, id, PlayerStatus.instance.shopId);
    }

    public boolean readResponse(CallRecord request, DataInputStream stream) throws IOException {
	PacketUtil.expectChunkId(stream, 1032);
	int status = PacketUtil.readUByte(stream);
	if (status == 0) {
	    this.name = PacketUtil.readString(stream);
	    this.code = stream.readInt();
	    int count = stream.readUnsignedByte();
	    // The revision int is present only for client version 13031427 or later; older versions
	    // keep the previous value.
	    if (ServerProtocol.clientVersion >= 13031427) {
		this.revision = stream.readInt();
	    }
	    this.entryCount = count;
	    this.entryIds = new int[count];
	    this.entryLevels = new short[count];
	    this.entryKinds = new byte[count];
	    this.entryFlags = new byte[count];
	    this.entryNames = new String[count];
	    this.entryTexts = new String[count];
	    for (int i = 0; i < count; ) {
		// Record layout: int id, string name, short level, byte kind, one ignored unsigned byte,
		// string text, one ignored unsigned short, byte flag, end marker.
		this.entryIds[i] = stream.readInt();
		this.entryNames[i] = PacketUtil.readString(stream);
		this.entryLevels[i] = stream.readShort();
		this.entryKinds[i] = stream.readByte();
		stream.readUnsignedByte();
		this.entryTexts[i] = PacketUtil.readString(stream);
		stream.readUnsignedShort();
		this.entryFlags[i] = stream.readByte();
		PacketUtil.checkEndMarker(stream);
		i++;
	    }
	}
	PacketUtil.checkEndMarker(stream);
	request.setResult(status);
	return false;
    }

    public CallRecord requestDrop(int id) {
	// Type 15 with no amount.
	return buildRequest(15, id, 0);
    }
}
