/*
 * Encodes one client request as a chunk and parses the server's reply to it, picking both layouts
 * from the integer type given at construction. `write` and `read` switch on that same type. Many
 * cases pass straight to the payload object's own writer and reader, while the rest use private
 * helpers. Most helpers send ids taken from `SaveData2` queues, capped at a per-message limit, and
 * the matching reader removes each entry that the reply satisfies. That lets the next request
 * carry only what is still missing. Readers apply results directly to singleton game state; a few
 * replies also land in this class's static position, id and server-name fields.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * A request object whose `type` picks the chunk that `write` emits and the parser that `read`
 * runs, so each case in one switch must stay paired with the same case in the other. Instances sit
 * in `TuusinManager.requests` as `Persistable` elements; `isQueued` scans that vector for a
 * matching type.
 */
public class PacketDelegate implements Persistable {

    /**
     * Selects the case in both switches. A code with no case falls to `default`, which requires
     * the payload to be `Persistable` and otherwise throws `RuntimeException`.
     */
    public int type;

    /**
     * Cast to a different class in each case, so a payload that does not fit its type fails with
     * `ClassCastException` at write or read time. For type 30 the constructor replaces it with two
     * scratch arrays.
     */
    Object payload;

    /**
     * Passed on only to the `ShopData` readers of types 17 and 18 and to the
     * `BattleSlots.readBattle` reader of type 50.
     */
    public CallRecord context;

    /**
     * Read only by type 17, which casts it to the `String` handed to `saveWithName`.
     */
    Object extra;

    /**
     * Written as two shorts by the type 110 request; nothing in this class changes them.
     */
    public static int sessionCount = 0;
    public static int sessionFlags = 0;
    /**
     * `posX`, `posY`, `posZ` and `facing`, together with `currentId`, are overwritten by every
     * type 120 or 121 reply that passes its end-marker check.
     */
    public static float posY;
    public static float facing;
    public static float posX;

    public static int currentId = 0;
    /**
     * Set only by a type 110 reply whose error code is zero.
     */
    public static String serverName;
    public static float posZ;

    /**
     * Shortcut for requests that need neither a call record nor the extra value.
     */
    public PacketDelegate(int type, Object payload) {
        this(null, type, payload, null);
    }

    public PacketDelegate(CallRecord context, int type, Object payload, Object extra) {
        // Type 30 ignores any supplied payload and gets a fresh four-slot `byte[]` and four-slot
        // `int[]`. `writeBlocks` fills these with at most four variant/id pairs before writing
        // them out.
        if (type == 30) {
            payload = new Object[] {new byte[4], new int[4]};
        }
        this.type = type;
        this.payload = payload;
        this.context = context;
        this.extra = extra;
    }

    /**
     * Resolves a skill id against `SkillTable.base` and hands each of its optional start and end
     * effects to the logger. `&=` still evaluates `sendRecord` for the second effect when the
     * first is rejected, so both effects are always offered. Returns null when the id is unknown
     * or when any effect is refused; otherwise it returns the skill.
     */
    static Waza loadEntity(int skillId) {
        Waza skill = SkillTable.base.findById(skillId);
        if (skill == null) {
            return null;
        }
        boolean ok = true;
        if (skill.startEffect != null) {
            ok &= sendRecord(skill.startEffect);
        }
        if (skill.endEffect != null) {
            ok &= sendRecord(skill.endEffect);
        }
        return ok ? skill : null;
    }

    /**
     * Reports whether the game loop's logger accepted the effect; `loadEntity` treats false as
     * failure of the whole skill.
     */
    static boolean sendRecord(FxEntry effect) {
        return GameLoop.instance.getLogger().accept(effect);
    }

