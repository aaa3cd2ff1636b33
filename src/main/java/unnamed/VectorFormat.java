package unnamed;

/**
 * Text form of a vector for logs and error reports: "(x,y,z)".
 */
public class VectorFormat {

	public static String format(Vec32 v) {
		if (v == null) {
			return "null";
		}
		return "(" + v.x + "," + v.y + "," + v.z + ")";
	}
}
