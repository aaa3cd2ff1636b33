package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The party the player is in, as the server reports it (packet 9, chunk 1009): its members, the
 * notices and invitations waiting for the player, and the answers to send back. Packet 10 (chunk
 * 1010) carries the members' rewards and packet 50 (chunk 1050) a party battle's result.
 * PartyManager keeps the two timed lists of recent players (chunk 1008) in it.
 */
public class BattleSlots {
	public static BattleSlots instance;
	/** Members in a party at most. */
	public static final int MAX_MEMBERS = 4;
	/** Notices and invitations waiting at most. */
	private static final int MAX_NOTICES = 8;
	private static final int LIST_CAPACITY = 16;

	/** True once the party has been read from the server. */
	public boolean ready;
	/** True while the party fights only its own targets. */
	public boolean strictMode;
	/** The members, the leader among them. */
	public int count;
	public int partySize;
	public int memberCount;
	public int leaderId;
	public final int[] slotIds = new int[MAX_MEMBERS];
	/** The same ids, as the mini map reads them. */
	public final int[] memberIds = slotIds;
	public final String[] names = new String[MAX_MEMBERS];
	public final String[] slotNames = names;
	/** Health and mana of each member, 0 to 1. */
	public final float[] slotLevels = new float[MAX_MEMBERS];
	public final float[] slotHp = new float[MAX_MEMBERS];
	/** True for a member that needs help. */
	public final boolean[] slotFlags = new boolean[MAX_MEMBERS];
	/** When each member joined; the party is listed in this order. */
	public final int[] values = new int[MAX_MEMBERS];
	/** The job icon frame and job of each member. */
	public final int[] frames = new int[MAX_MEMBERS];
	public final int[] jobIndices = new int[MAX_MEMBERS];
	/** Party messages waiting to be shown, their senders' names in names. */
	public int queueCount;

	/** Notices waiting: their kind, the name they are about, the cooldown key and the notice id. */
	public int pendingCount;
	public final int[] noticeKinds = new int[MAX_NOTICES];
	public final String[] noticeNames = new String[MAX_NOTICES];
	public final int[] noticeTimeA = new int[MAX_NOTICES];
	public final int[] noticeFlag = new int[MAX_NOTICES];

	/** Invitations waiting: inviter and party ids, the two arguments and the names. */
	public int recruitCount;
	public final int[] noticeIds = new int[MAX_NOTICES];
	public final int[] noticeArgsA = new int[MAX_NOTICES];
	public final int[] noticeArgsB = new int[MAX_NOTICES];
	public final String[] noticeStrings = new String[MAX_NOTICES];
	public final int[] noticeIdsB = new int[MAX_NOTICES];
	public final String[] noticeStringsB = new String[MAX_NOTICES];

	/** Answers to send with the next package: kind (0 accept, 2 decline) and the arguments. */
	private int answerCount;
	private final int[] answerKinds = new int[MAX_NOTICES];
	private final int[] answerArgsA = new int[MAX_NOTICES];
	private final int[] answerArgsB = new int[MAX_NOTICES];
	/** Notices read, to report with the next package. */
	private int readCount;
	private final int[] readIds = new int[MAX_NOTICES];
	/** The party asked to join, or -1. */
	private int joinId = -1;
	/** Set when the party broke up around the player, until asked once. */
	private boolean dissolved;
	/** The load of the party that createSave started, completed by readPackage. */
	private CallRecord pendingLoad;

	/** Rewards of the members' last battle, by member. */
	public final int[] rewards = new int[MAX_MEMBERS];

	/** The recent players lists that PartyManager fills. */
	public int longEntryCount;
	public int longEntryCapacity = LIST_CAPACITY;
	public int nextLongEntrySerial;
	public final int[] longEntrySerials = new int[LIST_CAPACITY];
	public final int[] longEntryLevels = new int[LIST_CAPACITY];
	public final int[] longEntryTypeIds = new int[LIST_CAPACITY];
	public final String[] longEntryNames = new String[LIST_CAPACITY];
	public final int[] longEntryTimers = new int[LIST_CAPACITY];
	public int shortEntryCount;
	public int shortEntryCapacity = LIST_CAPACITY;
	public int nextShortEntrySerial;
	public final int[] shortEntrySerials = new int[LIST_CAPACITY];
	public final String[] shortEntryNames = new String[LIST_CAPACITY];
	public final int[] shortEntryLevels = new int[LIST_CAPACITY];
	public final byte[] shortEntryCommands = new byte[LIST_CAPACITY];
	public final int[] shortEntryTimers = new int[LIST_CAPACITY];

	public boolean isLeader(int index) {
		return this.slotIds[index] == this.leaderId;
	}

	/** The id of the member at index. */
	public int slotAt(int index) {
		return this.slotIds[index];
	}

