package unnamed;

/**
 * Marks the stretches in which the game loads its images, which may nest. While one is open,
 * isLoading tells so.
 */
public class ImageLoadState {
    public static final ImageLoadState instance = new ImageLoadState();
    private int depth;

    public synchronized void begin() {
        depth++;
    }

    /**
     * Closes the innermost stretch. Closing the last one lets go of what the loading left behind.
     */
    public synchronized void end() {
        depth = Math.max(depth - 1, 0);
        if (depth == 0) {
            GameLoop.runGc();
        }
    }

    public synchronized boolean isLoading() {
        return depth > 0;
    }
}
