/*
 * Runs once per frame as a GameStep and, only when the step manager has no pending steps, starts
 * at most one quest script event. It works through QuestManager's state in a fixed order: area
 * entry flags, the area the creature is standing in, then battle lose, end and end-result events,
 * then trap events. The prepare methods set a pending flag for QuestManager's own script and a
 * per-slot flag for each active quest; the check methods consume these one event at a time. Each
 * started event makes update return, so later events wait for a later frame.
 */
package unnamed;

public class ScriptController implements GameStep {
    public static ScriptController instance;
    int param;
    int[] targetIds;
    /**
     * Id of the area the creature is in, or -1 when it is in none; update compares it with the
     * current position to detect changes.
     */
    int currentId = -1;
    boolean batEndPending = false;
    boolean batEndResultPending = false;
    boolean batLosePending = false;

    public ScriptController() {
        instance = this;
    }

    @Override
    public void update(GameLoop context) {
        int found = -1;
        if(context.getStepManager().pendingCount() <= 0) {
            QuestManager quests = QuestManager.instance;
            Creature creature = GameSettings.instance;
            for(int idx = 0; idx < quests.maxQuests; ++idx) {
                // The flag is cleared even when the slot has no on_area label, so each flag set by
                // resetAreas is handled at most once.
                if(quests.active[idx] && quests.areaFlags[idx]) {
                    quests.areaFlags[idx] = false;
                    if(quests.hasEvent(idx, "on_area")) {
                        ScriptModule script = quests.getScript(idx);
                        ScriptScene.instance.startScript(script, "on_area", new Object[]{new Integer(DataUtil.getLowWord())});
                        return;
                    }
                }
            }
            int idx = 0;
            while(true) {
                if(idx >= quests.loadedCount) {
                    idx = -1;
                    break;
                }
                float dist = VectorMath.distanceXZ(quests.posX[idx], quests.posZ[idx], creature.position.getX(), creature.position.getZ());
                float absDelta = Math.abs(quests.posY[idx] - creature.position.getY());
                float dir = quests.direction[idx];
                // (radius - dist) times dir must be positive: with radius 5 and dist 3, dir 1
                // matches (inside) and dir -1 does not, so a negative dir matches outside the
                // circle. The height gap must also be under the row's scale, e.g. 0.4 against 1.0.
                if((quests.radius[idx] - dist) * dir > 0.0F && absDelta < quests.scale[idx]) {
                    found = quests.areaIds[idx];
                    break;
                }
                ++idx;
            }
            if(found != currentId) {
                currentId = found;
                // When the creature has left every area, idx is -1 and the previous row's param
                // and targets are kept for checkTrap.
                if(idx >= 0) {
                    this.param = quests.param[idx];
                    targetIds = quests.targets[idx];
                }
                if(checkTrap()) {
                    return;
                }
            }
            // Only one battle event starts per frame, checked in the order lose, end, end result;
            // traps wait until none of them is pending.
            if(!checkBatLose(context) && !checkBatEnd(context) && !checkBatEndResult(context)) {
                for(int trapIdx = 0; trapIdx < quests.maxQuests; ++trapIdx) {
                    if(quests.active[trapIdx] && quests.trapFlags[trapIdx]) {
                        quests.trapFlags[trapIdx] = false;
                        if(quests.hasEvent(trapIdx, "on_trap")) {
                            ScriptModule script = quests.getScript(trapIdx);
                            Object[] args = new Object[]{new Integer(DataUtil.getLowWord()), new Integer(currentId), new Integer(this.param)};
                            ScriptScene.instance.startScript(script, "on_trap", args);
                            return;
                        }
                    }
                }
            }
        }
    }

    public boolean checkTrap() {
        boolean handled = true;
        QuestManager quests = QuestManager.instance;

        for(int idx = 0; idx < quests.maxQuests; ++idx) {
            // Every active slot whose quest id is in the area's targets gets its trap flag set
            // when an area is entered and cleared when the creature leaves all areas.
            if(quests.active[idx] && ArrayUtil.indexOfValue(targetIds, 0, targetIds.length, quests.questIds[idx]) >= 0) {
                quests.trapFlags[idx] = currentId >= 0;
            }
        }
        // An id of 0 in the targets stands for QuestManager's own script, whose on_trap starts at
        // once and makes update return.
        if(currentId >= 0 && ArrayUtil.indexOfValue(targetIds, 0, targetIds.length, 0) >= 0 && quests.script != null && quests.script.hasLabel("on_trap")) {
            Object[] args = new Object[]{new Integer(DataUtil.getLowWord()), new Integer(currentId), new Integer(param)};
            ScriptScene.instance.startScript(quests.script, "on_trap", args);
        } else {
            handled = false;
        }
        return handled;
    }

    public void resetAreas() {
        QuestManager quests = QuestManager.instance;
        int sceneMode;
        // The count starts at 2 when QuestManager's own script has on_area and it has been
        // started, otherwise at 1, and grows by one for each active slot with on_area; e.g. the
        // script plus two such slots gives 4.
        if(QuestManager.instance.script != null && QuestManager.instance.script.hasLabel("on_area")) {
            sceneMode = 2;
            ScriptScene.instance.startScript(QuestManager.instance.script, "on_area", new Object[]{new Integer(DataUtil.getLowWord())});
        } else {
            sceneMode = 1;
        }
        for(int idx = 0; idx < quests.maxQuests; ++idx) {
            if(quests.active[idx]) {
                // Entering a new field marks every active slot for on_area and drops any battle or
                // trap event not yet handled.
                quests.areaFlags[idx] = true;
                quests.batEndFlags[idx] = false;
                quests.batLoseFlags[idx] = false;
                quests.trapFlags[idx] = false;
                quests.batResultFlags[idx] = false;
                if(quests.hasEvent(idx, "on_area")) {
                    ++sceneMode;
                }
            }
        }
        FieldScene.instance.areaEventCount = sceneMode;
    }

