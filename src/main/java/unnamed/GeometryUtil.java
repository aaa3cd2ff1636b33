package unnamed;

public class GeometryUtil {

    /**
     * Tests whether two points are no farther apart than the given distance.
     * @param left The first point
     * @param right The second point
     * @param radius The maximum distance
     */
    public static boolean isWithinRadius(Vec2 left, Vec2 right, float radius) {
        
        float dx = right.x - left.x;
        float dy = right.y - left.y;
        float dist = dx * dx + dy * dy; // squared distance between the points
        float test = radius * radius;   // squared radius
        
        if(dist <= test) {
            return true;
        }
        
        return false;
    }
}