    /**
     * Linear scan over the manager's pending requests. It stops at the first `PacketDelegate` with
     * an equal type and ignores every other kind of `Persistable`.
     */
    public static boolean isQueued(TuusinManager manager, int type) {
        boolean found = false;
        for (int i = 0; i < manager.requests.size(); i++) {
            Persistable delegate = (Persistable) manager.requests.elementAt(i);
            if (delegate instanceof PacketDelegate && ((PacketDelegate) delegate).type == type) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Writes the visible ground area as a vertical band plus a triangle in the XZ plane. The apex
     * lies one unit back from the camera target along the view heading. The two far corners lie
     * `dist` ahead along heading ± half the field of view. The triangle is scaled by 1 +
     * tan²(fov/2). For example, fov 90 gives tan 45 = 1, so offset = 2, and a compact label height
     * of 3 gives dist = 2·(3 + 2) = 10.
     */
    private void writeViewArea(DataOutput out) throws IOException {
        Camera cam = Camera.instance;
        float range = MathUtil.tanDeg(cam.fieldOfView / 2.0f);
        float offset = range * range + 1.0f;
        float dist;
        // Compact platforms size the reach from `Creature.labelHeight` alone. Others take the
        // smaller of `nameHeight + 1` and `Player.labelHeight`. Both add 2 before scaling.
        if (Platform.isCompact()) {
            dist = offset * (Creature.labelHeight + 2.0f * 1.0f);
        } else {
            dist = offset * (Math.min(Creature.nameHeight + 1.0f, Player.labelHeight) + 2.0f * 1.0f);
        }
        // All angles here are measured as 90 − yaw degrees, and the same expression is repeated in
        // the four corner formulas below.
        float px = cam.target.getX() - (1.0f * MathUtil.cosDeg((-cam.yaw) + 90.0f));
        float pz = cam.target.getZ() - (1.0f * MathUtil.sinDeg((-cam.yaw) + 90.0f));
        float x1 = px + (MathUtil.cosDeg(((-cam.yaw) + 90.0f) - (cam.fieldOfView / 2.0f)) * dist);
        float z1 = pz + (MathUtil.sinDeg(((-cam.yaw) + 90.0f) - (cam.fieldOfView / 2.0f)) * dist);
        float x2 = px + (MathUtil.cosDeg(((-cam.yaw) + 90.0f) + (cam.fieldOfView / 2.0f)) * dist);
        float z2 = pz + (MathUtil.sinDeg(((-cam.yaw) + 90.0f) + (cam.fieldOfView / 2.0f)) * dist);
        // Wire order: min Y and max Y (target Y ± 3), apex x/z, first corner x/z, second corner
        // x/z — eight floats in all.
        out.writeFloat(cam.target.getY() - 3.0f);
        out.writeFloat(cam.target.getY() + 3.0f);
        out.writeFloat(px);
        out.writeFloat(pz);
        out.writeFloat(x1);
        out.writeFloat(z1);
        out.writeFloat(x2);
        out.writeFloat(z2);
    }

    /**
     * Hands a received skill to the logger; the readers call it only when `GameLoop.recordSkills`
     * is set.
     */
    static void sendEntity(Waza skill) throws IOException {
        GameLoop.instance.getLogger().onEvent(skill);
    }

    /**
     * Moves every id that `loadEntity` can resolve out of `ids`. For each one it adds the skill to
     * `table` and appends an `ArrayUtil.EMPTY` marker to `out`. Decrementing `i` after a removal
     * keeps the next element from being skipped. For example, with ids [5, 7, 9] where only 7
     * resolves, the removal happens at i = 1, i drops to 0, and the next pass checks 9 at index 1.
     */
    static void collectEntities(Vector out, SkillTable table, Vector ids) {
        for (int i = 0; i < ids.size(); i++) {
            Waza skill = loadEntity(((Integer) ids.elementAt(i)).intValue());
            if (skill != null) {
                out.addElement(ArrayUtil.EMPTY);
                table.add(skill);
                ids.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Type 70 request: chunk 1048 with an empty body. `readStats` parses the reply.
     */
    private void writeAck(DataOutput out) {
        PacketUtil.writeChunkId(out, 1048);
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Type 80 request, whose reply is parsed by `readSpawnState`. The payload must be an
     * `Integer[]`. Element 0 goes out as a byte, and element 1 as a short only for client versions
     * at or above the threshold, so the array needs two entries in that case.
     */
    private void writeVersionInfo(DataOutput out) throws IOException {
        PacketUtil.writeChunkId(out, 1051);
        out.writeByte(((Integer[])payload)[0].intValue());
        if (ServerProtocol.clientVersion >= 13031419) {
            out.writeShort(((Integer[])payload)[1].intValue());
        }
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Type 90 request, answered through `readAck`. Fields are written in a fixed order and width
     * that the receiving side must match, so adding or reordering a field changes the format for
     * every client.
     */
    private void writeSettings(DataOutput out) throws IOException {
        PacketUtil.writeChunkId(out, 1052);
        out.writeBoolean(UiSettings.instance.visible);
        out.writeByte(UiSettings.instance.width);
        out.writeByte(UiSettings.instance.height);
        out.writeByte(UiSettings.instance.layoutMode);
        out.writeByte(UiSettings.instance.layoutWidth);
        out.writeByte(UiSettings.instance.layoutHeight);
        out.writeByte(UiSettings.instance.layoutX);
        out.writeByte(UiSettings.instance.layoutY);
        out.writeByte(UiSettings.instance.layoutStyle);
        out.writeByte(UiSettings.instance.layoutLevel);
        out.writeShort(UiSettings.instance.windowPosition);
        out.writeByte(SaveData2.instance.scale);
        out.writeBoolean(UiSettings.instance.autoHide);
        out.writeByte(UiSettings.instance.scrollPosition);
        out.writeByte(UiSettings.instance.scrollSpeed);
        out.writeByte(UiSettings.instance.getFontSize());
        out.writeByte(UiSettings.instance.getLanguage());
        // This boolean exists only from this client version on.
        if (ServerProtocol.clientVersion >= 13031447) {
            out.writeBoolean(UiSettings.instance.isEnabled());
        }
        // One entry per configured action, each written as int value, short id and string text,
        // taken from three parallel arrays in `GameLoop`.
        for (int i = 0; i < GameLoop.instance.actionCount; i++) {
            out.writeInt(GameLoop.instance.actionValues[i]);
            out.writeShort(GameLoop.instance.actionIds[i]);
            PacketUtil.writeString(out, GameLoop.instance.actionTexts[i]);
        }
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Type 71 request: the player position followed by the same view-area block that
     * `writeEntities` sends. The reply is parsed by `readEntityList`.
     */
    private void writeEntityList(DataOutput out) throws IOException {
        PacketUtil.writeChunkId(out, 1054);
        ServerProtocol.writePosition(((NpcSet) payload).player, out);
        writeViewArea(out);
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Reply to type 70. The status byte is read and ignored. `scrollX` comes from a short in
     * hundredths, so 250 becomes 2.5. The widths of the capacity field and the cooldown list
     * depend on the client version: newer replies carry a count-prefixed list, while older ones
     * carry exactly one value. Always returns false.
     */
    private boolean readStats(DataInputStream in) throws IOException {
        PacketUtil.expectChunkId(in, 1048);
        PacketUtil.readSignedByte(in);
        SaveData2.instance.scrollX = in.readShort() / 100.0f;
        if (ServerProtocol.clientVersion >= 13031440) {
            PlayerData.instance.container.capacity = in.readUnsignedShort();
        } else {
            PlayerData.instance.container.capacity = in.readUnsignedByte();
        }
        if (ServerProtocol.clientVersion >= 13031432) {
            int count = in.readUnsignedByte();
            SaveData2.instance.cooldowns = new int[count];
            for (int i = 0; i < count; i++) {
                SaveData2.instance.cooldowns[i] = in.readUnsignedShort();
            }
        } else {
            SaveData2.instance.cooldowns = new int[1];
            SaveData2.instance.cooldowns[0] = in.readUnsignedShort();
        }
        SaveData2.instance.pageSize = in.readUnsignedByte();
        if (ServerProtocol.clientVersion >= 13031421) {
            SaveData2.instance.pageCount = in.readUnsignedByte();
        }
        PetManager.instance.slotLimit = in.readUnsignedByte();
        PacketUtil.checkEndMarker(in);
        return false;
    }

    /**
     * Reply to type 80. A negative status byte makes it return at once without reading the rest of
     * the chunk. Otherwise it reads player stats, bank flags, the `PlayerData` section, quest
     * counters and flags, and three end markers, in that order. It then resets timers and text,
     * recalculates stats and spawns an effect on the local player.
     */
    private boolean readSpawnState(DataInputStream in) throws IOException {
        PlayerData data = PlayerData.instance;
        PlayerStatus playerStatus = PlayerStatus.instance;
        QuestManager questManager = QuestManager.instance;
        Player localPlayer = Player.instance;
        FxList fxList = FxList.instance;
        PacketUtil.expectChunkId(in, 1051);
        if (PacketUtil.readSignedByte(in) < 0) {
            return false;
        }
        localPlayer.level = in.readUnsignedShort();
        localPlayer.health = in.readUnsignedShort();
        // Damage is cleared whenever fresh health values arrive.
        localPlayer.damage = 0;
        localPlayer.maxHealth = in.readUnsignedShort();
        playerStatus.bonusExp = in.readInt();
        localPlayer.pendingAction = in.readInt();
        // The action index is selected before `recalcExp` and `recalcStatsWith` run, so both
        // recalculations see it.
        IndexKeys.instance.select(localPlayer.pendingAction);
        playerStatus.recalcExp();
        BattleUtils.recalcStatsWith(localPlayer, true);
        // The eight flag bytes map in wire order to these bank slot indices. A slot is touched
        // only when it already holds an item and its flag is 1, in which case the same item is set
        // back into that slot.
        int[] slots = new int[]{0, 1, 3, 5, 6, 7, 8, 4};
        for (int i = 0; i < slots.length; i++) {
            boolean flag = in.readUnsignedByte() == 1;
            ItemStack item = data.bankA.getSlot(slots[i]);
            if (item != null && flag) {
                data.bankA.setSlot(item, slots[i]);
            }
        }
        // `PlayerData.readFrom` consumes its own section of the stream, so it must stay exactly at
        // this point in the sequence.
        data.readFrom(in);
        int counterCount = in.readUnsignedByte();
        for (int i = 0; i < counterCount; i++) {
            // Java evaluates arguments left to right, so the three bytes are taken in wire order
            // as the first two ints and then the on/off flag.
            questManager.setCounterBit(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte() != 0);
        }
        // This end marker closes the counter list; the next one closes the flag list, and the one
        // after `reloadActiveQuests` closes the chunk.
        PacketUtil.checkEndMarker(in);
        int flagCount = in.readUnsignedByte();
        for (int i = 0; i < flagCount; i++) {
            questManager.setFlag(in.readInt(), false);
        }
        PacketUtil.checkEndMarker(in);
        QuestEntry.reloadActiveQuests();
        PacketUtil.checkEndMarker(in);
        SaveData2.instance.timeoutMs = 30010L;
        SaveData2.instance.textRenderer.apply(GameConfig.defaultVector);
        BattleUtils.recalcStats(localPlayer);
        fxList.spawn(GameConfig.effectIdA, localPlayer);
        return false;
    }

    /**
     * Reply to type 90: only the chunk id, an ignored status byte and the end marker.
     */
    private boolean readAck(DataInputStream in) {
        PacketUtil.expectChunkId(in, 1052);
        PacketUtil.readSignedByte(in);
        PacketUtil.checkEndMarker(in);
        return false;
    }

    /**
     * Reply to type 71. Each listed entity is looked up by id with kind 4 and reused if found;
     * otherwise it is inserted at the front of the pool. Every entry gets the same `now` stamp, so
     * `removeUnmatched(now, 4)` can then drop kind-4 entries that this reply did not mention.
     * Returns true.
     */
    private boolean readEntityList(DataInputStream in) throws IOException {
        PacketUtil.expectChunkId(in, 1054);
        PacketUtil.readSignedByte(in);
        long now = GameLoop.tickCount;
        NpcSet pool = (NpcSet) payload;
        int count = in.readUnsignedShort();
        while (count-- > 0) {
            int id = in.readInt();
            String label = PacketUtil.readString(in);
            int animId = in.readInt();
            float x = in.readFloat();
            float y = in.readFloat();
            float z = in.readFloat();
            // The heading arrives as a short and is widened to float.
            float direction = in.readShort();
            PacketUtil.checkEndMarker(in);
            NpcBehavior entry = (NpcBehavior) pool.findByType(id, 4);
            if (entry == null) {
                entry = new NpcBehavior();
                pool.insertAt(0, entry);
            }
            // The displayed label is the received text followed by message 471 from `MessageLog`.
            entry.setLabel(label + MessageLog.getMessage(471));
            entry.pendingAction = animId;
            entry.comboCount = id;
            entry.position.set(x, y, z);
            entry.heading = direction;
            entry.setLocked(true);
            entry.lastUpdateTime = now;
            entry.isVisible = true;
        }
        PacketUtil.checkEndMarker(in);
        pool.removeUnmatched(now, 4);
        return true;
    }

    /**
     * Each case either writes its chunk inline or delegates to a helper or to the payload's own
     * writer. The payload cast must match the type the instance was built with.
     */
    @Override
    public void write(DataOutput dataOutput) throws IOException {
        switch (type) {
            case 1: {
                writeUnits(dataOutput);
                break;
            }
            case 2: {
                writeEntities(dataOutput);
                break;
            }
            case 3: {
                // Type 3: chunk 1010 with an empty body, matched by the inline parser in `read`
                // case 3.
                PacketUtil.writeChunkId(dataOutput, 1010);
                PacketUtil.writeEndMarker(dataOutput);
                break;
            }
            case 4: {
                ((TraceLog) payload).write(dataOutput);
                break;
            }
            case 5: {
                writeHeader(dataOutput);
                break;
            }
            case 6: {
                ((SaveState) payload).writeHeader(dataOutput);
                break;
            }
            case 7: {
                ((SaveState) payload).writeFinal(dataOutput);
                break;
            }
            case 8: {
                ((SaveState) payload).writeSavePoint(dataOutput);
                break;
            }
            case 9: {
                ((BattleSlots) payload).writePackage(dataOutput);
                break;
            }
            case 10: {
                ((BattleSlots) payload).writeRewards(dataOutput);
                break;
            }
            case 11: {
                ((Shop) payload).save(dataOutput);
                break;
            }
            case 12: {
                ((SaveManager) payload).writeSnapshot(dataOutput);
                break;
            }
            case 13: {
                ((SaveManager) payload).writeFull(dataOutput);
                break;
            }
            case 14: {
                ((ChatLog) payload).save(dataOutput);
                break;
            }
            case 15: {
                // Type 15 sends the payload record; `readRecord` handles its reply.
                writeRecord(dataOutput, (RecordEntry) payload);
                break;
            }
            case 16: {
                ((GameSession) payload).saveState(dataOutput);
                break;
            }
            case 17: {
                ((ShopData) payload).saveWithName(dataOutput, (String) extra);
                break;
            }
            case 18: {
                ((ShopData) payload).save(dataOutput);
                break;
            }
            case 19: {
                ((UnitList) payload).save(dataOutput);
                break;
            }
            case 30: {
                writeBlocks(dataOutput);
                break;
            }
            case 31: {
                writeVersion(dataOutput);
                break;
            }
            case 32: {
                writeQuests(dataOutput);
                break;
            }
            case 33: {
                writeEffects(dataOutput);
                break;
            }
            case 34: {
                writeSkills(dataOutput);
                break;
            }
            case 35: {
                writeNames(dataOutput);
                break;
            }
            case 36: {
                writeInventory(dataOutput);
                break;
            }
            case 50: {
                ((BattleSlots) payload).writeBattle(dataOutput);
                break;
            }
            case 51: {
                ArenaRecordMessage.getInstance().writeSlot(dataOutput);
                break;
            }
            case 52: {
                ArenaRecordMessage.getInstance().writeState(dataOutput);
                break;
            }
            case 53: {
                writeSlotList(dataOutput);
                break;
            }
            case 54: {
                ArenaRankingMessage.getInstance().writeRankingRequest(dataOutput);
                break;
            }
            case 60: {
                ((PlayerSave) payload).writeSave(dataOutput);
                break;
            }
            case 61: {
                ((PlayerSave) payload).writeSlot(dataOutput);
                break;
            }
            case 62: {
                ((PlayerSave) payload).writeMeta(dataOutput);
                break;
            }
            case 63: {
                ((ProfileData) payload).writeSave(dataOutput);
                break;
            }
            case 64: {
                ((ProfileData) payload).writeSaveV2(dataOutput);
                break;
            }
            case 65: {
                ((PlayerSave) payload).writeValues(dataOutput);
                break;
            }
            case 70: {
                writeAck(dataOutput);
                break;
            }
            case 71: {
                writeEntityList(dataOutput);
                break;
            }
            case 73: {
                // Type 73 sends a fixed body of zero byte, zero short and zero byte.
                PacketUtil.writeChunkId(dataOutput, 1060);
                dataOutput.writeByte(0);
                dataOutput.writeShort(0);
                dataOutput.writeByte(0);
                PacketUtil.writeEndMarker(dataOutput);
                break;
            }
            case 80: {
                writeVersionInfo(dataOutput);
                break;
            }
            case 90: {
                writeSettings(dataOutput);
                break;
            }
            case 100: {
                ((SaveEntry) payload).write(dataOutput);
                break;
            }
            case 110: {
                PacketUtil.writeChunkId(dataOutput, 1057);
                // Both session values come from the static fields, not from the payload.
                dataOutput.writeShort(sessionCount);
                dataOutput.writeShort(sessionFlags);
                PacketUtil.writeEndMarker(dataOutput);
                break;
            }
            case 120: {
                // Type 120 sends a zero short and a zero long in the same chunk as type 121, and
                // both share one reply parser.
                PacketUtil.writeChunkId(dataOutput, 1056);
                dataOutput.writeShort(0);
                dataOutput.writeLong(0l);
                PacketUtil.writeEndMarker(dataOutput);
                break;
            }
            case 121: {
                PacketUtil.writeChunkId(dataOutput, 1056);
                // The payload is an `Integer[]`: element 0 is written as a short, and element 1 is
                // widened to a long.
                dataOutput.writeShort(((Integer[])payload)[0].intValue());
                dataOutput.writeLong(((Integer[])payload)[1].intValue());
                PacketUtil.writeEndMarker(dataOutput);
                break;
            }
            case 130: {
                // Type 130 sends two zero shorts; the reply sets `ScriptScene.refreshPending`.
                PacketUtil.writeChunkId(dataOutput, 1058);
                dataOutput.writeShort(0);
                dataOutput.writeShort(0);
                PacketUtil.writeEndMarker(dataOutput);
                break;
            }
            default: {
                // Types without a case work only if the payload writes itself.
                if (payload instanceof Persistable) {
                    ((Persistable) payload).write(dataOutput);
                    break;
                }
                throw new RuntimeException("TuusinDelegate" + type);
            }
        }
    }

    /**
     * Chunk 1018: three ints, then the base value and flags as bytes. A trailing timestamp long is
     * added only when the client version is new enough and the base value equals 20. Both sides
     * need that condition to agree on the chunk length.
     */
    public void writeRecord(DataOutput out, RecordEntry record) throws IOException {
        PacketUtil.writeChunkId(out, 1018);
        out.writeInt(record.getId());
        out.writeInt(record.getLevel());
        out.writeInt(record.getCount());
        out.writeByte(record.getBaseValue());
        out.writeByte(record.getFlags());
        if (ServerProtocol.clientVersion >= 13031420 && record.getBaseValue() == 20) {
            out.writeLong(record.getTimestamp());
        }
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Reply to type 15. `kind` comes from the record itself, not from the stream. After the result
     * byte and value are read, four rules apply. A non-zero kind applies the result. Kind 11 in
     * state 11 and kind 12 in state 15 are reset to state 0. Kind 10 in state 0 copies its value
     * into `PlayerStatus` and clears the change count. Kind 0, once complete, adds a chat label.
     * Always returns false.
     */
    public boolean readRecord(RecordEntry record, DataInputStream in) throws IOException {
        ChatLog messages = ChatLog.instance;
        int kind = record.getBaseValue();
        PacketUtil.expectChunkId(in, 1018);
        PacketUtil.readSignedByte(in);
        int result = in.readUnsignedByte();
        int value = in.readInt();
        PacketUtil.checkEndMarker(in);
        if (kind != 0) {
            record.applyResult(result, value);
        }
        if (kind == 11 && record.getState() == 11) {
            record.setState(0);
        }
        if (kind == 12 && record.getState() == 15) {
            record.setState(0);
        }
        if (kind == 10 && record.getState() == 0) {
            PlayerStatus.instance.lastValue = record.getValue();
            PlayerStatus.instance.changeCount = 0;
        }
        if (kind == 0 && record.isComplete()) {
            messages.addLabel(record.getName(), record.getState());
        }
        return false;
    }

    @Override
    public boolean read(DataInputStream stream) throws IOException {
        // Declared outside the switch so that, on older client versions, a type 120/121 reply
        // leaves `facing` at 0.
        float dir = 0.0f;
        boolean result;
        // Mirrors `write`: each case parses the chunk that the same-numbered write case sends. The
        // inline cases return false.
        switch (type) {
            case 1:
                result = readItems(stream);
                break;
            case 2:
                result = readEntities(stream);
                break;
            case 3: {
                PacketUtil.expectChunkId(stream, 1010);
                PacketUtil.readSignedByte(stream);
                PacketUtil.checkEndMarker(stream);
                result = false;
                break;
            }
            case 4:
                result = ((TraceLog) payload).read(stream);
                break;
            case 5:
                result = readMessages(stream);
                break;
            case 6:
                result = ((SaveState) payload).readHeader(stream);
                break;
            case 7:
                result = ((SaveState) payload).readFinal(stream);
                break;
            case 8:
                result = ((SaveState) payload).readSavePoint(stream);
                break;
            case 9:
                result = ((BattleSlots) payload).readPackage(stream);
                break;
            case 10:
                result = ((BattleSlots) payload).readRewards(stream);
                break;
            case 11:
                result = ((Shop) payload).load(stream);
                break;
            case 12:
                result = ((SaveManager) payload).readSnapshot(stream);
                break;
            case 13:
                result = ((SaveManager) payload).readFull(stream);
                break;
            case 14:
                result = ((ChatLog) payload).load(stream);
                break;
            case 15:
                result = readRecord((RecordEntry) payload, stream);
                break;
            case 16:
                result = ((GameSession) payload).loadState(stream);
                break;
            case 17:
                result = ((ShopData) payload).loadAndApply(context, stream);
                break;
            case 18:
                result = ((ShopData) payload).readResponse(context, stream);
                break;
            case 19:
                result = ((UnitList) payload).load(stream);
                break;
            case 30:
                result = readBlockUpdates(stream);
                break;
            case 31:
                result = readDataEntry(stream);
                break;
            case 32:
                result = readPlayerFlags(stream);
                break;
            case 33:
                result = readEffects(stream);
                break;
            case 34:
                result = readSkills(stream);
                break;
            case 35:
                result = readNames(stream);
                break;
            case 36:
                result = readItemSlots(stream);
                break;
            case 50:
                result = ((BattleSlots) payload).readBattle(context, stream);
                break;
            case 51:
                result = ArenaRecordMessage.getInstance().readReply(stream);
                break;
            case 52:
                result = ArenaRecordMessage.getInstance().readState(stream);
                break;
            case 53:
                result = readCompressed(stream);
                break;
            case 54:
                result = ArenaRankingMessage.getInstance().readRankingReply(stream);
                break;
            case 60:
                result = ((PlayerSave) payload).readSave(stream);
                break;
            case 61:
                result = ((PlayerSave) payload).readSlot(stream);
                break;
            case 62:
                result = ((PlayerSave) payload).readMeta(stream);
                break;
            case 63:
                result = ((ProfileData) payload).readSave(stream);
                break;
            case 64:
                result = ((ProfileData) payload).readSaveV2(stream);
                break;
            case 65:
                result = ((PlayerSave) payload).readValues(stream);
                break;
            case 70:
                result = readStats(stream);
                break;
            case 71:
                result = readEntityList(stream);
                break;
            case 73: {
                PacketUtil.expectChunkId(stream, 1060);
                // A non-zero error code is logged and parsing stops there, so the boolean and the
                // end marker of that chunk stay unread.
                int code = PacketUtil.readErrorCode(stream);
                if (code != 0) {
                    GameLoop.logError("err_code .." + code);
                    result = false;
                    break;
                }
                // The boolean in a successful type 73 reply is read and discarded.
                stream.readBoolean();
                PacketUtil.checkEndMarker(stream);
                result = false;
                break;
            }
            case 80:
                result = readSpawnState(stream);
                break;
            case 90:
                result = readAck(stream);
                break;
            case 100:
                result = ((SaveEntry) payload).readAndApply(stream);
                break;
            case 110: {
                PacketUtil.expectChunkId(stream, 1057);
                int code = PacketUtil.readErrorCode(stream);
                if (code != 0) {
                    GameLoop.logError("err_code .." + code);
                    result = false;
                    break;
                }
                // `serverName` changes only on success; an error leaves the previous value.
                serverName = PacketUtil.readString(stream);
                PacketUtil.checkEndMarker(stream);
                result = false;
                break;
            }
            case 120:
            case 121: {
                PacketUtil.expectChunkId(stream, 1056);
                // Unlike types 73, 110 and 130, an error here is logged with its message string
                // and parsing then continues through the rest of the chunk.
                if (PacketUtil.readErrorCode(stream) != 0) {
                    GameLoop.logError("err .." + PacketUtil.readString(stream));
                }
                // The short is discarded; the int that follows becomes `currentId`.
                stream.readUnsignedShort();
                int id = stream.readInt();
                float x;
                float y;
                float z;
                // Older versions carry no position, so x, y and z become 0 and `dir` keeps its 0
                // initial value.
                if (ServerProtocol.clientVersion >= 13031431) {
                    x = stream.readFloat();
                    y = stream.readFloat();
                    z = stream.readFloat();
                    dir = stream.readFloat();
                    System.out.println("tmpx:" + x + " tmpy:" + y + " tmpz:" + z
                            + " tmpdir" + dir);
                } else {
                    z = 0.0f;
                    y = 0.0f;
                    x = 0.0f;
                }
                // A flagged trailing string is read and dropped.
                if (stream.readBoolean()) {
                    PacketUtil.readString(stream);
                }
                PacketUtil.checkEndMarker(stream);
                // The static fields are assigned only after the end-marker check has returned.
                currentId = id;
                posX = x;
                posY = y;
                posZ = z;
                facing = dir;
                result = false;
                break;
            }
            case 130: {
                PacketUtil.expectChunkId(stream, 1058);
                int code = PacketUtil.readErrorCode(stream);
                if (code != 0) {
                    GameLoop.logError("err_code .." + code);
                    result = false;
                    break;
                }
                // The single boolean of a successful type 130 reply becomes the scene's
                // pending-refresh flag.
                ScriptScene.instance.refreshPending = stream.readBoolean();
                PacketUtil.checkEndMarker(stream);
                result = false;
                break;
            }
            default:
                // Unknown types need a self-reading payload, as in `write`.
                if (!(payload instanceof Persistable)) {
                    throw new RuntimeException("TuusinDelegate" + type);
                }
                result = ((Persistable) payload).read(stream);
                break;
        }
        return result;
    }

    /**
     * Type 2 request, answered through `readEntities`. The entity count precedes the entries, so
     * the pool is walked twice with the same filter: the creature can die and has skill ids. If
     * the two filters ever differ, the count and the entries disagree.
     */
    void writeEntities(DataOutput dataOutput) throws IOException {
        NpcSet world = (NpcSet) payload;
        PacketUtil.writeChunkId(dataOutput, 1001);
        ServerProtocol.writePosition(world.player, dataOutput);
        int entityCount = 0;
        for (int i = 0; i < world.size(); i++) {
            Creature entity = world.get(i);
            if (!entity.canDie() || entity.skillIds == null) {
                continue;
            }
            entityCount++;
        }
        // The detail level is sent only while the data loader is idle and the game is not paused;
        // otherwise 0 is sent.
        int detailLevel = DataLoadTask.instance.isIdle() && !GameLoop.instance.isPaused() ? Creature.detailLevel : 0;
        dataOutput.writeByte(detailLevel);
        writeViewArea(dataOutput);
        dataOutput.writeShort(entityCount);
        for (int i = 0; i < world.size(); i++) {
            Creature entity = world.get(i);
            if (!entity.canDie() || entity.skillIds == null) {
                continue;
            }
            dataOutput.writeInt(entity.comboCount);
            dataOutput.writeShort(entity.modelVariant);
        }
        PacketUtil.writeEndMarker(dataOutput);
    }

    /**
     * Reply to type 32. Each received item is matched against `saveQueue`. A record with typeId 0
     * waits on several slots: every slot equal to the item id is removed and the item is added to
     * `firstSection`. Once no slots remain, that section becomes `secondSection` and the record
     * leaves the queue. Any other record matches by typeId, gets the item as its layout and leaves
     * the queue. Returns true.
     */
    boolean readPlayerFlags(DataInput in) throws IOException {
        SaveData2 manager = SaveData2.instance;
        PacketUtil.expectChunkId(in, 1030);
        PacketUtil.readSignedByte(in);
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            ItemDef item = ItemDef.readItem(in);
            for (int j = 0; j < manager.saveQueue.size(); j++) {
                CourseData record = (CourseData) manager.saveQueue.elementAt(j);
                if (record.typeId == 0) {
                    int k;
                    // Created on first use, sized to the record's current slot count.
                    if (record.firstSection == null) {
                        record.firstSection = new ItemList(record.slots.length);
                    }
                    for (k = 0; k < record.slots.length; k++) {
                        if (record.slots[k] != item.id) {
                            continue;
                        }
                        // The slots are rebuilt into a new array one shorter without index k, and
                        // `k--` re-checks the element that moved into k. For example, slots [4, 9,
                        // 4] with item 4 become [9, 4], then [9]; the item is added twice.
                        record.slots = ArrayUtil.removeIndex(new int[record.slots.length - 1], record.slots, 0, record.slots.length, k);
                        record.firstSection.addItem(item);
                        k--;
                    }
                    // A record still waiting on slots stays queued; an emptied one is finished
                    // below.
                    if (record.slots.length != 0) {
                        continue;
                    }
                    record.secondSection = record.firstSection;
                    manager.saveQueue.removeElement(record);
                    // Steps back after removing from the vector so the next record is not skipped.
                    j--;
                    continue;
                }
                if (record.typeId != item.id) {
                    continue;
                }
                record.layout = item;
                manager.saveQueue.removeElement(record);
                j--;
            }
        }
        PacketUtil.checkEndMarker(in);
        return true;
    }

    /**
     * Reply to type 35. For each name it reads an optional byte array, which is empty when the
     * flag is false. Every `pendingQueue` record with that exact name takes the bytes, leaves the
     * queue and is reported to the logger. In `loadQueue`, each label equal to the name is nulled
     * and, if the bytes are non-empty, stored in the header under that name. A record whose labels
     * are all null moves its header to `footer` and leaves the queue.
     */
    boolean readNames(DataInput in) throws IOException {
        SaveData2 manager = SaveData2.instance;
        PacketUtil.expectChunkId(in, 1037);
        PacketUtil.readSignedByte(in);
        int nameCount = in.readUnsignedByte();
        for (int i = 0; i < nameCount; i++) {
            byte[] label;
            int k;
            String name = PacketUtil.readString(in);
            label = !in.readBoolean() ? ArrayUtil.EMPTY_BYTES : PacketUtil.readOptionalBytes(in);
            for (int j = 0; j < manager.pendingQueue.size(); j++) {
                CourseData record = (CourseData) manager.pendingQueue.elementAt(j);
                if (!record.name.equals(name)) {
                    continue;
                }
                record.data = label;
                manager.pendingQueue.removeElement(record);
                j--;
                GameLoop.instance.getLogger().onFile(name, label);
            }
            for (int j = 0; j < manager.loadQueue.size(); j++) {
                // `found` counts labels already null plus those matched now; a record finishes
                // only when this equals its label count.
                int found = 0;
                CourseData record = (CourseData) manager.loadQueue.elementAt(j);
                for (k = 0; k < record.labels.length; k++) {
                    if (record.labels[k] == null) {
                        found++;
                    } else if (record.labels[k].equals(name)) {
                        if (label.length > 0) {
                            record.header.put(name, label);
                        }
                        record.labels[k] = null;
                        found++;
                    }
                }
                if (found != record.labels.length) {
                    continue;
                }
                record.footer = record.header;
                manager.loadQueue.removeElement(record);
                j--;
            }
        }
        PacketUtil.checkEndMarker(in);
        return true;
    }

    /**
     * Reply to type 53: partial file transfer per label. `counts[index]` holds the bytes received
     * so far. Each entry carries cumulative `received` and `total` values, and only `received −
     * counts[index]` new bytes follow. For example, counts 0, then received 1000 of 3000 reads
     * 1000 bytes; a later entry with received 3000 reads 2000 more and completes the label. Throws
     * when no record waits for the name, the compression int is non-zero, or `received` falls
     * below the stored count or exceeds `total`.
     */
    boolean readCompressed(DataInput in) throws IOException {
        SaveData2 manager = SaveData2.instance;
        PacketUtil.expectChunkId(in, 1043);
        PacketUtil.readSignedByte(in);
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            String name = PacketUtil.readString(in);
            int k = 0;
            int index = 0;
            int cleared = 0;
            CourseData match = null;
            // first queued record still waiting for this name; cleared is counted again over all its labels below
            search:
            while (k < manager.eventQueue.size()) {
                CourseData record = (CourseData) manager.eventQueue.elementAt(k);
                index = 0;
                cleared = 0;
                for (; index < record.labels.length; index++) {
                    if (record.labels[index] == null) {
                        cleared++;
                        continue;
                    }
                    if (record.labels[index].equals(name)) {
                        match = record;
                        break search;
                    }
                }
                k++;
            }
            // A name that no queued record is still waiting on stops the whole parse with
            // `IOException`.
            if (match == null) {
                throw new IOException("no pending entry for " + name);
            }
            boolean hasData = in.readBoolean();
            byte[] fileData = ArrayUtil.EMPTY_BYTES;
            if (hasData) {
                if (in.readInt() != 0) {
                    throw new IOException("compressBin is unsuported");
                }
                int received = in.readInt();
                int total = in.readInt();
                if (received < match.counts[index] || received > total) {
                    throw new IOException("invalid size for " + name);
                }
                // With total 0 (which forces received 0), no bytes are read, but the empty array
                // is still appended and the label completes because total equals received.
                if (total > 0) {
                    fileData = new byte[received - match.counts[index]];
                    in.readFully(fileData);
                }
                match.appendData(fileData);
                match.counts[index] = received;
                // On completion, the accumulated `data` moves into the header under the name and
                // is reset, so the next label of the same record starts empty.
                if (total == received) {
                    match.labels[index] = null;
                    match.header.put(name, match.data);
                    match.data = ArrayUtil.EMPTY_BYTES;
                    cleared++;
                }
            } else {
                // An entry without data clears its label with nothing stored.
                match.labels[index] = null;
                cleared++;
            }
            cleared = 0;
            for (int m = 0; m < match.labels.length; m++) {
                if (match.labels[m] == null) {
                    cleared++;
                }
            }
            // The record finishes only once every label is null; its header then becomes `footer`.
            if (match.labels.length != cleared) continue;
            match.footer = match.header;
            manager.eventQueue.removeElement(match);
        }
        PacketUtil.checkEndMarker(in);
        return true;
    }

    /**
     * Type 32 request for item ids. A typeId-0 record contributes each of its slots, and any other
     * record contributes its typeId. The count is capped at 100, and the same walk writes ids
     * until the capped count runs out, so the written byte always equals the number of ints. For
     * example, records with 60, 60 and 60 slots give 180, capped to 100: all 60 from the first and
     * 40 from the second.
     */
    void writeQuests(DataOutput out) throws IOException {
        SaveData2 manager = SaveData2.instance;
        int count = 0;
        for (int i = 0; i < manager.saveQueue.size(); i++) {
            CourseData record = (CourseData) manager.saveQueue.elementAt(i);
            if (record.typeId == 0) {
                count += record.slots.length;
                continue;
            }
            count++;
        }
        PacketUtil.writeChunkId(out, 1030);
        if (count > 100) {
            count = 100;
        }
        out.writeByte(count);
        for (int i = 0; i < manager.saveQueue.size(); i++) {
            CourseData record = (CourseData) manager.saveQueue.elementAt(i);
            if (record.typeId == 0) {
                for (int k = 0; k < record.slots.length; k++) {
                    // Stops this record's slots once the cap is spent; later records then stop at
                    // once, since count stays negative.
                    if (--count < 0) {
                        break;
                    }
                    out.writeInt(record.slots[k]);
                }
                continue;
            }
            if (--count < 0) break;
            out.writeInt(record.typeId);
        }
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Reply to type 36. Each entry is read fully. If a `partQueue` record has the same id, it
     * receives the entry as `bufferPool` and leaves the queue; unmatched entries are dropped.
     */
    boolean readItemSlots(DataInput in) throws IOException {
        SaveData2 manager = SaveData2.instance;
        PacketUtil.expectChunkId(in, 1038);
        PacketUtil.readSignedByte(in);
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            FxEntry buffer = FxRegistry.readEntry(in);
            CourseData record = CourseData.findById(manager.partQueue, buffer.id);
            if (record == null) continue;
            manager.partQueue.removeElement(record);
            record.bufferPool = buffer;
        }
        PacketUtil.checkEndMarker(in);
        return true;
    }

    /**
     * Type 35 request, answered through `readNames`. The list holds the names of `pendingQueue`
     * records that still have null data, followed by every unresolved label of `loadQueue`
     * records, capped at 50 strings. A name found in both places is written twice.
     */
    void writeNames(DataOutput out) throws IOException {
        SaveData2 manager = SaveData2.instance;
        PacketUtil.writeChunkId(out, 1037);
        Vector names = new Vector();
        for (int j = 0; j < manager.pendingQueue.size(); j++) {
            CourseData record = (CourseData) manager.pendingQueue.elementAt(j);
            if (record.data != null) continue;
            names.addElement(record.name);
        }
        for (int j = 0; j < manager.loadQueue.size(); j++) {
            CourseData record = (CourseData) manager.loadQueue.elementAt(j);
            for (int k = 0; k < record.labels.length; k++) {
                if (record.labels[k] == null) continue;
                names.addElement(record.labels[k]);
            }
        }
        int count = names.size();
        if (count > 50) {
            count = 50;
        }
        out.writeByte(count);
        for (int i = 0; i < names.size(); i++) {
            if (--count < 0) {
                break;
            }
            PacketUtil.writeString(out, (String) names.elementAt(i));
        }
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Reply to type 34. Each full skill whose id is listed in `missingIds` joins the main table
     * with an `EMPTY` marker in `SkillTable.list`. An id found in `jobQueue` goes into the cache
     * with a marker in `SkillTable.queue`. Only the `jobQueue` entry is removed here. Received
     * skills also go to the logger when recording is on. Returns true.
     */
    boolean readSkills(DataInput in) throws IOException {
        SaveData2 manager = SaveData2.instance;
        PacketUtil.expectChunkId(in, 1036);
        PacketUtil.readSignedByte(in);
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            Waza skill = Waza.readFull(in);
            if (ArrayUtil.countIn(manager.missingIds, skill.wazaId) > 0) {
                SkillTable.list.addElement(ArrayUtil.EMPTY);
                SkillTable.instance.add(skill);
            }
            if (ArrayUtil.countIn(manager.jobQueue, skill.wazaId) > 0) {
                SkillTable.cache.add(skill);
                SkillTable.queue.addElement(ArrayUtil.EMPTY);
                // The pet's skill has come, so it no longer holds up the lists that wait for them (isNewGame).
                manager.jobQueue.removeElement(new Integer(skill.wazaId));
            }
            if (!GameLoop.recordSkills) continue;
            sendEntity(skill);
        }
        PacketUtil.checkEndMarker(in);
        return true;
    }

    /**
     * Type 53 request, answered through `readCompressed`. For every unresolved label in
     * `eventQueue` it sends the name plus the bytes already received, so the reply can resume from
     * that offset. At most 50 pairs are sent, in the same order as the count loop.
     */
    void writeSlotList(DataOutput out) throws IOException {
        SaveData2 manager = SaveData2.instance;
        PacketUtil.writeChunkId(out, 1043);
        int count = 0;
        for (int i = 0; i < manager.eventQueue.size(); i++) {
            CourseData record = (CourseData) manager.eventQueue.elementAt(i);
            for (int k = 0; k < record.labels.length; k++) {
                if (record.labels[k] == null) continue;
                ++count;
            }
        }
        if (count > 50) {
            count = 50;
        }
        out.writeByte(count);
        for (int i = 0; i < manager.eventQueue.size(); i++) {
            CourseData record = (CourseData) manager.eventQueue.elementAt(i);
            for (int k = 0; k < record.labels.length; k++) {
                if (record.labels[k] == null) continue;
                if (--count < 0) break;
                PacketUtil.writeString(out, record.labels[k]);
                out.writeInt(record.counts[k]);
            }
        }
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Reply to type 33. Each entry is an id followed by a full skill. An id in `selectedIds`
     * appends the Integer id to `SkillTable.list`, adds the skill to the main table and refreshes
     * the selection once per such entry. An id in `callbackQueue` appends it to `SkillTable.queue`
     * and caches the skill. Neither queue removes the id here. Returns true.
     */
    boolean readEffects(DataInput in) throws IOException {
        SaveData2 manager = SaveData2.instance;
        PacketUtil.expectChunkId(in, 1034);
        PacketUtil.readSignedByte(in);
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            int id = in.readInt();
            Waza skill = Waza.readFull(in);
            if (ArrayUtil.countIn(manager.selectedIds, id) > 0) {
                SkillTable.list.addElement(new Integer(id));
                SkillTable.instance.add(skill);
                BattleUtils.refreshSelection();
            }
            if (ArrayUtil.countIn(manager.callbackQueue, id) > 0) {
                SkillTable.queue.addElement(new Integer(id));
                SkillTable.cache.add(skill);
            }
            if (!GameLoop.recordSkills) continue;
            sendEntity(skill);
        }
        PacketUtil.checkEndMarker(in);
        return true;
    }

    /**
     * Type 36 request: the typeIds of the first 30 `partQueue` records. `readItemSlots` removes
     * the records the reply answers.
     */
    void writeInventory(DataOutput out) throws IOException {
        SaveData2 manager = SaveData2.instance;
        PacketUtil.writeChunkId(out, 1038);
        int count = manager.partQueue.size();
        if (count > 30) {
            count = 30;
        }
        out.writeByte(count);
        for (int i = 0; i < manager.partQueue.size(); i++) {
            if (--count < 0) {
                break;
            }
            CourseData record = (CourseData) manager.partQueue.elementAt(i);
            out.writeInt(record.typeId);
        }
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Same as `collectEntities`, except that each queued id is an item id. The item is fetched
     * from `itemBankAlias` as an `ItemSlot3`, and its `rarity` value is passed to `loadEntity`.
     * The Integer id itself is appended to `out`, and the method returns how many ids were
     * resolved and removed.
     */
    static int collectEntitiesCount(Vector out, SkillTable table, Vector ids) {
        int count = 0;
        for (int i = 0; i < ids.size(); i++) {
            Integer id = (Integer) ids.elementAt(i);
            Waza skill = loadEntity(((ItemSlot3) ItemUtil2.instance.itemBankAlias.getItem(id.intValue())).rarity);
            if (skill != null) {
                ++count;
                out.addElement(id);
                table.add(skill);
                ids.removeElementAt(i);
                i--;
            }
        }
        return count;
    }

    /**
     * Reply to type 31: one page of the shared skill table. The page is kept only when the
     * sender's `expectedSize` equals the table's current size; any other page is read and
     * discarded. The first page allocates room for `maxSkills`. Once the size reaches `maxSkills`,
     * descriptions are loaded from each mob's CSV, this request is removed from `TuusinManager`
     * and the table is marked dirty. Returns true.
     */
    boolean readDataEntry(DataInput in) throws IOException {
        SkillTable table = SkillTable.empty;
        PacketUtil.expectChunkId(in, 1031);
        PacketUtil.readSignedByte(in);
        int expectedSize = in.readUnsignedShort();
        in.readShort();
        int maxSkills = in.readUnsignedShort();
        SkillTable incoming = new SkillTable();
        incoming.readCompactSkills(in);
        PacketUtil.checkEndMarker(in);
        // `writeVersion` sends the current size, so replies append in order. For example, with
        // `maxSkills` 300 and pages of 100, the size goes 0, 100, 200, 300, and only then does the
        // finishing step run.
        if (expectedSize == table.size) {
            if (table.size == 0) {
                table.skills = new Waza[maxSkills];
            }
            for (int i = 0; i < incoming.size; i++) {
                table.add(incoming.skills[i]);
            }
        }
        if (table.size >= maxSkills) {
            ResourceLoader fs = FieldScene.instance.fileSystem;
            String[] names = fs.listArray("mob");
            for (int i = 0; i < names.length; i++) {
                // One optional file per mob directory, named `mob/<name>/<name>_skill_effect.csv`;
                // directories without it are skipped.
                String path = "mob/" + names[i] + "/" + names[i] + "_skill_effect.csv";
                if (!fs.exists(path)) continue;
                table.applyDescriptions(fs, path);
            }
            // Removing itself from the manager stops this request from being sent again once the
            // table is full.
            TuusinManager.instance.remove(this);
            SkillTable.dirty = true;
        }
        return true;
    }

    /**
     * Reply to type 2: a full snapshot of each nearby entity. Entities are found by id with kind 1
     * or created with defaults. Each one is stamped with `now` and updated section by section,
     * with an end marker after each section. After the loop, `removeUnmatched(now, 1)` drops
     * kind-1 entities missing from this reply. Returns true.
     */
    boolean readEntities(DataInputStream in) throws IOException {
        NpcSet pool = (NpcSet) payload;
        UnitList units = UnitList.current;
        // The roster count is reset before the loop because the optional roster block below fills
        // parallel slots from `NpcSet.instance.npcCount` upward.
        pool.npcCount = 0;
        long now = GameLoop.tickCount;
        PacketUtil.expectChunkId(in, 1001);
        PacketUtil.readSignedByte(in);
        int count = in.readUnsignedByte();
        int[] spawnIds = new int[count];
        for (int spawnIndex = 0; spawnIndex < count; spawnIndex++) {
            int id = in.readInt();
            spawnIds[spawnIndex] = id;
            NpcBehavior candidate = (NpcBehavior) pool.findByType(id, 1);
            boolean isNew = candidate == null;
            // A first sighting gets a placeholder label from the id and state 1; the label read
            // below then overwrites it.
            if (candidate == null) {
                candidate = new NpcBehavior();
                candidate.isVisibleOnMap = true;
                candidate.label = "epc" + id;
                candidate.comboCount = id;
                pool.add(candidate);
                candidate.resetToDefault();
                candidate.setState(1);
            }
            candidate.lastUpdateTime = now;
            candidate.isVisible = true;
            in.readInt();
            candidate.isTransformed = in.readBoolean();
            candidate.setLabel(PacketUtil.readString(in));
            // Ids listed in the current `UnitList` have their label overwritten with a fixed
            // string of asterisks.
            if (units.hasId(id)) {
                candidate.setLabel("****");
            }
            candidate.level = in.readUnsignedShort();
            candidate.setVisible(in.readBoolean());
            PartsManager.readState(candidate, in);
            in.readShort();
            // The wire order is x, z, y, so the calls below pass them reordered as x, y, z.
            float px = in.readFloat();
            float pz = in.readFloat();
            float py = in.readFloat();
            in.readShort();
            PacketUtil.checkEndMarker(in);
            // New entities snap to the position. Existing ones that are neither mounted nor
            // controlled move toward it with a doubled step; mounted or controlled ones keep their
            // own movement.
            if (isNew) {
                candidate.position.set(px, py, pz);
            } else if (!candidate.isMounted && candidate.controller == null) {
                candidate.setTargetPosition(px, py, pz);
                candidate.moveStep *= 2.0f;
            }
            GameLoop.instance.tryMoveUnit(candidate, py, null);

            candidate.maxHp = in.readInt();
            candidate.maxMp = in.readShort();
            int hp = in.readInt();
            short mp = in.readShort();
            PacketUtil.checkEndMarker(in);
            // Zero hp activates the entity unless it is already dead, and any non-zero hp clears
            // the dead flag.
            boolean depleted = hp == 0;
            candidate.setEnergy(hp);
            candidate.mp = mp;
            if (depleted) {
                if (!candidate.isDead) {
                    candidate.activate();
                }
            } else if (candidate.isDead) {
                candidate.isDead = false;
            }
            // `isSelected` marks a change of `sequence` since the previous snapshot. Unmounted
            // entities always hold 0, so a drop from a mounted sequence to 0 also counts as a
            // change.
            int lastSeq = candidate.sequence;
            candidate.isMounted = in.readBoolean();
            int navId = in.readInt();
            candidate.rival = pool.findByType(navId, 2);
            candidate.sequence = in.readUnsignedShort();
            PacketUtil.checkEndMarker(in);
            if (!candidate.isMounted) {
                candidate.sequence = 0;
            }
            candidate.isSelected = lastSeq != candidate.sequence;
            candidate.frameCounter = in.readShort();
            PacketUtil.checkEndMarker(in);
            // The received frame counter becomes the status flags only for entities without a
            // controller.
            if (candidate.controller == null) {
                candidate.statusFlags = candidate.frameCounter;
            }
            BattleCamera.readBattleData(candidate, in);
            candidate.canRetreat = in.readBoolean();
            candidate.waitTime = in.readUnsignedByte();
            PacketUtil.checkEndMarker(in);
            // A count-prefixed block of three-byte records and then a fixed 64-byte block are
            // skipped unparsed.
            in.skip(in.readUnsignedShort() * 3);
            PacketUtil.checkEndMarker(in);
            in.skip(64L);
            PacketUtil.checkEndMarker(in);
            // An optional action: a skill or an item, an optional target, and a power value. The
            // target id is a long from this client version on and an int before it.
            if (in.readBoolean()) {
                short skillSeq = in.readShort();
                boolean isSkill = in.readBoolean();
                ItemDef item;
                Waza waza;
                if (isSkill) {
                    waza = Waza.read(in);
                    item = null;
                } else {
                    item = ItemUtil2.readItem(in, ItemUtil2.instance.itemBank, 10072203);
                    waza = null;
                }
                PacketUtil.checkEndMarker(in);
                boolean hasTarget = in.readBoolean();
                long targetId = ServerProtocol.clientVersion >= 13031433 ? in.readLong() : in.readInt();
                int power = in.readInt();
                PacketUtil.checkEndMarker(in);
                // A sequence equal to `currentSkill` means this action was already started, so
                // repeated snapshots do not restart it. `currentSkill` advances only when a start
                // succeeds, so an action that fails to start is tried again while the same
                // sequence keeps arriving.
                if (skillSeq != candidate.stateMachine.currentSkill) {
                    Creature targetMob = null;
                    if (hasTarget) {
                        // The target is searched by unique id first and then by kind-1 type id.
                        targetMob = pool.findById(targetId);
                        if (targetMob == null) {
                            targetMob = pool.findByType((int) targetId, 1);
                        }
                    }
                    boolean started = false;
                    if (isSkill) {
                        boolean hasSkill = waza != null;
                        if (!candidate.stateMachine.isRunning() && hasSkill && targetMob != null) {
                            started = candidate.stateMachine.start(waza, new Creature[]{targetMob}, power, true);
                        }
                    } else if (item != null && targetMob != null) {
                        started = BattleUtils.tryCastSkill(candidate, item, targetMob, power);
                    }
                    if (started) {
                        candidate.stateMachine.currentSkill = skillSeq;
                    }
                }
            }
            Encounter.instance.readState(in, candidate);
            // An optional roster entry fills slot `npcCount` of `NpcSet.instance`'s parallel
            // arrays and then advances the count.
            if (in.readBoolean()) {
                NpcSet set = NpcSet.instance;
                int slot = set.npcCount;
                set.npcs[slot] = candidate;
                set.tags[slot] = PacketUtil.readString(in);
                set.titles[slot] = PacketUtil.readString(in);
                set.states[slot] = in.readByte();
                set.spawnIds[slot] = in.readUnsignedByte();
                // Hit points and type ids grew from bytes to unsigned shorts at this client
                // version.
                if (ServerProtocol.clientVersion >= 13031425) {
                    set.hitpoints[slot] = in.readUnsignedShort();
                    set.typeIds[slot] = in.readUnsignedShort();
                } else {
                    set.hitpoints[slot] = in.readUnsignedByte();
                    set.typeIds[slot] = in.readUnsignedByte();
                }
                set.names[slot] = PacketUtil.readString(in);
                set.teams[slot] = in.readByte();
                ++set.npcCount;
                PacketUtil.checkEndMarker(in);
            }
            readBoolean(pool, candidate, in);
            int[] equipList = new int[6];
            for (int i = 0; i < equipList.length; ++i) {
                equipList[i] = in.readInt();
            }
            PacketUtil.checkEndMarker(in);
            candidate.equipList = equipList;
            // An optional block that is read to keep the stream aligned; none of its values are
            // stored.
            if (in.readBoolean()) {
                in.readInt();
                in.readInt();
                in.readUnsignedShort();
                in.readUnsignedByte();
                in.readInt();
                in.readInt();
                int[] statuses = new int[in.readUnsignedByte()];
                for (int k = 0; k < statuses.length; ++k) {
                    statuses[k] = in.readByte();
                }
                PacketUtil.checkEndMarker(in);
            }
        }
        PacketUtil.checkEndMarker(in);
        pool.removeUnmatched(now, 1);
        return true;
    }

    /**
     * Reconciles an entity's attached parts with the stream. Older versions carry at most one
     * part, which is replaced when its type, name or variant changes. Newer versions carry a list
     * keyed by long ids, where parts are respawned on a variant or name change, and old ids
     * missing from the list are removed. In newer versions, a false flag removes every part and
     * empties the part arrays. In older versions, a false flag changes nothing.
     */
    private void readBoolean(NpcSet pool, NpcBehavior entry, DataInputStream in) throws IOException {
        int k;
        boolean hasParts = in.readBoolean();
        if (ServerProtocol.clientVersion < 13031420) {
            if (hasParts) {
                NpcBehavior part = new NpcBehavior();
                in.readLong();
                int[] partTypes = new int[1];
                String[] partNames = new String[1];
                int[] partVariants = new int[1];
                int partType = in.readInt();
                String actorName = PacketUtil.readString(in);
                float x = in.readFloat();
                float z = in.readFloat();
                float y = in.readFloat();
                // An existing part moves toward the new position only when `clearNameTexture`
                // returns true.
                if (entry.partCount > 0 && entry.partTypes[0] != 0) {
                    NpcBehavior partNpc = (NpcBehavior) pool.findControllerOf(entry);
                    if (partNpc.clearNameTexture()) {
                        partNpc.setTargetPosition(x, y, z);
                    }
                }

                // The same id array becomes both `timestamps` and `skillIds` of the part and of
                // any part spawned from it.
                long[] skillIds = new long[in.readUnsignedByte()];
                for (k = 0; k < skillIds.length; ++k) {
                    skillIds[k] = in.readLong();
                }
                part.modelVariant = in.readShort();
                part.timestamps = skillIds;
                part.skillIds = skillIds;
                // Respawns when there was no part, or when type, name or variant differ. The old
                // part, found as the entry's controller, is removed first if it had a non-zero
                // type.
                if (entry.partCount == 0 || entry.partTypes[0] != partType || !entry.partNames[0].equals(actorName) || entry.partVariants[0] != part.modelVariant) {
                    if (entry.partCount > 0 && entry.partTypes[0] != 0) {
                        pool.remove(pool.findControllerOf(entry));
                    }
                    // Type 0 means no part: the old one is removed and only the recorded arrays
                    // are updated.
                    if (partType != 0) {
                        NpcBehavior newPart = new NpcBehavior();
                        newPart.label = actorName;
                        newPart.fallbackTarget = entry;
                        newPart.position.copyFrom(entry.position);
                        newPart.pendingAction = partType;
                        newPart.timestamps = part.skillIds;
                        newPart.skillIds = part.skillIds;
                        newPart.modelVariant = part.modelVariant;
                        pool.add(newPart);
                    }
                    partVariants[0] = part.modelVariant;
                    partTypes[0] = partType;
                    partNames[0] = actorName;
                    entry.partTypes = partTypes;
                    entry.partNames = partNames;
                    entry.partVariants = partVariants;
                    entry.partCount = 1;
                }
            }
        } else if (ServerProtocol.clientVersion >= 13031420) {
            if (hasParts) {
                int i;
                int count = in.readByte();
                int[] partTypes = new int[count];
                int[] partHealth = new int[count];
                String[] partNames = new String[count];
                int[] partVariants = new int[count];
                long[] ids = new long[count];
                // Copy of the previous ids; each one seen in this reply is set to −1, and any left
                // over are removed after the loop.
                long[] oldIds = new long[entry.ids.length];
                System.arraycopy(entry.ids, 0, oldIds, 0, entry.ids.length);
                // Stays 1 for every part on versions that send no part health.
                int partHp = 1;
                for (k = 0; k < count; ++k) {
                    NpcBehavior part = new NpcBehavior();
                    part.ids[0] = in.readLong();
                    int oldIdx = ArrayUtil.indexOf(oldIds, 0, oldIds.length, part.ids[0]);
                    if (oldIdx != -1) {
                        oldIds[oldIdx] = -1;
                    }
                    ids[k] = part.ids[0];
                    int id = in.readInt();
                    if (ServerProtocol.clientVersion >= 13031434) {
                        partHp = in.readInt();
                    }
                    String partName = PacketUtil.readString(in);
                    float x = in.readFloat();
                    float z = in.readFloat();
                    float y = in.readFloat();
                    if (ServerProtocol.clientVersion >= 13031434) {
                        // From this version on, a part with zero recorded health is not moved.
                        if (k < entry.partCount && entry.partTypes[k] != 0 && entry.partHealth[k] != 0) {
                            NpcBehavior partNpc = (NpcBehavior) pool.findById(part.getTimestamp());
                            if (partNpc != null && partNpc.clearNameTexture()) {
                                partNpc.setTargetPosition(x, y, z);
                            }
                        }
                    } else if (k < entry.partCount && entry.partTypes[k] != 0) {
                        NpcBehavior partNpc = (NpcBehavior) pool.findById(part.getTimestamp());
                        if (partNpc != null && partNpc.clearNameTexture()) {
                            partNpc.setTargetPosition(x, y, z);
                        }
                    }
                    long[] skillIds = new long[in.readUnsignedByte()];
                    for (i = 0; i < skillIds.length; ++i) {
                        skillIds[i] = in.readLong();
                    }
                    part.modelVariant = in.readShort();
                    part.timestamps = skillIds;
                    part.skillIds = skillIds;
                    // A part is respawned when its id is new or when its variant or name changed.
                    // For example, entry ids [A, B] and incoming [B, C] keep B if it is unchanged,
                    // spawn C, and remove A after the loop.
                    int partIndex = ArrayUtil.indexOf(entry.ids, 0, entry.ids.length, part.ids[0]);
                    if (partIndex == -1 || entry.partVariants[partIndex] != part.modelVariant || !entry.partNames[partIndex].equals(partName)) {
                        if (partIndex >= 0) {
                            Creature old = pool.findById(part.getTimestamp());
                            if (old != null) {
                                pool.remove(old);
                            }
                        }
                        if (id != 0) {
                            NpcBehavior newPart = new NpcBehavior();
                            newPart.label = partName;
                            newPart.fallbackTarget = entry;
                            newPart.position.copyFrom(entry.position);
                            newPart.pendingAction = id;
                            newPart.timestamps = part.skillIds;
                            newPart.skillIds = part.skillIds;
                            newPart.modelVariant = part.modelVariant;
                            newPart.ids[0] = part.getTimestamp();
                            if (ServerProtocol.clientVersion >= 13031434) {
                                // Non-positive health gives group 1; otherwise the group equals
                                // the health value.
                                if (partHp <= 0) {
                                    newPart.groupId = 1;
                                } else {
                                    newPart.groupId = partHp;
                                }
                            }
                            pool.add(newPart);
                        }
                    }
                    partVariants[k] = part.modelVariant;
                    partTypes[k] = id;
                    partHealth[k] = partHp;
                    partNames[k] = partName;
                }
                // Removes parts whose ids were not marked as seen in this reply.
                for (i = 0; i < oldIds.length; ++i) {
                    if (oldIds[i] == -1) continue;
                    Creature old = pool.findById(oldIds[i]);
                    if (old == null) continue;
                    pool.remove(old);
                }
                entry.partTypes = partTypes;
                entry.partHealth = partHealth;
                entry.partNames = partNames;
                entry.partVariants = partVariants;
                entry.ids = ids;
                entry.partCount = count;
            } else {
                for (int i = 0; i < entry.ids.length; ++i) {
                    Creature old = pool.findById(entry.ids[i]);
                    if (old == null) continue;
                    pool.remove(old);
                }
                entry.partTypes = new int[0];
                entry.partHealth = new int[0];
                entry.partNames = new String[0];
                entry.partVariants = new int[0];
                entry.ids = new long[0];
                entry.partCount = 0;
            }
        }
    }

    /**
     * Type 30 request for tile data, answered through `readBlockUpdates`. Up to four pairs of
     * player variant and id go into the scratch arrays. The stored id comes first, then records
     * with a non-zero typeId, then tradeable inventory items that `isUsable` rejects. With
     * `ultraDownload` set, an item whose every tool id is found by the logger is applied locally
     * and not requested.
     */
    void writeBlocks(DataOutput writer) throws IOException {
        ItemBag inventory = PlayerData.instance.container;
        TuusinManager tuusinManager = TuusinManager.instance;
        byte[] indices = (byte[]) ((Object[]) payload)[0];
        int[] tluIds = (int[]) ((Object[]) payload)[1];
        int count = 0;
        if (PlayerData.instance.stored != 0) {
            indices[count] = (byte) Player.instance.variant;
            tluIds[count] = PlayerData.instance.stored;
            ++count;
        }

        for (int i = 0; i < tuusinManager.records.size() && count < 4; ++i) {
            CourseData record = (CourseData) tuusinManager.records.elementAt(i);
            if (record.typeId == 0) continue;
            indices[count] = (byte) record.variant;
            tluIds[count] = record.typeId;
            ++count;
        }
        for (int i = 0; i < inventory.size() && count < 4; ++i) {
            ItemStack unit = inventory.getItem(i);
            if (!unit.isTradeable() || ItemUtil2.isUsable(unit)) continue;
            if (GameLoop.ultraDownload) {
                // One slot per tool id; `newData` becomes null on the first miss, and the item is
                // then requested from the server.
                byte[][][] newData = new byte[unit.asTool().getIdCount()][3][];
                for (int j = 0; j < newData.length; ++j) {
                    byte[][] result = GameLoop.instance.getLogger().loadBlocks(unit.asTool().getId(j), (byte) Player.instance.variant);
                    if (result == null) {
                        newData = null;
                        break;
                    }
                    newData[j] = result;
                }
                if (newData != null) {
                    inventory.applyData(unit.def.id, newData);
                    continue;
                }
            }
            indices[count] = (byte) Player.instance.variant;
            tluIds[count] = unit.def.id;
            ++count;
        }
        PacketUtil.writeChunkId(writer, 1029);
        // Only the filled pairs are sent, and `count` never exceeds four.
        writer.writeByte(count);
        for (int i = 0; i < count; ++i) {
            writer.writeByte(indices[i]);
            writer.writeInt(tluIds[i]);
        }
        PacketUtil.writeEndMarker(writer);
    }

    /**
     * Reply to type 30. For each id and variant tag it reads a tile set. A match with the stored
     * id clears that id. A matching record takes the cells, is reported to the logger when
     * `ultraDownload` is on, and is removed. Tiles tagged with the player's variant are applied to
     * the inventory, and with `ultraDownload` they are also logged per tool id. Returns true.
     */
    boolean readBlockUpdates(DataInput in) throws IOException {
        TuusinManager tuusinManager = TuusinManager.instance;
        ItemBag inventory = PlayerData.instance.container;
        PacketUtil.expectChunkId(in, 1029);
        PacketUtil.readSignedByte(in);
        short count = in.readShort();
        for (int i = 0; i < count; ++i) {
            int id = in.readInt();
            byte tag = in.readByte();
            byte[][][] buffers = ServerProtocol.readTileSet(in);
            if (id == PlayerData.instance.stored && tag == Player.instance.variant) {
                PlayerData.instance.stored = 0;
            }
            CourseData record = tuusinManager.findRecord(id, tag);
            if (record != null) {
                record.cells = buffers;
                if (GameLoop.ultraDownload && record.times != null) {
                    for (int j = 0; j < record.times.length; ++j) {
                        GameLoop.instance.getLogger().onData(record.times[j], Player.instance.variant, buffers[j]);
                    }
                }
                tuusinManager.records.removeElement(record);
            }
            if (tag == Player.instance.variant) {
                inventory.applyData(id, buffers);
            }
            if (GameLoop.ultraDownload) {
                ItemStack unit = inventory.findById(id);
                if (unit == null) continue;
                for (int j = 0; j < buffers.length; ++j) {
                    GameLoop.instance.getLogger().onData(unit.asTool().getId(j), (byte) Player.instance.variant, buffers[j]);
                }
            }
        }
        PacketUtil.checkEndMarker(in);
        return true;
    }

    /**
     * Type 31 request. It sends the arena kind, or `PacketUtil.getLowWord` when no arena exists,
     * and then the size of the shared skill table. `readDataEntry` compares the reply against that
     * size.
     */
    void writeVersion(DataOutput out) throws IOException {
        SkillTable skills = SkillTable.empty;
        PacketUtil.writeChunkId(out, 1031);
        if (!ArenaData.hasInstance()) {
            out.writeInt(PacketUtil.getLowWord());
        } else {
            out.writeInt(ArenaData.getInstance().kind);
        }
        out.writeShort(skills.size);
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Type 33 request. When recording is on, ids that `collectEntitiesCount` can resolve locally
     * are removed first, and the selection is refreshed if any main-table skill was added. The
     * remaining `selectedIds` and then `callbackQueue` ids are sent, at most 30 in all.
     */
    void writeEffects(DataOutput out) throws IOException {
        SaveData2 manager = SaveData2.instance;
        if (GameLoop.recordSkills) {
            int added = collectEntitiesCount(SkillTable.list, SkillTable.instance, manager.selectedIds);
            collectEntitiesCount(SkillTable.queue, SkillTable.cache, manager.callbackQueue);
            if (added > 0) {
                BattleUtils.refreshSelection();
            }
        }
        PacketUtil.writeChunkId(out, 1034);
        int count = manager.selectedIds.size() + manager.callbackQueue.size();
        if (count > 30) {
            count = 30;
        }
        out.writeByte(count);
        for (int i = 0; i < manager.selectedIds.size(); i++) {
            if (--count < 0) {
                break;
            }
            out.writeInt(((Integer) manager.selectedIds.elementAt(i)).intValue());
        }
        for (int i = 0; i < manager.callbackQueue.size(); i++) {
            if (--count < 0) {
                break;
            }
            out.writeInt(((Integer) manager.callbackQueue.elementAt(i)).intValue());
        }
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Type 34 request. Same scheme as `writeEffects`: with recording on, ids resolvable locally
     * are dropped first. Up to 50 `missingIds`, then `jobQueue` ids, are sent.
     */
    void writeSkills(DataOutput out) throws IOException {
        SaveData2 manager = SaveData2.instance;
        if (GameLoop.recordSkills) {
            collectEntities(SkillTable.list, SkillTable.instance, manager.missingIds);
            collectEntities(SkillTable.queue, SkillTable.cache, manager.jobQueue);
        }
        PacketUtil.writeChunkId(out, 1036);
        int count = manager.missingIds.size() + manager.jobQueue.size();
        if (count > 50) {
            count = 50;
        }
        out.writeByte(count);
        for (int i = 0; i < manager.missingIds.size(); i++) {
            if (--count < 0) {
                break;
            }
            out.writeInt(((Integer) manager.missingIds.elementAt(i)).intValue());
        }
        for (int i = 0; i < manager.jobQueue.size(); i++) {
            if (--count < 0) {
                break;
            }
            out.writeInt(((Integer) manager.jobQueue.elementAt(i)).intValue());
        }
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Type 5 request: the current short flags. `readMessages` replaces them with the value in the
     * reply.
     */
    public void writeHeader(DataOutput out) throws IOException {
        PacketUtil.writeChunkId(out, 1020);
        out.writeShort(SaveData2.instance.shortFlags);
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Type 1 request: a false flag and the player position. `readItems` parses the reply.
     */
    void writeUnits(DataOutput out) throws IOException {
        PacketUtil.writeChunkId(out, 1002);
        out.writeBoolean(false);
        ServerProtocol.writePosition(((NpcSet) payload).player, out);
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Reply to type 1. Newer versions compare a server hash with `PacketUtil.getLowWord`, and a
     * mismatch sets `difVar`. Units are found by id with kind 2 or created as temporary idle
     * units. They are moved by mode, and a new unit loads defaults from its first tag. After the
     * loop, stale kind-2 units are dropped. Returns true.
     */
    boolean readItems(DataInputStream in) throws IOException {
        NpcSet pool = (NpcSet) payload;
        long now = GameLoop.tickCount;
        PacketUtil.expectChunkId(in, 1002);
        PacketUtil.readSignedByte(in);
        boolean difVar = false;
        if (ServerProtocol.clientVersion >= 13031438) {
            int clientHash = PacketUtil.getLowWord();
            int serverHash = in.readInt();
            if (clientHash != serverHash) {
                difVar = true;
            }
        }

        boolean sync = in.readBoolean();
        // A sync reply reloads the shared skill table, marks it dirty and appends skill 0 from the
        // main table.
        if (sync) {
            SkillTable.empty.readSkills(in);
            SkillTable.dirty = true;
            SkillTable.empty.add(SkillTable.instance.getById(0));
        }
        int count = in.readUnsignedByte();
        int[] spawnIds = new int[count];
        for (int i = 0; i < count; i++) {
            int id = in.readInt();
            spawnIds[i] = id;
            Creature candidate = pool.findByType(id, 2);
            int level = in.readUnsignedShort();
            in.readShort();
            // The radius is ten times the received float, so 0.5 gives 5.
            float scale = 10.0f * in.readFloat();
            in.readFloat();
            if (candidate != null) {
                candidate.radius = scale;
            }
            boolean isNew = candidate == null;
            if (candidate == null) {
                candidate = new NpcBehavior();
                candidate.isIdle = true;
                candidate.radius = scale;
                candidate.level = level;
                candidate.comboCount = id;
                candidate.isTemporary = true;
                candidate.label = "";
                pool.add(candidate);
            }
            candidate.lastUpdateTime = now;
            candidate.isVisible = true;
            float x = in.readFloat();
            float z = in.readFloat();
            float y = in.readFloat();
            in.readShort();
            byte moveMode = in.readByte();
            candidate.heading = in.readByte();
            if (in.readBoolean()) {
                candidate.spawnTimer = 1;
            }
            byte followFlag = in.readByte();
            int followId = in.readInt();
            if (isNew) {
                candidate.position.set(x, y, z);
            } else if (moveMode == 0) {
                if (followFlag != 0) {
                    Creature leader = pool.findByType(followId, 1);
                    // A follow id equal to `Player.eventCount` means the local player.
                    if (followId == Player.eventCount) {
                        leader = pool.player;
                    }
                    if (leader != null) {
                        candidate.setMoveTarget(leader);
                    }
                } else {
                    candidate.setTargetPosition(x, candidate.position.getY(), z);
                }
            } else if (moveMode == 1) {
                candidate.setTargetPosition(x, candidate.position.getY(), z);
                candidate.stopMoving(true);
            }
            GameLoop.instance.tryMoveUnit(candidate, y, null);
            int tagCount = in.readUnsignedByte();
            for (int j = 0; j < tagCount; ++j) {
                in.readUnsignedShort();
                String label = PacketUtil.readString(in);
                PacketUtil.checkEndMarker(in);
                // Every tag is read, but only the first tag of a new unit is used, and only
                // outside an arena and with matching hashes. If `loadDefault` fails, the unit is
                // removed.
                if (ArenaData.hasInstance() || !isNew || j != 0 || difVar) continue;
                if (candidate.loadDefault(label)) {
                    ((NpcBehavior) candidate).setState(1);
                    continue;
                }
                pool.removeStep(candidate);
            }
            PacketUtil.checkEndMarker(in);
        }
        PacketUtil.checkEndMarker(in);
        pool.removeUnmatched(now, 2);
        // On a hash mismatch, every temporary unit is removed, and the index steps back after each
        // removal.
        if (difVar) {
            for (int i = 0; i < pool.size(); i++) {
                if (!pool.get(i).isTemporary) continue;
                pool.removeStep(pool.get(i));
                --i;
            }
        }
        return true;
    }

    /**
     * Reply to type 5. The flags short and a typed message list arrive in one chunk. Type 80 is
     * read by `EventQueue`, type 90 by an advert branch, and a set of other types by a shared
     * layout. Afterwards, completed queued records become labels, chat entries are merged into
     * label or toggle requests, and at most one dialog opens when the current scene has no steps.
     * Returns true.
     */
    public boolean readMessages(DataInputStream in) throws IOException {
        ChatLog messages = ChatLog.instance;
        PacketUtil.expectChunkId(in, 1020);
        PacketUtil.readSignedByte(in);
        short flags = in.readShort();
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            byte type = in.readByte();
            switch (type) {
                case 80: {
                    EventQueue.getInstance().readEvent(in);
                    break;
                }
                case 0:
                case 1:
                case 2:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 20:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 40:
                case 41: {
                    // Every listed type carries sender, text, mood and tag, but only types 0, 1,
                    // 20 and 33 act on them.
                    int sender = in.readInt();
                    String text = PacketUtil.readString(in);
                    byte mood = in.readByte();
                    int eventTag = in.readInt();
                    if (type == 0) {
                        messages.addChatEntry(sender, text);
                    } else if (type == 1) {
                        messages.addLabel(text, mood);
                    } else if (type == 20) {
                        long creatureId = 0;
                        // Type 20 carries an extra creature id from this client version on; older
                        // replies pass 0.
                        if (ServerProtocol.clientVersion >= 13031420) {
                            creatureId = in.readLong();
                        }
                        PetManager.instance.levelUpPet(sender, text, creatureId, eventTag);
                    } else if (type == 33) {
                        BattleSlots.instance.onMessage(type, text, sender);
                    }
                    PacketUtil.checkEndMarker(in);
                    break;
                }
                case 90: {
                    String advertMessage = PacketUtil.readString(in);
                    PacketUtil.checkEndMarker(in);
                    // Adverts are split on newlines and queued only while no script scene is
                    // active and `Theme.flagSet` is false.
                    if (!ScriptScene.instance.isActive() && !Theme.flagSet) {
                        WorldScreen.instance.queueMessage(ArrayUtil.split(advertMessage, '\n'));
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The new flags are stored after every message has been read.
        SaveData2.instance.shortFlags = flags;
        PacketUtil.checkEndMarker(in);
        // Finished records leave the queue as labels; `i--` keeps the next record from being
        // skipped.
        for (int i = 0; i < messages.queue.size(); i++) {
            RecordEntry record = (RecordEntry) messages.queue.elementAt(i);
            if (!record.isComplete()) {
                continue;
            }
            messages.addLabel(record.getName(), record.getState());
            messages.queue.removeElement(record);
            i--;
        }
        UnitList units = UnitList.current;
        for (int i = 0; i < messages.chatCount; i++) {
            int senderId = messages.chatIds[i];
            // Chat from ids in the current `UnitList` is removed once `requestToggle` returns
            // non-null. Other senders are considered only when they have at least two entries, and
            // those are removed when `requestLabel` with 127 returns non-null.
            if (units.hasId(senderId)) {
                if (messages.requestToggle(senderId, messages.chatTexts[i], false) != null) {
                    messages.removeChatEntry(i);
                    i--;
                }
                continue;
            }
            int senderCount = ArrayUtil.countOf(messages.chatIds, 0, messages.chatCount, senderId);
            if (senderCount < 2) {
                continue;
            }
            if (messages.requestLabel(senderId, messages.chatTexts[i], 127) == null) {
                continue;
            }
            messages.removeChatEntry(i);
            i--;
        }
        // With no scene steps pending, the first chat opens a dialog. Otherwise the first label is
        // removed and shown, unless its id is 127.
        if (GameLoop.instance.currentScene.getStepCount() == 0 && messages.chatCount > 0) {
            int senderId = messages.chatIds[0];
            String msg = messages.chatTexts[0];
            WorldScreen.instance.root.addChild(new PlayerDialog(senderId, msg));
        } else if (GameLoop.instance.currentScene.getStepCount() == 0 && messages.labelCount > 0) {
            String name = messages.labelNames[0];
            int labelId = messages.labelIds[0];
            messages.removeLabel(0);
            if (labelId != 127) {
                WorldScreen.instance.root.addChild(new PlayerDialog(name, labelId));
            }
        }
        // Reduces the pending count by the protocol timeout, never below zero; for example, 500
        // minus 800 gives 0.
        messages.pendingCount = Math.max(0, messages.pendingCount - ServerProtocol.timeoutMs);
        return true;
    }

}
