package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * Sends chat lines typed by the player. Lines wait in a queue and go out with the next exchange
 * of TuusinManager (chunk 1059: a count byte, then per line the channel byte, the text and the
 * style byte); the server's answer drops the lines it received.
 */
public class ChatSender implements Persistable {
	public static final ChatSender instance = new ChatSender();
	final Vector lines = new Vector();
	int sent;

	/**
	 * Queues text for the channel; style is how the line is shown (the stamp or text size).
	 */
	public void send(int channel, String text, int style) {
		this.lines.addElement(new Object[] { new Integer(channel), text, new Integer(style) });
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
	 * Stays queued while lines are left.
	 */
	public boolean read(DataInputStream in) throws IOException {
		PacketUtil.expectChunkId(in, 1059);
		int result = PacketUtil.readSignedByte(in);
		PacketUtil.checkEndMarker(in);
		if (result != 0) {
			GameLoop.logError("chat err_code .." + result);
		}
		for (; this.sent > 0; this.sent--) {
			this.lines.removeElementAt(0);
		}
		return !this.lines.isEmpty();
	}
}
