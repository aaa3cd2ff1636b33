/*
 * Moves a creature each frame from keyboard, stick or gamepad input and snaps it onto the terrain.
 * update first decides whether to stop; otherwise it takes either the free path (applyYawInput
 * then updateMovement) or the gamepad turn path (updateTurning then updateMovement with turnOnly
 * set). updateMovement asks the overridable moveAlongHeading for a step in stepVec, probes ground
 * heights and picks the walk or stand motion. turnCooldown, turnAmount and manualHeading are
 * shared by these calls and persist between frames, and walkingStatic mirrors the last walking
 * state.
 */
package unnamed;

/**
 * Walk task that moves its owner from player input and keeps it on the ground.
 */
public class LetWalkTask implements GameStep {
    public static boolean skipFrame = false;
    public static boolean walkingStatic = false;
    /**
     * Scales held-key yaw turning by turnStep * 0.1, so the default 10 gives a factor of 1.
     */
    public static int turnStep = 10;
    private boolean walking;
    private int walkTime;
    private boolean manualHeading;
    private int turnCooldown;
    private int turnAmount;
    private Vec3 probe = new Vec3();
    private Vec3 stepVec = new Vec3(0.0f, 0.0f, 0.0f);
    public Creature owner;

    public LetWalkTask(Creature owner) {
        this.owner = owner;
    }

    private void applyYawInput(GameLoop gameLoop, InputState input) {
        Camera cam = Camera.instance;
        if (canWalk(cam)) {
            // Per-frame turn rate: with speed 2.0 and turnStep 10, each held key changes yaw by 2
            // * baseRate / currentFps.
            float step = GameConfig.baseRate / GameLoop.currentFps;
            if (input.isKeyDown(16)) {
                cam.yaw = (float) ((double) cam.yaw + step * ((double) owner.speed * (((double) turnStep * 0.1))));
            }
            if (input.isKeyDown(18)) {
                cam.yaw = (float) ((double) cam.yaw - step * ((double) owner.speed * (((double) turnStep * 0.1))));
            }
            // Java's remainder keeps the sign, so yaw stays in the open range -360 to 360 rather
            // than 0 to 360.
            cam.yaw %= 360;
        }
        // lastPos only advances when the camera counts as moving, so steps shorter than one unit
        // add up over frames until they cross the threshold.
        cam.moving = Geometry.distance(owner.position, cam.lastPos) >= 1.0f || input.getTurnDir() > 0;
        if (cam.moving) {
            cam.dirty = true;
            cam.lastPos.copyFrom(owner.position);
        }
    }

