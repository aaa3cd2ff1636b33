/*
 * A per-frame camera that follows a creature and eases between views. Each update runs the key
 * input, moves targetPosition to the followed creature plus heightOffset, publishes the yaw to the
 * input state, and calls reset, which sets the live values back to their settings and turns easing
 * on. Other code may then change the live values before lookAt, which checks the map, eases from
 * the values saved at the previous lookAt toward the live ones, builds the view and saves the
 * result for the next frame.
 */
package unnamed;

public class Camera extends BaseCamera implements GameStep {
    public static Camera instance;
    public static float defaultZoom = 3.165F;
    public static float defaultPitch = -2.0F;
    // Highest pitch the keys turn the camera to; a touch drag keeps within 20 below it.
    public static float maxPitch = GameConfig.maxHpRate + 80.0F;
    public boolean dirty;
    // Walk input: whether it may turn the camera, whether the owner moved, and the turn frame.
    public boolean walkable = true;
    public boolean moving;
    public int animFrame;
    public final Vec3 lastPos = new Vec3();
    // Battle camera work: whether a view is set up and active, locked, disabled or in battle mode,
    // the named effect running now and the last one, and the roll rate of the start effect.
    public boolean active;
    public boolean autoMove;
    public boolean autoRotate;
    public boolean battleMode;
    public boolean disabled;
    public boolean fixed;
    public boolean locked;
    public String effect;
    public String lastEffect;
    public float rollRate;
    /**
     * Values from the end of the last lookAt; the next frame's easing starts from them.
     */
    public float savedDistance;
    public float savedPitch;
    public float savedYaw;
    public float savedOffsetX;
    public float savedOffsetY;
    public String lastLookKey;
    public String lastFollowKey;
    public boolean useDefaultSource;
    public boolean updated;
    public boolean needsRecalc;
    /**
     * Per-frame step limits for easing, set by reset and rescaled by smoothFollow.
     */
    public float maxStepFov;
    public float maxStepDistance;
    public float maxStepPitch;
    public float maxStepYaw;
    public float maxStepOffsetX;
    public float maxStepOffsetY;
    public float maxStepLook;
    public float unusedStep;
    public boolean mouseInverted = true;
    public boolean followTarget = true;
    public float savedFov = 30.0F;
    public final Vec3 savedTarget = new Vec3();
    public final Vec3 savedPosition = new Vec3();
    public Creature focusCreature;
    public boolean manualControl;
    // Moves through the ground: collisions are not checked.
    public boolean freeMove;
    public boolean clampYaw;
    public String lookKey;
    public String followKey;

    public Camera() {
        instance = this;
        yawSetting = 180.0F;
        pitchSetting = defaultPitch;
        zoomSetting = defaultZoom;
        heightOffset = 1.18F;
        init();
    }

    /**
     * this() has already run init with no target; init runs again once targetPosition holds the
     * creature's position, so the saved target starts there.
     */
    public Camera(Creature c) {
        this();
        focusCreature = c;
        targetPosition.copyFrom(c.position);
        init();
    }