    public boolean checkBatEnd(GameLoop context) {
        boolean result = false;

        if(context.getStepManager().pendingCount() <= 0) {
            QuestManager quests = QuestManager.instance;
            Battle battle = Battle.instance;
            // The pending event for QuestManager's own script runs before any slot and gets an
            // empty-string argument, while slots get the battle's pending effects.
            if(batEndPending) {
                ScriptScene.instance.startScript(QuestManager.instance.script, "on_bat_end", new Object[]{""});
                batEndPending = false;
                result = true;
            } else {
                for(int idx = 0; idx < quests.maxQuests; ++idx) {
                    // Per-slot flags are cleared even when the slot lacks the label; the first
                    // slot that has it starts its script and the rest wait for a later frame.
                    if(quests.active[idx] && quests.batEndFlags[idx]) {
                        quests.batEndFlags[idx] = false;
                        if(quests.hasEvent(idx, "on_bat_end")) {
                            ScriptModule script = quests.getScript(idx);
                            ScriptScene.instance.startScript(script, "on_bat_end", new Object[]{battle.pendingEffects});
                            return true;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void dispose() {
        instance = null;
    }

    public boolean checkBatLose(GameLoop context) {
        boolean result = false;
        if(context.getStepManager().pendingCount() <= 0) {
            QuestManager quests = QuestManager.instance;
            Battle battle = Battle.instance;
            if(batLosePending) {
                ScriptScene.instance.startScript(QuestManager.instance.script, "on_bat_lose", new Object[]{""});
                batLosePending = false;
                result = true;
            } else {
                for(int idx = 0; idx < quests.maxQuests; ++idx) {
                    if(quests.active[idx] && quests.batLoseFlags[idx]) {
                        quests.batLoseFlags[idx] = false;
                        if(quests.hasEvent(idx, "on_bat_lose")) {
                            ScriptModule script = quests.getScript(idx);
                            ScriptScene.instance.startScript(script, "on_bat_lose", new Object[]{battle.pendingEffects});
                            return true;
                        }
                    }
                }
            }
        }
        return result;
    }

    public void prepareBatEnd() {
        int idx = 0;
        QuestManager quests = QuestManager.instance;
        // The pending flag is true only when the script exists and has the label, so checkBatEnd
        // never starts a null script.
        if(QuestManager.instance.script != null && QuestManager.instance.script.hasLabel("on_bat_end")) {
            batEndPending  = true;
        } else {
            batEndPending  = false;
        }

        for (; idx < quests.maxQuests; ++idx) {
            if (quests.active[idx]) {
                // Every active slot, the mission slot included, is marked so each can react in
                // turn.
                quests.batEndFlags[idx] = true;
            }
        }
    }

    public boolean checkBatEndResult(GameLoop context) {
        boolean result = false;
        if(context.getStepManager().pendingCount() <= 0) {
            QuestManager quests = QuestManager.instance;
            Battle battle = Battle.instance;
            if(batEndResultPending) {
                ScriptScene.instance.startScript(QuestManager.instance.script, "on_bat_end_result", new Object[]{""});
                batEndResultPending = false;
                result = true;
            } else {
                for(int idx = 0; idx < quests.maxQuests; ++idx) {
                    // Same order as checkBatEnd: the pending script event first, then the first
                    // flagged slot that has the label.
                    if(quests.active[idx] && quests.batResultFlags[idx]) {
                        quests.batResultFlags[idx] = false;
                        if(quests.hasEvent(idx, "on_bat_end_result")) {
                            ScriptModule script = quests.getScript(idx);
                            ScriptScene.instance.startScript(script, "on_bat_end_result", new Object[]{battle.pendingEffects});
                            return true;
                        }
                    }
                }
            }
        }
        return result;
    }

    public void prepareBatLose() {
        int idx = 0;
        QuestManager quests = QuestManager.instance;
        // Set only when QuestManager's script has on_bat_lose; otherwise the earlier pending value
        // is overwritten with false.
        if(QuestManager.instance.script != null && QuestManager.instance.script.hasLabel("on_bat_lose")) {
            batLosePending = true;
        } else {
            batLosePending = false;
        }

        for (; idx < quests.maxQuests; ++idx) {
            if (quests.active[idx]) {
                quests.batLoseFlags[idx] = true;
            }
        }
    }

    public void prepareBatEndResult() {
        int idx = 0;
        QuestManager quests = QuestManager.instance;
        // Like the other prepare methods, this only sets flags; the scripts start from update once
        // no steps are pending.
        if(QuestManager.instance.script != null && QuestManager.instance.script.hasLabel("on_bat_end_result")) {
            batEndResultPending = true;
        } else {
            batEndResultPending = false;
        }

        for (; idx < quests.maxQuests; ++idx) {
            if (quests.active[idx]) {
                quests.batResultFlags[idx] = true;
            }
        }
    }

    @Override
    public String toString() {
        return "ScrCtrl";
    }
}
