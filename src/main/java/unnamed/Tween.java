/*
 * Drives one timed change on a Creature at a time. A setter (moveTo, runTo, jumpTo, turnTo,
 * animate, moveHeight or waitFor) sets the mode, target and duration. Each update then advances
 * the actor by one GameLoop.frameMs step and subtracts that step from the time left. A new setter
 * replaces any change in progress, because all of them share the mode and timing fields. Position
 * changes go through applyPosition, which locks the creature and can snap it to the ground.
 */
package unnamed;

public class Tween
{
    public Creature actor;
    private static final int MODE_VALUE = 2;
    private static final int MODE_FLOAT = 3;
    private static final int MODE_MOVE = 1;
    private static final int MODE_CALLBACK = 6;
    private static final int MODE_ARC = 4;
    private static final int MODE_SCALE = 5;
    private static final int MODE_ACCEL = 7;
    public int mode;
    /**要使用的座標(一時変数みたいなもの)*/
    private Vec3 target = null;
    /**
     * Time left, in GameLoop.frameMs units; each setter adds one frame to the duration, so even a
     * zero duration gets one update that lands on the target.
     */
    public int remainingTicks;
    /** 高さを地面に合わせるスイッチ */
    private boolean relative;
    /** 進行方向を向くスイッチ */
    private boolean faceTarget;
    /**角度*/
    private float angle,targetAngle;
    /**
     * Target heading, health or scale factor, or the radius in arc mode.
     */
    private float value;
    /**画像拡縮*/
    private float progress,startScale;
    /**
     * Acceleration per frame squared, solved in runTo so that the run covers the full distance in
     * exactly the planned frames.
     */
    private float acceleration;
    /**
     * Speed per frame, converted from the per-second speed passed to runTo.
     */
    private float velocity;
    private Vec3 startPosition;
    /**
     * Holds the total frame count of the run, fixed when it starts.
     */
    private float elapsedTicks;

    public Tween(Creature a)
    {
        actor = a;
    }

    public void update()
    {
        if (remainingTicks > 0) {
            float count;
            if (remainingTicks >= GameLoop.frameMs) {
                // count is the number of frames left, this one included; each mode closes 1/count
                // of the remaining gap. With frameMs 50 and duration 100, 150 remains, so the
                // steps take 1/3, then 1/2, then all of what is left, which gives an even pace.
                count = remainingTicks / GameLoop.frameMs;
            } else {
                // With less than one frame of time left, the step closes the whole gap.
                count = 1;
            }

            switch (mode) {
                case MODE_MOVE:
                {
                    final float cdx = (target.x() - actor.position.x()) / count;
                    final float cdy = (target.y() - actor.position.y()) / count;
                    final float cdz = (target.z() - actor.position.z()) / count;
                    // Relative moves leave the height to the ground snap in applyPosition.
                    float dy = relative ? 0 : cdy;
                    actor.position.add(cdx, dy, cdz);
                    // The target is the actor's own position, so the final copy changes nothing;
                    // the call is made for the lock and the ground snap.
                    applyPosition(actor, actor.position, relative);
                    break;
                }
                case MODE_VALUE:
                    actor.heading += (value - actor.heading) / count;
                    break;
                case MODE_FLOAT:
                    actor.health += (value - actor.health) / count;
                    break;
                case MODE_ARC:
                {
                    angle += (targetAngle - angle) / count;
                    // Places the actor on a circle of radius value around target, in the x-z plane
                    // at target's height.
                    final float dx = target.x() + value * MathUtil.cos((angle - 90) % 360);
                    final float dy = target.z() + value * MathUtil.sin((angle + 90) % 360);
                    actor.position.set(dx, target.y(), dy);
                    applyPosition(actor, actor.position, relative);
                    if (faceTarget) {
                        // Faces along the arc: a quarter turn is added or subtracted depending on
                        // whether the angle rises or falls.
                        float rotate = targetAngle < angle ? -1 * 90 : 90;
                        actor.heading = angle % 360 + rotate;
                    }
                    break;
                }
                case MODE_SCALE:
                    progress += (value - progress) / count;
                    actor.stepSize = startScale * progress;
                    break;
                case MODE_CALLBACK:
                    // Fires on the update that uses up the last frame: with frameMs 50 and
                    // duration 100, that is the third update.
                    if (remainingTicks - GameLoop.frameMs <= 0) {
                        callback.onComplete();
                    }
                    break;
                case MODE_ACCEL:
                {
                    // 初速と加速度から進んだ割合を求める
                    float d = elapsedTicks - count +1;
                    // d is the frame number within the run, from 1 up to the total; on the last
                    // frame count is 1, so d equals the total.
                    float v = velocity * d;
                    // Fraction of the straight-line distance covered after d frames, (v·d +
                    // a·d²/2) divided by the distance. For example, 3 frames, zero speed and
                    // distance 30 give a = 60/9 and fractions of 1/9, 4/9 and then 1.
                    float distance = (v + (acceleration * d * d) / 2) / Geometry.distance(startPosition, target);
                    final float dx = startPosition.x() + (target.x() - startPosition.x()) * distance;
                    final float dy = startPosition.y() + (target.y() - startPosition.y()) * distance;
                    final float dz = startPosition.z() + (target.z() - startPosition.z()) * distance;
                    // Relative runs keep the current height and let applyPosition snap it to the
                    // ground.
                    float cy = relative ? actor.position.y() : dy;
                    actor.position.set(dx, cy, dz);
                    applyPosition(actor, actor.position, relative);
                    break;
                }
            }

            // Mode 0 or any other unmatched mode still counts down.
            remainingTicks -= GameLoop.frameMs;
        }
    }

