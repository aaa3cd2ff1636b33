package javax.microedition.khronos.egl;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Stands in, on the test class path, for the host's EGL and OpenGL ES: Android's EGLContext,
 * whose EGL and GL are native code that the host can't load (Robolectric shadows no javax
 * classes, so this replaces the class itself). getEGL gives an EGL10 that reports one current
 * context, display and 480 by 800 draw surface on every thread; the context's GL draws nothing
 * and answers the queries the game makes: an extension string, the integers asked for, fresh
 * texture and buffer ids, no error. Every other call returns its type's zero.
 */
public abstract class EGLContext {
	private static final AtomicInteger names = new AtomicInteger();
	private static final GL GL = (GL) stand(new Class<?>[] { GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class }, EGLContext::gl);
	private static final EGLContext CONTEXT = new EGLContext() {
		@Override
		public GL getGL() {
			return GL;
		}
	};
	private static final EGLDisplay DISPLAY = new EGLDisplay() { };
	private static final EGLSurface SURFACE = new EGLSurface() { };
	private static final EGL EGL = (EGL) stand(new Class<?>[] { EGL10.class }, EGLContext::egl);

	public static EGL getEGL() {
		return EGL;
	}

	public abstract GL getGL();

	private interface Call {
		Object answer(String name, Object[] args);
	}

	private static Object stand(Class<?>[] types, Call call) {
		return Proxy.newProxyInstance(EGLContext.class.getClassLoader(), types, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "stand-in " + types[0].getSimpleName();
			}
			Object answer = call.answer(method.getName(), args);
			return answer != null ? answer : zero(method);
		});
	}

	private static Object egl(String name, Object[] args) {
		switch (name) {
		case "eglGetCurrentContext": return CONTEXT;
		case "eglGetCurrentDisplay": case "eglGetDisplay": return DISPLAY;
		case "eglGetCurrentSurface": return SURFACE;
		case "eglGetError": return EGL10.EGL_SUCCESS;
		case "eglQuerySurface":
			int attribute = (Integer) args[2];
			((int[]) args[3])[0] = attribute == EGL10.EGL_WIDTH ? 480 : attribute == EGL10.EGL_HEIGHT ? 800 : 0;
			return true;
		default: return name.startsWith("egl") && !name.startsWith("eglGet") ? Boolean.TRUE : null;
		}
	}

	private static Object gl(String name, Object[] args) {
		switch (name) {
		case "glGetString":
			return (Integer) args[0] == GL10.GL_EXTENSIONS ? "GL_OES_matrix_palette GL_OES_vertex_buffer_object" : "stand-in";
		case "glGetIntegerv":
			int pname = (Integer) args[0];
			int value = pname == GL10.GL_MAX_TEXTURE_SIZE ? 1024 : pname == GL11Ext.GL_MAX_PALETTE_MATRICES_OES ? 32 : pname == GL11Ext.GL_MAX_VERTEX_UNITS_OES ? 4 : pname == GL10.GL_MAX_TEXTURE_UNITS ? 2 : 0;
			fill(args, 1, 1, value, false);
			return null;
		case "glGenTextures": case "glGenBuffers":
			fill(args, 1, (Integer) args[0], 0, true);
			return null;
		default: return null;
		}
	}

	/** Puts n values (fresh names, or value) into the int[] at args[at] from offset args[at+1], or into the IntBuffer at args[at]. */
	private static void fill(Object[] args, int at, int n, int value, boolean fresh) {
		for (int i = 0; i < n; i++) {
			int v = fresh ? names.incrementAndGet() : value;
			if (args[at] instanceof int[]) {
				((int[]) args[at])[(Integer) args[at + 1] + i] = v;
			} else {
				IntBuffer buffer = (IntBuffer) args[at];
				buffer.put(buffer.position() + i, v);
			}
		}
	}

	private static Object zero(Method method) {
		Class<?> type = method.getReturnType();
		return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
	}
}