    private void smoothFollow() {
        // Easing runs only when reset has turned it on and neither key has changed since the last
        // lookAt.
        if (needsRecalc) {
            float stepPos = maxStepLook * 1.0F;
            float distDelta = Math.abs(distance - savedDistance);
            float pitchDelta = Geometry.angleDelta(pitch, savedPitch);
            float yawDelta = Geometry.angleDelta(yaw, savedYaw);
            float offXDelta = Math.abs(offsetX - savedOffsetX);
            float offYDelta = Math.abs(offsetY - savedOffsetY);
            float lookDelta = Geometry.distanceOf(target, savedTarget);
            float posDelta = Geometry.distanceOf(position, savedPosition);
            float distRatio = distDelta / maxStepDistance;
            float pitchRatio = pitchDelta / maxStepPitch;
            float yawRatio = yawDelta / maxStepYaw;
            float offXRatio = offXDelta / maxStepOffsetX;
            float offYRatio = offYDelta / maxStepOffsetY;
            float lookRatio = lookDelta / maxStepLook;
            float posRatio = posDelta / stepPos;
            // Each ratio is a quantity's change over its step limit, that is, the frames it needs;
            // the largest sets the pace. Smooth mode moves the position itself, so the position
            // replaces distance, pitch and yaw there. The field of view eases on its own step and
            // does not count.
            float baseRatio = Math.max(Math.max(Math.max(0.0F, offXRatio), offYRatio), lookRatio);
            float maxRatio;
            if (smoothMode) {
                maxRatio = Math.max(baseRatio, posRatio);
            } else {
                maxRatio = Math.max(Math.max(Math.max(baseRatio, distRatio), pitchRatio), yawRatio);
            }

            // Every step is rescaled so all quantities arrive together: a distance change of 3
            // with limit 1.5 gives ratio 2 and a yaw change of 4 with limit 8 gives 0.5, so the
            // distance moves 1.5 and the yaw 2 this frame. Below 0.1 nothing is eased and the live
            // values are used as they are.
            if (maxRatio >= 0.1F) {
                maxStepDistance = distDelta / maxRatio;
                maxStepPitch = pitchDelta / maxRatio;
                maxStepYaw = yawDelta / maxRatio;
                maxStepOffsetX = offXDelta / maxRatio;
                maxStepOffsetY = offYDelta / maxRatio;
                maxStepLook = lookDelta / maxRatio;
                float posStep = posDelta / maxRatio;
                if (smoothMode) {
                    Geometry.approachVec(position, savedPosition, position, posStep);
                } else {
                    distance = Geometry.approach(savedDistance, distance, maxStepDistance);
                    pitch = Geometry.approachAngle(savedPitch, pitch, maxStepPitch);
                    yaw = Geometry.approachAngle(savedYaw, yaw, maxStepYaw);
                }

                if (clampYaw) {
                    try {
                        // Any exception from the yaw-aware variant is logged instead of stopping
                        // the frame.
                        Geometry.approachVec(target, savedTarget, target, maxStepLook, yaw);
                    } catch (Exception ex) {
                        GameLoop.logException(MessageLog.getMessage(32), ex);
                    }
                } else {
                    Geometry.approachVec(target, savedTarget, target, maxStepLook);
                }

                fieldOfView = Geometry.approach(savedFov, fieldOfView, maxStepFov);
                offsetX = Geometry.approach(savedOffsetX, offsetX, maxStepOffsetX);
                offsetY = Geometry.approach(savedOffsetY, offsetY, maxStepOffsetY);
            }
        }
    }

    @Override
    public void lookAt() {
        if (!frozen) {
            SceneBase scene = GameLoop.instance.currentScene;
            // Keys are compared by reference, so a new key object, even with equal text, counts as
            // a change and makes this frame jump without easing.
            if (lastLookKey != null && lookKey != lastLookKey) {
                needsRecalc = false;
            }

            if (followKey != null && followKey != lastFollowKey) {
                needsRecalc = false;
            }

            // When tryMoveAlong fails, the angles and distance are rebuilt from the current
            // position. The pitch step is also doubled for this frame's easing, and reset()
            // restores it on the next update.
            if (!smoothMode && scene.map != null && !GameLoop.instance.tryMoveAlong(position, target, pitch, yaw, distance, scene.map, this)) {
                maxStepPitch *= 2.0F;
                pitch = Geometry.pitchOf(position, target, pitch);
                distance = Geometry.distanceOf(position, target);
                yaw = Geometry.yawOf(position, target, yaw);
            }

            smoothFollow();
            super.lookAt();
            // Saved after the view is built, so the next frame eases from what was actually shown.
            savedFov = fieldOfView;
            savedDistance = distance;
            savedPitch = pitch;
            savedYaw = yaw;
            savedOffsetX = offsetX;
            savedOffsetY = offsetY;
            savedTarget.copyFrom(target);
            savedPosition.copyFrom(position);
            lastLookKey = lookKey;
            lastFollowKey = followKey;
        }
    }

    @Override
    public void update(GameLoop loop) {
        handleInput(loop);
        if (followTarget && focusCreature != null) {
            targetPosition.set(
                    focusCreature.position.getX(),
                    focusCreature.position.getY() + heightOffset,
                    focusCreature.position.getZ()
            );
        }

        // The input side gets the yaw as last shown, turned by 180.
        InputState.instance.cameraYaw = savedYaw + 180.0F;
        InputState.instance.invertFlag = !mouseInverted;
        // Runs after the creature's position is copied, so target picks up this frame's
        // targetPosition.
        reset();
        updated = false;
    }