    /**
     * Called by the callback mode once its time runs out.
     */
    private Callback callback;
    /**
     * Used by the move, arc and run modes. It sets isLocked and, when relative, replaces y with
     * the ground height under the point plus the configured land step. If no ground height is
     * found (an infinite value), y is kept.
     */
    public static void applyPosition(Creature creature, Vec3 target,boolean relative)
    {
        creature.isLocked = true;
        if (relative) {
            FieldScene s = FieldScene.instance;
            SceneCamera c = s.getCamera();
            float b = c.groundHeight(target.x(), target.y(), target.z(), SceneConfig.instance);
            target.setY(Float.isInfinite(b) ? target.y() : b + SceneConfig.instance.landStep);
        }
        creature.position.copyFrom(target);
    }

    public void turnTo(float newHeading, int duration)
    {
        // The heading is interpolated as a plain number, so no wrap-around is applied.
        mode = MODE_VALUE;
        remainingTicks = GameLoop.frameMs + duration;
        value = newHeading;
    }

    public void animate(int newHealth, int duration)
    {
            // Brings the actor's health to newHealth evenly over the duration.
            mode = MODE_FLOAT;
            remainingTicks = GameLoop.frameMs+ duration;
            value = newHealth;

    }

    public void waitFor(Callback callback, int duration) {
        this.callback = callback;
        // Leaves the actor unchanged and only delays the callback.
        mode = MODE_CALLBACK;
        remainingTicks = GameLoop.frameMs + duration;
    }

    public void jumpTo(Vec3 p, float radius, float currentAngle, float offsetAngle, int duration, boolean relative, boolean faceTarget)
    {
        // Swings the actor around p from currentAngle through offsetAngle at distance radius. Only
        // this mode stores faceTarget and applies it every frame.
        mode = MODE_ARC;
        remainingTicks = GameLoop.frameMs + duration;
        target = p;
        this.relative = relative;
        this.faceTarget = faceTarget;
        value = radius;
        angle = currentAngle;
        targetAngle = currentAngle + offsetAngle;
    }

    public void moveTo(Vec3 p, int duration, boolean relative, boolean faceTarget)
    {
        mode = MODE_MOVE;
        remainingTicks = GameLoop.frameMs + duration;
        target = p;
        this.relative = relative;

        // Here faceTarget turns the actor toward p once, not on every frame.
        if (faceTarget) {
            actor.heading = Geometry.angleTo(actor.position, target, actor.heading);
        }
    }

    public void runTo(Vec3 p, int duration, float velocity, boolean relative, boolean faceTarget)
    {
        mode = MODE_ACCEL;
        remainingTicks = GameLoop.frameMs + duration;
        target = p;
        this.relative = relative;

        if (faceTarget) {
            actor.heading = Geometry.angleTo(actor.position, target, actor.heading);
        }
        // N is the frame budget, including the extra frame. velocity / (1000 / frameMs) turns a
        // per-second speed into a per-frame one. The acceleration solves v·N + a·N²/2 = distance.
        elapsedTicks = remainingTicks / GameLoop.frameMs;
        this.velocity = velocity / (1000 / GameLoop.frameMs);
        startPosition = new Vec3(actor.position);
        float totalDistance = Geometry.distance(actor.position, target);
        // If the starting speed alone would cover more than the distance in N frames, the
        // acceleration is negative and the run slows down.
        acceleration = (totalDistance - this.velocity * elapsedTicks) * 2 / elapsedTicks / elapsedTicks;
    }

    public void moveHeight(float progress, int duration)
    {
        mode = MODE_SCALE;
        remainingTicks = GameLoop.frameMs + duration;
        value = progress;
        startScale = actor.stepSize;
        // progress starts at 1, so the step size begins at its current value and ends at
        // startScale times the given factor; for example, 2 and 0.5 end at 1.
        this.progress = 1;
    }
}
