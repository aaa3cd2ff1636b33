/*
 * Mutable three-component float vector used for positions and by Matrix4. Static operations write
 * into a dest argument. The instance methods pass this as both input and dest, which works because
 * those operations compute each component only from the same component.
 */
package unnamed;

public class Vec32 {

	/**
	 * These constants are ordinary mutable objects, so writing to their fields changes them for
	 * every user.
	 */
	public static final Vec32 UNIT_X = new Vec32(1, 0, 0);
	public static final Vec32 UNIT_Y = new Vec32(0, 1, 0);
	public static final Vec32 UNIT_Z = new Vec32(0, 0, 1);
	public static final Vec32 ZERO = new Vec32(0, 0, 0);
	public static final Vec32 ONE = new Vec32(1, 1, 1);
	
	public float x, y, z;
	
	public Vec32() {}
	
	public Vec32(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	 * Copies the components, so the new vector does not change when other changes.
	 */
	public Vec32(Vec32 other) {
		this.x = other.x;
		this.y = other.y;
		this.z = other.z;
	}
	
	public static void scale(Vec32 v, float scale, Vec32 dest) {
		dest.x = v.x * scale;
		dest.y = v.y * scale;
		dest.z = v.z * scale;
	}
	
	public static void negate(Vec32 v, Vec32 dest) {
		dest.x = -v.x;
		dest.y = -v.y;
		dest.z = -v.z;
	}
	
	/**
	 * blend 0 gives start and 1 gives end; values outside that range extrapolate, for example x
	 * from 0 to 10 at blend 1.5 gives 15.
	 */
	public static void lerp(Vec32 start, Vec32 end, float blend, Vec32 dest) {
		dest.x = start.x + (end.x - start.x) * blend;
		dest.y = start.y + (end.y - start.y) * blend;
		dest.z = start.z + (end.z - start.z) * blend;
	}
	
	public static void add(Vec32 a, Vec32 b, Vec32 dest) {
		dest.x = a.x + b.x;
		dest.y = a.y + b.y;
		dest.z = a.z + b.z;
	}
	
	public static float dot(Vec32 a, Vec32 b) {
    	return a.x*b.x + a.y*b.y + a.z*b.z;
    }
	
	public static void subtract(Vec32 a, Vec32 b, Vec32 dest) {
		dest.x = a.x - b.x;
		dest.y = a.y - b.y;
		dest.z = a.z - b.z;
	}
	
	/**
	 * A zero-length vector gives a factor of 0, so dest becomes zero instead of NaN; (0,3,4)
	 * becomes (0,0.6,0.8).
	 */
	public static void normalize(Vec32 v, Vec32 dest) {
    	
    	float mag = v.length();

    	if(mag != 0f) mag = 1.0f / mag;
		
        dest.x = v.x * mag;
        dest.y = v.y * mag;
        dest.z = v.z * mag;
    }
	
	/**
	 * dest must not be a or b, because dest.x is written before a.x and b.x are read again for y
	 * and z; (1,0,0) × (0,1,0) gives (0,0,1).
	 */
	public static void cross(Vec32 a, Vec32 b, Vec32 dest) {
        dest.x = a.y * b.z - b.y * a.z;
        dest.y = a.z * b.x - b.z * a.x;
        dest.z = a.x * b.y - b.x * a.y;
    }
	
	public void negate() {
		Vec32.negate(this, this);
	}
	
	public void add(Vec32 other) {
		Vec32.add(this, other, this);
	}
	
	public float lengthSquared() {
		return x*x + y*y + z*z;
	}
	
	public float length() {
		return (float) Math.sqrt(lengthSquared());
	}
	
	public void normalize() {
		Vec32.normalize(this, this);
	}
	
}