    private void updateMovement(GameLoop gameLoop, InputState input, boolean active, boolean turnOnly) {
        Camera cam = Camera.instance;
        SampleTerrain sampler = gameLoop.getHeightSampler();
        SceneConfig cfg = SceneConfig.instance;
        // Each snap turn starts a 500 ms cooldown. During it the stored turnAmount is pushed to
        // cam.animFrame every frame, and while the cooldown is still positive after the decrement,
        // no snap key or key 17 is read.
        if (turnCooldown > 0) {
            turnCooldown -= GameLoop.frameMs;
            cam.animFrame = turnAmount;
        }
        if (turnCooldown <= 0) {
            if (!turnOnly) {
                if (input.isKeyPressed(19)) {
                    cam.yaw += 180;
                    turnCooldown = 500;
                    turnAmount = 36;
                }
                if (input.isKeyPressed(18)) {
                    turnAmount = 18;
                    turnCooldown = 500;
                    cam.yaw -= 90;
                }
                if (input.isKeyPressed(16)) {
                    turnAmount = 18;
                    turnCooldown = 500;
                    cam.yaw += 90;
                }
            }
            if (input.isKeyPressed(17)) {
                manualHeading = true;
            } else if (input.hasDirection() && turnOnly) {
                manualHeading = false;
            }
        }
        // Cycles 50 to 100 to 400 and back to 50; any other stored value also resets to 50.
        if (Flags.flagTwo &&
                input.isKeyTapped(6)) {
            owner.speedPercent = owner.speedPercent == 50 ? 100
                    : owner.speedPercent == 100 ? 400 : 50;
        }
        // Effective speed percent, e.g. 100 + (100 - 100) + 0 = 100.
        int speed = owner.speedPercent +
                (PlayerStatus.instance.maxEntries - 100) + owner.speedBonus;
        // On the gamepad path the heading comes from the turn direction and amount, e.g. dir 1
        // with amount 1 gives 225 degrees plus camera yaw, and dir -1 with amount 2 gives -90.
        if (turnOnly && input.hasDirection()) {
            float angle = 0.0f;
            int dir = input.getTurnDir();
            int amount = input.getTurnAmount();
            if (dir == 1) {
                angle += 180.0f;
                if (amount != 0)
                    angle += 45.0f * (float) amount;
            } else if (dir == -1) {
                if (amount != 0)
                    angle -= 45.0f * (float) amount;
            } else {
                angle -= 90.0f * (float) amount;
            }
            owner.heading = angle +
                    cam.yaw;
        }
        if (cam != null &&
                active) {
            // The step is 2.5 * owner.speed * speed / 100 per second divided by the frame rate;
            // with speed 2.0, 100 percent and 50 fps that is 0.1 per frame.
            moveAlongHeading(2.5f * owner.speed * ((float) speed / 100.0f) /
                    GameLoop.currentFps, input, cam, turnOnly);
            float stepX = stepVec.getX();
            float stepZ = stepVec.getZ();
            int found = 0;
            probe.copyFrom(owner.position);
            // Try the full step first, then each single axis, and snap to the first reachable ground height
            for (int i = 1; i >= 0; i--) {
                for (int j = 1; j >= 0; j--) {
                    if (i != 0 || j != 0) {
                        probe.set(
                                owner.position.getX() + (float) i * stepX,
                                owner.position.getY(), owner.position
                                        .getZ() +
                                        (float) j * stepZ);
                        float h = sampler.sampleAt(
                                probe.getX(), probe.getY(), probe.getZ(),
                                cfg);
                        // An infinite height means no ground was found. When currentFps / 10
                        // exceeds 1, the probe is retried with the step scaled by that factor (6
                        // times at 60 fps), and the candidate is skipped if the height is still
                        // infinite.
                        if (Float.isInfinite(h)) {
                            int k = GameLoop.currentFps / 10;
                            if (k > 1) {
                                probe.set(
                                        owner.position.getX() +
                                                (float) i * stepX * (float) k,
                                        owner.position.getY(),
                                        owner.position.getZ() +
                                                k * ((float) j * stepZ));
                                h = sampler.sampleAt(
                                        probe.getX(), probe.getY(),
                                        probe.getZ(), cfg);
                            }
                            if (Float.isInfinite(h))
                                continue;
                        }
                        probe.setY(h);
                        float f = probe.getY() - owner.position.getY();
                        // A candidate is taken only if its height is not -1000, the rise is under
                        // characterDumpUp and the drop is under characterDumpDown; if no candidate
                        // passes, the position stays put.
                        if ((-1000.0f != probe.getY()
                                && f < cfg.characterDumpUp
                                && -f < cfg.characterDumpDown) == true) {
                            owner.position.copyFrom(probe);
                            owner.position.setAll(0.0f,
                                    cfg.landStep, 0.0f);
                            found = 1;
                            break;
                        }
                    }
                }
                if (found != 0)
                    break;
            }
        }
        // An AnimConfig index above zero takes precedence over the built-in walk (2) and stand (1)
        // motions; the stand branch runs only if the previous frame was walking, because walking
        // is updated after this call.
        if (active) {
            int override = AnimConfig.instance.findAnimIndex(0);
            if (override > 0) {
                if (owner.getMotionIndex() != override) {
                    owner.selectIndex(override);
                }
            } else if (owner.getMotionIndex() != 2) {
                owner.setMotionIndex(2);
            }
            owner.setSpeed(speed);
        } else if (this.walking) {
            int override = AnimConfig.instance.findAnimIndex(1);
            if (override > 0) {
                if (owner.getMotionIndex() != override) {
                    owner.selectIndex(override);
                }
            } else if (owner.getMotionIndex() != 1)
                owner.setMotionIndex(1);
        }
    }

