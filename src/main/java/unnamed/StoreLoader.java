package unnamed;

/**
 * Start-up step for the stores of saved data. Without the scratchpad, ScratchpadStore keeps each
 * scratchpad region as a record file ("sys_sp<id>.bin") in the storage card's record store, sized
 * like the handset's scratchpads; load gives it those sizes when the card is there to hold them.
 */
public class StoreLoader {
    public static final StoreLoader instance = new StoreLoader();

    public void load(boolean cardAvailable) {
        if (cardAvailable) {
            ScratchpadStore.sizes = DojaSystem.instance.ids;
        }
    }
}
