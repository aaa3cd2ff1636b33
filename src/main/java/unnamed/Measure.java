/*
 * Read-only holder for a count and a long stamp; nothing here assigns them.
 */
package unnamed;

public class Measure {

    private int count;
    private long stamp;

    public int getCount() {
        return count;
    }

    public long getStamp() {
        return stamp;
    }
}
