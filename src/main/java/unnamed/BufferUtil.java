package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import android.util.Log;

/**
 * Native buffers for OpenGL, colour channels as GL floats and small vector steps on float
 * arrays (3 components from an offset).
 */
public class BufferUtil {

	/** The smallest power of two that is at least n (1 for n below 2). */
	public static int nextPowerOfTwo(int n) {
		int p = 1;
		while (p < n) {
			p <<= 1;
		}
		return p;
	}

	/** Logs a GL string, such as the extension list, line by line. */
	public static void logGlString(String text) {
		if (text == null) {
			return;
		}
		String[] parts = ArrayUtil.split(text.trim(), ' ');
		for (int i = 0; i < parts.length; i++) {
			Log.d("GL", parts[i]);
		}
	}

	/** A direct float buffer in native byte order, of count floats. */
	public static FloatBuffer allocFloatBuffer(int count) {
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public static FloatBuffer allocateFloatBuffer(int count) {
		return allocFloatBuffer(count);
	}

	public static IntBuffer allocIntBuffer(int count) {
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
	}

	/** A direct buffer holding the values, positioned at 0. */
	public static FloatBuffer wrapFloats(float[] values) {
		FloatBuffer b = allocFloatBuffer(values.length);
		b.put(values).position(0);
		return b;
	}

	public static ShortBuffer wrapShorts(short[] values) {
		ShortBuffer b = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		b.put(values).position(0);
		return b;
	}

	// ---- ARGB colour channels as 0..1

	public static float alpha(int argb) {
		return (argb >>> 24) / 255f;
	}

	public static float red(int argb) {
		return (argb >> 16 & 0xff) / 255f;
	}

	public static float green(int argb) {
		return (argb >> 8 & 0xff) / 255f;
	}

	public static float blue(int argb) {
		return (argb & 0xff) / 255f;
	}

	public static float alphaChannel(int argb) {
		return alpha(argb);
	}

	public static float redChannel(int argb) {
		return red(argb);
	}

	public static float greenChannel(int argb) {
		return green(argb);
	}

	public static float blueChannel(int argb) {
		return blue(argb);
	}

	// ---- 3-component vectors in float arrays

	/**
	 * dst = a x b. The result is computed before it is written, so dst may overlap a or b; this
	 * turns a line direction into its perpendicular.
	 */
	public static void swapVectors(float[] dst, int dstOff, float[] a, int aOff, float[] b, int bOff) {
		float x = a[aOff + 1] * b[bOff + 2] - a[aOff + 2] * b[bOff + 1];
		float y = a[aOff + 2] * b[bOff] - a[aOff] * b[bOff + 2];
		float z = a[aOff] * b[bOff + 1] - a[aOff + 1] * b[bOff];
		dst[dstOff] = x;
		dst[dstOff + 1] = y;
		dst[dstOff + 2] = z;
	}

	/** dst = src scaled to length 1; a zero vector stays zero. */
	public static void normalizeVector(float[] dst, int dstOff, float[] src, int srcOff) {
		float x = src[srcOff], y = src[srcOff + 1], z = src[srcOff + 2];
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		if (len != 0f) {
			len = 1f / len;
		}
		dst[dstOff] = x * len;
		dst[dstOff + 1] = y * len;
		dst[dstOff + 2] = z * len;
	}
}
