package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The player's guild as the server reports it (chunk 1071): its members' ids and names, the
 * leader's name, the level and the notice. get asks the server on first use and returns what is
 * held so far; until the reply comes the guild is empty.
 */
public class GuildInfo implements Persistable {
    private static GuildInfo instance;
    private int[] ids = new int[0];
    private String[] names = new String[0];
    private String leader = "";
    private int level;
    private String notice = "";

    public static GuildInfo get() {
        if (instance == null) {
            instance = new GuildInfo();
            TuusinManager.instance.add(instance);
        }
        return instance;
    }

    public int getCount() {
        return this.ids.length;
    }

    public String getName(int index) {
        return this.names[index];
    }

    public int getId(int index) {
        return this.ids[index];
    }

    public String getLeader() {
        return this.leader;
    }

    public int getLevel() {
        return this.level;
    }

    public String getNotice() {
        return this.notice;
    }

    public void write(DataOutput out) throws IOException {
        PacketUtil.writeChunkId(out, 1071);
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Layout: chunk 1071, a result byte, leader, level as an unsigned short, notice, a member
     * count byte and per member an int id and a name with an end marker, then an end marker.
     * Returns false, so the request is dropped once answered.
     */
    public boolean read(DataInputStream in) throws IOException {
        PacketUtil.expectChunkId(in, 1071);
        PacketUtil.readSignedByte(in);
        this.leader = PacketUtil.readString(in);
        this.level = in.readUnsignedShort();
        this.notice = PacketUtil.readString(in);
        int count = in.readUnsignedByte();
        int[] ids = new int[count];
        String[] names = new String[count];
        for (int i = 0; i < count; ++i) {
            ids[i] = in.readInt();
            names[i] = PacketUtil.readString(in);
            PacketUtil.checkEndMarker(in);
        }
        PacketUtil.checkEndMarker(in);
        this.ids = ids;
        this.names = names;
        return false;
    }
}
