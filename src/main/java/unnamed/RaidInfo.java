package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The running raid as the server reports it (chunk 1072): the participants' names and values,
 * their number, and the raid's current and maximum progress. get asks the server on first use
 * and returns what is held so far.
 */
public class RaidInfo implements Persistable {
    private static RaidInfo instance;
    public int total;
    public String[] names = new String[0];
    public int[] values = new int[0];
    public int current;
    public int max;

    public static RaidInfo get() {
        if (instance == null) {
            instance = new RaidInfo();
            TuusinManager.instance.add(instance);
        }
        return instance;
    }

    public void write(DataOutput out) throws IOException {
        PacketUtil.writeChunkId(out, 1072);
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Layout: chunk 1072, a result byte, current and max as ints, a count byte and per entry a
     * name and an int value with an end marker, then an end marker. Returns false, so the request
     * is dropped once answered.
     */
    public boolean read(DataInputStream in) throws IOException {
        PacketUtil.expectChunkId(in, 1072);
        PacketUtil.readSignedByte(in);
        this.current = in.readInt();
        this.max = in.readInt();
        int count = in.readUnsignedByte();
        String[] names = new String[count];
        int[] values = new int[count];
        for (int i = 0; i < count; ++i) {
            names[i] = PacketUtil.readString(in);
            values[i] = in.readInt();
            PacketUtil.checkEndMarker(in);
        }
        PacketUtil.checkEndMarker(in);
        this.names = names;
        this.values = values;
        this.total = count;
        return false;
    }
}