    public void reset() {
        updated = true;
        needsRecalc = true;
        frozen = false;
        smoothMode = smoothDefault;
        clampYaw = false;
        lookKey = null;
        followKey = null;
        // The field of view comes from the scene's value, either directly or adjusted through the
        // game's logger when useDefaultSource is false.
        fieldOfView = useDefaultSource
                ? SceneConfig.instance.landDegree
                : GameLoop.instance.getLogger().adjustFloat(SceneConfig.instance.landDegree);
        distance = zoomSetting;
        pitch = pitchSetting;
        yaw = yawSetting;
        target.copyFrom(targetPosition);
        offsetX = offsetXSetting;
        offsetY = offsetYSetting;
        currentHeight = heightOffset;
        if (smoothMode) {
            position.copyFrom(defaultPosition);
        }

        // The step limits go back to their defaults each frame, undoing smoothFollow's rescaling
        // and lookAt's doubled pitch step.
        maxStepFov = 5.0F;
        maxStepDistance = 1.5F;
        maxStepPitch = 3.0F;
        maxStepYaw = 8.0F;
        maxStepOffsetX = 0.2F;
        maxStepOffsetY = 0.2F;
        maxStepLook = 1.5F;
        unusedStep = 1.5F;
    }

    /**
     * Turns easing off, so the next lookAt jumps to the live values instead of moving there.
     */
    public void resetMotion() {
        needsRecalc = false;
    }

    void handleInput(GameLoop loop) {
        boolean on = true;
        // Key control runs only while Flags.flagTwo is set: keys 10 and 11 zoom, 0 and 8 pitch, 7
        // and 9 yaw, 4 and 5 raise and lower the height, and a press of 1 flips mouseInverted.
        if (Flags.flagTwo) {
            InputState input = InputState.instance;
            // Zoom moves five units per second, so at 40 ms per frame that is 0.2 a frame. Zooming
            // in is allowed only while the setting is above 1.
            float step = 5.0F * GameLoop.frameMs / 1000.0F;
            if (input.isPressed(10)) {
                zoomSetting += step;
            }

            if (input.isPressed(11) && zoomSetting > 1.0F + 0.0F * GameConfig.minRate) {
                zoomSetting -= step;
            }

            float pitch = pitchSetting;
            float yaw = yawSetting;
            float pitchStep = GameConfig.baseRate / GameLoop.currentFps;
            // Bounds are checked against the setting before the step, so it can pass a bound by up
            // to one step. When both 0 and 8 are held, 8 wins because it is applied last.
            if (input.isPressed(0) && GameConfig.maxHpRate + 80.0F > pitchSetting) {
                pitch = pitchSetting + pitchStep;
            }

            if (input.isPressed(8) && pitchSetting > GameConfig.maxSpRate - 30.0F) {
                pitch = pitchSetting - pitchStep;
            }

            float yawStep = GameConfig.baseRate / GameLoop.currentFps;
            if (input.isPressed(7)) {
                yaw = yawSetting + yawStep;
                // Yaw wraps only past +360 or -360, so it may range over both signs.
                if (yaw > 360.0F) {
                    yaw -= 360.0F;
                }
            }

            if (input.isPressed(9)) {
                yaw = yawSetting - yawStep;
                if (yaw < -360.0F) {
                    yaw += 360.0F;
                }
            }

            if (input.isPressed(4)) {
                heightOffset += 0.01F;
            }

            if (input.isPressed(5)) {
                heightOffset -= 0.01F;
            }

            if (input.wasPressed(1)) {
                mouseInverted = mouseInverted ? false : on;
            }

            pitchSetting = pitch;
            yawSetting = yaw;
        }
    }

    @Override
    public void dispose() {
        instance = null;
    }

    public void init() {
        savedFov = fieldOfView;
        savedDistance = zoomSetting;
        savedPitch = pitchSetting;
        savedYaw = yawSetting;
        savedOffsetX = offsetXSetting;
        savedOffsetY = offsetYSetting;
        savedTarget.copyFrom(targetPosition);
        // The saved values are seeded from the settings so the first lookAt has nothing to ease
        // from, and needsRecalc is then cleared so that frame jumps straight to the live view.
        savedPosition.copyFrom(defaultPosition);
        reset();
        needsRecalc = false;
    }

    public void saveState() {
        // Making the current live values the start point means the next lookAt eases from here
        // rather than from the last shown view.
        savedFov = fieldOfView;
        savedDistance = distance;
        savedPitch = pitch;
        savedYaw = yaw;
        savedOffsetX = offsetX;
        savedOffsetY = offsetY;
        savedTarget.copyFrom(target);
        savedPosition.copyFrom(position);
    }

    @Override
    public String toString() {
        return "Camera";
    }
}
