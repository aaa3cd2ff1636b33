package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The player's achievement values by id, as the server reports them (chunk 1073). The first get
 * asks the server; an id without a value gives 0.
 */
public class AchievementTable implements Persistable {
    public static final AchievementTable instance = new AchievementTable();
    private int[] values = new int[0];
    private boolean requested;

    public int get(int id) {
        if (!this.requested) {
            this.requested = true;
            TuusinManager.instance.add(this);
        }
        return id < this.values.length ? this.values[id] : 0;
    }

    public void write(DataOutput out) throws IOException {
        PacketUtil.writeChunkId(out, 1073);
        PacketUtil.writeEndMarker(out);
    }

    /**
     * Layout: chunk 1073, a result byte, a count as an unsigned short and that many int values,
     * indexed by achievement id, then an end marker. Returns false, so the request is dropped
     * once answered.
     */
    public boolean read(DataInputStream in) throws IOException {
        PacketUtil.expectChunkId(in, 1073);
        PacketUtil.readSignedByte(in);
        int[] values = new int[in.readUnsignedShort()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readInt();
        }
        PacketUtil.checkEndMarker(in);
        this.values = values;
        return false;
    }
}
