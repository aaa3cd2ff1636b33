package unnamed;

/**
 * Vector helpers of the pet code.
 */
public class VecMath {

	public static float distance(Vec32 a, Vec32 b) {
		return VectorMath.distance(a, b);
	}

	/** out = the point halfway between a and b. */
	public static void midpoint(Vec32 out, Vec32 a, Vec32 b) {
		VectorMath.interpolate(out, a, 0.5f, b, 0.5f);
	}
}
