/*
 * Runs a three-stage save exchange through packet delegates registered with TuusinManager. Chunk
 * 1012 sends the level with the item container's hash and reads back the entry table. Chunk 1013
 * sends entry ids and values and may read back player data, the bag and a new table. Chunk 1014
 * sends an item's uid and ranges, then reads back the bag and status. begin or setLevel registers
 * the first delegate and startSession or setPositions the second, and each read removes its
 * delegate.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class SaveState extends ParamTable {
	int level;
	public int[] itemIds;
	boolean timed;
	public int version;
	Persistable stream;
	public int phase;
	public boolean loaded;
	int[] entryValues;
	ItemStack state;
	int[] entryIds;
	public int mode;
	long clock;
	long savedTime;
	long sessionTime;
	String tag = MessageLog.getMessage(217);

	public SaveState() {
		super();
	}

	private void readEntries(DataInput input) throws IOException {
		// Layout: count, index and entry total as unsigned shorts, then per entry a timestamp, an
		// item definition, a signed byte code and an unsigned short id. Item ids and names are
		// copied from each definition.
		this.count = input.readUnsignedShort();
		this.index = input.readUnsignedShort();
		int total = input.readUnsignedShort();
		this.itemIds = new int[total];
		this.frames = new ItemDef[total];
		this.timestamps = new long[total];
		this.names = new String[total];
		this.ids = new int[total];
		this.codes = new short[total];
		for (int i = 0; i < total; i++) {
			this.timestamps[i] = input.readLong();
			this.frames[i] = ItemDef.readItem(input);
			this.codes[i] = (short) input.readByte();
			this.ids[i] = input.readUnsignedShort();
			this.itemIds[i] = this.frames[i].id;
			this.names[i] = this.frames[i].name;
		}
		this.capacity = total;
		this.dirtyFlag = true;
	}

	public void begin() {
		setLevel(0);
	}

	@Override
	public void setLevel(int level) {
		this.dirtyFlag = false;
		this.level = level;
		this.primaryData = new PacketDelegate(6, this);
		TuusinManager.instance.add(this.primaryData);
	}

	public void startSession(long sessionTime) {
		this.sessionTime = sessionTime;
		// The level sent at the save point becomes the index read with the header. The container
		// checksum is remembered so that readSavePoint can detect a change.
		this.level = this.index;
		this.clock = PlayerData.instance.container.checksum();
		// remove reports whether SaveData was registered, and timed keeps that answer so
		// readSavePoint can put it back.
		this.timed = TuusinManager.instance.remove(SaveData.INSTANCE);
		this.secondaryData = new PacketDelegate(8, this);
		TuusinManager.instance.add(this.secondaryData);
	}

	public void writeHeader(DataOutput output) throws IOException {
		PacketUtil.writeChunkId(output, 1012);
		output.writeShort(this.level);
		output.write(PlayerData.instance.container.computeHash());
		PacketUtil.writeEndMarker(output);
	}

	@Override
	public void setPositions(int[] entryIds, int[] entryValues) {
		this.entryIds = entryIds;
		this.entryValues = entryValues;
		this.level = this.index;
		this.clock = PlayerData.instance.container.checksum();
		this.timed = TuusinManager.instance.remove(SaveData.INSTANCE);
		this.secondaryData = new PacketDelegate(8, this);
		TuusinManager.instance.add(this.secondaryData);
	}

	public boolean readHeader(DataInputStream input) throws IOException {
		PacketUtil.expectChunkId(input, 1012);
		this.version = PacketUtil.readUByte(input);
		this.readEntries(input);
		PacketUtil.checkEndMarker(input);
		TuusinManager.instance.remove(this.primaryData);
		this.primaryData = null;
		return true;
	}

	public void writeSavePoint(DataOutput output) throws IOException {
		// Must follow startSession or setPositions, which take SaveData out; otherwise an Error is
		// thrown.
		if (TuusinManager.instance.contains(SaveData.INSTANCE))
			throw new Error();
		PacketUtil.writeChunkId(output, 1013);
		// The entry count is written as one byte, so only counts below 256 are read back
		// correctly, and entryValues needs at least as many elements as entryIds.
		output.writeByte(this.entryIds.length);
		for (int i = 0; i < this.entryIds.length; i++) {
			output.writeInt(this.entryIds[i]);
			output.writeShort(this.entryValues[i]);
		}
		output.writeShort(this.level);
	}

	public boolean readSavePoint(DataInputStream input) throws IOException {
		ItemBag bag = PlayerData.instance.container;
		PacketUtil.expectChunkId(input, 1013);
		this.mode = PacketUtil.readUByte(input);
		// Mode 0 carries player data, the bag and a new entry table. A container checksum that
		// differs from the one taken at session start turns the mode into 2.
		if (this.mode == 0) {
			PlayerData.instance.readFrom(input);
			if (this.clock != bag.checksum()) {
				this.mode = 2;
			}
			input.readLong();
			bag.readFrom(input, true);
			// The bag's stacks are new objects: the worn slots follow them, as readFinal has them.
			PlayerData.instance.syncBanks();
			this.readEntries(input);
		}
		PacketUtil.checkEndMarker(input);
		if (this.timed) {
			TuusinManager.instance.add(SaveData.INSTANCE);
		}
		TuusinManager.instance.remove(this.secondaryData);
		this.secondaryData = null;
		return true;
	}

	public void writeFinal(DataOutput output) throws IOException {
		// state must hold an ItemStack whose definition is an ItemExtra; its min, max and step are
		// sent along with the stack's uid.
		ItemExtra extra = (ItemExtra) this.state.def;
		PacketUtil.writeChunkId(output, 1014);
		output.writeLong(this.state.uid);
		output.writeInt(extra.min);
		output.writeInt(extra.max);
		output.writeInt(extra.step);
		output.write(PlayerData.instance.container.computeHash());
		PacketUtil.writeEndMarker(output);
	}

	public boolean readFinal(DataInputStream input) throws IOException {
		PlayerStatus status = PlayerStatus.instance;
		PlayerData playerData = PlayerData.instance;
		ItemBag bag = PlayerData.instance.container;
		PacketUtil.expectChunkId(input, 1014);
		this.phase = PacketUtil.readUByte(input);
		int extraFlag;
		if (this.phase == 0) {
			// The checksum is taken before the bag is reread and must equal savedTime. The session
			// id and id counter in the stream must also match the player data, or an Error is
			// thrown.
			long oldClock = playerData.container.checksum();
			extraFlag = input.readUnsignedByte();
			int savedSessionId = input.readInt();
			int savedIdCounter = input.readInt();
			PacketUtil.checkEndMarker(input);
			bag.readFrom(input, false);
			status.readEntries(input);
			PlayerData.instance.syncBanks();
			if (oldClock != this.savedTime)
				throw new Error(MessageLog.getMessage(219));
			if (savedSessionId != playerData.sessionId || savedIdCounter != playerData.idCounter)
				throw new Error(MessageLog.getMessage(219));
		} else {
			extraFlag = 0;
		}
		PacketUtil.checkEndMarker(input);
		// Closes the exchange: the stream delegate is removed, SaveData is registered again, the
		// notice tag is removed and loaded is set.
		TuusinManager.instance.remove(this.stream);
		TuusinManager.instance.add(SaveData.INSTANCE);
		this.stream = null;
		NoticeBoard.instance.tags.removeElement(this.tag);
		this.loaded = true;
		BattleUtils.recalcStatsWith(Player.instance, true);
		// A nonzero phase or flag shows a message to the player.
		if (this.phase != 0 || extraFlag != 0)
			GameLoop.showMessage(MessageLog.getMessage(220));
		return true;
	}
}
