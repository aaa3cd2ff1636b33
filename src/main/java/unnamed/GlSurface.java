package unnamed;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The EGL window surface that GL draws on, with its context.
 */
public class GlSurface {
    private final EGL10 egl;
    private final EGLDisplay display;
    private final EGLSurface surface;
    private final EGLContext context;

    public GlSurface(EGL10 egl, EGLDisplay display, EGLSurface surface, EGLContext context) {
        this.egl = egl;
        this.display = display;
        this.surface = surface;
        this.context = context;
    }

    public int getWidth() {
        return query(EGL10.EGL_WIDTH);
    }

    public int getHeight() {
        return query(EGL10.EGL_HEIGHT);
    }

    private int query(int attribute) {
        int[] value = {0};
        egl.eglQuerySurface(display, surface, attribute, value);
        return value[0];
    }

    /**
     * Waits until GL has finished the drawing sent so far.
     */
    public void waitForGl() {
        egl.eglWaitGL();
    }

    /**
     * Shows the drawn frame by swapping the front and back buffers.
     */
    public void resetBuffers() {
        egl.eglSwapBuffers(display, surface);
    }

    public void acquire() {
        egl.eglMakeCurrent(display, surface, surface, context);
    }

    public void release() {
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    }
}
