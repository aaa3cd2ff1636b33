/*
 * Keeps two timed lists in the shared BattleSlots object: update subtracts the frame time from
 * each entry's timer each step and removes entries whose timer reaches 0. read parses a chunk-1008
 * reply and appends entries to both lists, starting long entries at 60000 and short entries at
 * 10000. write sends the bare request chunk. Each added entry takes the next serial from its
 * list's counter.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class PartyManager implements Persistable, GameStep {

	/** 파티 데이터 */
	BattleSlots data = BattleSlots.instance;

	/** 타이머를 줄이고 만료된 항목을 지운다. */
	@Override
	public void update(GameLoop state) {
		// After a removal the index is stepped back, so the entry shifted into slot i is checked
		// in the same pass.
		for (int i = 0; i < data.longEntryCount; i++) {
			// Timers count milliseconds; a timer of 60000 expires after frames totalling 60
			// seconds.
			data.longEntryTimers[i] -= GameLoop.frameMs;
			if (data.longEntryTimers[i] <= 0) {
				data.removeLongEntry(i);
				i--;
			}
		}
		for (int i = 0; i < data.shortEntryCount; i++) {
			data.shortEntryTimers[i] -= GameLoop.frameMs;
			if (data.shortEntryTimers[i] <= 0) {
				data.removeShortEntry(i);
				i--;
			}
		}
	}

	/** see {@link Persistable#write(DataOutput) Persistable#write(DataOutput)} */
	@Override
	public void write(DataOutput dos) {

		// ChunkID
		PacketUtil.writeChunkId(dos, 1008);

		// end mark
		PacketUtil.writeEndMarker(dos);

	}

	/** see {@link Persistable#read(DataInputStream) Persistable#read(DataInputStream)} */
	@Override
	public boolean read(DataInputStream dis) throws IOException {

		// ChunkID
		PacketUtil.expectChunkId(dis, 1008);

		// The signed status byte is read and not checked.
		PacketUtil.readSignedByte(dis);

		{
			// 항목 수
			int count = dis.readUnsignedByte();
			// Record layout: int level, int type id, string name, end marker.
			for (int i = 0; i < count; i++) {
				// レベル
				int level = dis.readInt();
				// 타입
				int typeId = dis.readInt();
				// 이름
				String name = PacketUtil.readString(dis);
				// endMark
				PacketUtil.checkEndMarker((DataInput) dis);

				// 빈 자리가 있을 때만 추가
				if (data.longEntryCount < data.longEntryCapacity) {
					// Records read when the list is full are discarded, but their bytes are still
					// consumed so the stream stays aligned.
					data.longEntrySerials[data.longEntryCount] = data.nextLongEntrySerial;
					data.longEntryLevels[data.longEntryCount] = level;
					data.longEntryTypeIds[data.longEntryCount] = typeId;
					data.longEntryNames[data.longEntryCount] = name;
					data.longEntryTimers[data.longEntryCount] = 60000;
					data.longEntryCount++;
					// The serial advances only for records that were actually stored.
					data.nextLongEntrySerial++;
				}
			}
		}

		{
			// 항목 수
			int count = dis.readUnsignedByte();
			// Record layout: int level, string name, one command byte, end marker.
			for (int i = 0; i < count; i++) {
				// LV
				int level = dis.readInt();
				// 이름
				String name = PacketUtil.readString(dis);
				byte command = (byte) dis.readByte();
				// endMark
				PacketUtil.checkEndMarker((DataInput) dis);

				// 빈 자리가 있을 때만 추가
				if (data.shortEntryCount < data.shortEntryCapacity) {
					data.shortEntrySerials[data.shortEntryCount] = data.nextShortEntrySerial;
					data.shortEntryNames[data.shortEntryCount] = name;
					data.shortEntryLevels[data.shortEntryCount] = level;
					data.shortEntryCommands[data.shortEntryCount] = command;
					// Short entries live 10000 ms, against 60000 for the first list.
					data.shortEntryTimers[data.shortEntryCount] = 10000;
					data.shortEntryCount++;
					data.nextShortEntrySerial++;
				}
			}
		}

		// endMark
		PacketUtil.checkEndMarker((DataInput) dis);

		// Both lists and the closing end marker have been read.
		return true;

	}

	@Override
	public void dispose() {
	}

	/** 이름(디버깅 이름)을 반환합니다. */
	@Override
	public String toString() {
		return "Party";
	}

}
