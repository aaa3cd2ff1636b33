package unnamed;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * One drawing state of GlGraphics: a projection, the model-view matrix (values, column-major,
 * translation in 12 to 14) and an optional scissor clip. Setters only mark the state dirty;
 * apply, restore and disable send it to GL.
 */
public class MatrixState {

	/** The model-view matrix. */
	public final float[] values = new float[16];
	/** The projection matrix. */
	final Matrix4 projection = new Matrix4();
	/** Set when the matrices changed, the clip changed, or the enabled states must be sent again. */
	public boolean matrixDirty = true, clipDirty = true, stateDirty = true;

	private final GlSurface surface;
	private boolean clipped;
	private int clipX, clipY, clipWidth, clipHeight;

	public MatrixState(GlSurface surface) {
		this.surface = surface;
		Matrix4.setIdentity(projection);
		android.opengl.Matrix.setIdentityM(values, 0);
	}

	/**
	 * An orthographic projection that maps x to x + width and y to y + height onto the screen,
	 * left to right and bottom to top; a negative height flips y. The model-view is reset.
	 */
	public void setViewport(int x, int y, int width, int height) {
		android.opengl.Matrix.orthoM(projection.elements, 0, x, x + width, y, y + height, -1f, 1f);
		android.opengl.Matrix.setIdentityM(values, 0);
		matrixDirty = true;
	}

	/** A perspective projection; fovy is in degrees. */
	public void setPerspective(float fovy, float aspect, float near, float far) {
		Matrix4.perspective((float) Math.toRadians(fovy), aspect, near, far, projection);
		matrixDirty = true;
	}

	/** Takes the model-view matrix from matrix. */
	public void setMatrix(Matrix matrix) {
		System.arraycopy(matrix.elements, 0, values, 0, 16);
		matrixDirty = true;
	}

	/** Sets the origin of later drawing to (x, y), as Graphics.translate does. */
	public void translate(int x, int y) {
		values[12] = x;
		values[13] = y;
		matrixDirty = true;
	}

	/** Limits drawing to a rectangle in surface pixels, y from the bottom. */
	public void setClip(int x, int y, int width, int height) {
		clipped = true;
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		clipDirty = true;
		stateDirty = true;
	}

	/** Drops the clip, so that the state applies to the whole surface the next time it is sent. */
	public void apply(GlGraphics graphics) {
		clipped = false;
		clipDirty = true;
		stateDirty = true;
	}

	/** Sends both matrices. The scene state also takes the whole surface as viewport. */
	public void apply(GL11 gl, boolean scene) {
		if (scene && surface != null) {
			gl.glViewport(0, 0, surface.getWidth(), surface.getHeight());
		}
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadMatrixf(projection.elements, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadMatrixf(values, 0);
		matrixDirty = false;
	}

	/** Loads the model-view matrix again, undoing what drawing multiplied into it, and the clip. */
	public void restore(GL11 gl) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadMatrixf(values, 0);
		if (clipped) {
			gl.glScissor(clipX, clipY, clipWidth, clipHeight);
		}
		clipDirty = false;
	}

	/** Turns the scissor test on for a clip and off without one. */
	public void disable(GL11 gl) {
		if (clipped) {
			gl.glEnable(GL10.GL_SCISSOR_TEST);
			gl.glScissor(clipX, clipY, clipWidth, clipHeight);
		} else {
			gl.glDisable(GL10.GL_SCISSOR_TEST);
		}
		stateDirty = false;
	}
}
