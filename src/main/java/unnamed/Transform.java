/*
 * Holds a 2D position starting at the origin and a scale starting at 1 by 1.
 */
package unnamed;

public class Transform {

    public Vec2 position;
    public Vec2 scale;

    public Transform() {
        position = new Vec2(0.0f, 0.0f);
        scale = new Vec2(1.0f, 1.0f);
    }
}
