package unnamed;

/**
 * The player's party as the monster menus see it: up to four members, and invitations sent but
 * not yet answered. Invitations and leaving go to the server through the unit list's requests.
 */
public class PartyList {
    public static final PartyList instance = new PartyList();
    public int memberCount;
    private int[] memberIds = new int[4];
    private String[] memberNames = new String[4];
    private int pendingId = -1;
    private String pendingName;

    public boolean contains(Creature creature) {
        for (int i = 0; i < this.memberCount; i++) {
            if (this.memberIds[i] == creature.comboCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends an invitation to the player id; it stays pending until the member is added.
     */
    public void addPending(String name, int id) {
        this.pendingId = id;
        this.pendingName = name;
        UnitList.current.createRequest(40, id, name, 0);
    }

    /**
     * Leaves the party: the server is told and every member is dropped.
     */
    public void leave() {
        for (int i = 0; i < this.memberCount; i++) {
            UnitList.current.requestOpAlt(this.memberIds[i]);
            this.memberNames[i] = null;
        }
        this.memberCount = 0;
        this.pendingId = -1;
        this.pendingName = null;
    }
}
