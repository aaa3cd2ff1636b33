/*
 * Four-component float vector with public fields; its unit constants form the columns of
 * Matrix4.identity, and Matrix4.project uses it with w set to 1.
 */
package unnamed;

public class Vec4 {

	public static final Vec4 UNIT_X = new Vec4(1, 0, 0, 0);
	public static final Vec4 UNIT_Y = new Vec4(0, 1, 0, 0);
	public static final Vec4 UNIT_Z = new Vec4(0, 0, 1, 0);
	public static final Vec4 UNIT_W = new Vec4(0, 0, 0, 1);
	public static final Vec4 ZERO = new Vec4(0, 0, 0, 0);
	public static final Vec4 ONE = new Vec4(1, 1, 1, 1);
	
	public float x, y, z, w;
	
	public Vec4() {
	}
	
	public Vec4(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
	
}
