/*
 * Mutable two-component float vector with length and in-place normalize; the static normalize
 * writes into a dest that may be the input itself.
 */
package unnamed;

public class Vec2 {

	public static final Vec2 UNIT_X = new Vec2(1, 0);
	public static final Vec2 UNIT_Y = new Vec2(0, 1);
	public static final Vec2 ZERO = new Vec2(0, 0);
	public static final Vec2 ONE = new Vec2(1, 1);
	
	public float x, y;
	
	public Vec2() {}
	
	public Vec2(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * A zero vector keeps a factor of 0, so dest becomes (0,0) rather than NaN; (3,4) becomes
	 * (0.6,0.8).
	 */
	public static void normalize(Vec2 v, Vec2 dest) {
		float mag = v.length();
		if(mag != 0f) mag = 1.0f / mag;
		dest.x = v.x * mag;
		dest.y = v.y * mag;
	}
	
	public float lengthSquared() {
		return x*x + y*y;
	}
	
	public float length() {
		return (float) Math.sqrt(lengthSquared());
	}
	
	public void normalize() {
		Vec2.normalize(this, this);
	}
	
}
