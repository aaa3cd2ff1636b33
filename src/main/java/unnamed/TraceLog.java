/*
 * Keeps up to 64 tab-separated trace records and exchanges them as chunk 1011; each record has an
 * event type and an increasing sequence number. write sends every record of the shared log. read
 * takes the highest sequence the peer acknowledged and drops records up to it, leaving the rest
 * for the next write. The log methods format records and append them, and logEntry also advances a
 * frame counter that numbers entry records.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class TraceLog {
	public static TraceLog shared = new TraceLog();
	private int nextSequence = 1;
	final int capacity;
	int[] ids;
	int[] sequences;
	String[] messages;
	private int frame;
	int count;

	TraceLog() {
		this.capacity = 64;
		this.ids = new int[64];
		this.sequences = new int[64];
		this.messages = new String[64];
		this.nextSequence = 1;
		this.frame = 1;
		this.count = 0;
	}

	public void reset() {
		this.count = 0;
		this.nextSequence = 1;
		this.frame = 1;
	}

	/**
	 * Removes entries from..to-1 by shifting later entries down while keeping their order;
	 * removeRange(0, 2) on three entries leaves the third at index 0.
	 */
	void removeRange(int from, int to) {
		int shift = to - from;
		for (; from + shift < this.count; from++) {
			int src = from + shift;
			this.ids[from] = this.ids[src];
			this.sequences[from] = this.sequences[src];
			this.messages[from] = this.messages[src];
		}
		this.count -= shift;
	}

	public void logTagged(int code, int arg, String text) {
		String part1 = code + "\t";
		String part2 = part1 + PacketUtil.packedState + "\t";
		String part3 = part2 + arg + "\t";
		// Tabs in free text become spaces, so they cannot add fields to the record.
		append(15, part3 + text.replace('\t', ' '));
	}

	public void logEntry(int eventType, ItemStack item, int msgId, int skill, String rate, String factor) {
		logEntryWithFlag(eventType, item, msgId, skill, rate, factor, true);
	}

	/**
	 * Builds record type 14 with sixteen tab-ended fields. A null item writes 0 in each item
	 * field, and two fields are always 0.
	 */
	public void logEntryWithFlag(int eventType, ItemStack item, int msgId, int skill, String rate, String factor,
			boolean advance) {
		int defaultValue = 0;
		String part2 = this.frame + "\t";
		String part3 = part2 + PacketUtil.packedState + "\t";
		String part4 = part3 + eventType + "\t";
		String part5 = part4 + (item != null ? item.uid : 0L) + "\t";
		String part6 = part5 + (item != null ? item.def.id : 0) + "\t";
		String part7 = part6 + (item != null ? item.getCount() : 0) + "\t";
		part7 = part7 + msgId + "\t";
		part7 = part7 + "0" + "\t";
		part7 = part7 + "0" + "\t";
		part7 = part7 + skill + "\t";
		part7 = part7 + GameLoop.instance.getStateId() + "\t";
		part7 = part7 + (item != null ? item.extra : 0) + "\t";
		part7 = part7 + (item != null ? item.rank : 0) + "\t";
		part7 = part7 + (item != null ? item.bonus : defaultValue) + "\t";
		part7 = part7 + rate.replace('\t', ' ') + "\t";
		part7 = part7 + factor.replace('\t', ' ') + "\t";
		this.append(14, "" + part7);
		if (advance) {
			this.advanceFrame();
		}
	}

	public void append(int eventType, String text) {
		// When the log is full, the record is dropped, and neither the sequence nor the count
		// changes.
		if (this.count < this.capacity) {
			this.ids[this.count] = eventType;
			this.sequences[this.count] = this.nextSequence;
			this.messages[this.count] = text;
			this.nextSequence++;
			this.count++;
		}
	}

	public void write(DataOutput output) throws IOException {
		TraceLog log = shared;

		PacketUtil.writeChunkId(output, 1011);

		// The count fits in one byte because capacity is 64.
		output.writeByte(log.count);
		for (int i = 0; i < log.count; i++) {
			output.writeInt(log.sequences[i]);
			output.writeShort(log.ids[i]);
			PacketUtil.writeString(output, log.messages[i]);
			PacketUtil.writeEndMarker(output);
		}
		PacketUtil.writeEndMarker(output);
	}

	public void logText(String text) {
		append(4, text.replace('\t', ' '));
	}

	public void logFlag(boolean flag) {
		append(3, flag ? "1" : "0");
	}

	public boolean read(DataInputStream input) throws IOException {
		// Works on the shared log whichever instance is called, as write does.
		TraceLog log = TraceLog.shared;
		PacketUtil.expectChunkId(input, 1011);

		PacketUtil.readSignedByte(input);

		int markerCount = input.readInt();

		PacketUtil.checkEndMarker(input);

		// drop every entry up to the acknowledged sequence number
		int keep = 0;
		// Sequences grow with position, so keep marks a prefix: sequences 5, 6, 7 with an
		// acknowledgement of 6 give keep=2, leaving only 7.
		for (int i = 0; i < log.count; i++) {
			if (log.sequences[i] <= markerCount)
				keep = i + 1;
		}
		log.removeRange(0, keep);

		return true;
	}

	public void advanceFrame() {
		// The frame number cycles from 1 to 29999, then wraps back to 1.
		this.frame++;
		if (this.frame >= 30000)
			this.frame = 1;
	}

	public void logPair(int key, int value) {
		String prefix = key + "\t";

		append(11, prefix + value);
	}
}
