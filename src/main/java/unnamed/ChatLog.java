/*
 * Keeps two kinds of data: a server list loaded from chunk 1017 into parallel arrays sized by
 * count, and two local lists of at most ten chat entries and ten labels. Outgoing requests go
 * through createRequest, which queues a type-15 PacketDelegate carrying a new RecordEntry, or
 * returns null when one is already queued. requestRefresh clears loaded and queues a type-14
 * delegate for this object. load parses the reply and sets loaded again. The shared instance is
 * created by ensureInstance.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * ChatLog - 서버 목록(청크 1017)과 채팅/라벨 항목을 보관한다.
 */
public class ChatLog {

    // --- 정적 필드 ---

    public static ChatLog instance;

    // --- 인스턴스 필드 ---

    public int count;
    public Vector queue;
    /**
     * Parallel arrays: index i of names, texts, values, typeIds, flags and levels describes the
     * same record, for i from 0 to count-1; load replaces all six arrays on each call.
     */
    public String[] names;
    public String[] texts;
    public int[] values;
    public int[] typeIds;
    public int[] flags;
    public int[] levels;
    public boolean dirty;
    /**
     * Set back to 0 each time addLabel stores a label.
     */
    public int pendingCount;
    public boolean loaded;
    public int[] chatIds;
    public String[] chatTexts;
    public int labelCount;
    public int chatCount;
    public int[] labelIds;
    public String[] labelNames;

    // --- 생성자 ---

    private ChatLog() {
	this.dirty = false;
	this.queue = new Vector();
	this.loaded = false;
	this.chatCount = 0;
	// The chat and label lists have a fixed capacity of 10. addChatEntry and addLabel ignore adds
	// beyond it.
	this.chatIds = new int[10];
	this.chatTexts = new String[10];
	this.labelCount = 0;
	this.labelIds = new int[10];
	this.labelNames = new String[10];
    }

    // --- 메서드 ---

    public static void ensureInstance() {
	// Creates the shared instance only on the first call; later calls keep the existing one and
	// its lists.
	if (instance == null) {
	    instance = new ChatLog();
	}
    }

    public CallRecord createRequest(int typeId, int value, String text, int extra) {
	RecordEntry entry;
	// Only one type-15 delegate may wait in the queue at a time; a second call returns null
	// instead of queueing, and trySend reports that null as false.
	if (PacketDelegate.isQueued(TuusinManager.instance, 15)) {
	    entry = null;
	} else {
	    // The shared counter is pre-incremented, so each queued record takes the next number, e.g.
	    // counter 41 gives this record 42.
	    entry = new RecordEntry(++SaveData2.instance.retryCount, typeId, value, text, 0, extra);
	    TuusinManager.instance.add(new PacketDelegate(15, entry));
	}
	return entry;
    }

    public CallRecord requestLabel(int id, String text, int option) {
	return createRequest(1, id, text, option);
    }

    public CallRecord requestToggle(int id, String text, boolean enabled) {
	// The flag is inverted into the extra slot: enabled sends 0, disabled sends 1.
	return createRequest(1, id, text, enabled ? 0 : 1);
    }

    public void removeLabel(int index) {
	// Both arrays are shifted with the same index so ids and names stay paired, and they are
	// passed labelCount before it is decremented.
	ArrayUtil.removeAt(this.labelIds, 0, this.labelCount, index);
	ArrayUtil.removeAt(this.labelNames, 0, this.labelCount, index);
	this.labelCount--;
    }

    public void addChatEntry(int id, String text) {
	if (this.chatCount >= this.chatIds.length) {
	    return;
	}
	int i = this.chatCount;
	this.chatIds[i] = id;
	this.chatTexts[i] = text;
	this.chatCount++;
    }

    public void save(DataOutput output) {
	// The request carries no payload, only the chunk id and the end marker.
	PacketUtil.writeChunkId(output, 1017);
	PacketUtil.writeEndMarker(output);
    }

    public void addLabel(String name, int id) {
	if (this.labelCount >= this.labelIds.length) {
	    return;
	}
	this.pendingCount = 0;
	int i = this.labelCount;
	this.labelNames[i] = name;
	this.labelIds[i] = id;
	this.labelCount++;
    }

    public boolean load(DataInput input) throws IOException {
	PacketUtil.expectChunkId(input, 1017);
	PacketUtil.readSignedByte(input);
	// One unsigned byte, so a reply holds 0 to 255 records; with 0 the arrays are empty and the
	// loop is skipped.
	this.count = input.readUnsignedByte();
	this.typeIds = new int[this.count];
	this.flags = new int[this.count];
	this.levels = new int[this.count];
	this.names = new String[this.count];
	this.texts = new String[this.count];
	this.values = new int[this.count];
	for (int i = 0; i < this.count; ) {
	    // Record layout: int type id, string name, unsigned short level, unsigned byte flag, one
	    // ignored byte, string text, one ignored short, signed byte value, then a per-record end
	    // marker.
	    this.typeIds[i] = input.readInt();
	    this.names[i] = PacketUtil.readString(input);
	    this.levels[i] = input.readUnsignedShort();
	    this.flags[i] = input.readUnsignedByte();
	    input.readByte();
	    this.texts[i] = PacketUtil.readString(input);
	    input.readShort();
	    this.values[i] = input.readByte();
	    PacketUtil.checkEndMarker(input);
	    i++;
	}
	// A final end marker follows the last record; any mismatch is thrown from checkEndMarker
	// before loaded is set.
	PacketUtil.checkEndMarker(input);
	this.loaded = true;
	return false;
    }

    public void requestRefresh() {
	// loaded stays false until load has parsed the reply to this type-14 request.
	this.loaded = false;
	TuusinManager.instance.add(new PacketDelegate(14, this));
    }

    public void removeChatEntry(int index) {
	ArrayUtil.removeAt(this.chatIds, 0, this.chatCount, index);
	ArrayUtil.removeAt(this.chatTexts, 0, this.chatCount, index);
	this.chatCount--;
    }

    public boolean trySend(int id, String text) {
	if (createRequest(0, id, text, 0) != null) {
	    return true;
	}
	return false;
    }

    public void removeChatByValue(int id) {
	// The index is looked up among the first chatCount ids, then passed to removeChatEntry, which
	// shifts both chat arrays.
	int i = ArrayUtil.indexOf(this.chatIds, 0, this.chatCount, id);
	removeChatEntry(i);
    }

    public CallRecord requestRemove(int id) {
	// Type 2 with an empty text and an extra of 0.
	return createRequest(2, id, "", 0);
    }
}
