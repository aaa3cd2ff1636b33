/*
 * Queues client-to-server commands as one byte stream. Each recorder writes a header with a
 * sequence id and an operation code, then a payload and an end marker, and adds the command's
 * length, id and optional reply record to three parallel queues. writeTo sends the count and the
 * whole buffer, first queuing quest saves if quest state changed. Commands stay buffered until
 * replayCommands reads the in-order acknowledgements, parses each reply payload by operation code
 * and cuts the confirmed bytes from the front. drop removes commands the same way without reading
 * a reply.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class CommandBuffer {
  /**
   * Number of queued commands not yet acknowledged. writeTo sends it as the count byte, and
   * beginCommand caps it, so it never exceeds 255.
   */
  int count;
  /**
   * Sequence id for the next command, starting at 1 and rising by one per registered command.
   * beginCommand writes it and registerCommand queues the same value before incrementing, so the
   * two must be called in pairs with no nesting.
   */
  int nextId = 1;
  /**
   * Byte length of each queued command, oldest first, measured from its header through its end
   * marker; recordLong, for example, takes 4 + 2 + 8 + 1 = 15 bytes. Summing the leading entries
   * tells how many bytes to cut from the front of buffer.
   */
  Vector offsets = new Vector();
  /**
   * Ids of queued commands, oldest first, checked against acknowledgement ids. It runs parallel to
   * offsets and pending, so all three are appended and removed together.
   */
  Vector ids = new Vector();
  /**
   * Reply record for each queued command, or null where endCommand registered it; a null entry
   * means no reply payload is parsed for that command.
   */
  Vector pending = new Vector();
  ChunkWriter buffer = new ChunkWriter();
  Vector spare = new Vector();

  public int getCount() {
    return this.count;
  }

  /**
   * Records op 9. item2 is shifted by -1 when present and by 0 when null. The op-9 branch of
   * replayCommands passes the reply and the returned request to handleEquipResponse.
   */
  public PurchaseRequest recordCreate(boolean flag, ItemStack item, ItemDef def, ItemStack item2, int cost, int cmd) {
    PurchaseRequest act = new PurchaseRequest();
    int pos = beginCommand(9);
    this.buffer.writeBoolean(flag);
    this.buffer.writeByte(cmd);
    PacketUtil.writeRecordShifted(this.buffer, item, 0);
    this.buffer.writeInt(def.id);
    PacketUtil.writeRecordShifted(this.buffer, item2, item2 != null ? -1 : 0);
    // Points are sent as they will stand after deducting cost.
    this.buffer.writeInt(PlayerData.instance.getPoints() - cost);
    registerCommand(pos, act);
    return act;
  }

  /**
   * Records op 37. utils is stored on the request so that the op-37 reply handler receives it
   * along with the reply stream.
   */
  public PurchaseRequest recordAttach(Object[] utils, TrainingState state, ItemStack item, ItemDef def) {
    PurchaseRequest act = new PurchaseRequest();
    act.utils = utils;
    int pos = beginCommand(37);
    this.buffer.writeLong(state.timestamp);
    PacketUtil.writeRecordShifted(this.buffer, item, -1);
    this.buffer.writeInt(def.id);
    registerCommand(pos, act);
    return act;
  }

  /**
   * Records op 45. A zero flag sends no longs; otherwise every element of data follows with no
   * length prefix, so the reader must know the count. The op-45 reply branch reads no payload.
   */
  public CommandRecord recordPlaceholder(byte flag, long[] data, int i2) {
    CommandRecord record = new CommandRecord();
    int pos = beginCommand(45);
    this.buffer.writeByte(flag);
    if (flag != 0) {
      for (int i = 0; i < data.length; i++) {
        this.buffer.writeLong(data[i]);
      }
    }
    this.buffer.writeInt(i2);
    registerCommand(pos, record);
    return record;
  }

  /**
   * Records op 54. The op-54 reply branch casts pending.utils[0] to GachaTable, so the caller must
   * set utils on the returned record before the acknowledgement is replayed.
   */
  public CommandRecord recordInts(int i1, int flag, int i2) {
    CommandRecord record = new CommandRecord();
    int pos = beginCommand(54);
    this.buffer.writeInt(i1);
    this.buffer.writeByte(flag);
    this.buffer.writeInt(i2);
    registerCommand(pos, record);
    return record;
  }

  /**
   * Records op 56. Its reply branch reads into the ItemStack at utils[0], which the caller must
   * set, then completes the record.
   */
  public CommandRecord recordLongAndRef(long l, ItemStack item) {
    CommandRecord record = new CommandRecord();
    int pos = beginCommand(56);
    this.buffer.writeLong(l);
    PacketUtil.writeRecordShifted(this.buffer, item, 0);
    registerCommand(pos, record);
    return record;
  }

  /**
   * Records op 44; the op-44 reply branch hands its payload to readPetUpdate without touching the
   * record.
   */
  public CommandRecord recordLongRefByte(long l, ItemStack item, byte value) {
    CommandRecord record = new CommandRecord();
    int pos = beginCommand(44);
    this.buffer.writeLong(l);
    PacketUtil.writeRecordShifted(this.buffer, item, -1);
    this.buffer.writeByte(value);
    registerCommand(pos, record);
    return record;
  }

  /**
   * Records op 53: a length byte followed by the ints. The reply branch uses utils[0] as a
   * MissionTable, which the caller must set.
   */
  public CommandRecord recordIntArray(int[] data) {
    CommandRecord record = new CommandRecord();
    int pos = beginCommand(53);
    this.buffer.writeByte(data.length);
    for (int i = 0; i < data.length; i++) {
      this.buffer.writeInt(data[i]);
    }
    registerCommand(pos, record);
    return record;
  }

  /**
   * Records op 38 with the state's timestamp, PacketUtil.getLowWord() and then i, in that order.
   */
  public CommandRecord recordAttachInt(Object[] utils, TrainingState state, int i) {
    CommandRecord record = new CommandRecord();
    record.utils = utils;
    int pos = beginCommand(38);
    this.buffer.writeLong(state.timestamp);
    this.buffer.writeInt(PacketUtil.getLowWord());
    this.buffer.writeInt(i);
    registerCommand(pos, record);
    return record;
  }

  /**
   * Returns a CallRecord typed as CommandRecord. The op-41 reply branch undoes the unit action
   * with utils and completes it.
   */
  public CommandRecord recordRefInt(Object[] utils, ItemStack item, int i) {
    CallRecord record = new CallRecord();
    record.utils = utils;
    int pos = beginCommand(41);
    // The record is written with the negated stack count. item must not be null.
    PacketUtil.writeRecordShifted(this.buffer, item, -item.getCount());
    this.buffer.writeByte(i);
    registerCommand(pos, record);
    return record;
  }

  /**
   * Records op 7, mixing the arguments with the player's current health, points and idCounter. The
   * creature section depends on ServerProtocol.clientVersion, and the 13031428 threshold gates the
   * last three ints and the nine floats.
   */
  public CallRecord recordFullState(int i1, int i2, int i3, int i4, byte[] dataA, int i5, byte[] dataB, int flagC, byte[] dataC, Creature[] creatures, int[] l1, int[] l2, int i6, int i7, int i8, int i9, float f1, float f2, float f3, float f4, float f5, float f6, float f7, float f8, float f9) {
    CallRecord record = new CallRecord();
    int pos = beginCommand(7);
    this.buffer.writeInt(i1);
    this.buffer.writeInt(i2);
    this.buffer.writeInt(i3);
    this.buffer.writeByte(i4);
    this.buffer.write(dataA);
    this.buffer.writeByte(i5);
    this.buffer.write(dataB);
    this.buffer.writeByte(flagC);
    this.buffer.write(dataC);
    this.buffer.writeInt(Player.instance.currentHealth);
    this.buffer.writeInt(PlayerData.instance.getPoints());
    this.buffer.writeInt(PlayerData.instance.idCounter);
    // Newer layout: a creature count byte, then each creature's timestamp and two ints. A dead
    // creature sends 0 and its currentHealth in place of l1[i] and l2[i], and l1 and l2 need at
    // least as many entries as creatures.
    if (ServerProtocol.clientVersion >= 13031420) {
      this.buffer.writeByte(creatures.length);
      for (int i = 0; i < creatures.length; i++) {
        this.buffer.writeLong(creatures[i].getTimestamp());
        this.buffer.writeInt(!creatures[i].isDead ? l1[i] : 0);
        this.buffer.writeInt(!creatures[i].isDead ? l2[i] : creatures[i].currentHealth);
      }
    } else if (creatures.length > 0) {
      this.buffer.writeInt(l1[0]);
      this.buffer.writeInt(l2[0]);
    } else {
      this.buffer.writeInt(0);
      this.buffer.writeInt(0);
    }
    this.buffer.writeInt(i6);
    if (ServerProtocol.clientVersion >= 13031428) {
      this.buffer.writeInt(i7);
      this.buffer.writeInt(i8);
      this.buffer.writeInt(i9);
      this.buffer.writeFloat(f1);
      this.buffer.writeFloat(f2);
      this.buffer.writeFloat(f3);
      this.buffer.writeFloat(f4);
      this.buffer.writeFloat(f5);
      this.buffer.writeFloat(f6);
      this.buffer.writeFloat(f7);
      this.buffer.writeFloat(f8);
      this.buffer.writeFloat(f9);
    }
    registerCommand(pos, record);
    return record;
  }

  /**
   * Records op 120. Only the first count entries of data are sent, so data needs at least count
   * elements, and the container hash bytes close the payload. The reply goes to undoSaveLoad.
   */
  public CallRecord recordLongArray(int mode, int count, long[] data) {
    CallRecord record = new CallRecord();
    int pos = beginCommand(120);
    this.buffer.writeByte(mode);
    this.buffer.writeByte(count);
    for (int i = 0; i < count; i++) {
      this.buffer.writeLong(data[i]);
    }
    this.buffer.write(PlayerData.instance.container.computeHash());
    registerCommand(pos, record);
    return record;
  }

  /**
   * Records op 12. flag, cmd and flag2 come before the three item records; b is shifted by -1 only
   * when present, while c is always shifted by -1.
   */
  public CallRecord recordThreeRefs(boolean flag, ItemStack a, int cmd, ItemStack b, int cost, ItemStack c, boolean flag2) {
    CallRecord record = new CallRecord();
    int pos = beginCommand(12);
    this.buffer.writeBoolean(flag);
    this.buffer.writeByte(cmd);
    this.buffer.writeBoolean(flag2);
    PacketUtil.writeRecordShifted(this.buffer, a, 0);
    PacketUtil.writeRecordShifted(this.buffer, b, b != null ? -1 : 0);
    PacketUtil.writeRecordShifted(this.buffer, c, -1);
    this.buffer.writeInt(PlayerData.instance.getPoints() - cost);
    registerCommand(pos, record);
    return record;
  }

  /**
   * Records op 39. remainingSeconds is divided by 60 and then by 24 with integer truncation, so
   * 3000 gives 3000 / 60 = 50, then 50 / 24 = 2.
   */
  public CallRecord recordDays(Object[] utils, TrainingState state) {
    CallRecord record = new CallRecord();
    record.utils = utils;
    int pos = beginCommand(39);
    this.buffer.writeLong(state.timestamp);
    this.buffer.writeInt(state.remainingSeconds / 60 / 24);
    registerCommand(pos, record);
    return record;
  }

  /**
   * Records op 13. From version 13031423 only i2 is sent; older versions send the string and i1
   * instead. Each of the first count items carries its amount negated after widening from byte, so
   * an amount of 3 is written as -3.
   */
  public NamedRecord recordNamed(String str, int i1, int i2, int cost, int count, ItemStack[] items, byte[] amounts) {
    NamedRecord record = new NamedRecord();
    int pos = beginCommand(13);
    if (ServerProtocol.clientVersion >= 13031423) {
      this.buffer.writeInt(i2);
    } else {
      PacketUtil.writeStringField(this.buffer, str);
      this.buffer.writeByte(i1);
    }
    this.buffer.writeByte(count);
    for (int i = 0; i < count; i++) {
      PacketUtil.writeRecordShifted(this.buffer, items[i], -amounts[i]);
    }
    this.buffer.writeInt(PlayerData.instance.getPoints() - cost);
    registerCommand(pos, record);
    return record;
  }

  /**
   * Records op 11. item3 is added only from version 13031442 and item4 only from 14012300, so
   * older versions receive shorter records. items and amounts need at least count entries.
   */
  public NamedRecord recordCall(boolean flag, int i1, ItemStack item1, ItemStack item2, ItemStack item3, ItemStack item4, int i2, int cost, int count, ItemStack[] items, int[] amounts) {
    NamedRecord record = new NamedRecord();
    int pos = beginCommand(11);
    this.buffer.writeBoolean(flag);
    this.buffer.writeInt(i1);
    PacketUtil.writeRecordShifted(this.buffer, item1, 0);
    PacketUtil.writeRecordShifted(this.buffer, item2, item2 != null ? -1 : 0);
    if (ServerProtocol.clientVersion >= 13031442) {
      PacketUtil.writeRecordShifted(this.buffer, item3, 0);
    }
    if (ServerProtocol.clientVersion >= 14012300) {
      PacketUtil.writeRecordShifted(this.buffer, item4, 0);
    }
    this.buffer.writeInt(i2);
    this.buffer.writeByte(count);
    for (int i = 0; i < count; i++) {
      PacketUtil.writeRecordShifted(this.buffer, items[i], -amounts[i]);
    }
    this.buffer.writeInt(PlayerData.instance.getPoints() - cost);
    registerCommand(pos, record);
    return record;
  }

  /**
   * Queues a header-only command with the given code and no reply record.
   */
  public void recordOp(int code) {
    int pos = beginCommand(code);
    endCommand(pos);
  }

  public void recordVector3(int id, float x, float y, float z) {
    int pos = beginCommand(25);
    this.buffer.writeShort(id);
    this.buffer.writeFloat(x);
    this.buffer.writeFloat(y);
    this.buffer.writeFloat(z);
    endCommand(pos);
  }

  /**
   * Records an op-6 sub-command whose second byte, 4, gives the payload size. Only sub-codes 5
   * (points) and 8 (bonus) append an int.
   */
  public void recordByte(int flag, int code) {
    int pos = beginCommand(6);
    this.buffer.writeByte(code);
    this.buffer.writeByte(4);
    if (code == 5) {
      this.buffer.writeInt(PlayerData.instance.getPoints());
    } else if (code == 8) {
      this.buffer.writeInt(PlayerData.instance.getBonus());
    }
    // Every op-6 recorder passes patchLength the offset pos + 1 and the byte count from there to
    // the end; with a four-byte int that is 6 + 2 + 4 - 1 = 11.
    this.buffer.patchLength(pos + 1, this.buffer.size() - (pos + 1));
    endCommand(pos);
  }

  /**
   * Records op 20. The presence byte is 1 only for a non-null item, and the item record follows
   * only then, so the reader must check that byte first.
   */
  public void recordBlock(int x, int y, int z, ItemStack item, int amount, boolean cmd) {
    int pos = beginCommand(20);
    this.buffer.writeInt(x);
    this.buffer.writeInt(y);
    this.buffer.writeInt(z);
    this.buffer.writeInt(0);
    this.buffer.writeInt(0);
    this.buffer.writeByte(item != null ? 1 : 0);
    if (item != null) {
      PacketUtil.writeRecord(this.buffer, item, amount);
    }
    this.buffer.writeInt(PlayerData.instance.getPoints());
    this.buffer.writeInt(Player.instance.currentHealth);
    this.buffer.writeBoolean(cmd);
    endCommand(pos);
  }

  /**
   * From version 13031433, l is sent as a full long; older versions get only its low 32 bits
   * through the int cast.
   */
  public void recordShortLong(int i, long l, int i2) {
    int pos = beginCommand(14);
    this.buffer.writeShort(i);
    if (ServerProtocol.clientVersion >= 13031433) {
      this.buffer.writeLong(l);
    } else {
      this.buffer.writeInt((int) l);
    }
    this.buffer.writeInt(i2);
    endCommand(pos);
  }

  public void recordIntRef(int flag, ItemStack ref) {
    int pos = beginCommand(51);
    this.buffer.writeInt(flag);
    PacketUtil.writeRecord(this.buffer, ref, -1);
    endCommand(pos);
  }

  /**
   * Records op 10, starting with the player's pendingAction. item is written with 1 when present
   * and 0 when null, and the listed items with their amounts negated.
   */
  public void recordSwitch(int i1, ItemStack item, int count, ItemStack[] items, int[] amounts) {
    int pos = beginCommand(10);
    this.buffer.writeByte(Player.instance.pendingAction);
    PacketUtil.writeRecord(this.buffer, item, item != null ? 1 : 0);
    this.buffer.writeByte(count);
    int i = 0;
    while (i < count) {
      PacketUtil.writeRecord(this.buffer, items[i], -amounts[i]);
      i++;
    }
    endCommand(pos);
  }

  // Closes a command with an end marker and queues it until the server acknowledges it.
  protected void registerCommand(int pos, CommandRecord record) {
    this.buffer.writeByte(255);
    // The length is taken after the marker, so it covers header, payload and marker;
    // replayCommands and drop sum these lengths to find where the unacknowledged bytes begin.
    this.offsets.addElement(new Integer(this.buffer.position() - pos));
    this.ids.addElement(new Integer(this.nextId));
    this.pending.addElement(record);
    this.nextId++;
    this.count++;
  }

  public void recordLong(long flag) {
    int pos = beginCommand(40);
    this.buffer.writeLong(flag);
    endCommand(pos);
  }

  public void recordShortAndLong(TrainingState state) {
    int pos = beginCommand(30);
    this.buffer.writeLong(state.timestamp);
    this.buffer.writeShort(state.modeFlags);
    endCommand(pos);
  }

  /**
   * Op-6 sub-code 3. The size byte 26 equals the payload that follows: 8 + 6 × 2 + 4 + 1 + 1. Only
   * stats entries 0 and 3 through 7 are sent.
   */
  public void recordAttachState(TrainingState state, int i) {
    int pos = beginCommand(6);
    this.buffer.writeByte(3);
    this.buffer.writeByte(26);
    this.buffer.writeLong(state.timestamp);
    this.buffer.writeShort(state.stats[0]);
    this.buffer.writeShort(state.stats[3]);
    this.buffer.writeShort(state.stats[4]);
    this.buffer.writeShort(state.stats[5]);
    this.buffer.writeShort(state.stats[6]);
    this.buffer.writeShort(state.stats[7]);
    this.buffer.writeInt(state.points);
    this.buffer.writeByte(state.cooldown);
    this.buffer.writeByte(i);
    this.buffer.patchLength(pos + 1, this.buffer.size() - (pos + 1));
    endCommand(pos);
  }

  public void recordAttachRef(TrainingState state, ItemStack ref) {
    int pos = beginCommand(35);
    this.buffer.writeLong(state.timestamp);
    PacketUtil.writeRecord(this.buffer, ref, -1);
    this.buffer.writeInt(state.points);
    endCommand(pos);
  }

  public void recordAttachRefByte(TrainingState state, ItemStack item, int i) {
    int pos = beginCommand(34);
    this.buffer.writeLong(state.timestamp);
    PacketUtil.writeRecord(this.buffer, item, 1);
    this.buffer.writeByte(i);
    endCommand(pos);
  }

  public void recordTwoRefs(TrainingState state, ItemStack a, int kind, ItemStack b) {
    int pos = beginCommand(33);
    this.buffer.writeLong(state.timestamp);
    PacketUtil.writeRecord(this.buffer, a, -1);
    PacketUtil.writeRecord(this.buffer, b, 1);
    this.buffer.writeByte(kind);
    endCommand(pos);
  }

  public void recordAttachName(TrainingState state, String name) {
    int pos = beginCommand(42);
    this.buffer.writeLong(state.timestamp);
    PacketUtil.writeStringField(this.buffer, name);
    endCommand(pos);
  }

  /**
   * A null item sends uid 0 after the flag byte.
   */
  public void recordSlotRef(ItemSlots slots, int flag, ItemStack item) {
    int pos = beginCommand(15);
    this.buffer.writeByte(flag);
    this.buffer.writeLong(item == null ? 0L : item.uid);
    endCommand(pos);
  }

  /**
   * Records op 52: the uid, the slot count as a byte, then each slot's index. item must not be
   * null.
   */
  public void recordRefArray(ItemStack item) {
    int pos = beginCommand(52);
    this.buffer.writeLong(item.uid);
    this.buffer.writeByte(item.slots.length);
    for (int i = 0; i < item.slots.length; i++) {
      this.buffer.writeInt(item.slots[i].index);
    }
    endCommand(pos);
  }

  /**
   * Records op 5: a constant 1, then ref with its amount negated.
   */
  public void recordRefByte(ItemStack ref, int amount) {
    int pos = beginCommand(5);
    this.buffer.writeByte(1);
    PacketUtil.writeRecord(this.buffer, ref, -amount);
    endCommand(pos);
  }

  /**
   * Same layout as recordRefByte under op 4, with i2 appended.
   */
  public void recordRefIntInt(ItemStack ref, int amount, int i2) {
    int pos = beginCommand(4);
    this.buffer.writeByte(1);
    PacketUtil.writeRecord(this.buffer, ref, -amount);
    this.buffer.writeInt(i2);
    endCommand(pos);
  }

  /**
   * Records op 1; as in recordShortLong, l is sent in full only from version 13031433.
   */
  public void recordRefLong(ItemStack ref, long l, int i) {
    int pos = beginCommand(1);
    PacketUtil.writeRecord(this.buffer, ref, -1);
    if (ServerProtocol.clientVersion >= 13031433) {
      this.buffer.writeLong(l);
    } else {
      this.buffer.writeInt((int) l);
    }
    this.buffer.writeInt(i);
    endCommand(pos);
  }

  /**
   * target must be non-null because its uid is read directly. ref follows with -1, then the
   * current points.
   */
  public void recordTwoRefsFlag(ItemStack target, ItemStack ref, boolean flag) {
    int pos = beginCommand(8);
    this.buffer.writeLong(target.uid);
    PacketUtil.writeRecord(this.buffer, ref, -1);
    this.buffer.writeInt(PlayerData.instance.getPoints());
    this.buffer.writeBoolean(flag);
    endCommand(pos);
  }

  /**
   * Records op 3. The items carry their amounts as given, not negated as in the other list
   * recorders.
   */
  public void recordArrays(ItemDef def, int count, int[] amounts, ItemStack[] items, int i2, byte mode) {
    int pos = beginCommand(3);
    this.buffer.writeByte(mode);
    this.buffer.writeByte(count);
    for (int i = 0; i < count; i++) {
      PacketUtil.writeRecord(this.buffer, items[i], amounts[i]);
    }
    this.buffer.writeInt(i2);
    endCommand(pos);
  }

  /**
   * Emits a separate op-6 command per item (sub-code 1, size byte 42), each with its own id and
   * end marker; an empty array records nothing. Any exception is rethrown as a RuntimeException
   * without the original cause.
   */
  public void recordRefsLoop(ItemDef def, int i, ItemStack[] items) {
    try {
      for (int i2 = 0; i2 < items.length; i2++) {
        int pos = beginCommand(6);
        this.buffer.writeByte(1);
        this.buffer.writeByte(42);
        ItemUtil2.writeBody(items[i2], this.buffer);
        this.buffer.patchLength(pos + 1, this.buffer.size() - (pos + 1));
        endCommand(pos);
      }
    } catch (Exception exception) {
      throw new RuntimeException();
    }
  }

  /**
   * Op-6 sub-code 2. The size byte 14 equals the seven shorts that follow: the base level and six
   * stats.
   */
  public void recordHeader(PlayerStatus stats) {
    int pos = beginCommand(6);
    this.buffer.writeByte(2);
    this.buffer.writeByte(14);
    this.buffer.writeShort(Player.instance.getBaseLevel());
    this.buffer.writeShort(stats.attackStat);
    this.buffer.writeShort(stats.defenseStat);
    this.buffer.writeShort(stats.magicAttackStat);
    this.buffer.writeShort(stats.magicDefenseStat);
    this.buffer.writeShort(stats.hitStat);
    this.buffer.writeShort(stats.totalExp);
    this.buffer.patchLength(pos + 1, this.buffer.size() - (pos + 1));
    endCommand(pos);
  }

  /**
   * Queues two commands, op 21 with the quest data and then op 22 with its counters. An
   * IOException from either becomes an Error.
   */
  public void recordSubmit(QuestManager quests) {
    try {
      int pos = beginCommand(21);
      quests.save(this.buffer, true);
      endCommand(pos);
      pos = beginCommand(22);
      quests.saveCounters(this.buffer);
      endCommand(pos);
    } catch (IOException ex) {
      throw new Error();
    }
  }

  // Reads the server's acknowledgements and drops the confirmed commands from the buffer.
  public void replayCommands(DataInputStream in) throws IOException {
    // The leading int is read only to skip it.
    in.readInt();
    int count = in.readUnsignedByte();
    int offset = 0;
    for (int i = 0; i < count; i++) {
      int id = in.readInt();
      int op = in.readUnsignedShort();
      int status = in.readUnsignedByte();
      // Each acknowledgement must match the oldest queued id: after commands 5, 6 and 7 are
      // queued, the first reply must carry 5. On an empty queue, elementAt throws.
      int nextId = ((Integer) this.ids.elementAt(0)).intValue();
      if (id != nextId) {
        throw new Error("InvCommandOrder");
      }
      if (status != 0) {
        // A non-zero status stops the replay with an Error naming the op and the status.
        throw new Error("CommandErr(" + op + "):" + status);
      }
      CommandRecord pending = (CommandRecord) this.pending.elementAt(0);
      // Only commands registered with a record get a reply payload parsed; for a null entry, the
      // next thing read is the end marker.
      if (pending != null) {
        // The branch is picked by the op from the reply, and it must consume exactly its payload
        // so that checkEndMarker below finds the marker. Some branches call complete() here, while
        // the others pass the record to a handler.
        switch (op) {
          case 7: {
            BattleUtils.restoreDataItems(pending.utils, in);
            break;
          }
          case 9: {
            BattleUtils.handleEquipResponse((PurchaseRequest) pending, pending.utils, in);
            break;
          }
          case 11: {
            BattleUtils.handleCastResponse((NamedRecord) pending, pending.utils, in);
            break;
          }
          case 12: {
            BattleUtils.handleTradeResponse((CallRecord) pending, pending.utils, in);
            break;
          }
          case 13: {
            BattleUtils.handleSpawnResponse((NamedRecord) pending, pending.utils, in);
            break;
          }
          // Ops 34 and 37 share the attach handler, which receives the record as a
          // PurchaseRequest.
          case 34:
          case 37: {
            BattleUtils.handleAttachResponse((PurchaseRequest) pending, pending.utils, in);
            break;
          }
          case 38: {
            BattleUtils.handleSkillResponse(pending, pending.utils, in);
            break;
          }
          case 39: {
            BattleUtils.handleExpeditionResponse((CallRecord) pending, pending.utils, in);
            break;
          }
          case 41: {
            BattleUtils.undoUnitAction(pending.utils, in);
            pending.complete();
            break;
          }
          case 44: {
            BattleUtils.readPetUpdate(in);
            break;
          }
          case 45: {
            break;
          }
          case 53: {
            ((MissionTable) pending.utils[0]).readProgress(in);
            pending.complete();
            break;
          }
          case 54: {
            ((GachaTable) pending.utils[0]).readSlots(in);
            pending.complete();
            break;
          }
          // Reads an order byte, then five unsigned value bytes, into the item stored at utils[0].
          case 56: {
            ItemStack item = (ItemStack) pending.utils[0];
            item.setOrder(in.readUnsignedByte());
            for (int s = 0; s < 5; s++) {
              item.setValue(s, in.readUnsignedByte());
            }
            pending.complete();
            break;
          }
          case 70: {
            BattleUtils.restoreSave(pending.utils, in);
            break;
          }
          case 90: {
            PlayerData.instance.readFrom4(in);
            pending.complete();
            break;
          }
          case 92: {
            ArenaData.getInstance().readSub(in);
            break;
          }
          case 91: {
            ArenaData.getInstance().readFrom(in);
            pending.complete();
            break;
          }
          case 120: {
            BattleUtils.undoSaveLoad(pending.utils, in);
            pending.complete();
            break;
          }
          case 130: {
            BattleUtils.readSavePosition(in);
            pending.complete();
            break;
          }
          case 19: {
            // From version 13031418 the reply carries player data, the pending action byte, and a
            // list of extra slots, each followed by an end marker, with one more marker after the
            // list. versionCode is reset to 0. Older versions read nothing before completing.
            if (ServerProtocol.clientVersion >= 13031418) {
              PlayerData playerData = PlayerData.instance;
              Creature player = Player.instance;
              SaveData2 saveData = SaveData2.instance;
              playerData.readFrom(in);
              player.pendingAction = in.readUnsignedByte();
              int slotCount = in.readUnsignedByte();
              saveData.extraSlots = new int[slotCount];
              saveData.versionCode = 0;
              for (int j = 0; j < slotCount; j++) {
                saveData.extraSlots[j] = in.readUnsignedByte();
                PacketUtil.checkEndMarker(in);
              }
              PacketUtil.checkEndMarker(in);
            }
            pending.complete();
            break;
          }
          // An op with no branch stops the replay with an Error, since its payload length is
          // unknown.
          default: {
            throw new Error();
          }
        }
      }
      // Every acknowledgement ends with an end marker, whether or not a payload was read.
      PacketUtil.checkEndMarker(in);
      // Adds up the byte lengths of the confirmed commands; confirming a 15-byte and a 20-byte
      // command gives offset 35.
      offset += ((Integer) this.offsets.elementAt(0)).intValue();
      this.offsets.removeElementAt(0);
      this.ids.removeElementAt(0);
      this.pending.removeElementAt(0);
      this.count--;
    }
    // Bytes from offset onward belong to unacknowledged commands. After reset they are written
    // back from the buffer's own backing array, so the oldest remaining command starts at position
    // 0 again, matching the front of offsets. With no commands left, the buffer stays empty.
    int remaining = this.buffer.size() - offset;
    this.buffer.reset();
    if (this.count > 0) {
      this.buffer.write(this.buffer.getBuffer(), offset, remaining);
    }
  }

  /**
   * Drops the n oldest queued commands unsent, as an acknowledgement drops them but with no reply
   * read; the buffer again starts at the oldest command left.
   */
  public void drop(int n) {
    int offset = 0;
    // Stops early when the queue empties, so an n above count drops everything; an n of zero or
    // less drops nothing.
    for (int i = 0; i < n && this.count > 0; i++) {
      offset += ((Integer) this.offsets.elementAt(0)).intValue();
      this.offsets.removeElementAt(0);
      this.ids.removeElementAt(0);
      this.pending.removeElementAt(0);
      this.count--;
    }
    // Compacts the buffer exactly as replayCommands does.
    int remaining = this.buffer.size() - offset;
    this.buffer.reset();
    if (this.count > 0) {
      this.buffer.write(this.buffer.getBuffer(), offset, remaining);
    }
  }

  /**
   * Sends the queued count as one byte, then the whole buffer. Nothing is removed here, so each
   * call resends every command not yet acknowledged or dropped.
   */
  public void writeTo(DataOutput out) throws IOException {
    // When quest data has changed since the last save, the counter is synced first and the submit
    // commands are queued on the shared instance. They join this send only when this object is
    // that instance, and the two extra commands can reach the 255 cap.
    if (QuestManager.instance.changeCount != QuestManager.instance.saveCounter) {
      QuestManager.instance.saveCounter = QuestManager.instance.changeCount;
      CommandBuffer.instance.recordSubmit(QuestManager.instance);
    }
    out.writeByte(this.count);
    this.buffer.writeTo((OutputStream) out);
  }

  /**
   * Records op 4 with a count byte, count items with negated amounts, then total. It shares op 4
   * with recordRefIntInt but uses a different layout.
   */
  public void recordRefsWithCount(ItemStack[] items, int[] amounts, int total, int count) {
    int pos = beginCommand(4);
    this.buffer.writeByte(count);
    for (int i = 0; i < count; i++) {
      PacketUtil.writeRecord(this.buffer, items[i], -amounts[i]);
    }
    this.buffer.writeInt(total);
    endCommand(pos);
  }

  /**
   * Records op 70. source.def must be an ItemExtra, or the cast throws ClassCastException before
   * anything is written. The reply goes to restoreSave.
   */
  public CallRecord recordTransform(ItemStack source) {
    CallRecord record = new CallRecord();
    ItemExtra extra = (ItemExtra) source.def;
    int pos = beginCommand(70);
    this.buffer.writeLong(source.uid);
    this.buffer.writeInt(extra.min);
    this.buffer.writeInt(extra.max);
    this.buffer.writeInt(extra.step);
    this.buffer.write(PlayerData.instance.container.computeHash());
    registerCommand(pos, record);
    return record;
  }

  /**
   * Op-6 sub-code 10 with size byte 0: no payload follows.
   */
  public void recordReturn() {
    int pos = beginCommand(6);
    this.buffer.writeByte(10);
    this.buffer.writeByte(0);
    this.buffer.patchLength(pos + 1, this.buffer.size() - (pos + 1));
    endCommand(pos);
  }

  /**
   * Op-6 sub-code 9 with a four-byte int, matching the size byte 4.
   */
  public void recordIntValue(int flag) {
    int pos = beginCommand(6);
    this.buffer.writeByte(9);
    this.buffer.writeByte(4);
    this.buffer.writeInt(flag);
    this.buffer.patchLength(pos + 1, this.buffer.size() - (pos + 1));
    endCommand(pos);
  }

  /**
   * Records op 110 with two ints and no reply record.
   */
  public void recordPair(int i1, int i2) {
    int pos = beginCommand(110);
    this.buffer.writeInt(i1);
    this.buffer.writeInt(i2);
    endCommand(pos);
  }

  /**
   * Forwards every argument to recordSwitch unchanged.
   */
  public void recordSwitchDelegate(int i1, ItemStack item, int count, ItemStack[] items, int[] amounts) {
    recordSwitch(i1, item, count, items, amounts);
  }

  /**
   * Same layout as recordShortAndLong, but under op 31 instead of op 30.
   */
  public void recordShort(TrainingState state) {
    int pos = beginCommand(31);
    this.buffer.writeLong(state.timestamp);
    this.buffer.writeShort(state.modeFlags);
    endCommand(pos);
  }

  /**
   * Op 32 begins with the player's comboCount, before the timestamp.
   */
  public void recordAttachInts(TrainingState state, int i) {
    int pos = beginCommand(32);
    this.buffer.writeInt(Player.instance.comboCount);
    this.buffer.writeLong(state.timestamp);
    this.buffer.writeInt(i);
    this.buffer.writeInt(state.points);
    endCommand(pos);
  }

  public void recordAttachRef2(TrainingState state, ItemStack ref) {
    int pos = beginCommand(36);
    this.buffer.writeLong(state.timestamp);
    PacketUtil.writeRecord(this.buffer, ref, -1);
    endCommand(pos);
  }

  /**
   * Records op 55: the uid, then flag. ref must be non-null.
   */
  public void recordRefIntLong(ItemStack ref, int flag) {
    int pos = beginCommand(55);
    this.buffer.writeLong(ref.uid);
    this.buffer.writeInt(flag);
    endCommand(pos);
  }

  /**
   * Sends the same six stats as recordHeader as a standalone op-16 command, without the base level
   * or the op-6 sub-header.
   */
  public void recordHeader2(PlayerStatus stats) {
    int pos = beginCommand(16);
    this.buffer.writeShort(stats.attackStat);
    this.buffer.writeShort(stats.defenseStat);
    this.buffer.writeShort(stats.magicAttackStat);
    this.buffer.writeShort(stats.magicDefenseStat);
    this.buffer.writeShort(stats.hitStat);
    this.buffer.writeShort(stats.totalExp);
    endCommand(pos);
  }

  /**
   * Records op 90; its reply is read by PlayerData.readFrom4, and the record is then completed.
   */
  public CommandRecord recordByteInt(int flag, int l) {
    CommandRecord record = new CommandRecord();
    int pos = beginCommand(90);
    this.buffer.writeByte(flag);
    this.buffer.writeInt(l);
    registerCommand(pos, record);
    return record;
  }

  public void recordFlag() {
    int pos = beginCommand(50);
    endCommand(pos);
  }

  /**
   * Op-6 sub-code 6 with a one-byte payload, matching size byte 1.
   */
  public void recordByteOp(int i) {
    int pos = beginCommand(6);
    this.buffer.writeByte(6);
    this.buffer.writeByte(1);
    this.buffer.writeByte(i);
    this.buffer.patchLength(pos + 1, this.buffer.size() - (pos + 1));
    endCommand(pos);
  }

  public void recordAttachFlags(TrainingState state) {
    int pos = beginCommand(43);
    this.buffer.writeLong(state.timestamp);
    this.buffer.writeBoolean(state.enabled);
    this.buffer.writeByte(state.kind);
    endCommand(pos);
  }

  /**
   * Records op 91. ArenaData.writeState writes the payload and supplies the record, and the op-91
   * reply is read back through ArenaData.readFrom.
   */
  public CommandRecord recordFromBuffer() {
    int pos = beginCommand(91);
    CommandRecord record = ArenaData.getInstance().writeState(this.buffer);
    registerCommand(pos, record);
    return record;
  }

  /**
   * Records op 130; its reply goes to readSavePosition, and the record is then completed.
   */
  public CommandRecord recordShortInt(int flag, int l) {
    CommandRecord record = new CommandRecord();
    int pos = beginCommand(130);
    this.buffer.writeShort(flag);
    this.buffer.writeInt(l);
    registerCommand(pos, record);
    return record;
  }

  /**
   * Op-6 sub-code 7 with a four-byte int, matching size byte 4.
   */
  public void recordIntOp(int l) {
    int pos = beginCommand(6);
    this.buffer.writeByte(7);
    this.buffer.writeByte(4);
    this.buffer.writeInt(l);
    this.buffer.patchLength(pos + 1, this.buffer.size() - (pos + 1));
    endCommand(pos);
  }

  /**
   * Returns nothing, but registers a non-null CallRecord so the op-19 reply branch parses player
   * data.
   */
  public void recordByteOnly(int i) {
    CallRecord record = new CallRecord();
    int pos = beginCommand(19);
    this.buffer.writeByte(i);
    registerCommand(pos, record);
  }

  public void recordInt60(int l) {
    int pos = beginCommand(60);
    this.buffer.writeInt(l);
    endCommand(pos);
  }

  /**
   * Records op 92; the reply is read by ArenaData.readSub, and replayCommands does not complete
   * the record.
   */
  public CommandRecord recordByteStub(int i) {
    int pos = beginCommand(92);
    this.buffer.writeByte(i);
    CommandRecord record = new CommandRecord();
    registerCommand(pos, record);
    return record;
  }

  // Writes the command header (id and code) and returns its start position.
  protected int beginCommand(int code) {
    // The cap keeps count within the single byte writeTo sends; beginning a 256th outstanding
    // command throws an Error.
    if (this.count >= 255) {
      throw new Error();
    }
    // The returned start goes to registerCommand, which measures the command's length from it.
    int start = this.buffer.position();
    this.buffer.writeInt(this.nextId);
    this.buffer.writeShort(code);
    return start;
  }

  /**
   * Queues the command with no reply record, so replayCommands reads no payload for it.
   */
  protected void endCommand(int position) {
    registerCommand(position, null);
  }

  /**
   * Shared instance on which writeTo queues quest submits.
   */
  public static CommandBuffer instance;
}
