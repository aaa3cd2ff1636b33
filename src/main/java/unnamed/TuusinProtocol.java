/*
 * Each request is a header, the entries' own serialized data and a footer, posted through one
 * BinaryRequestThread; the reply is checked against the same framing and handed back to each entry
 * in send order. sendEntries snapshots the caller's list into entries so that receive can pair
 * replies with what was sent, and receive clears that snapshot when done. errorCount rises on
 * every failed build, fetch or parse and returns to 0 after a reply with status 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

// Builds the binary request packets for the server and parses the replies.
public class TuusinProtocol{
	public static void checkHeader(DataInputStream returned)
	{
		int err = readHeader(returned);
		if(err!=0)
			throw new RuntimeException("headErr:"+err);
	}
	public static void writeHeader(DataOutput to) {
		final int headCrs = 0x64, headTail = 1884291071;
		try {
			PacketUtil.writeChunkId(to, headCrs);
			to.writeInt(ServerProtocol.clientVersion);
			PacketUtil.writeChunkId(to, ServerProtocol.appKey);
			to.writeInt(headTail);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	/**
	 * Returns the unsigned status byte. The reply's version becomes clientVersion, capped at
	 * 14012304, so a version above the cap mismatches and throws, while any lower one is adopted.
	 */
	public static int readHeader(DataInputStream from) {
		final int headCrs = 0x64, headTail = 1884291071;
		try {
			PacketUtil.expectChunkId(from, headCrs);
			int ret = from.readUnsignedByte();
			int ver = from.readInt();
			int accepted = ver;
			if(accepted > 14012304)
				accepted = 14012304;
			ServerProtocol.clientVersion = accepted;
			if(ver!=ServerProtocol.clientVersion)
				throw new RuntimeException("inv_cone_ver:"+ver);
			int tail = from.readInt();
			if(tail != headTail)
				throw new RuntimeException("head_tail:"+tail);
			return ret;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	public static void writeFooter(DataOutput to) {
		final int footTag = 0x65;
		try {
			PacketUtil.writeChunkId(to, footTag);
			to.writeByte(0xFF);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	public static void checkFooter(DataInputStream from){
		final int footTag = 0x65;
		try {
			PacketUtil.expectChunkId(from, footTag);
			PacketUtil.checkEndMarker(from);
			// After the footer the reply must end: any further byte throws an EOFException that
			// carries the count that was still available.
			int availableAfterRead = from.available();
			int totalRead = from.read();

			if( totalRead >= 0 ){
				throw new EOFException(""+ availableAfterRead);
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Blocking variant: with no earlier outcome waiting, an empty list starts nothing, so receive
	 * finds no outcome and returns -1.
	 */
	public int send(String url, int slotId, Vector entries) throws IOException{
		sendEntries(url, slotId, entries, false);
		transport.awaitCompletion();

		return receive();
	}

	private boolean indexed;
	private final Vector entries = new Vector();
	private BinaryRequestThread transport = new BinaryRequestThread();
	int errorCount;
	public void reset(){
		transport.cancel();
	}
	public boolean sendEntries(String url, int slotId, Vector entries, boolean async) {
		try{
			if (entries.isEmpty()) {
				return false;
			}
			// A nonzero slotId selects the indexed format with a request block and an offset
			// table; 0 writes the entries back to back.
			indexed = slotId != 0 && entries.size() > 0;
			this.entries.removeAllElements();
			for (int idx = 0; idx < entries.size(); idx++) {
				this.entries.addElement(entries.elementAt(idx));
			}
			ChunkWriter buf = new ChunkWriter(2048);
			TuusinProtocol.writeHeader(buf);
			if (indexed) {
				int entryCount = this.entries.size();
				int tablePos = TuusinManager.writeRequest(buf, entryCount, slotId);
				for (int i = 0; i < entryCount; i++) {
                    // Each entry's start offset is written into its table slot before the entry
                    // itself, so entry 2's offset goes at tablePos + 4.
                    buf.writeShortAt(tablePos + i * 2, buf.size());
					((Persistable)this.entries.elementAt(i)).write(buf);
				}
			} else {
				for (int idx = 0; idx < this.entries.size(); idx++) {
					((Persistable)this.entries.elementAt(idx)).write(buf);
				}
			}
			TuusinProtocol.writeFooter(buf);
			transport.start(url, buf.getBuffer(), 0, buf.size(), async);
			return true;
		} catch (Exception e) {
			errorCount++;
			return false;
		}
	}
	public void await() {
		transport.awaitCompletion();
	}
	public boolean isReady() {
		return ScratchpadStore.isIdle() && transport.isDone();
	}
	public boolean hasResponse() {
		return transport.hasOutcome();
	}
	public void checkResult() throws IOException{
		int errNo = receive();
		if(errNo!=0)
			throw new RuntimeException("rcv_err:"+errNo);
	}
	public int receive() throws IOException{
		DataInputStream returned;
		try {
			// A stored transport failure, or no outcome at all, is counted and reported as -1
			// rather than thrown.
			returned = transport.getStream();
		} catch (Exception e) {
			errorCount++;
			return -1;
		}
		int result;
		try {
			int errNo = TuusinProtocol.readHeader(returned);
			// A nonzero status skips the body and footer and is returned as it is.
			if(errNo==0)
			{
				if(indexed)
				{
					PacketUtil.expectChunkId(returned, 3);
					byte resultId = returned.readByte();
					returned.readUTF();
					if (resultId == 0) {
						long timestamp = returned.readLong();
						SaveData2.instance.requestLimit = returned.readUnsignedShort();
						// A limit of 0 is stored as Integer.MAX_VALUE.
						if (SaveData2.instance.requestLimit == 0) {
							SaveData2.instance.requestLimit = Integer.MAX_VALUE;
						}
						SaveData2.instance.timestamp = timestamp;
					}
					PacketUtil.checkEndMarker(returned);
					if (resultId == 0) {
						for (int i = 0; i < entries.size(); i++) {
							Persistable entry = (Persistable)entries.elementAt(i);
							// An entry whose read returns false is dropped from TuusinManager's
							// list, so it is not sent again.
							if(!entry.read(returned)){
								TuusinManager.instance.remove(entry);
							}
						}
					} else {
						// Result 102 or 104 shows a message and notifies GameLoop; any other
						// nonzero result throws.
						if (resultId == 102) {
							GameLoop.showError(MessageLog.getMessage(18));
						} else if (resultId == 104) {
							GameLoop.showMessage(MessageLog.getMessage(285));
						} else {
							throw new IOException("res="+ resultId);
						}
						GameLoop.instance.onRequestRejected();
					}
				}
				else
				{
					for (int i = 0; i < entries.size(); i++)
					{
						Persistable entry = (Persistable)entries.elementAt(i);
						if(!entry.read(returned)){
							TuusinManager.instance.remove(entry);
						}
					}
				}
				TuusinProtocol.checkFooter(returned);
			}
			result = errNo;
			if(result == 0)
				errorCount = 0;
		} catch (Exception e) {
			errorCount++;
			throw e;
		}
		finally {
			// The snapshot is cleared and the stream closed whether parsing succeeded or not.
			entries.removeAllElements();
			AssetReader.close(returned);
		}
		return result;
	
	}

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
