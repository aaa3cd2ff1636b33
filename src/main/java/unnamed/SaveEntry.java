/*
 * Holds one rename request for either the player label or a pet, and carries it through a network
 * exchange. setup or setupWithTime must run first, because write reads owner.uid and kind.
 * createRequest then queues a packet delegate that serialises this entry with write. readAndApply
 * parses the reply, applies the rename locally when the reply type is 0, and drops owner.
 * normalizeName only returns a cleaned name and raises the shared invalid flag; the caller stores
 * the result in name.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class SaveEntry {
    public int type = 0;
    public int revision = 0;
    public boolean invalid = false;
    public String name = null;
    private int kind = 0;
    private ItemStack owner = null;
    private long id = 0L;

    public PacketDelegate createRequest() {
        PacketDelegate delegate = new PacketDelegate(100, this);
        TuusinManager.instance.add(delegate);
        return delegate;
    }

    /**
     * Trims, collapses and formats the input. Any difference between the formatted and the
     * collapsed text, a failed validity check, or an empty result sets invalid. Null or empty
     * input returns null. invalid is never cleared here, only by setupWithTime.
     */
    public String normalizeName(String raw) {
        String result;
        if (raw != null && raw.length() > 0) {
            String trimmed = NameValidator.instance.trimSpaces(raw);
            String collapsed = NameValidator.instance.collapseSpaces(trimmed);
            result = NameValidator.formatName(collapsed);
            boolean changed = false;
            if (!result.equals(collapsed) || !NameValidator.isValid(collapsed)) {
                changed = true;
            }

            if (changed) {
                invalid = true;
            }

            if (result.length() <= 0) {
                invalid = true;
            }
        } else {
            invalid = true;
            result = null;
        }

        return result;
    }

    public void setup(int slot, ItemStack owner) {
        this.setupWithTime(slot, owner, 0L);
    }

    /**
     * kind selects the target: 0 is the player label and 1 is a pet, as readAndApply shows. id is
     * sent only to newer clients.
     */
    public void setupWithTime(int slot, ItemStack owner, long id) {
        kind = slot;
        this.owner = owner;
        this.id = id;
        invalid = false;
    }

    public void write(DataOutput out) throws IOException {
        PacketUtil.writeChunkId(out, 1053);
        out.writeInt(revision);
        out.writeByte(kind);
        out.writeLong(owner.uid);
        // Older client protocols do not expect the id field, so the layout depends on the
        // negotiated version.
        if (ServerProtocol.clientVersion >= 13031437) {
            out.writeLong(id);
        }

        PacketUtil.writeString(out, name);
        out.write(PlayerData.instance.container.computeHash());
        PacketUtil.writeEndMarker(out);
    }

    public boolean readAndApply(DataInputStream in) throws IOException {
        PacketUtil.expectChunkId(in, 1053);
        // The leading int is read and discarded. The short that follows is the result code, and
        // only 0 applies the change.
        in.readInt();
        type = in.readShort();
        PacketUtil.checkEndMarker((DataInput) in);
        if (type == 0) {
            if (kind == 0) {
                Player.instance.setLabel(name);
                PlayerData.instance.removeFromBank(owner, 1);
            } else if (kind == 1) {
                // type is passed here and is always 0 in this branch.
                PetManager.instance.renamePet(type, id, name);
                PlayerData.instance.removeFromBank(owner, 1);
            }
        }

        // owner is cleared, so a later write needs another setup call.
        owner = null;
        return false;
    }
}
