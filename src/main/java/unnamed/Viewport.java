package unnamed;

/**
 * A drawing target that owns a GL context and a viewport on its surface.
 */
public interface Viewport {

    /**
     * Sets the area of the surface that drawing goes to, in screen units.
     */
    void setViewport(int x, int y, int width, int height);

    void setModelClip(int x, int y, int width, int height);

    /**
     * Clips later drawing to the rectangle, as {@link #setModelClip}.
     */
    default void setClip(int x, int y, int width, int height) {
        setModelClip(x, y, width, height);
    }

    /**
     * Makes the GL context current on the calling thread.
     */
    void acquireContext();

    /**
     * Detaches the GL context from the calling thread, so another thread can acquire it.
     */
    void releaseContext();
}
