package unnamed;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * The canvas the game shows: the display holds it once Screen2.attach is given it, it makes the
 * graphics the game loop draws each frame through, flush shows each frame, and it takes the key
 * and touch events.
 */
public class GameRenderer implements KeyListener {
    public static GameRenderer instance;
    private Graphics graphics;
    /** The frame drawn in software when no GL context is current. */
    private Bitmap2 frame;
    /** The height of the screen the graphics draw on. */
    public int height;
    /** The keys held, bit n for key code n. */
    public int keyState;
    /** The last touch, as the keypad packs it: state, device and action. */
    public int touch;
    /** Keys pressed since the game last read them, so that a press let go within a frame counts. */
    private int pressedSinceRead;

    public GameRenderer() {
        GameCanvas.canvas = this;
    }

    /**
     * Makes the graphics for the screen: GlGraphics on the GL context current on this thread,
     * or, without GL, a graphics drawing into a frame of the screen's size.
     */
    public Graphics createGraphics() {
        height = Screen2.getHeight();
        if (GameLoop.useGlGraphics) {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLContext context = egl.eglGetCurrentContext();
            if (context != null && !EGL10.EGL_NO_CONTEXT.equals(context)) {
                GlSurface surface = new GlSurface(egl, egl.eglGetCurrentDisplay(),
                        egl.eglGetCurrentSurface(EGL10.EGL_DRAW), context);
                graphics = new GlGraphics((GL10) context.getGL(), surface);
                return graphics;
            }
        }
        frame = Bitmap2.create(Screen2.getWidth(), Screen2.getHeight());
        graphics = frame.getGraphics();
        return graphics;
    }

    @Override
    public Graphics getGraphics() {
        return graphics != null ? graphics : createGraphics();
    }

    /**
     * The frame drawn in software, or null when drawing goes through GL.
     */
    public Bitmap2 getFrame() {
        return frame;
    }

    /**
     * Shows what was drawn since the last flush.
     */
    public void flush() {
        graphics.beginBatch();
        graphics.endBatch(true);
    }

    /**
     * Type 0 presses and type 1 releases the key code in param; type 64 is a touch, which goes to
     * the touch slots.
     */
    @Override
    public synchronized void onKeyEvent(int type, int param) {
        if (type == 0) {
            keyState |= 1 << param;
            pressedSinceRead |= 1 << param;
        } else if (type == 1) {
            keyState &= ~(1 << param);
        } else if (type == 64) {
            touch = param;
            EffectSlot.applyRgb(type, param);
        }
    }

    /**
     * The keys held now and those pressed since the last call, as the game reads them once a frame.
     */
    public synchronized int readKeys() {
        int keys = keyState | pressedSinceRead;
        pressedSinceRead = 0;
        return keys;
    }
}
