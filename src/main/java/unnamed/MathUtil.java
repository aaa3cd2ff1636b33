package unnamed;

/**
 * Trigonometry in degrees for animation and camera code. The many names are the ones the
 * callers use; each takes its angle in degrees.
 */
public class MathUtil {

	public static float sinDeg(float degrees) {
		return (float) Math.sin(Math.toRadians(degrees));
	}

	public static float cosDeg(float degrees) {
		return (float) Math.cos(Math.toRadians(degrees));
	}

	public static float tanDeg(float degrees) {
		return (float) Math.tan(Math.toRadians(degrees));
	}

	public static float sin(float degrees) {
		return sinDeg(degrees);
	}

	public static float cos(float degrees) {
		return cosDeg(degrees);
	}

	public static float tan(float degrees) {
		return tanDeg(degrees);
	}

	public static float sine(float degrees) {
		return sinDeg(degrees);
	}

	public static float cosine(float degrees) {
		return cosDeg(degrees);
	}

	public static float sinDegrees(float degrees) {
		return sinDeg(degrees);
	}

	public static float sinLookup(float degrees) {
		return sinDeg(degrees);
	}

	/** A wave for 0..180 degrees: 0 at the ends, 1 in the middle. */
	public static float wave(float degrees) {
		return sinDeg(degrees);
	}

	public static float pulse(float degrees) {
		return sinDeg(degrees);
	}

	/** Ease-out over 0..90 degrees: 0 at 0, rising fast and settling at 1 at 90. */
	public static float ease(float degrees) {
		return sinDeg(degrees);
	}

	public static float smooth(float degrees) {
		return sinDeg(degrees);
	}

	/** The heading in degrees of the direction (dx, dz): 0 along +z, 90 along +x. */
	public static float angleOf(float dx, float dz) {
		return (float) Math.toDegrees(Math.atan2(dx, dz));
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}

	/** Maps a 0..1 fraction onto the 0..40 range of camera distances. */
	public static float scale(float fraction) {
		return fraction * 40.0F;
	}

	/** The size scale of a zoom factor, 1 for no zoom. */
	public static float scaleOf(float zoomFactor) {
		return zoomFactor;
	}
}
