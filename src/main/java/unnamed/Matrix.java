package unnamed;

/**
 * A Matrix4 with the in-place operations of the scene code. Like glTranslate, glRotate and
 * glScale, each operation multiplies the matrix on the right, so the last one applies first to
 * a point. Angles are in degrees.
 */
public class Matrix extends Matrix4 {

	public void setIdentity() {
		Matrix4.setIdentity(this);
	}

	public void identity() {
		Matrix4.setIdentity(this);
	}

	public void set(Matrix4 other) {
		System.arraycopy(other.elements, 0, elements, 0, 16);
	}

	public void copyFrom(Matrix4 other) {
		set(other);
	}

	/** Loads 16 values in row-major order: the translation is in values 3, 7 and 11. */
	public void setValues(float[] values) {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				set(col, row, values[row * 4 + col]);
			}
		}
	}

	/** Sets one value by its row-major index, as in setValues: 7 is the y translation. */
	public void setElement(int index, float value) {
		set(index % 4, index / 4, value);
	}

	/** One value by its row-major index, as in setValues: 3, 7 and 11 are the translation. */
	public float getElement(int index) {
		return get(index % 4, index / 4);
	}

	/** Multiplies on the right by the 16 values, given in the same order as elements. */
	public void multiply(float[] values) {
		Matrix4 other = new Matrix4();
		System.arraycopy(values, 0, other.elements, 0, 16);
		Matrix4.multiply(this, other, this);
	}

	/** Multiplies on the right by other. */
	public void multiply(Matrix4 other) {
		Matrix4.multiply(this, other, this);
	}

	public void translate(float x, float y, float z) {
		Matrix4 t = new Matrix4();
		Matrix4.setIdentity(t);
		t.setTranslation(x, y, z);
		Matrix4.multiply(this, t, this);
	}

	public void translate(Vec32 v) {
		translate(v.x, v.y, v.z);
	}

	public void scale(float x, float y, float z) {
		Matrix4 s = new Matrix4();
		Matrix4.setIdentity(s);
		s.set(0, 0, x);
		s.set(1, 1, y);
		s.set(2, 2, z);
		Matrix4.multiply(this, s, this);
	}

	/** Rotates by degrees about the axis (x, y, z), as glRotatef does. */
	public void rotate(float x, float y, float z, float degrees) {
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		if (len == 0f) {
			return;
		}
		x /= len;
		y /= len;
		z /= len;
		double rad = Math.toRadians(degrees);
		float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1f - c;
		Matrix4 r = new Matrix4();
		Matrix4.setIdentity(r);
		// column-major: set(column, row)
		r.set(0, 0, x * x * t + c);
		r.set(1, 0, x * y * t - z * s);
		r.set(2, 0, x * z * t + y * s);
		r.set(0, 1, y * x * t + z * s);
		r.set(1, 1, y * y * t + c);
		r.set(2, 1, y * z * t - x * s);
		r.set(0, 2, z * x * t - y * s);
		r.set(1, 2, z * y * t + x * s);
		r.set(2, 2, z * z * t + c);
		Matrix4.multiply(this, r, this);
	}

	/**
	 * Makes this the view matrix of a camera at eye looking at center. Throws when eye and center
	 * meet or up is parallel to the view, so that the caller can retry with another up.
	 */
	public void lookAt(Vec32 eye, Vec32 center, Vec32 up) {
		Vec32 f = new Vec32(), side = new Vec32();
		Vec32.subtract(eye, center, f);
		Vec32.cross(up, f, side);
		if (f.lengthSquared() == 0f || side.lengthSquared() == 0f) {
			throw new IllegalArgumentException("lookAt: degenerate view");
		}
		Matrix4.lookAt(eye, center, up, this);
	}
}
