package unnamed;

/**
 * A Vec3 as the movement and menu code names it.
 */
public class Vector3 extends Vec3 {

	public Vector3() {}

	public Vector3(float x, float y, float z) {
		super(x, y, z);
	}
}