	/** True when the unit is a member of the party. */
	public boolean contains(Creature unit) {
		if (unit == null) {
			return false;
		}
		for (int i = 0; i < this.count; i++) {
			if (this.slotIds[i] == unit.comboCount) {
				return true;
			}
		}
		return false;
	}

	/** True while party messages wait to be shown. */
	public boolean needsRecruit() {
		return this.queueCount > 0;
	}

	/**
	 * True once after the party broke up around the player, so the party menu is offered.
	 */
	public boolean canRecruit() {
		boolean result = this.dissolved;
		this.dissolved = false;
		return result;
	}

	/**
	 * A party message (type 33) from a member: its text, the sender's name, waits to be shown.
	 */
	public void onMessage(int type, String text, int sender) {
		if (type == 33 && this.queueCount < this.names.length) {
			this.names[this.queueCount++] = text;
		}
	}

	/** Answers an invitation: kind 0 accepts, 2 declines; sent with the next package. */
	public void addEntry(int kind, int argA, int argB) {
		if (this.answerCount < this.answerKinds.length) {
			this.answerKinds[this.answerCount] = kind;
			this.answerArgsA[this.answerCount] = argA;
			this.answerArgsB[this.answerCount] = argB;
			this.answerCount++;
		}
	}

	/** Drops the invitation at index. */
	public void removeEntry(int index) {
		int last = --this.recruitCount;
		for (int i = index; i < last; i++) {
			this.noticeIds[i] = this.noticeIds[i + 1];
			this.noticeArgsA[i] = this.noticeArgsA[i + 1];
			this.noticeArgsB[i] = this.noticeArgsB[i + 1];
			this.noticeStrings[i] = this.noticeStrings[i + 1];
			this.noticeIdsB[i] = this.noticeIdsB[i + 1];
			this.noticeStringsB[i] = this.noticeStringsB[i + 1];
		}
	}

	/** Asks to join the party; sent with the next package. */
	public void setSlot(int partyId) {
		this.joinId = partyId;
	}

	/**
	 * Marks the first waiting notice, which has this id, as read and drops it.
	 */
	public void setFlag(int noticeId) {
		if (this.readCount < this.readIds.length) {
			this.readIds[this.readCount++] = noticeId;
		}
		int last = --this.pendingCount;
		for (int i = 0; i < last; i++) {
			this.noticeKinds[i] = this.noticeKinds[i + 1];
			this.noticeNames[i] = this.noticeNames[i + 1];
			this.noticeTimeA[i] = this.noticeTimeA[i + 1];
			this.noticeFlag[i] = this.noticeFlag[i + 1];
		}
	}

	/**
	 * Loads the party from the server; the record completes when it arrived.
	 */
	public CallRecord createSave() {
		this.pendingLoad = new CallRecord();
		TuusinManager.instance.add(new PacketDelegate(9, this));
		return this.pendingLoad;
	}

	/** Request: the answers, the party to join and the notices read since the last package. */
	public void writePackage(DataOutput out) throws IOException {
		PacketUtil.writeChunkId(out, 1009);
		out.writeByte(this.answerCount);
		for (int i = 0; i < this.answerCount; i++) {
			out.writeByte(this.answerKinds[i]);
			out.writeInt(this.answerArgsA[i]);
			out.writeInt(this.answerArgsB[i]);
		}
		out.writeInt(this.joinId);
		out.writeByte(this.readCount);
		for (int i = 0; i < this.readCount; i++) {
			out.writeInt(this.readIds[i]);
		}
		PacketUtil.writeEndMarker(out);
		this.answerCount = 0;
		this.readCount = 0;
		this.joinId = -1;
	}

	/**
	 * Reply: chunk 1009, a signed byte, the strict flag, the leader, the members (id, name, health
	 * and mana in percent, help flag, join time, icon frame, job), the notices (kind, name,
	 * cooldown key, id) and the invitations (ids, arguments, names), then an end marker.
	 */
	public boolean readPackage(DataInputStream in) throws IOException {
		PacketUtil.expectChunkId(in, 1009);
		PacketUtil.readSignedByte(in);
		int before = this.count;
		this.strictMode = in.readBoolean();
		this.leaderId = in.readInt();
		this.count = Math.min(in.readUnsignedByte(), MAX_MEMBERS);
		for (int i = 0; i < this.count; i++) {
			this.slotIds[i] = in.readInt();
			this.names[i] = PacketUtil.readString(in);
			this.slotLevels[i] = in.readUnsignedByte() / 100.0F;
			this.slotHp[i] = in.readUnsignedByte() / 100.0F;
			this.slotFlags[i] = in.readBoolean();
			this.values[i] = in.readInt();
			this.frames[i] = in.readUnsignedByte();
			this.jobIndices[i] = in.readUnsignedByte();
		}
		this.partySize = this.count;
		this.memberCount = this.count;
		this.dissolved = before > 1 && this.count <= 1;
		int notices = in.readUnsignedByte();
		for (int i = 0; i < notices; i++) {
			int kind = in.readByte();
			String name = PacketUtil.readString(in);
			int timeKey = in.readInt();
			int id = in.readInt();
			if (this.pendingCount < MAX_NOTICES) {
				this.noticeKinds[this.pendingCount] = kind;
				this.noticeNames[this.pendingCount] = name;
				this.noticeTimeA[this.pendingCount] = timeKey;
				this.noticeFlag[this.pendingCount] = id;
				this.pendingCount++;
			}
		}
		int invites = in.readUnsignedByte();
		for (int i = 0; i < invites; i++) {
			int id = in.readInt();
			int argA = in.readInt();
			int argB = in.readInt();
			String name = PacketUtil.readString(in);
			int idB = in.readInt();
			String nameB = PacketUtil.readString(in);
			if (this.recruitCount < MAX_NOTICES) {
				this.noticeIds[this.recruitCount] = id;
				this.noticeArgsA[this.recruitCount] = argA;
				this.noticeArgsB[this.recruitCount] = argB;
				this.noticeStrings[this.recruitCount] = name;
				this.noticeIdsB[this.recruitCount] = idB;
				this.noticeStringsB[this.recruitCount] = nameB;
				this.recruitCount++;
			}
		}
		PacketUtil.checkEndMarker((DataInput) in);
		this.ready = true;
		if (this.pendingLoad != null) {
			this.pendingLoad.complete(0);
			this.pendingLoad = null;
		}
		return true;
	}

