package unnamed;

/**
 * A position or direction in the 3D scene: a Vec32 with the accessors the scene code uses.
 * y is the height above the ground plane.
 */
public class Vec3 extends Vec32 {

	public Vec3() {}

	public Vec3(float x, float y, float z) {
		super(x, y, z);
	}

	public Vec3(Vec32 other) {
		super(other);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	public float x() {
		return x;
	}

	public float y() {
		return y;
	}

	public float z() {
		return z;
	}

	/** The height, which is y. */
	public float getHeight() {
		return y;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setZ(float z) {
		this.z = z;
	}

	/** Sets the vertical extent, y, keeping x and z. */
	public void setLength(float height) {
		this.y = height;
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Adds the offsets, as the callers put a step or a bone's height onto a copied position. */
	public void setAll(float x, float y, float z) {
		add(x, y, z);
	}

	public void set(Vec32 other) {
		set(other.x, other.y, other.z);
	}

	public void copyFrom(Vec32 other) {
		set(other.x, other.y, other.z);
	}

	public void copy(Vec32 other) {
		set(other.x, other.y, other.z);
	}

	public void apply(Vec32 other) {
		set(other.x, other.y, other.z);
	}

	/** A new unit vector pointing the way this one does (zero for a zero vector). */
	public Vec3 getForward() {
		Vec3 forward = new Vec3(this);
		forward.normalize();
		return forward;
	}

	public void setPosition(Vec32 other) {
		set(other.x, other.y, other.z);
	}

	public void add(float dx, float dy, float dz) {
		x += dx;
		y += dy;
		z += dz;
	}

	public void translate(float dx, float dy, float dz) {
		add(dx, dy, dz);
	}

	public float magnitude() {
		return length();
	}

	@Override
	public String toString() {
		return VectorFormat.format(this);
	}
}
