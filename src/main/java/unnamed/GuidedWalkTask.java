/*
 * Steers the walk task toward a target supplied by the world screen instead of the stick whenever
 * a valid language is set and the camera-locked heading is off. While that lock holds, walking by
 * camera rules is disabled, and only a non-zero target vector drives movement.
 */
package unnamed;

public class GuidedWalkTask extends LetWalkTask {

    public GuidedWalkTask(Creature owner) {
        super(owner);
    }

    private boolean isTargetLocked() {
        return UiSettings.instance.hasValidLanguage() && !isManualHeading();
    }

    /**
     * Falls back to a zero vector when no world screen exists, which makes hasInput report no
     * movement.
     */
    private Vec2 getTarget() {
        return WorldScreen.instance != null ?
            ((TargetTracker) WorldScreen.instance).showAdvancePrompt() : new Vec2(0.0f, 0.0f);
    }

    @Override
    protected void moveAlongHeading(float step, InputState input, Camera cam, boolean tilted) {
        if (isTargetLocked() && !tilted) {
            Vec2 targetPos = getTarget();
            // The angle of the negated target vector is added to the camera yaw, so the step
            // direction is relative to the current view.
            float angle = MathUtil.angleOf(0 - targetPos.x, 0 - targetPos.y);
            owner.heading = angle + cam.yaw;
            setStepOffset(MathUtil.sinDeg(owner.heading) * step,
                0, MathUtil.cosDeg(owner.heading) * step);
        } else {
            super.moveAlongHeading(step, input, cam, tilted);
        }
    }

    @Override
    protected boolean canWalk(Camera cam) {
        return UiSettings.instance.getLanguage() != 2 && !isTargetLocked() ?
            super.canWalk(cam) : false;
    }

    @Override
    protected boolean hasInput(InputState input) {
        boolean moving;
        if (isTargetLocked()) {
            Vec2 targetPos = getTarget();
            moving = targetPos.x != 0 || targetPos.y != 0;
        } else {
            moving = super.hasInput(input);
        }
        return moving;
    }
}
