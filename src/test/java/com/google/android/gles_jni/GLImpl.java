package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Stands in, on the test class path, for Android's native GL binding, which the host can't load:
 * the platform's EGL10 constants make one for EGL_NO_CONTEXT, which is never drawn through. The
 * GL that the game draws through comes from the EGLContext stand-in.
 */
public class GLImpl implements GL {
}
