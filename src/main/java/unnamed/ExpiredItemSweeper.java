/*
 * On each update outside an active battle, removes every player entry whose stored time is below
 * the saved timestamp. It posts a message with the entry's name for each removal and notifies the
 * loop once if anything was removed.
 */
package unnamed;

public class ExpiredItemSweeper implements GameStep {

    @Override
    public void update(GameLoop client) {
        PlayerStatus playerStatus = PlayerStatus.instance;
        long sys_current_min = SaveData2.instance.timestamp;
        if (!Battle.instance.isActive2()) {
            int removeCount = 0;

            for (int i = 0; i < playerStatus.entryCount; ++i) {
                if (sys_current_min > playerStatus.entryTimes[i]) {
                    String message = MessageLog.getMessage(119);
                    message = ArrayUtil.replace(message, "$ItemName", playerStatus.entryNames[i]);
                    client.postText(7, message);
                    playerStatus.removeEntry(i);
                    // The index steps back so this slot is checked again after removal, in case
                    // another entry now occupies it.
                    --i;
                    ++removeCount;
                }
            }

            if (removeCount > 0) {
                client.notifyChange(GameLoop.tickCount, true);
            }
        }

    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return "Kakin";
    }
}
