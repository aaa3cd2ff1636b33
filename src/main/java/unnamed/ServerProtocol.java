package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Vector;

/**
 * Game server state shared by every request: the protocol version, the server and portal URLs
 * (set up by ServerConfig), the session, and the direct calls that wait for their reply. Data
 * lookups are queued on SaveData2 and TuusinManager and filled in by PacketDelegate as replies
 * arrive.
 */
public class ServerProtocol
{
    /** Newest protocol version this client speaks; the server's header may lower it. */
    public static int clientVersion = 14012304;
    /** Application id sent as the second chunk of every request header. */
    public static int appKey = 0x66;
    /** Least time between two sends of TuusinManager, in milliseconds. */
    public static int timeoutMs = 1000;
    static final int DEFAULT_TIMEOUT = 1000;

    public static String prefix = "";
    public static String activeServer;
    public static String currentUrl;
    public static String[] fallbackUrls = new String[0];
    public static String[] extraUrls = new String[0];
    public static String[] serverUrls = new String[0];
    /** Servers asked in turn for the startup data; the same as serverUrls. */
    public static String[] tags = serverUrls;

    // Portal pages, all from the same portal query (see ServerConfig.configureUrls).
    public static String requestTag = "";
    public static String sessionId = "";
    public static String userAgent = "";
    public static String password = "";
    // The same pages under the names the shop, title and mail screens use.
    public static String shopUrl = "";
    public static String homeUrl = "";
    public static String authToken = "";
    public static String infoUrl = "";
    public static String account = "";
    public static String deviceId = "";
    public static String extraParam = "";
    public static String rankingUrl = "";
    public static String helpUrl = "";

    // Query parts that tell the portal whether this is the first visit since the flag was set.
    public static String keyPrefix = "&l=top";
    public static String keyBody = "&fa=";
    public static boolean keyFlag = true;
    public static String gameParam = "&l=mail";
    public static String faParam = "&fa=";
    public static boolean enabled = true;

    /** Account id and token of the session, sent as authentication headers. */
    public static String uniqueId = "";
    public static String deviceKey = "";
    static String gameToken = "";
    static String channelId = "";
    public static int regionCode;

    static boolean busy;

    /**
     * Copies the portal pages to the names the other screens read them under. The ranking and help
     * pages are index pages with their own l parameter.
     */
    public static void linkPortal() {
        shopUrl = homeUrl = requestTag;
        authToken = infoUrl = userAgent;
        account = deviceId = extraParam = sessionId;
        rankingUrl = userAgent + "&l=ranking";
        helpUrl = userAgent + "&l=help";
        tags = serverUrls;
    }

    /** Marks the shop contents as changed on the server; the next screen reloads them. */
    public static void markBusy() {
        busy = true;
        keyFlag = true;
        enabled = true;
    }

    public static boolean isBusy() {
        return busy;
    }

    public static void clearBusy() {
        busy = false;
    }

    public static void resetTimeout() {
        timeoutMs = DEFAULT_TIMEOUT;
    }

    public static String getToken() {
        return gameToken;
    }

    public static String getNonce() {
        return channelId;
    }

