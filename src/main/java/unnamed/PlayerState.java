package unnamed;

/**
 * The player's holdings as the shop screens see them. syncInventory sends the player's saved
 * state, items included, to the server again so both sides agree after a purchase; SaveData is
 * queued once (a second entry would send its commands twice). The holdings themselves are
 * PlayerData's.
 */
public class PlayerState {
    public static final PlayerState instance = new PlayerState();

    public void syncInventory() {
        TuusinManager.instance.release(SaveData.INSTANCE);
    }
}
