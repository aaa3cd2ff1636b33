/*
 * Stores three vectors, each created per instance at construction: tint at (1,1,1), and origin and
 * position at zero. Only position has setters and getters here.
 */
package unnamed;

public class Camera2 extends Actor {

    private Vec32 tint = new Vec32(1, 1, 1);
    private Vec32 origin = new Vec32(0, 0, 0);
    private Vec32 position = new Vec32(0, 0, 0);

    public Camera2() {
    }

    public void setPosition(float x, float y, float z) {
        this.position.x = x;
        this.position.y = y;
        this.position.z = z;
    }

    /**
     * Copies the three components, so later changes to pos do not move this object.
     */
    public void setPosition(Vec32 pos) {
        this.setPosition(pos.x, pos.y, pos.z);
    }

    /**
     * Returns the stored vector itself, as getPositionRef does, so writing to the result changes
     * the position.
     */
    public Vec32 getPosition() {
        return this.position;
    }

    public Vec32 getPositionRef() {
        return position;
    }
    
}