    /**
     * Ends the session: the server is told and the token is dropped.
     */
    public static void logout() {
        try {
            call(1066, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetSession();
    }

    /**
     * Drops the session after a failed exchange or a logout; the next request starts over on the
     * first game server.
     */
    public static void resetSession() {
        gameToken = "";
        channelId = "";
        if (fallbackUrls.length > 0) {
            currentUrl = fallbackUrls[0];
        }
        timeoutMs = DEFAULT_TIMEOUT;
    }

    /** Forgets all lookups of the last session before a character enters the world. */
    public static void resetState(Player player) {
        SaveData2 save = SaveData2.instance;
        save.saveQueue.removeAllElements();
        save.pendingQueue.removeAllElements();
        save.loadQueue.removeAllElements();
        save.eventQueue.removeAllElements();
        if (TuusinManager.instance != null) {
            TuusinManager.instance.records.removeAllElements();
        }
        timeoutMs = DEFAULT_TIMEOUT;
        busy = false;
    }

    /**
     * Logs in with the account; 0 on success, otherwise the server's result code. The reply carries
     * the game token for the request headers.
     */
    public static int startSession(int accountId, String name) throws IOException {
        Object[] reply = call(1060, new Object[] { new Integer(accountId), name });
        int result = ((Integer) reply[0]).intValue();
        if (result == 0) {
            uniqueId = String.valueOf(accountId);
            // The character's id also names the session in every request block.
            Player.eventCount = accountId;
            deviceKey = (String) reply[1];
            // The coin receipts are registered under the same account id and token.
            BillingManager.getInstance().setUserId(uniqueId);
            BillingManager.getInstance().setToken(deviceKey);
            gameToken = (String) reply[2];
            channelId = Long.toHexString(new SecureRandom().nextLong());
            // The character's id list and chat log start empty; the field asks the server for them.
            UnitList.current = new UnitList();
            ChatLog.ensureInstance();
            // The character goes into the field it stands in, from the next frame on.
            BattleUtils.loadByKey(((Integer) reply[3]).intValue());
        }
        return result;
    }

    /** Creates a character in slot index; 0 on success. */
    public static int submitEntry(int index, String label, int kind, int appearance, int variant, int slot, int hairStyle, int saveVersion) {
        try {
            Object[] reply = call(1061, new Object[] { new Integer(index), label, new Integer(kind), new Integer(appearance),
                    new Integer(variant), new Integer(slot), new Integer(hairStyle), new Integer(saveVersion) });
            return ((Integer) reply[0]).intValue();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Sends a character's combo count; throws when the server refuses. */
    public static void sendValue(int index, int value) throws IOException {
        Object[] reply = call(1062, new Object[] { new Integer(index), new Integer(value) });
        if (((Integer) reply[0]).intValue() != 0) {
            throw new IOException("res=" + reply[0]);
        }
    }

    /** Reads the characters of the account, one per slot, null for an empty slot. */
    public static Player[] loadAccountData() {
        try {
            return (Player[]) call(1063, new Object[0])[1];
        } catch (IOException e) {
            SaveData2.instance.loadError = e;
            return new Player[0];
        }
    }

    /** Moves the data of a migration code to this account; the server's result code. */
    public static int loadVersion(String migrationCode) {
        try {
            return ((Integer) call(1064, new Object[] { migrationCode })[0]).intValue();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Tells the server that the client reached the game after loading the archives. */
    public static void notifyLogin() {
        try {
            call(1065, new Object[0]);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The request body that asks a resource server for the startup data. */
    public static byte[] buildStartupBody(int flag) {
        ChunkWriter out = new ChunkWriter();
        TuusinProtocol.writeHeader(out);
        PacketUtil.writeChunkId(out, 1067);
        out.writeByte(flag);
        PacketUtil.writeEndMarker(out);
        TuusinProtocol.writeFooter(out);
        return out.toByteArray();
    }

    /** Queues a lookup of one item definition; the reply sets layout. */
    public static CourseData getEntry(int id) {
        CourseData record = new CourseData();
        record.typeId = id;
        SaveData2.instance.saveQueue.addElement(record);
        return record;
    }

    public static CourseData[] loadRange(int[] ids, int off, int count) {
        CourseData[] records = new CourseData[count];
        for (int i = 0; i < count; i++) {
            records[i] = getEntry(ids[off + i]);
        }
        return records;
    }

    /** Queues one lookup for a set of item ids; secondSection holds them all once answered. */
    public static CourseData wrapIds(int[] ids, int off, byte variant) {
        CourseData record = new CourseData();
        record.slots = new int[ids.length - off];
        System.arraycopy(ids, off, record.slots, 0, record.slots.length);
        record.variant = variant;
        SaveData2.instance.saveQueue.addElement(record);
        return record;
    }

    /** Queues downloads of files by name; each record's data is set when its file arrives. */
    public static CourseData[] loadAll(String[] names) {
        CourseData[] records = new CourseData[names.length];
        for (int i = 0; i < names.length; i++) {
            records[i] = new CourseData();
            records[i].name = names[i];
            SaveData2.instance.pendingQueue.addElement(records[i]);
        }
        return records;
    }

    public static void removeEntry(String name) {
        Vector queue = SaveData2.instance.pendingQueue;
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (((CourseData) queue.elementAt(i)).name.equals(name)) {
                queue.removeElementAt(i);
            }
        }
    }

    /** Queues the download of a mob's data; data is set when it arrives. */
    public static CourseData loadMob(String name, int variant) {
        CourseData record = loadAll(new String[] { name })[0];
        record.variant = variant;
        return record;
    }

    /** Queues the model data of an equipment item for this world; cells is set on arrival. */
    public static CourseData loadChunk(EquipItem equip) throws IOException {
        if (TuusinManager.instance == null) {
            throw new IOException("no session");
        }
        CourseData record = new CourseData();
        record.typeId = equip.id;
        record.variant = Player.instance.variant;
        TuusinManager.instance.records.addElement(record);
        return record;
    }

    public static byte[][][] readTileSet(DataInput in) throws IOException {
        return PartsManager.readByteTable(in);
    }

    public static byte[][][] readMapData(DataInputStream in) throws IOException {
        return PartsManager.readByteTable(in);
    }

    /** Heading and position (x, z, y), in the order the entity list reads them back. */
    public static void writePosition(Creature creature, DataOutput out) throws IOException {
        out.writeShort((int) creature.heading);
        out.writeFloat(creature.position.getX());
        out.writeFloat(creature.position.getZ());
        out.writeFloat(creature.position.getY());
    }

    /**
     * Sends one request chunk with the given values and waits for the reply, which starts with a
     * result byte. Values go out as ints or strings; the reply values depend on the chunk.
     */
    static Object[] call(final int chunkId, final Object[] values) throws IOException {
        final Object[] reply = new Object[4];
        Persistable request = new Persistable() {
            public void write(DataOutput out) throws IOException {
                PacketUtil.writeChunkId(out, chunkId);
                for (int i = 0; i < values.length; i++) {
                    if (values[i] instanceof String) {
                        PacketUtil.writeString(out, (String) values[i]);
                    } else {
                        out.writeInt(((Integer) values[i]).intValue());
                    }
                }
                PacketUtil.writeEndMarker(out);
            }

            public boolean read(DataInputStream in) throws IOException {
                PacketUtil.expectChunkId(in, chunkId);
                int result = in.readUnsignedByte();
                reply[0] = new Integer(result);
                if (result == 0 && chunkId == 1060) {
                    reply[1] = PacketUtil.readString(in);
                    reply[2] = PacketUtil.readString(in);
                    reply[3] = new Integer(in.readInt());
                    // The character's pets, its stats with the points left to raise them, its
                    // quests, from which the quest list is built, its money, its growth type, its
                    // job and the skill boards, and its items with the ones it wears.
                    PetManager.instance.readPets(in);
                    PlayerStatus.instance.readStatus(in);
                    QuestManager.instance.load(in);
                    QuestEntry.reloadActiveQuests();
                    PlayerData.instance.readFrom2(in);
                    // The growth type (Creature.waitTime, 0 until chosen), as the save last sent it.
                    Player.instance.waitTime = in.readUnsignedByte();
                    Player.instance.pendingAction = in.readUnsignedByte();
                    IndexKeys.instance.select(Player.instance.pendingAction);
                    PlayerData.instance.readFrom((java.io.DataInput) in);
                    PlayerData.instance.readAll(in);
                    // With a bag handed over, the field's entry leaves the stats to this load
                    // (FieldScene.restoreParty works them out only for an empty bag).
                    BattleUtils.recalcStatsWith(Player.instance, true);
                    BattleUtils.recalcStats(Player.instance);
                } else if (result == 0 && chunkId == 1061) {
                    // The new character's id and settings, which placeUnit takes from the player.
                    Player.instance.comboCount = in.readInt();
                    Player.instance.readSettings(in);
                } else if (result == 0 && chunkId == 1063) {
                    Player[] units = new Player[in.readUnsignedByte()];
                    for (int i = 0; i < units.length; i++) {
                        if (in.readBoolean()) {
                            units[i] = new Player();
                            units[i].comboCount = in.readInt();
                            // Its slot, which placeUnit sets for a character made here and a deletion names.
                            units[i].pathStart = i;
                            units[i].readState(in);
                            units[i].readSettings(in);
                        }
                    }
                    reply[1] = units;
                    // Then the worlds to play in: name, key, crowd level (0 to 100) and whether open.
                    SaveData2 worlds = SaveData2.instance;
                    worlds.presetIndex = in.readUnsignedByte();
                    worlds.presetNames = new String[worlds.presetIndex];
                    worlds.presetTitles = new String[worlds.presetIndex];
                    worlds.presetIds = new int[worlds.presetIndex];
                    worlds.presetFlags = new boolean[worlds.presetIndex];
                    for (int i = 0; i < worlds.presetIndex; i++) {
                        worlds.presetNames[i] = PacketUtil.readString(in);
                        worlds.presetTitles[i] = PacketUtil.readString(in);
                        worlds.presetIds[i] = in.readUnsignedByte();
                        worlds.presetFlags[i] = in.readBoolean();
                    }
                }
                PacketUtil.checkEndMarker(in);
                return true;
            }
        };
        Vector entries = new Vector();
        entries.addElement(request);
        int status = new TuusinProtocol().send(currentUrl, 0, entries);
        if (status != 0) {
            throw new ServerException(status);
        }
        if (chunkId == 1063 && reply[1] == null) {
            throw new ServerException(((Integer) reply[0]).intValue());
        }
        return reply;
    }
}
