package unnamed;

import java.util.Vector;

/**
 * Invitations the player has sent. At most three may be open at once, and a new one may follow
 * the last only after the cool-down, which ends at nextInviteTime (milliseconds).
 */
public class PartyInvites {
    public static final PartyInvites instance = new PartyInvites();
    private static final int MAX_OPEN = 3;
    private static final long COOLDOWN_MS = 30000L;
    public long nextInviteTime;
    private Vector pending = new Vector();

    public boolean isPending(int id) {
        return this.pending.contains(Integer.valueOf(id));
    }

    public boolean canInvite() {
        return this.pending.size() < MAX_OPEN;
    }

    public void markInvited(int id) {
        if (!isPending(id)) {
            this.pending.addElement(Integer.valueOf(id));
        }
        this.nextInviteTime = System.currentTimeMillis() + COOLDOWN_MS;
    }
}