    private void updateTurning(GameLoop gameLoop, InputState input) {
        Camera cam = Camera.instance;
        if (cam.walkable) {
            float step = GameConfig.baseRate / GameLoop.currentFps;
            // Held keys rotate smoothly; a press, once the cooldown has run out, also snaps by 90
            // degrees and starts a 500 ms cooldown.
            if (input.isKeyDown(12)) {
                cam.yaw += owner.speed * step;
            }
            if (input.isKeyDown(13)) {
                cam.yaw -= step * owner.speed;
            }
            if (turnCooldown <= 0) {
                if (input.isKeyPressed(12)) {
                    turnAmount = 18;
                    turnCooldown = 500;
                    cam.yaw += 90.0F;
                }
                if (input.isKeyPressed(13)) {
                    turnAmount = 18;
                    turnCooldown = 500;
                    cam.yaw -= 90.0F;
                }
            }
            cam.yaw %= 360;
        }
        // Unlike applyYawInput, any direction input counts as camera movement here.
        cam.moving = Geometry.distance(owner.position, cam.lastPos) >= 1.0f || input.hasDirection();
        if (cam.moving) {
            cam.dirty = true;
            cam.lastPos.copyFrom(owner.position);
        }
    }

    protected void setStepOffset(float xVal, float yVal, float zVal) {
        stepVec.set(xVal, yVal, zVal);
    }

    /**
     * Fills only the X and Z parts of stepVec, leaving Y as last set. A camera-locked heading
     * walks along the camera yaw, the gamepad path reuses the owner.heading set in updateMovement,
     * and otherwise the stick vector is scaled directly.
     */
    protected void moveAlongHeading(float step, InputState input, Camera cam, boolean tilted) {
        if (manualHeading) {
            owner.heading = cam.yaw;
            stepVec.setX(MathUtil.sinDeg(cam.yaw) * step);
            stepVec.setZ(MathUtil.cosDeg(cam.yaw) * step);
        } else if (tilted) {
            stepVec.setX(MathUtil.sinDeg(owner.heading) * step);
            stepVec.setZ(MathUtil.cosDeg(owner.heading) * step);
        } else {
            owner.heading = input.heading;
            stepVec.setX(input.stick.getX() * step);
            stepVec.setZ(input.stick.getZ() * step);
        }
    }

    @Override
    public void update(GameLoop glo) {
        int shouldStop;
        // skipFrame forces a single stopped frame and clears itself.
        if (skipFrame) {
            skipFrame = false;
            shouldStop = 1;
        } else {
            // Stops on pending input events, a disabled owner or while loading.
            shouldStop = glo.getInputEvents().getCount() > 0 ? 1 : (!owner.enabled ? 1 : (glo.isLoading() ? 1 : 0));
        }
        if (shouldStop != 0) {
            // Switches from motion 2 to 1 only when this task was walking and motion 2 is still
            // playing.
            if (walking && owner.getMotionIndex() == 2)
                owner.setMotionIndex(1);
            manualHeading = false;
            walkTime = 0;
            walking = false;
            walkingStatic = false;
        } else {
            InputState input = InputState.instance;
            // Any of these buttons releases the camera-locked heading
            if (InputState.gamepadActive && !input.isEmpty()) {
                // The keyboard mask also includes bit 0x800000, which the gamepad mask leaves out.
                if ((input.buttons & 0x7003FF) != 0) {
                    manualHeading = false;
                }
            } else {
                if ((input.buttons & 0x7803FF) != 0) {
                    manualHeading = false;
                }
            }
            boolean moving;
            // Holding key 25 forces the free path even when a gamepad is active.
            if (!InputState.gamepadActive || input.isKeyDown(25)) {
                moving = hasInput(input);
                applyYawInput(glo, input);
                updateMovement(glo, input, moving, false);
            } else {
                // On the gamepad path a camera-locked heading keeps the owner walking without
                // stick input.
                moving = input.getTurnAmount() != 0 || input.getTurnDir() != 0 || manualHeading;
                updateTurning(glo, input);
                updateMovement(glo, input, moving, true);
            }
            if (moving) {
                // walkTime counts milliseconds of continuous walking and resets on the first frame
                // without movement.
                walkTime += GameLoop.frameMs;
            } else {
                walkTime = 0;
            }
            this.walking = moving;
            walkingStatic = moving;

        }
    }

    protected boolean isManualHeading() {
        return manualHeading;
    }

    protected boolean canWalk(Camera cam) {
        return cam.walkable;
    }

    protected boolean hasInput(InputState input) {
        // Moves only on auto-walk or a camera-locked heading; stick input alone is not checked
        // here.
        return input.autoWalk || manualHeading;
    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return "LetWalkTask";
    }
}