	/** Request: the members whose rewards are asked for. */
	public void writeRewards(DataOutput out) throws IOException {
		PacketUtil.writeChunkId(out, 1010);
		out.writeByte(this.count);
		for (int i = 0; i < this.count; i++) {
			out.writeInt(this.slotIds[i]);
		}
		PacketUtil.writeEndMarker(out);
	}

	/** Reply: chunk 1010, a signed byte, the reward of each member, then an end marker. */
	public boolean readRewards(DataInputStream in) throws IOException {
		PacketUtil.expectChunkId(in, 1010);
		PacketUtil.readSignedByte(in);
		int n = in.readUnsignedByte();
		for (int i = 0; i < n; i++) {
			int reward = in.readInt();
			if (i < MAX_MEMBERS) {
				this.rewards[i] = reward;
			}
		}
		PacketUtil.checkEndMarker((DataInput) in);
		return true;
	}

	/** Request: the party's battle, by its leader. */
	public void writeBattle(DataOutput out) throws IOException {
		PacketUtil.writeChunkId(out, 1050);
		out.writeInt(this.leaderId);
		PacketUtil.writeEndMarker(out);
	}

	/**
	 * Reply: chunk 1050, the result code, then the health and mana of each member in percent,
	 * then an end marker. The record completes with the result code.
	 */
	public boolean readBattle(CallRecord context, DataInputStream in) throws IOException {
		PacketUtil.expectChunkId(in, 1050);
		int result = PacketUtil.readSignedByte(in);
		int n = in.readUnsignedByte();
		for (int i = 0; i < n; i++) {
			float health = in.readUnsignedByte() / 100.0F;
			float mana = in.readUnsignedByte() / 100.0F;
			if (i < MAX_MEMBERS) {
				this.slotLevels[i] = health;
				this.slotHp[i] = mana;
			}
		}
		PacketUtil.checkEndMarker((DataInput) in);
		if (context != null) {
			context.complete(result);
		}
		return true;
	}

	/**
	 * The party part of the save: the members' ids and the strict flag.
	 */
	public void read(DataInput in) throws IOException {
		this.strictMode = in.readBoolean();
		int n = in.readUnsignedByte();
		for (int i = 0; i < n; i++) {
			int id = in.readInt();
			if (i < MAX_MEMBERS) {
				this.slotIds[i] = id;
			}
		}
		this.count = Math.min(n, MAX_MEMBERS);
		this.partySize = this.count;
		this.memberCount = this.count;
	}

	public void removeLongEntry(int index) {
		int last = --this.longEntryCount;
		for (int i = index; i < last; i++) {
			this.longEntrySerials[i] = this.longEntrySerials[i + 1];
			this.longEntryLevels[i] = this.longEntryLevels[i + 1];
			this.longEntryTypeIds[i] = this.longEntryTypeIds[i + 1];
			this.longEntryNames[i] = this.longEntryNames[i + 1];
			this.longEntryTimers[i] = this.longEntryTimers[i + 1];
		}
	}

	public void removeShortEntry(int index) {
		int last = --this.shortEntryCount;
		for (int i = index; i < last; i++) {
			this.shortEntrySerials[i] = this.shortEntrySerials[i + 1];
			this.shortEntryNames[i] = this.shortEntryNames[i + 1];
			this.shortEntryLevels[i] = this.shortEntryLevels[i + 1];
			this.shortEntryCommands[i] = this.shortEntryCommands[i + 1];
			this.shortEntryTimers[i] = this.shortEntryTimers[i + 1];
		}
	}
}
