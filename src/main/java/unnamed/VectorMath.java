package unnamed;

/**
 * Static vector helpers for movement and scripts. Angles are in degrees.
 */
public class VectorMath {

	public static float distance(Vec32 a, Vec32 b) {
		float dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** Distance on the ground plane, between (x1, z1) and (x2, z2). */
	public static float distanceXZ(float x1, float z1, float x2, float z2) {
		float dx = x1 - x2, dz = z1 - z2;
		return (float) Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Sets out to the place of a camera distance units from the point it looks at, from, along
	 * pitch (up is positive) and yaw (0 is +z, 90 is +x), as BaseCamera.lookAt places it.
	 */
	public static void stepFrom(Vec32 out, Vec32 from, float pitch, float yaw, float distance) {
		Geometry.placeOnSphere(out, from, pitch, yaw, distance);
	}

	/** out = a * weightA + b * weightB; out may be a or b. */
	public static void interpolate(Vec32 out, Vec32 a, float weightA, Vec32 b, float weightB) {
		float x = a.x * weightA + b.x * weightB;
		float y = a.y * weightA + b.y * weightB;
		float z = a.z * weightA + b.z * weightB;
		out.x = x;
		out.y = y;
		out.z = z;
	}

	/** The y component of a x b: its sign tells on which side of a, seen from above, b lies. */
	public static float crossY(Vec32 a, Vec32 b) {
		return a.z * b.x - a.x * b.z;
	}

	/** A new vector between a (t 0) and b (t 1). */
	public static Vec3 lerp(Vec32 a, Vec32 b, float t) {
		Vec3 out = new Vec3();
		Vec32.lerp(a, b, t, out);
		return out;
	}

	/** out = a x b; out may be a or b. */
	public static void crossInto(Vec32 out, Vec32 a, Vec32 b) {
		Vec32 tmp = new Vec32();
		Vec32.cross(a, b, tmp);
		out.x = tmp.x;
		out.y = tmp.y;
		out.z = tmp.z;
	}
}
