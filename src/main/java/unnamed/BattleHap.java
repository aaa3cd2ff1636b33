/*
 * Per-frame step that looks for an encounter while no battle is active. After 3000 ms of idle time
 * it first checks selected, mounted slot NPCs whose rival is ready and within 10 units of the
 * player, then scans every NPC for one in range, and hands the first match to startBattle.
 * startBattle opens a talk for titled kind-1 NPCs and otherwise asks the Battle scene whether the
 * fight can start, remembering the target's comboCount so a visible NPC with that same value is
 * passed over on later scans.
 */
package unnamed;

public class BattleHap implements GameStep {
        Battle scene;
        int idleTimer;
        int lastTargetId;

        public BattleHap(Battle scene) {
            this.scene = scene;
        }

        public void resetTimer() {
            idleTimer = 0;
        }

        @Override
        public void update(GameLoop loop) {
            Creature player = loop.getPlayer();
            Battle battle = this.scene;
            NpcSet npcs = NpcSet.instance;
            float range = GameConfig.defaultScale;
            // Holding input 11 or being in a sit or sleep get-up motion sets the range to 4; input
            // 11 also drops the level threshold to 0, so any NPC above level 0 qualifies.
            int threshold = PlayerStatus.instance.hpBonus;
            if (InputState.instance.isPressed(11)
                    || player.currentName.startsWith("SitDown StandUp")
                    || player.currentName.startsWith("Sleep to GetUp")) {
                range = 4.0f;
            }
            if (InputState.instance.isPressed(11)) {
                threshold = 0;
            }

            if (!battle.isActive()) {
                // idleTimer only grows while no battle is active and is zeroed by startBattle and
                // resetTimer.
                if (idleTimer >= 3000) {
                    for (int slot = 0; slot < BattleSlots.instance.count; slot++) {
                        Creature npc = npcs.findByType(BattleSlots.instance.slotIds[slot], 1);
                        if (npc != null && npc.isSelected) {
                            Creature rival = npc.rival;
                            // This loop returns only when startBattle succeeds; a failed attempt
                            // moves on to the next slot.
                            if (npc.isMounted && rival != null) {
                                if (rival.comboCount != 0
                                        && rival.tileCount < 4
                                        && rival.spawnTimer <= 0
                                        && !(Geometry.distance(npc.position, player.position) > 10.0f)
                                        && startBattle(loop, player, rival)) {
                                    return;
                                }
                            }
                        }
                    }

                    for (int index = 0; index < npcs.size(); index++) {
                        Creature npc = npcs.get(index);
                        // A titled kind-1 NPC qualifies even when not idle; startBattle routes it
                        // to talk instead of battle.
                        boolean hasTitle = npc.title.length() > 0 && npc.kind == 1;
                        if ((npc.isIdle || hasTitle)
                                && npc.inFullRange
                                && (!npc.isVisible || npc.comboCount != lastTargetId)
                                && (!npc.isVisible || npc.tileCount < 4)
                                && (!npc.isVisible || npc.spawnTimer <= 0)
                                && (npc.level > threshold || PacketUtil.getMiddleByte() != 0)
                                && Geometry.withinRange(npc.position, player.position, range, 0.5f)) {
                            // The scan stops at the first match whatever startBattle returns.
                            startBattle(loop, player, npc);
                            break;
                        }
                    }
                }

                idleTimer += GameLoop.frameMs;
            }
        }

        @Override
        public void dispose() {
        }

        /**
         * Acts only when the player is active and the scene has no steps queued; otherwise it
         * returns false and leaves idleTimer alone.
         */
        boolean startBattle(GameLoop loop, Creature player, Creature target) {
            int dialogueActive = 1;
            boolean result;
            if (Encounter.instance.isActive()) {
                Encounter.instance.attach(player);
                loop.currentScene.addStep(Encounter.instance);
            }

            if (player.isActive() && loop.currentScene.getStepCount() <= 0) {
                if (!(target.title.length() > 0 && target.kind == 1)) {
                    dialogueActive = 0;
                }
                if (dialogueActive != 0) {
                    BattleUtils.tryTalk(loop, target);
                    result = false;
                } else {
                    result = scene.canUse(loop, player, target);
                    // Remembered for the next update's scan, which passes over a visible NPC
                    // carrying this comboCount.
                    lastTargetId = target.comboCount;
                }
                idleTimer = 0;
            } else {
                result = false;
            }

            return result;
        }

        @Override
        public String toString() {
            return "BattleHap";
        }
    }
