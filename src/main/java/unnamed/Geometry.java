package unnamed;

import java.util.Random;

/**
 * Static geometry for the scene: vectors on Vec3, headings and camera angles. Angles are in
 * degrees; a heading of 0 looks along +z and 90 along +x. Methods with an out/dst argument write
 * the result there and may be given one of their inputs as out.
 */
public class Geometry {

	private static final Random random = new Random();

	// ---- vectors

	public static void add(Vec32 dst, Vec32 a, Vec32 b) {
		Vec32.add(a, b, dst);
	}

	public static void subtract(Vec32 dst, Vec32 a, Vec32 b) {
		Vec32.subtract(a, b, dst);
	}

	public static void scale(Vec32 dst, Vec32 v, float factor) {
		Vec32.scale(v, factor, dst);
	}

	public static void divide(Vec32 dst, Vec32 v, int divisor) {
		Vec32.scale(v, 1.0f / divisor, dst);
	}

	public static void divideBy(Vec32 dst, Vec32 v, int divisor) {
		divide(dst, v, divisor);
	}

	public static float distance(Vec32 a, Vec32 b) {
		return (float) Math.sqrt(distanceSq(a, b));
	}

	/** The distance on the ground plane (x and z), as a unit walks to its target. */
	public static float distanceBetween(Vec32 a, Vec32 b) {
		float dx = a.x - b.x;
		float dz = a.z - b.z;
		return (float) Math.sqrt(dx * dx + dz * dz);
	}

	public static float distanceOf(Vec32 a, Vec32 b) {
		return distance(a, b);
	}

	public static float distanceSq(Vec32 a, Vec32 b) {
		float dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
		return dx * dx + dy * dy + dz * dz;
	}

	/** True when p lies in the box of the given centre and half sizes, borders included. */
	public static boolean isInsideBox(Vec32 p, Vec32 center, Vec32 halfSize) {
		return Math.abs(p.x - center.x) <= halfSize.x && Math.abs(p.y - center.y) <= halfSize.y
				&& Math.abs(p.z - center.z) <= halfSize.z;
	}

	/** True when b is no farther than range from a on the ground and within height of a's level. */
	public static boolean withinRange(Vec32 a, Vec32 b, float range, float height) {
		float dx = a.x - b.x, dz = a.z - b.z;
		return dx * dx + dz * dz <= range * range && Math.abs(a.y - b.y) <= height;
	}

	/** A new point between a (t 0) and b (t 1). */
	public static Vec3 lerp(Vec32 a, Vec32 b, float t) {
		Vec3 out = new Vec3();
		Vec32.lerp(a, b, t, out);
		return out;
	}

	/** out = a * weightA + b * weightB. */
	public static void lerp(Vec32 out, Vec32 a, float weightA, Vec32 b, float weightB) {
		VectorMath.interpolate(out, a, weightA, b, weightB);
	}

	/** out = a * weightA + b * weightB. */
	public static void blendVector(Vec32 out, Vec32 a, float weightA, Vec32 b, float weightB) {
		VectorMath.interpolate(out, a, weightA, b, weightB);
	}

	/** out = the point elapsed/duration of the way from 'from' to 'to'. */
	public static void interpolate(Vec32 out, Vec32 from, Vec32 to, float elapsed, float duration) {
		float t = duration != 0f ? elapsed / duration : 1f;
		Vec32.lerp(from, to, t, out);
	}

	/** out = from moved step toward to, stopping at to. */
	public static void moveTowards(Vec32 out, Vec32 from, Vec32 to, float step) {
		float dist = distance(from, to);
		if (dist <= step || dist == 0f) {
			out.x = to.x;
			out.y = to.y;
			out.z = to.z;
		} else {
			Vec32.lerp(from, to, step / dist, out);
		}
	}

	/** out = current moved at most maxStep toward target. */
	public static void approachVec(Vec32 out, Vec32 target, Vec32 current, float maxStep) {
		moveTowards(out, current, target, maxStep);
	}

	/**
	 * As approachVec, but the step is measured on the ground only while the height follows
	 * target at once; yaw is the camera's heading, which must be a number.
	 */
	public static void approachVec(Vec32 out, Vec32 target, Vec32 current, float maxStep, float yaw) {
		if (Float.isNaN(yaw)) {
			throw new IllegalArgumentException("yaw");
		}
		float y = target.y;
		Vec32 flatTarget = new Vec32(target.x, current.y, target.z);
		moveTowards(out, current, flatTarget, maxStep);
		out.y = y;
	}

	/** dst = a point at heading yaw and distance dist from the origin, on the ground plane. */
	public static void setPolar(Vec32 dst, float yaw, float dist) {
		dst.x = MathUtil.sinDeg(yaw) * dist;
		dst.y = 0f;
		dst.z = MathUtil.cosDeg(yaw) * dist;
	}

	/** A new point on the ground at a random heading and a random distance in [min, max) from v. */
	public static Vec3 jitter(Vec32 v, float min, float max) {
		Vec3 out = new Vec3();
		setPolar(out, random.nextFloat() * 360f, min + random.nextFloat() * (max - min));
		out.add(v);
		return out;
	}

	public static Vec3 randomPoint(Vec32 center, float min, float max) {
		return jitter(center, min, max);
	}

	/** How far 'to' lies ahead of 'from' along heading facing (negative when behind). */
	public static float projectDistance(Vec32 from, Vec32 to, float facing) {
		return (to.x - from.x) * MathUtil.sinDeg(facing) + (to.z - from.z) * MathUtil.cosDeg(facing);
	}

	/** eye = the unit direction from position toward center. */
	public static void setLook(Vec32 eye, Vec32 center, Vec32 position) {
		Vec32.subtract(center, position, eye);
		eye.normalize();
	}

