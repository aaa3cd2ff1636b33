package unnamed;

import java.util.Random;

/**
 * The camera that event scripts steer. It looks at position from the orbit set by yaw, pitch
 * and zoom (the distance), or, once a target is set, from the target point itself. Moves and
 * angle changes run over a number of updates; a shake jitters the looked-at point by up to shakeX
 * and shakeY, for shakeDuration ms or for as long as shaking is set. refresh puts the state on
 * Camera.instance.
 */
public class FieldCamera {
    public final Vec3 position = new Vec3();
    public float yaw, pitch, zoom = 10, fov = 30;
    /** Updates left in the moves of position and target. */
    public int positionTicks, targetTicks;
    /** Updates left in the changes of yaw, pitch, zoom and fov. */
    public final int[] angleTicks = new int[4];
    public int shakeDuration;
    public float shakeX, shakeY;
    public boolean shaking;

    private Vec3 target;
    private final Vec3 positionTo = new Vec3();
    private final Vec3 targetTo = new Vec3();
    private final float[] angleTo = new float[4];
    private final Random random = new Random();

    /**
     * Looks at a point from another; both are copied.
     */
    public void setView(Vec3 position, Vec3 target) {
        this.position.set(position);
        setTarget(target);
    }

    public void setTarget(Vec3 target) {
        if (this.target == null) {
            this.target = new Vec3();
        }
        this.target.set(target);
    }

    /**
     * The point looked from: the target if one is set, else the camera's own eye.
     */
    public Vec3 getTarget() {
        return target != null ? target : Camera.instance.position;
    }

    public void movePositionTo(Vec3 to, int ticks) {
        positionTo.set(to);
        positionTicks = ticks;
        if (ticks <= 0) {
            position.set(to);
        }
    }

    public void moveTargetTo(Vec3 to, int ticks) {
        targetTo.set(to);
        targetTicks = ticks;
        if (ticks <= 0) {
            setTarget(to);
        } else if (target == null) {
            setTarget(getTarget());
        }
    }

    /**
     * Changes yaw (0), pitch (1), zoom (2) or fov (3) to value over ticks updates.
     */
    public void animateAngle(int which, float value, int ticks) {
        angleTo[which] = value;
        angleTicks[which] = ticks;
        if (ticks <= 0) {
            setAngle(which, value);
        }
    }

    public void stopAll() {
        positionTicks = 0;
        targetTicks = 0;
        for (int i = 0; i < angleTicks.length; i++) {
            angleTicks[i] = 0;
        }
        shakeDuration = 0;
        shaking = false;
    }

    /**
     * Advances every running move by one update of ms milliseconds. Each move covers an equal
     * share of what is left, so it ends exactly on its goal.
     */
    public void update(int ms) {
        if (positionTicks > 0) {
            step(position, positionTo, positionTicks--);
        }
        if (targetTicks > 0 && target != null) {
            step(target, targetTo, targetTicks--);
        }
        for (int i = 0; i < angleTicks.length; i++) {
            if (angleTicks[i] > 0) {
                float now = getAngle(i);
                setAngle(i, now + (angleTo[i] - now) / angleTicks[i]--);
            }
        }
        if (shakeDuration > 0) {
            shakeDuration = Math.max(0, shakeDuration - ms);
        }
    }

    private static void step(Vec3 v, Vec3 to, int ticks) {
        v.set(v.getX() + (to.getX() - v.getX()) / ticks,
                v.getY() + (to.getY() - v.getY()) / ticks,
                v.getZ() + (to.getZ() - v.getZ()) / ticks);
    }

    private float getAngle(int which) {
        return which == 0 ? yaw : which == 1 ? pitch : which == 2 ? zoom : fov;
    }

    private void setAngle(int which, float value) {
        if (which == 0) {
            yaw = value;
        } else if (which == 1) {
            pitch = value;
        } else if (which == 2) {
            zoom = value;
        } else {
            fov = value;
        }
    }

    /**
     * Puts the state on Camera.instance, with the shake added to the looked-at point.
     */
    public void refresh() {
        Camera camera = Camera.instance;
        float dx = 0, dy = 0;
        if (shaking || shakeDuration > 0) {
            dx = (random.nextFloat() * 2 - 1) * shakeX;
            dy = (random.nextFloat() * 2 - 1) * shakeY;
        }
        camera.target.set(position.getX() + dx, position.getY() + dy, position.getZ());
        camera.fieldOfView = fov;
        if (target != null) {
            // The eye is given, so the camera works out the angles and distance from it.
            camera.smoothMode = true;
            camera.position.set(target.getX() + dx, target.getY() + dy, target.getZ());
        } else {
            camera.smoothMode = false;
            camera.yaw = yaw;
            camera.pitch = pitch;
            camera.distance = zoom;
        }
        camera.lookAt();
    }
}
