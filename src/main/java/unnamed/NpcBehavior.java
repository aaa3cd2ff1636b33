/*
 * A creature that, after the base update, either faces and approaches a rival while mounted or
 * runs a small follow state machine around a target creature. The state machine uses state and
 * stateTimer: 0 faces the followed creature and waits, 1 chases it, 2 picks a nearby spot and 3
 * plays motion 2 briefly. setState, setTarget and onSelectChanged drive it from outside.
 */
package unnamed;

public class NpcBehavior extends Creature {

    public Object target;
    public Creature fallbackTarget;
    public int mode = 0;
    int state = -1;
    boolean behaviorActive;
    int stateTimer;
    public int cooldown = 0;
    public int[] partTypes = new int[0];
    public int[] partHealth = new int[0];
    public String[] partNames = new String[0];
    public int[] partVariants = new int[0];
    public long[] ids = {-1};
    public int partCount;

    public void setTarget(Creature creature) {
        behaviorActive = true;
        state = 0;
        this.target = creature;
        setLocked(false);
    }

    @Override
    public void update(GameLoop glo) {
        super.update(glo);
        GameLoop.instance.registerBehavior(this);
        if (!enabled)
            return;
        // While mounted with no controller and not idle, motion 3 is forced unless the current
        // motion name contains "Attack".
        if (isMounted) {
            if (controller != null || isIdle)
                return;
            if (currentName.indexOf("Attack") < 0) {
                if (!isIndex(3))
                    setMotionIndex(3);
            }
            if (rival != null) {
                // When playback progress is within frameMs of half the frame length, spawns an
                // effect on the rival, clears its trail and has it call setHeading with this
                // creature's position.
                if (ArrayUtil.withinRange(getProgress(), getFramePercent() / 2,
                        GameLoop.frameMs)) {
                    FxList.instance.spawn(
                            GameConfig.emptyEffectId, rival);
                    rival.trail.clear();
                    rival.setHeading(position);
                }
                setHeading(rival.position);
                // Closes in by 2 / currentFps per frame until within 2 units.
                if (Geometry.distance(position, rival.position) > 2.0f)
                    Geometry.moveTowards(position, position, rival.position,
                            2.0f / GameLoop.currentFps);
            }
        } else {
            // Monsters and other players have no one to follow.
            if (!behaviorActive || state < 0 || target == null && fallbackTarget == null)
                return;
            Creature followed;
            if (target != null)
                followed = (Creature) target;
            else
                followed = fallbackTarget;
            stateTimer += GameLoop.frameMs;
            // Drifting beyond 5 units (mode 0) or 3 units (other modes) in any of states 0 to 3
            // restarts the chase.
            if (state <= 3 && Geometry.distance(position, followed.position) > (mode == 0 ? 5 : 3)) {
                setState(1);
            }
            if (state == 1) {
                if (followed.controller == null) {
                    setTargetVector(followed.position);
                }
                // The chase ends inside 1.5 units in mode 1 or 3 units otherwise, so mode 0
                // resumes chasing at 5 units and stops at 3.
                if (Geometry.distance(position, followed.position) < (mode == 1 ? 1.5d : 3.0d)) {
                    setState(0);
                    applyPendingMove();
                }
            } else if (state == 0) {
                if (!hasPendingMove) {
                    heading = Geometry.turnToward(position, followed.position, heading);
                }
                // After 5 s of waiting, 75% of rolls go to state 2 and 25% to state 3. In mode 1 a
                // roll under 75 leaves the state and timer as they are, so a new roll happens next
                // frame.
                if (stateTimer > 5000) {
                    if (ArrayUtil.randomInt(100) < 75) {
                        if (mode != 1)
                            setState(2);
                    } else {
                        setState(3);
                    }
                }
            } else if (state == 2) {
                // Picks a jittered point near the followed creature and returns to waiting at
                // once.
                setTargetVector(
                        Geometry.jitter(followed.position, 0.5f, 2.0f));
                setState(0);
            } else if (state == 3) {
                if (getMotionIndex() != 2)
                    setMotionIndex(2);
                if (stateTimer > 3000) {
                    setMotionIndex(1);
                    setState(0);
                }
            }
        }
    }

    @Override
    public void onSelectChanged(boolean pending) {
        // Deselection pauses the behavior and applies any pending move.
        behaviorActive = pending && state >= 0;
        if (!pending)
            applyPendingMove();
    }

    public void setState(int i) {
        behaviorActive = true;
        state = i;
        stateTimer = 0;
    }

    @Override
    public boolean isFriendly() {
        return comboCount == 0;
    }

    @Override
    public boolean canDie() {
        return comboCount != 0 && !isIdle;
    }

    @Override
    public boolean canSwap() {
        return cooldown > 0;
    }

    public boolean clearNameTexture() {
        return state != 10;
    }

    @Override
    public boolean isSpecial() { return fallbackTarget != null; }

    @Override
    public Creature getTargetUnit() { return fallbackTarget; }

    @Override
    public long getTimestamp() { return ids[0]; }
}