	/** The heading from a toward b; NaN when they share a ground position and no heading exists. */
	public static float dot(Vec32 a, Vec32 b) {
		return heading(a, b, Float.NaN);
	}

	// ---- angles

	/** The heading of the direction (dx, dz). */
	public static float angleOf(float dx, float dz) {
		return MathUtil.angleOf(dx, dz);
	}

	/** The angle in (-180, 180]. */
	public static float normalizeAngle(float angle) {
		angle %= 360f;
		if (angle > 180f) {
			angle -= 360f;
		} else if (angle <= -180f) {
			angle += 360f;
		}
		return angle;
	}

	/** The signed shortest turn from b to a. */
	public static float angleDelta(float a, float b) {
		return normalizeAngle(a - b);
	}

	/** The heading from 'from' to 'to', or current when the two share a ground position. */
	public static float heading(Vec32 from, Vec32 to, float current) {
		float dx = to.x - from.x, dz = to.z - from.z;
		if (dx == 0f && dz == 0f) {
			return current;
		}
		return angleOf(dx, dz);
	}

	public static float angleTo(Vec32 from, Vec32 to, float current) {
		return heading(from, to, current);
	}

	public static float turnToward(Vec32 from, Vec32 to, float current) {
		return heading(from, to, current);
	}

	/** The heading from the eye position to position. */
	public static float angleTo(Vec32 eye, Vec32 position) {
		return angleOf(position.x - eye.x, position.z - eye.z);
	}

	/** The yaw of a camera at position looking at target, or current when straight above it. */
	public static float yawOf(Vec32 position, Vec32 target, float current) {
		return heading(position, target, current);
	}

	/** The pitch of a camera at position looking at target (down is negative). */
	public static float pitchOf(Vec32 position, Vec32 target, float current) {
		float dx = target.x - position.x, dy = target.y - position.y, dz = target.z - position.z;
		float flat = (float) Math.sqrt(dx * dx + dz * dz);
		if (flat == 0f && dy == 0f) {
			return current;
		}
		return (float) Math.toDegrees(Math.atan2(dy, flat));
	}

	/**
	 * position = the camera place distance away from target, so that it looks at target with the
	 * given pitch and yaw (pitchOf and yawOf give them back).
	 */
	public static void placeOnSphere(Vec32 position, Vec32 target, float pitch, float yaw, float distance) {
		float flat = MathUtil.cosDeg(pitch) * distance;
		position.x = target.x - MathUtil.sinDeg(yaw) * flat;
		position.y = target.y - MathUtil.sinDeg(pitch) * distance;
		position.z = target.z - MathUtil.cosDeg(yaw) * flat;
	}

	/** out = target plus the offset at the given pitch, yaw and radius. */
	public static void polarOffset(Vec32 out, Vec32 target, float pitch, float yaw, float radius) {
		float flat = MathUtil.cosDeg(pitch) * radius;
		out.x = target.x + MathUtil.sinDeg(yaw) * flat;
		out.y = target.y + MathUtil.sinDeg(pitch) * radius;
		out.z = target.z + MathUtil.cosDeg(yaw) * flat;
	}

	/** up = the ground direction of yaw: the up vector of a camera looking straight down. */
	public static void rollUp(Vec32 up, float yaw) {
		setPolar(up, yaw, 1f);
	}

	/** Weighted mean a * weightA + b * weightB. */
	public static float lerp(float a, float weightA, float b, float weightB) {
		return a * weightA + b * weightB;
	}

	/** As lerp for angles, along the shorter way round. */
	public static float lerpAngle(float a, float weightA, float b, float weightB) {
		return b + angleDelta(a, b) * weightA / (weightA + weightB);
	}

	/** from * t + to * (1 - t). */
	public static float interpolate(float from, float t, float to) {
		return from * t + to * (1f - t);
	}

	/** current moved at most maxStep toward target. */
	public static float approach(float target, float current, float maxStep) {
		float d = target - current;
		if (Math.abs(d) <= maxStep) {
			return target;
		}
		return d > 0 ? current + maxStep : current - maxStep;
	}

	/** As approach for angles, along the shorter way round. */
	public static float approachAngle(float target, float current, float maxStep) {
		float d = angleDelta(target, current);
		if (Math.abs(d) <= maxStep) {
			return target;
		}
		return d > 0 ? current + maxStep : current - maxStep;
	}

	// ---- animation time (65536 per animation frame, which plays for 100 ms)

	/** The play time in ms of an animation length. */
	public static int periodOf(int length) {
		return (int) ((long) length * 100 / 65536);
	}

	public static int lengthOf(int length) {
		return periodOf(length);
	}

	/** The animation position of a time in ms. */
	public static int wrapAngle(int ms) {
		return (int) ((long) ms * 65536 / 100);
	}

	public static int wrapIndex(int ms) {
		return wrapAngle(ms);
	}

	// ---- digests

	/** The MD5 digest of len bytes of data from offset. */
	public static byte[] digest(byte[] data, int offset, int len) {
		Digests d = Digests.getInstance("MD5");
		d.updateBytes(data, offset, len);
		return d.finish();
	}

	public static void writeByte(Digests d, int value) {
		d.updateByte((byte) value);
	}

	/** Feeds the four bytes of value, high byte first. */
	public static void writeInt(Digests d, int value) {
		for (int shift = 24; shift >= 0; shift -= 8) {
			d.updateByte((byte) (value >>> shift));
		}
	}

	/** Feeds the eight bytes of value, high byte first. */
	public static void writeLong(Digests d, long value) {
		for (int shift = 56; shift >= 0; shift -= 8) {
			d.updateByte((byte) (value >>> shift));
		}
	}
}
