package unnamed;

/**
 * The player's party as the monster menus see it: the members are BattleSlots' (the party as the
 * server reports it). Invitations and leaving go to the server as party requests (kinds 30 and
 * 31).
 */
public class PartyList {
    public static final PartyList instance = new PartyList();

    public boolean contains(Creature creature) {
        return BattleSlots.instance.contains(creature);
    }

    /**
     * Sends an invitation to the player id; the player is a member once the server's party lists
     * it.
     */
    public void addPending(String name, int id) {
        BattleUtils.newNotifyEvent(id);
    }

    /**
     * Leaves the party: the server is told, and its next party report drops the members.
     */
    public void leave() {
        BattleUtils.newRefreshEvent();
    }
}
