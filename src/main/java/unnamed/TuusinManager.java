/*
 * Keeps the list of Persistable requests that is sent to the server on a timer through a
 * TuusinProtocol, and is reachable through the static instance from construction until dispose.
 * update, run as a GameStep, first collects any finished reply. When the transport is idle and
 * ServerProtocol.timeoutMs has passed since lastSendTime, it copies changed bank slots into
 * SaveData and starts an asynchronous send of the list. Every change to the list calls resetTimer,
 * and send offers a blocking round trip instead.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class TuusinManager implements GameStep{

	public static TuusinManager instance;

	public int lastStatus;

	public long lastSendTime;
    public Vector requests;
    private TuusinProtocol protocol = new TuusinProtocol();
    public int sessionId;
    public Vector records;
    public boolean flushEnabled = true;

    public int sendCount;

    public TuusinManager(int sessionId){
		requests = new Vector();
		records = new Vector();
		instance = this;
		this.sessionId = sessionId;
	}
	/**
	 * The interval is 60, or 120 when GameLoop asks for the long one, and is multiplied by 30 for
	 * language "cn", giving 1800 or 3600.
	 */
	public static int writeRequest(DataOutput out, int numEntries,
			int sessionId) throws IOException {
		boolean longInterval = GameLoop.instance.useLongInterval();
		int interval = longInterval?120:60;
		if(LanguageSelector.getLanguage().equals("cn"))
			interval *= 30;
		return writeRequestBody(out, numEntries,
				sessionId, interval);
	}
	
	/**
	 * to must be a ChunkWriter, since its size gives the returned table position. After chunk id 3
	 * come the session int, the interval short, the entry count byte, numEntries two-byte zero
	 * slots that the caller fills with entry offsets, then the int 450, 450 zero bytes and the end
	 * marker. writeByte keeps only the low 8 bits of numEntries.
	 */
	public static int writeRequestBody(DataOutput to, int numEntries,
			int sessionId, int intervalSeconds) throws IOException {
		final int tuusinRequestId = 3;
		ChunkWriter chunk = (ChunkWriter) to;
		PacketUtil.writeChunkId(to, tuusinRequestId);
		to.writeInt(sessionId);
		to.writeShort(intervalSeconds);
		to.writeByte(numEntries);
		int tablePos = chunk.size();
		to.write(new byte[numEntries * 2]);
		int limit = 450;
		to.writeInt(limit);
		to.write(new byte[limit]);
		PacketUtil.writeEndMarker(to);
		return tablePos;
	}
	private void resetTimer(){
		// Zeroing lastSendTime lets the next ready update send at once, and protocol.reset cancels
		// the reply in flight.
		this.lastSendTime = 0;
		protocol.reset();
	}

	/**
	 * Returns the first record that matches both typeId and variant, or null.
	 */
	public CourseData findRecord(int typeId, byte variant) {
		CourseData ret = null;
		for (int i = 0; i < records.size(); i++) {
			ret = (CourseData)records.elementAt(i);
			if (ret.typeId == typeId && ret.variant == variant)
				break;
			ret = null;
		}
		return ret;
	}
	public void clearTimestamp(){
		lastSendTime = 0;
	}

    public void insert(Persistable item, int index) {
		resetTimer();
		requests.insertElementAt(item, index);
	}
        
	@Override
	public void update(GameLoop loop) {
		// A finished reply is consumed before any new send, and a status of 0 counts as a
		// successful send.
		if (protocol.hasResponse()) {
			try {
				lastStatus = protocol.receive();
				if ((lastStatus) == 0) {
					sendCount++;
				}
				if (flushEnabled)
					GameLoop.runGc();
			} catch (Exception e) {
                // A reply that fails to parse resets the server session and skips this update's
                // send and error-count check.
                GameLoop.requestGc();
                GameLoop.reportError(MessageLog.getMessage(21), e);
                ServerProtocol.resetSession();
				return;
			}
		}
		if (protocol.isReady()) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastSendTime >= ServerProtocol.timeoutMs) {
				lastSendTime = currentTime;
				ItemSlots inv = PlayerData.instance.bankA;
				// A version that differs from lastSlot marks a change, and syncing the two means
				// the slots are copied once per change. Each watched slot that differs from its
				// SaveData copy is recorded under its SaveData index, then all copies are
				// refreshed; bankA slots 0, 1, 3, 5, 6, 7, 8 and 4 map to SaveData 0 to 7.
				if (inv.version != inv.lastSlot) {
					inv.version = inv.lastSlot;
					if (inv.getSlot(0) != SaveData.INSTANCE.slots[0])
						CommandBuffer.instance.recordSlotRef(inv, 0, inv
								.getSlot(0));
					if (inv.getSlot(1) != SaveData.INSTANCE.slots[1])
						CommandBuffer.instance.recordSlotRef(inv, 1, inv
								.getSlot(1));
					if (inv.getSlot(3) != SaveData.INSTANCE.slots[2])
						CommandBuffer.instance.recordSlotRef(inv, 2, inv
								.getSlot(3));
					if (inv.getSlot(5) != SaveData.INSTANCE.slots[3])
						CommandBuffer.instance.recordSlotRef(inv, 3, inv
								.getSlot(5));
					if (inv.getSlot(6) != SaveData.INSTANCE.slots[4])
						CommandBuffer.instance.recordSlotRef(inv, 4, inv
								.getSlot(6));
					if (inv.getSlot(7) != SaveData.INSTANCE.slots[5])
						CommandBuffer.instance.recordSlotRef(inv, 5, inv
								.getSlot(7));
					if (inv.getSlot(8) != SaveData.INSTANCE.slots[6])
						CommandBuffer.instance.recordSlotRef(inv, 6, inv
								.getSlot(8));
					if (inv.getSlot(4) != SaveData.INSTANCE.slots[7])
						CommandBuffer.instance.recordSlotRef(inv, 7, inv
								.getSlot(4));
					SaveData.INSTANCE.slots[0] = PlayerData.instance.bankA
							.getSlot(0);
					SaveData.INSTANCE.slots[1] = PlayerData.instance.bankA
							.getSlot(1);
					SaveData.INSTANCE.slots[2] = PlayerData.instance.bankA
							.getSlot(3);
					SaveData.INSTANCE.slots[3] = PlayerData.instance.bankA
							.getSlot(5);
					SaveData.INSTANCE.slots[4] = PlayerData.instance.bankA
							.getSlot(6);
					SaveData.INSTANCE.slots[5] = PlayerData.instance.bankA
							.getSlot(7);
					SaveData.INSTANCE.slots[6] = PlayerData.instance.bankA
							.getSlot(8);
					SaveData.INSTANCE.slots[7] = PlayerData.instance.bankA
							.getSlot(4);
				}
				inv = PlayerData.instance.bankB;
				// bankB slots 0, 1, 3, 5, 6 and 4 map to SaveData 8 to 13.
				if (inv.version != inv.lastSlot) {
					inv.version = inv.lastSlot;
					if (inv.getSlot(0) != SaveData.INSTANCE.slots[8])
						CommandBuffer.instance.recordSlotRef(inv, 8, inv
								.getSlot(0));
					if (inv.getSlot(1) != SaveData.INSTANCE.slots[9])
						CommandBuffer.instance.recordSlotRef(inv, 9, inv
								.getSlot(1));
					if (inv.getSlot(3) != SaveData.INSTANCE.slots[10])
						CommandBuffer.instance.recordSlotRef(inv, 10, inv
								.getSlot(3));
					if (inv.getSlot(5) != SaveData.INSTANCE.slots[11])
						CommandBuffer.instance.recordSlotRef(inv, 11, inv
								.getSlot(5));
					if (inv.getSlot(6) != SaveData.INSTANCE.slots[12])
						CommandBuffer.instance.recordSlotRef(inv, 12, inv
								.getSlot(6));
					if (inv.getSlot(4) != SaveData.INSTANCE.slots[13])
						CommandBuffer.instance.recordSlotRef(inv, 13, inv
								.getSlot(4));
					SaveData.INSTANCE.slots[8] = PlayerData.instance.bankB
							.getSlot(0);
					SaveData.INSTANCE.slots[9] = PlayerData.instance.bankB
							.getSlot(1);
					SaveData.INSTANCE.slots[10] = PlayerData.instance.bankB
							.getSlot(3);
					SaveData.INSTANCE.slots[11] = PlayerData.instance.bankB
							.getSlot(5);
					SaveData.INSTANCE.slots[12] = PlayerData.instance.bankB
							.getSlot(6);
					SaveData.INSTANCE.slots[13] = PlayerData.instance.bankB
							.getSlot(4);
				}
				// The true flag reaches the transport as noIndicator, which adds the X-NOINDICATOR
				// header on device type 3.
				this.protocol.sendEntries(ServerProtocol.currentUrl, sessionId, requests, true);
			}
		}
		// errorCount returns to 0 on any reply with status 0, so this fires after more than 10
		// failures with no success between them.
		if(protocol.errorCount>10)
      {
        GameLoop.requestGc();
        GameLoop.showError(MessageLog.getMessage(17));
        ServerProtocol.resetSession();
      }

	}

	public boolean contains(Persistable item) {
		return this.requests.contains(item) ? true : false;
	}

	public void reset() {
		resetTimer();
	}

	public void add(Persistable item) {
		resetTimer();
		requests.addElement(item);
	}

	/**
	 * Sends the emotion the player plays to the current chat channel as its name, shown in style,
	 * the way ChatSender sends typed lines.
	 */
	public void sendValue(int emotionId, int style) {
		ChatSender.instance.send(SaveData2.instance.stage, GameConfig.getEmotionName(emotionId), style);
	}

	@Override
	public void dispose() {
		this.flush();
		instance = null;
	}

	/**
	 * Holds item back from the periodic send (a script holds SaveData while it runs).
	 */
	public void hold(Persistable item) {
		remove(item);
	}

	/**
	 * Lets a held item go back into the periodic send; an item already there is not added twice.
	 */
	public void release(Persistable item) {
		if (!contains(item))
			add(item);
	}

	/**
	 * Only an actual removal resets the timer; an item that is absent returns false and leaves the
	 * timer alone.
	 */
	public boolean remove(Persistable item) {
		if (!requests.contains(item))
			return false;
		resetTimer();
		requests.removeElement(item);
		return true;
	}

	@Override
	public String toString() {
		return "TeikiTuusin";
	}

	/**
	 * Cancels any reply in flight, then blocks until the transport thread ends.
	 */
	public void flush() {
		resetTimer();
		protocol.await();
	}


	public void clear() {
		resetTimer();
		requests.removeAllElements();
	}
	/**
	 * Flushes first so that the transport is free, then does a synchronous round trip and returns
	 * the header status, or -1.
	 */
	public int send() throws IOException {
		
		flush();

		int send_rslt = protocol.send(ServerProtocol.currentUrl, sessionId, requests);

		return send_rslt;
	}
}
