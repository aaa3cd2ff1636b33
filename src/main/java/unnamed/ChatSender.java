package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * Sends chat lines typed by the player. Lines wait in a queue and go out with the next exchange
 * of TuusinManager (chunk 1059: a count byte, then per line the target byte, the text and the
 * channel byte); the server's answer drops the lines it received.
 */
public class ChatSender implements Persistable {
	public static final ChatSender instance = new ChatSender();
	final Vector lines = new Vector();
	int sent;

	/**
	 * Queues text for the channel (ChatManager.channelFlags), to the player picked as target or,
	 * with target 0, to everyone on it.
	 */
	public void send(int target, String text, int channel) {
		this.lines.addElement(new Object[] { new Integer(target), text, new Integer(channel) });
		if (!TuusinManager.instance.contains(this)) {
			TuusinManager.instance.add(this);
		}
	}

	public void write(DataOutput out) throws IOException {
		PacketUtil.writeChunkId(out, 1059);
		this.sent = Math.min(this.lines.size(), 255);
		out.writeByte(this.sent);
		for (int i = 0; i < this.sent; i++) {
			Object[] line = (Object[]) this.lines.elementAt(i);
			out.writeByte(((Integer) line[0]).intValue());
			PacketUtil.writeString(out, (String) line[1]);
			out.writeByte(((Integer) line[2]).intValue());
		}
		PacketUtil.writeEndMarker(out);
	}

	/**
	 * The answer carries the lines said on the channels since the last exchange (channel byte,
	 * speaker id, speaker name, text), which go to the chat log under the speaker's name. Stays
	 * queued while lines are left.
	 */
	public boolean read(DataInputStream in) throws IOException {
		PacketUtil.expectChunkId(in, 1059);
		int result = PacketUtil.readSignedByte(in);
		if (result != 0) {
			GameLoop.logError("chat err_code .." + result);
		} else {
			for (int n = in.readUnsignedByte(); n > 0; n--) {
				int channel = in.readByte();
				int speaker = in.readInt();
				String name = PacketUtil.readString(in);
				GameLoop.instance.logEntry(PacketUtil.readString(in), channel, name, speaker);
			}
		}
		PacketUtil.checkEndMarker(in);
		for (; this.sent > 0; this.sent--) {
			this.lines.removeElementAt(0);
		}
		return !this.lines.isEmpty();
	}
}
