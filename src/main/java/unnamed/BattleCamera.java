/*
 * Holds and applies the camera framing used during a battle. Static fields carry a wide battle
 * view and a default view: the static block gives their starting values and
 * StageCameraTable.applyCamera overwrites them for each stage layout, while instance fields track
 * which creature or point the camera should frame next. setFocus or beginFocus arm a pending focus
 * that the next updateView call consumes; without one, updateView rebuilds the battle eye with
 * setupView and then picks the battle or default framing. Other helpers read a creature's battle
 * stats from a stream, roll an evade chance, place creatures on slots, fade bystanders while one
 * creature acts, draw a radial ray burst, and save and restore a camera setup.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class BattleCamera {
        /**
         * Field of view for applyBattleView; the static block gives it no value, so it holds 0.0
         * until StageCameraTable.applyCamera writes a layout's value.
         */
        protected static float altFov;
        /**
         * Field of view for applyDefaultView, filled from the layout's second camera row in the
         * same way as altFov.
         */
        protected static float battleFov;
        /**
         * Camera position left by the last setupView call; focusActor and focusPoint start the
         * camera from here, so setupView must have run first or they start from the freshly
         * constructed vector.
         */
        static Vec3 originVec;
        /**
         * Wide battle framing (eye, distance, yaw, pitch, extra tilt), read by setupView and
         * applyBattleView.
         */
        protected static Vec3 battleEye;
        protected static float battleDistance;
        protected static float battleYaw;
        protected static float battlePitch;
        protected static float battleRoll;
        /**
         * Default framing read by applyDefaultView, which BattleStartEffect also calls directly.
         */
        protected static Vec3 battleTarget;
        protected static float targetDistance;
        protected static float targetYaw;
        protected static float targetPitch;
        /**
         * Set by setFocus; the next updateView consumes it and chooses one of four framings from
         * focusAirborne and viewSettled.
         */
        protected boolean pendingView;
        protected boolean viewSettled;
        /**
         * Copied from the focused creature's isIdle flag in setFocus.
         */
        protected boolean focusAirborne;
        protected Creature focusActor;
        /**
         * State for updatePhases: 0 waits for an acting creature, 1 fades bystanders out, any
         * other value fades them back in.
         */
        int phase;
        /**
         * Fade level kept within 0..100 and written into displayedHealth of each bystander.
         */
        int phaseTimer;
        Creature phaseActor;
        /**
         * Milliseconds accumulated by orbitActor; its value modulo 10000 drives the distance
         * wobble.
         */
        int orbitStep;
        /**
         * Camera setup captured by saveView; hasSaved tells restoreView whether there is anything
         * to put back.
         */
        protected boolean savedSmooth;
        protected float savedRadius;
        protected float savedYaw;
        protected float savedPitch;
        /**
         * Slot table used by placeSlot; StageCameraTable.applyCamera writes fields of the same
         * names on other objects.
         */
        public int slotCount;
        public Vec3[] slotPositions;
        public float[] slotAngles;
        /**
         * -1 means the ray burst is off; resetSpiral starts it at 0 and drawSpiral adds frame time
         * until it passes 1.3 times spiralLength.
         */
        protected int spiralTimer;
        protected int spiralLength;
        /**
         * One random angle per ray; rayX and rayY are reused as the three corners of every
         * triangle drawn.
         */
        protected float[] rayAngles;
        protected int[] rayX;
        protected int[] rayY;
        protected final Vec3 savedPos;
        protected boolean savedNear;
        protected boolean hasSaved;
        /**
         * Point framed by focusPoint: a single actor's position from setFocus or a group average
         * from beginFocus.
         */
        protected Vec3 focusPos;
        /**
         * ConditionalStep objects advanced by updateEffects and emptied by flush.
         */
        protected Vector effects;

        static {
            // Starting framing used until a stage layout is applied.
            originVec = new Vec3();
            battleEye = new Vec3(20.73F, 1.14F, 15.72F);
            battleDistance = 10.685F;
            battleYaw = 318.554F;
            battlePitch = -4.82F;
            battleRoll = -0.065F;
            battleTarget = new Vec3(20.31F, -0.55F, 17.79F);
            targetDistance = 13.425F;
            targetYaw = 326.675F;
            targetPitch = -12.92F;
        }

        BattleCamera() {
            // Five default slots, all facing the same heading.
            slotCount = 5;
            slotPositions = new Vec3[]{new Vec3(22.26F, 0.0F, 14.07F),
                    new Vec3(21.64F, 0.0F, 17.28F), new Vec3(19.17F, 0.0F, 15.01F),
                    new Vec3(19.38F, 0.0F, 19.36F), new Vec3(17.26F, 0.0F, 17.61F)};
            slotAngles = new float[]{134.924F, 134.924F, 134.924F, 134.924F, 134.924F};
            spiralTimer = -1;
            // With spiralTimer advancing by frame time, the burst lasts 1.3 × 800 = 1040 ms of
            // accumulated frames.
            spiralLength = 800;
            rayAngles = new float[16];
            rayX = new int[3];
            rayY = new int[3];
            savedPos = new Vec3();
            focusPos = new Vec3();
            effects = new Vector();
        }

        /**
         * Reads one creature's battle record in a fixed order; with a null creature it skips the
         * same number of bytes instead, so both branches reach the end-marker check at the same
         * stream offset.
         */
        public static void readBattleData(Creature creature, DataInputStream gameData) throws IOException {
            if (creature != null) {
                creature.hp = gameData.readUnsignedShort();
                creature.level = gameData.readUnsignedShort();
                creature.atk = gameData.readUnsignedShort();
                creature.def = gameData.readUnsignedShort();
                creature.spd = gameData.readUnsignedShort();
                creature.matk = gameData.readUnsignedShort();
                creature.mdef = gameData.readUnsignedShort();
                creature.mspd = gameData.readUnsignedShort();
                int index;
                for (index = 0; index < 9; ++index) {
                    creature.baseStats[index] = gameData.readShort();
                }

                for (index = 0; index < 3; ++index) {
                    creature.baseTraits[index] = gameData.readShort();
                }

                for (index = 0; index < 9; ++index) {
                    creature.bonusStats[index] = gameData.readShort();
                }

                for (index = 0; index < 3; ++index) {
                    creature.bonusTraits[index] = gameData.readShort();
                }

                creature.elemA = gameData.readUnsignedShort();
                creature.elemB = gameData.readUnsignedByte();
                // newer clients send one byte per status
                if (Session.clientVersion >= 13031422) {
                    // slotBonus must hold at least GameConfig.statusCount entries here, or nine in
                    // the older layout.
                    for (index = 0; index < GameConfig.statusCount; ++index) {
                        creature.slotBonus[index] = gameData.readUnsignedByte();
                    }
                } else {
                    for (index = 0; index < 9; ++index) {
                        creature.slotBonus[index] = gameData.readUnsignedByte();
                    }
                }

                creature.resist = gameData.readUnsignedByte();
                creature.guard = gameData.readUnsignedByte();
                // The trailing byte is read and discarded; the skip branch consumes it with
                // readByte.
                gameData.readUnsignedByte();
            } else {
                // 16 is the eight unsigned shorts, each 24 is twelve base or bonus shorts, 3 is
                // the two element fields, then the status bytes (as many as the read branch uses)
                // plus resist and guard, and the last byte is the trailing one.
                gameData.skipBytes(16);
                gameData.skipBytes(1 * 24);
                gameData.skipBytes(1 * 24);
                gameData.skipBytes(1 * 3);
                // For older clients this skips 9 + 2 = 11 bytes, making 16 + 24 + 24 + 3 + 11 + 1
                // = 79 bytes in all, the same count the read branch consumes.
                gameData.skipBytes((Session.clientVersion >= 13031422 ? GameConfig.statusCount : 9) + 2);
                gameData.readByte();
            }

            // Runs after either branch, so any mismatch between the read and skip layouts shows up
            // at this check.
            PacketUtil.checkEndMarker((DataInput) gameData);
        }

        /**
         * Only the player creature with a controller rolls; every other creature gets true.
         */
        public static boolean rollEvade(Creature creature) {
            boolean result = true;
            if (creature == GameLoop.instance.getPlayer() && creature.controller != null) {
                // 75 plus 5 per level the creature has over controller.nameTexture, kept within
                // 5..95; level 10 against 12 gives (10 - 12) * 5 + 75 = 65.
                int chance = ArrayUtil.clamp((creature.level - creature.controller.nameTexture) * 5 + 75, 5, 95);
                // nextInt(100) yields 0..99, so a chance of 65 returns true for 65 of the 100
                // outcomes.
                if (ArrayUtil.random.nextInt(100) < chance) {
                    result = true;
                } else {
                    result = false;
                }
            }

            return result;
        }

        /**
         * Static, and called both from updateView and from BattleStartEffect; uses battleFov,
         * while applyBattleView uses altFov.
         */
        public static void applyDefaultView(Camera camera) {
            camera.reset();
            camera.target.set(battleTarget);
            camera.distance = targetDistance;
            camera.yaw = targetYaw;
            camera.pitch = targetPitch;
            camera.fieldOfView = battleFov;
        }

        /**
         * Restarts the burst at time 0 and gives each of the 16 rays a fresh random angle.
         */
        public void resetSpiral() {
            int index = 0;

            for (spiralTimer = 0; index < rayAngles.length; ++index) {
                rayAngles[index] = ArrayUtil.randomAngle(360);
            }

        }

        /**
         * Puts the camera on the battle eye framing, derives its position and records that
         * position in originVec for focusActor and focusPoint.
         */
        public void setupView(Camera camera) {
            camera.smoothMode = false;
            camera.locked = false;
            camera.target.set(battleEye);
            camera.distance = battleDistance;
            camera.yaw = battleYaw;
            camera.pitch = battlePitch;
            camera.extraTilt = battleRoll;
            // Needs the target, pitch, yaw and distance set above, because the position is derived
            // from them.
            Geometry.polarOffset(camera.position, camera.target, camera.pitch, camera.yaw, camera.distance);
            camera.active = true;
            originVec.set(camera.position);
        }

        /**
         * Aims at the actor from the position setupView stored, then moves the camera by -4.5
         * through advanceDistance.
         */
        public void focusActor(Camera camera, Creature actor) {
            camera.target.set(actor.position);
            camera.target.setLength(1.14F);
            camera.distance = 8.0F;
            camera.reset();
            camera.active = true;
            camera.position.set(originVec);
            camera.advanceDistance(-4.5F);
        }

        /**
         * Same steps as focusActor but aimed at a fixed point, which updateView uses once a focus
         * is settled.
         */
        public void focusPoint(Camera camera, Vec3 position) {
            camera.target.set(position);
            camera.target.setLength(1.14F);
            camera.distance = 8.0F;
            camera.reset();
            camera.active = true;
            camera.position.set(originVec);
            camera.advanceDistance(-4.5F);
        }

        /**
         * The index wraps with modulo slotCount, so index 7 with five slots uses slot 2; an
         * anchored creature's slot is offset by its anchor's position.
         */
        public void placeSlot(Creature creature, int index) {
            int slot = index % slotCount;
            creature.position.set(slotPositions[slot]);
            creature.heading = slotAngles[slot];
            if (creature.anchor != null) {
                creature.position.add(creature.anchor.position);
            }
        }

        /**
         * creatures must be non-empty: the first one becomes the focus, viewSettled is then forced
         * true so updateView picks focusPoint or applyWideView, and focusPos is replaced by the
         * group's average position.
         */
        public void beginFocus(Creature[] creatures) {
            this.setFocus(creatures[0]);
            viewSettled = true;
            Creature.averagePosition(focusPos, creatures);
        }

        /** Drops the effects still running, so a repeated action starts without them. */
        public void flush() {
            this.effects.removeAllElements();
        }

        /**
         * Each effect gets onActive only while active and update on every pass; a finished effect
         * is removed in place and the index stepped back so the element that slides into its place
         * is not skipped.
         */
        protected void updateEffects(GameLoop loop) {
            for (int index = 0; index < this.effects.size(); ++index) {
                ConditionalStep effect = (ConditionalStep) this.effects.elementAt(index);
                if (effect.isActive()) {
                    effect.onActive(loop, InputState.instance);
                }

                effect.update(loop);
                if (!effect.isActive()) {
                    this.effects.removeElementAt(index);
                    --index;
                }
            }

        }

        /**
         * A pending focus picks a framing: airborne and unsettled follows the actor, airborne and
         * settled frames focusPos, grounded and unsettled looks from behind, grounded and settled
         * uses the wide view. Without one, the battle eye is rebuilt and the battle view is used
         * for the first 3000 ms after the player's death, otherwise the default view.
         */
        void updateView(GameLoop loop, Camera camera) {
            if (!camera.disabled) {
                if (pendingView) {
                    if (focusAirborne && !viewSettled) {
                        focusActor(camera, focusActor);
                    } else if (focusAirborne && viewSettled) {
                        focusPoint(camera, focusPos);
                    } else if (!focusAirborne && !viewSettled) {
                        focusBehind(camera, focusActor);
                    } else {
                        applyWideView(camera);
                    }

                    pendingView = false;
                } else {
                    setupView(camera);
                    pendingView = false;
                    if (loop.getPlayer().isDead && loop.getPlayer().deathTimer < 3000) {
                        applyBattleView(camera);
                    } else {
                        applyDefaultView(camera);
                    }
                }

            }
        }

        // fades out the other creatures while one of them acts, then fades them back in
        void updatePhases(Vector creatures) {
            int index = 0;
            // Fade step per frame in integer division; at 10 ms frames it is 50, so a full
            // 100-point fade takes two frames.
            int step = 500 / GameLoop.frameMs;
            // Picks the first creature whose running, non-preview action is attacking or
            // defending.
            if (phase == 0) {
                Creature found = null;
                for (; index < creatures.size(); ++index) {
                    Creature candidate = (Creature) creatures.elementAt(index);
                    if (candidate.stateMachine.isRunning() && !candidate.stateMachine.preview
                            && (candidate.stateMachine.getWaza().isAttacking()
                            || candidate.stateMachine.getWaza().isDefending())) {
                        found = candidate;
                        break;
                    }
                }

                if (found != null) {
                    phaseActor = found;
                    // Starts fully shown at 100 and counts down in phase 1.
                    phaseTimer = 100;
                    phase = 1;
                }
            } else if (phase == 1) {
                phaseTimer -= step;
                phaseTimer = ArrayUtil.clamp(phaseTimer, 0, 100);

                for (int i = 0; i < creatures.size(); ++i) {
                    Creature creature = (Creature) creatures.elementAt(i);
                    // The acting creature and its own targets stay untouched; only bystanders
                    // fade.
                    if (creature != phaseActor && !phaseActor.stateMachine.hasTarget(creature)) {
                        creature.displayedHealth = phaseTimer;
                    }
                }

                // Fade-in starts from 0 once the actor's state machine stops, even if the fade-out
                // had not reached 0 yet.
                if (!phaseActor.stateMachine.isRunning()) {
                    phaseTimer = 0;
                    phase = 2;
                }
            } else {
                phaseTimer += step;
                phaseTimer = ArrayUtil.clamp(phaseTimer, 0, 100);
                boolean defending = phaseActor.stateMachine.getWaza().isDefending();
                boolean attacking = phaseActor.stateMachine.getWaza().isAttacking();

                for (int i = 0; i < creatures.size(); ++i) {
                    Creature creature = (Creature) creatures.elementAt(i);
                    // Every creature faded out in phase 1 fades back in.
                    if (creature != phaseActor && !phaseActor.stateMachine.hasTarget(creature)) {
                        creature.displayedHealth = phaseTimer;
                    }
                }

                // Back to phase 0 when fully shown, ready for the next acting creature.
                if (phaseTimer >= 100) {
                    phaseActor = null;
                    phase = 0;
                }
            }

        }

        /**
         * Draws each ray as a filled triangle around a centre at half the screen width and 40% of
         * its height, then advances the timer by one frame.
         */
        void drawSpiral(Graphics graphics) {
            if (spiralTimer >= 0) {
                graphics.setColor(Graphics.rgb(200, 255, 255));
                int centerX = Screen2.getWidth() / 2;
                int centerY = Screen2.getHeight() * 40 / 100;

                for (int index = 0; index < rayAngles.length; ++index) {
                    // The rays pull inward as time passes: at timer 0 shrink is 100, so ray 0
                    // spans radius 150 to 300; at timer 200 elapsed is 1495 and shrink is about
                    // -86.9, so ray 0 spans 50 (after clamping) to about 113.
                    float elapsed = 7.475F * spiralTimer;
                    float angle = rayAngles[index];
                    float shrink = (1.0F - elapsed / spiralLength) * 100.0F;
                    float inner = (index * 4 + 50) + shrink;
                    float outer = 150.0F + inner;
                    // A ray is skipped once its outer end is within radius 50; otherwise its inner
                    // end is clamped so no ray starts inside that radius.
                    if (!(outer <= 50.0F)) {
                        inner = Math.max(50.0F, inner);
                        int innerX = (int) (MathUtil.cosine(angle) * inner) + centerX;
                        int innerY = (int) (inner * MathUtil.sine(angle)) + centerY;
                        int outerX = (int) (MathUtil.cosine(angle) * outer) + centerX;
                        int outerY = (int) (MathUtil.sine(angle) * outer) + centerY;
                        // The third corner sits at the outer radius but 2 angle units further on,
                        // giving the triangle its width at the outer end.
                        int tipX = (int) (MathUtil.cosine(2.0F + angle) * outer) + centerX;
                        int tipY = (int) (MathUtil.sine(angle + 2.0F) * outer) + centerY;
                        rayX[0] = innerX;
                        rayX[1] = outerX;
                        rayX[2] = tipX;
                        rayY[0] = innerY;
                        rayY[1] = outerY;
                        rayY[2] = tipY;
                        graphics.fillPolygon(rayX, rayY, 3);
                    }
                }

                spiralTimer += GameLoop.frameMs;
                // After 1.3 × 800 = 1040 ms the timer returns to -1, which turns drawing off until
                // resetSpiral.
                if (spiralTimer >= 1.3D * spiralLength) {
                    spiralTimer = -1;
                }
            }

        }

        /**
         * Places the camera at the actor's position shifted by (-3, 0, 3) plus the target's
         * forward vector, and tags it with a named effect that is also stored as lastEffect.
         */
        public void focusBehind(Camera camera, Creature actor) {
            camera.target.set(actor.position);
            camera.target.setLength(1.14F);
            camera.distance = 8.0F;
            camera.reset();
            camera.active = true;
            camera.position.set(actor.position);
            camera.position.add(-3.0F, 0.0F, 3.0F);
            camera.position.add(camera.target.getForward());
            camera.effect = "pcUpCameraWork_exec";
            camera.lastEffect = camera.effect;
        }

        /**
         * Arms updateView to frame this actor on its next call; viewSettled is cleared here, so
         * beginFocus sets it only after calling this.
         */
        public void setFocus(Creature focusActor) {
            this.focusActor = focusActor;
            viewSettled = false;
            focusAirborne = focusActor.isIdle;
            pendingView = true;
            focusPos.set(focusActor.position);
        }

        /**
         * Battle eye framing with altFov, used by updateView for the first 3000 ms after the
         * player's death.
         */
        public void applyBattleView(Camera camera) {
            camera.reset();
            camera.target.set(battleEye);
            camera.distance = battleDistance;
            camera.yaw = battleYaw;
            camera.pitch = battlePitch;
            camera.fieldOfView = altFov;
        }

        public void orbitActor(Camera camera, Creature actor) {
            // Integer arithmetic maps the 10000 ms cycle onto 0..359, e.g. step 2500 gives 90, so
            // the distance swings around 3 by up to 0.5.
            int step = orbitStep % 10000;
            camera.reset();
            camera.target.set(actor.position);
            camera.target.add(0.0F, 1.0F, 0.0F);
            camera.yaw = actor.heading + 180.0F;
            camera.distance = MathUtil.cosine(step * 360 / 10000) * 0.5F + 3.0F;
            // autoMove is switched off only on the very first call, while orbitStep is still 0.
            if (orbitStep == 0) {
                camera.autoMove = false;
            }

            orbitStep += GameLoop.frameMs;
        }

        public void applyWideView(Camera camera) {
            camera.reset();
            // Only the distance is set, 4 more than the default battleDistance of 10.685.
            camera.distance = 14.685F;
        }

        void saveView(Camera camera) {
            // Snapshot read back by restoreView; later calls overwrite it.
            this.savedNear = camera.followTarget;
            this.hasSaved = true;
            this.savedSmooth = camera.smoothMode;
            this.savedRadius = camera.distance;
            this.savedYaw = camera.yaw;
            this.savedPitch = camera.pitch;
            this.savedPos.set(camera.target);
        }

        /**
         * With no prior save only camera.init() runs; otherwise the saved values return, the
         * camera is locked and extra tilt cleared before init. hasSaved stays true, so a second
         * call restores the same snapshot again.
         */
        void restoreView(Camera camera) {
            if (this.hasSaved) {
                camera.followTarget = this.savedNear;
                camera.locked = true;
                camera.distance = this.savedRadius;
                camera.yaw = this.savedYaw;
                camera.pitch = this.savedPitch;
                camera.smoothMode = this.savedSmooth;
                camera.extraTilt = 0.0F;
                camera.target.set(this.savedPos);
            }

            camera.init();
        }
    }
