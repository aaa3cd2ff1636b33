/*
 * Scripted entry move for a creature at battle start or when running away. The constructor fixes
 * the start and end points and places the creature at the start; each onActive call moves it along
 * that path, plays the matching motion and pulls the shared camera toward it. Once the duration
 * has passed or the creature is inactive, it snaps to the end point, faces startYaw, starts its
 * follow-up motion and reports itself inactive, so BattleCamera.updateEffects drops it. update
 * does nothing; all the work happens in onActive.
 */
package unnamed;

public class BattleStartEffect extends ConditionalStep {
        /**
         * Run-away length in ms, set to 1200 in the static block; the normal entry lasts 1000.
         */
        public static int runAwayDuration;
        float elapsed;
        int phase;
        boolean active;
        Vec3 fromPos;
        Vec3 toPos;
        float duration;
        boolean runAway;
        Creature actor;
        float startYaw;

        public BattleStartEffect(Creature actor, Vec3 from, Vec3 to, float startYaw) {
            this(actor, from, to, startYaw, false);
        }

        public BattleStartEffect(Creature actor, Vec3 from, Vec3 to, float startYaw, boolean runAway) {
            this.active = true;
            fromPos = new Vec3();
            toPos = new Vec3();
            duration = 1000.0F;
            this.runAway = runAway;
            this.actor = actor;
            // A missing start is placed 4 units from the end along startYaw - 180, and a missing
            // end 4 units from the start along startYaw.
            if (from != null) {
                fromPos.set(from);
            } else {
                Geometry.setPolar(fromPos, startYaw - 180.0F, 4.0F);
                fromPos.add(to);
            }

            if (to != null) {
                toPos.set(to);
            } else {
                Geometry.setPolar(toPos, startYaw, 4.0F);
                toPos.add(from);
            }

            this.startYaw = startYaw;
            if (runAway) {
                duration = runAwayDuration;
                Geometry.add(toPos, toPos, fromPos);
                Geometry.scale(toPos, toPos, 1);
                Geometry.subtract(toPos, toPos, fromPos);
            }

            // The creature is at the start point before the first frame runs.
            actor.position.set(fromPos);
        }

        @Override
        public void update(GameLoop loop) {
        }

        @Override
        public void onActive(GameLoop loop, InputState input) {
            String action;
            if (runAway) {
                action = "Run Away";
            } else {
                action = "Start Battle";
            }

            if (phase == 0) {
                // Share of the duration still left, e.g. 0.75 after 250 of 1000 ms.
                float remaining = 1.0F - elapsed / duration;
                if (actor.active && !(elapsed >= duration)) {
                    // Plays the named action once if the creature has it, otherwise falls back to
                    // motion index 2.
                    if (actor.hasMotion(action)) {
                        if (actor.currentName.indexOf(action) < 0) {
                            actor.startAction(action);
                        }
                    } else if (actor.getMotionIndex() != 2) {
                        actor.setMotionIndex(2);
                    }

                    actor.heading = Geometry.heading(fromPos, toPos, actor.heading);
                    if (runAway) {
                        // The run-away passes half the elapsed time; the normal entry passes
                        // double the elapsed time capped at duration, e.g. 600 after 300 of 1000
                        // ms, and the full 1000 from 500 ms on.
                        Geometry.interpolate(actor.position, fromPos, toPos, elapsed / 2.0F, duration);
                    } else {
                        Geometry.interpolate(actor.position, fromPos, toPos, Math.min(2.0F * elapsed, duration),
                                duration);
                    }

                    GameLoop.instance.snapCreatureTo(actor);
                    if (runAway) {
                        // progress is the share of time used; blend doubles it and saturates at 1
                        // past the halfway mark, e.g. at 300 of 1200 ms progress is 0.25 and blend
                        // 0.5.
                        float progress = 1.0F - remaining;
                        Camera camera = Camera.instance;
                        camera.reset();
                        float targetYaw = camera.yaw + 30.0F;
                        float targetRadius = camera.distance - 2.0F;
                        float targetPitch = camera.pitch - 20.0F;
                        float blend;
                        if (progress > 0.5F) {
                            blend = 1.0F;
                        } else {
                            blend = 2.0F * progress;
                        }

                        // The per-step limits are reset each frame to the current gap to each
                        // goal.
                        camera.maxStepLook = Geometry.distance(actor.position, camera.target);
                        camera.maxStepDistance = Math.abs(camera.distance - targetRadius);
                        camera.maxStepYaw = Math.abs(Geometry.normalizeAngle(camera.yaw) - Geometry.normalizeAngle(targetYaw));
                        camera.maxStepPitch = Math.abs(Geometry.normalizeAngle(camera.pitch) - Geometry.normalizeAngle(targetPitch));
                        Geometry.blendVector(camera.target, actor.position, blend, camera.target, 1.0F - blend);
                        camera.distance = Geometry.lerp(targetRadius, progress, camera.distance, 1.0F - progress);
                        camera.pitch = Geometry.lerpAngle(targetPitch, progress, camera.pitch, 1.0F - progress);
                        camera.yaw = Geometry.lerpAngle(targetYaw, progress, camera.yaw, 1.0F - progress);
                        camera.rollRate = Geometry.lerp(0.2F, progress, camera.rollRate, 1.0F - progress);
                        if (elapsed == 0.0F) {
                            camera.autoMove = false;
                        }
                    } else {
                        // Eased progress: after 250 of 1000 ms remaining is 0.75 and progress is 1
                        // - 0.25 × 0.25 = 0.9375.
                        float progress = 1.0F - (1.0F - remaining) * (1.0F - remaining);
                        Camera camera = Camera.instance;
                        // The camera returns to the default view every frame before blending, so
                        // each pull starts from the same base; distance, pitch and yaw lean toward
                        // 3, -45 and yaw + 30 with weight remaining, a pull that fades as time
                        // runs out.
                        BattleCamera.applyDefaultView(camera);
                        float targetYaw = camera.yaw + 30.0F;
                        Geometry.blendVector(camera.target, actor.position, progress, camera.target, 1.0F - progress);
                        camera.distance = Geometry.lerp(3.0F, remaining, camera.distance, 1.0F - remaining);
                        camera.pitch = Geometry.lerpAngle(-45.0F, remaining, camera.pitch, 1.0F - remaining);
                        camera.yaw = Geometry.lerpAngle(targetYaw, remaining, camera.yaw, 1.0F - remaining);
                        camera.rollRate = Geometry.lerp(0.2F, remaining, camera.rollRate, 1.0F - remaining);
                        if (elapsed == 0.0F) {
                            camera.autoMove = false;
                        }

                        camera.autoMove = false;
                    }
                } else {
                    // The end of the path is reached either when time runs out or when the
                    // creature is no longer active.
                    actor.position.set(toPos);
                    GameLoop.instance.snapCreatureTo(actor);
                    actor.heading = startYaw;
                    phase = 2;
                    elapsed = 0.0F;
                }
            }

            // Runs in the same call that reached the end, so the follow-up motion starts without a
            // frame gap: index 6 if the creature has the action and is active, otherwise a "Start"
            // action with 6 queued after it.
            if (phase == 2) {
                if (actor.hasMotion(action)) {
                    if (actor.active) {
                        actor.setMotionIndex(6);
                    }
                } else if (actor.startAction("Start")) {
                    actor.queuedIndex = 6;
                }

                active = false;
            }

            // Advances on every call, including the final one.
            elapsed += GameLoop.frameMs;
        }

        @Override
        public void dispose() {
        }

        @Override
        public boolean isActive() {
            return active;
        }

        static {
            runAwayDuration = 1200;
        }
    }
