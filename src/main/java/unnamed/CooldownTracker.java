/*
 * Tracks up to three keys, each holding a slot for 60 seconds from registration. A slot is free
 * when its time is negative (never used or released) or over a minute old. register takes the
 * first free slot and does nothing when all three are busy, so callers check hasFreeSlot first.
 * isActive needs a matching key in a slot still inside its minute.
 */
package unnamed;

public class CooldownTracker {
    public static CooldownTracker instance = new CooldownTracker();
    private int[] ids = new int[3];
    private long[] times = new long[3];
    public long timestamp;

    public CooldownTracker() {
        for (int i = 0; i < this.times.length; i++) {
            this.times[i] = -1;
        }
    }

    /**
     * The same key can be registered into more than one slot; release clears only the first slot
     * holding it, expired or not.
     */
    public void register(int key) {
        for (int i = 0; i < 3; i++) {
            if (this.times[i] < 0 || this.times[i] + 60000 < System.currentTimeMillis()) {
                this.ids[i] = key;
                this.times[i] = System.currentTimeMillis();
                return;
            }
        }
    }

    public boolean hasFreeSlot() {
        boolean quota = false;
        for (int i = 0; i < 3; i++) {
            if (this.times[i] < 0 || this.times[i] + 60000 < System.currentTimeMillis()) {
                quota = true;
                break;
            }
        }
        return quota;
    }

    public void release(int key) {
        for (int i = 0; i < 3; i++) {
            if (this.ids[i] == key) {
                this.times[i] = -1;
                this.ids[i] = -1;
                return;
            }
        }
    }

    public boolean isActive(int key) {
        boolean active = false;
        for (int i = 0; i < 3; i++) {
            if (this.ids[i] == key && this.times[i] >= 0 && this.times[i] + 60000 >= System.currentTimeMillis()) {
                active = true;
                break;
            }
        }
        return active;
    }
}
