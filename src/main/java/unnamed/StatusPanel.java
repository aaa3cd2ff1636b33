package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Keeps the player's level and mana in step with the server while in the field (chunk
 * 1009). update notes when they changed since the last exchange; write sends them with the area
 * id and that flag, and read takes the values the server holds unless they changed here since
 * the send. It stays in the periodic send while the field is up.
 */
public class StatusPanel implements GameStep, Persistable {
    private final int areaId;
    private Creature player;
    private int sentLevel;
    private int sentMp;
    private boolean changed;

    public StatusPanel(int areaId, Creature player) {
        this.areaId = areaId;
        this.player = player;
        this.changed = true;
    }

    @Override
    public void update(GameLoop loop) {
        if (this.player != null && (this.player.level != this.sentLevel || this.player.mp != this.sentMp)) {
            this.changed = true;
        }
    }

    @Override
    public void dispose() {
        this.player = null;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        PacketUtil.writeChunkId(out, 1009);
        out.writeShort(this.areaId);
        out.writeBoolean(this.changed && this.player != null);
        if (this.changed && this.player != null) {
            this.sentLevel = this.player.level;
            this.sentMp = this.player.mp;
            out.writeInt(this.sentLevel);
            out.writeInt(this.sentMp);
            this.changed = false;
        }
        PacketUtil.writeEndMarker(out);
    }

    @Override
    public boolean read(DataInputStream in) throws IOException {
        PacketUtil.expectChunkId(in, 1009);
        int level = in.readInt();
        int mp = in.readInt();
        PacketUtil.checkEndMarker(in);
        if (this.player != null && this.player.level == this.sentLevel && this.player.mp == this.sentMp) {
            this.player.level = this.sentLevel = level;
            this.player.mp = this.sentMp = mp;
        }
        return true;
    }
}
