/*
 * Resolves the per-target effects of a BattleAction2, where each target's row in targetDataA holds
 * effect ids and targetDataB and targetDataC hold the value and an extra parameter at the same
 * index. applyAllEffects is the entry point. With a Battle2 controller it sends each target
 * through applyEffect, which first offers the effect to tryApplyEffect and otherwise handles
 * damage, drains, binding, buff lists and timed statuses itself. tryApplyEffect covers healing,
 * revival, cures and bonus gain, which also run with no controller. tryApplyEffect always calls
 * applyPostEffect first, so the animation and damage number are queued before any state changes.
 * Changes are signalled through pathTarget.changeCount and pathTarget.dirty, which applyAllEffects
 * compares and clears to refresh the unit display and notify the battle.
 */
package unnamed;

/**
 * Applies Waza effects (HP damage, MP drain, stat buffs, etc.)
 * to Creature targets during battle.
 */
public class SkillEffects {

    public static SkillEffects instance = new SkillEffects();

    /** Applies one effect of an action to a target; effects handled by tryApplyEffect are skipped here. */
    static void applyEffect(Battle2 battle, BattleAction2 action, Creature caster,
                            int targetIndex, int effectIndex) {
        // tryApplyEffect returns true for ids 2, 4, 10, 11, 15, 16 and 27, and only a false result
        // reaches this switch, so an id listed there never runs a case here.
        if (!tryApplyEffect(action, caster, targetIndex, effectIndex)) {
            Creature target = action.targets[targetIndex];
            // The three parallel tables share one indexing: row targetIndex, column effectIndex,
            // giving the effect id, its main value and a secondary parameter used by case 9 and
            // the timed statuses.
            int effectId = action.targetDataA[targetIndex][effectIndex];
            int value = action.targetDataB[targetIndex][effectIndex];
            int param = action.targetDataC[targetIndex][effectIndex];
            switch (effectId) {
            case 1: {
                // prevHp is kept so the defeat check below uses the pre-hit energy minus the
                // damage rather than what getEnergy() returns after addEnergy.
                int prevHp = target.getEnergy();
                target.addEnergy(-value);
                // A creature with isVisibleOnMap set cannot be brought to zero here: its energy is
                // put back to 1, and the defeat branch below is skipped for it.
                if (target.isVisibleOnMap && target.getEnergy() <= 0) {
                    target.setEnergy(1);
                }
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(85),
                        new String[]{ "$Player", caster.label, "$Target", target.label, "$Value", "" + value }));
                // Taking damage ends statuses 0 and 4, each with its own message, and status 14
                // silently; only status 0 is cleared with the true flag.
                if (target.pathTarget.statusTurns[0] > 0) {
                    StatusEffects.clearEffect(target, 0, true);
                    notify(target, ArrayUtil.format(
                            MessageLog.getMessage(86), "$Target", target.label));
                }
                if (target.pathTarget.statusTurns[4] > 0) {
                    StatusEffects.clearEffect(target, 4, false);
                    notify(target, ArrayUtil.format(
                            MessageLog.getMessage(87), "$Target", target.label));
                }
                if (target.pathTarget.statusTurns[14] > 0) {
                    StatusEffects.clearEffect(target, 14, false);
                }
                if (!target.isVisibleOnMap && prevHp - value <= 0) {
                    // A defeated binder releases its bound creature. Ending a running status 14
                    // clears both sides of the link; otherwise only boundTarget is cleared.
                    if (target.boundTarget != null) {
                        if (target.boundTarget.pathTarget.statusTurns[14] > 0) {
                            StatusEffects.clearEffect(target.boundTarget, 14, false);
                        }
                        target.boundTarget = null;
                    }
                    // Clearing every effect on defeat depends on GameClient.clientVersion reaching
                    // this threshold; below it, only the binding is released.
                    if (GameClient.clientVersion >= 13031430) {
                        StatusEffects.clearAllEffects(target);
                    }
                }
                // The caster first gains repeatCount squared over 2. Fixed-gauge skills then add a
                // flat 1, and the break skips the rest. Other skills add a share of the target's
                // maxHp, at least 3. Example: repeatCount 3 gives 9 / 2 = 4; 120 damage on maxHp
                // 200 adds 1200 / 200 = 6, for 10 in total; 40 damage gives 400 / 200 = 2, raised
                // to 3.
                if (!Waza.isNoGaugeSkill(action.getWaza().wazaId)) {
                    int combo = action.repeatCount;
                    Battle2.addGauge(caster, combo * combo / 2);
                    if (Waza.isFixedGaugeSkill(action.getWaza().wazaId)) {
                        Battle2.addGauge(caster, 1);
                        break;
                    }
                    // Damage above maxHp counts as maxHp, so for a positive maxHp this part stays
                    // between 3 and 10.
                    Battle2.addGauge(caster, Math.max(3, Math.min(value, target.maxHp) * 10 / target.maxHp));
                }
                break;
            }
            case 3:
                // Unlike case 1, an MP drain has no floor, no status clearing and no gauge gain.
                target.addMp(-value);
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(89),
                        new String[]{ "$Target", target.label, "$Value", "" + value }));
                break;
            case 5:
                notify(target, MessageLog.getMessage(84));
                // Case 5 only posts message 84 and gives the target, not the caster, 3 gauge
                // points.
                Battle2.addGauge(target, 3);
                break;
            case 6:
                // Anything the caster's state machine is still running is finished before value is
                // read: nonzero marks the caster dirty and releases its bound creature, zero only
                // posts message 91.
                if (caster.stateMachine.isActive()) {
                    caster.stateMachine.finish();
                }
                if (value != 0) {
                    notify(target, ArrayUtil.format(
                            MessageLog.getMessage(90), "$Player", caster.label));
                    // dirty makes applyAllEffects call notifyChanged for the caster once all
                    // targets are done.
                    caster.pathTarget.dirty = true;
                    if (caster.boundTarget != null) {
                        if (caster.boundTarget.pathTarget.statusTurns[14] > 0) {
                            StatusEffects.clearEffect(caster.boundTarget, 14, false);
                        }
                        caster.boundTarget = null;
                    }
                } else {
                    notify(target, ArrayUtil.format(
                            MessageLog.getMessage(91), "$Player", caster.label));
                }
                // Both outcomes cost the caster half of Battle.pointsCap.
                Battle2.addGauge(caster, -Battle.pointsCap / 2);
                break;
            case 7:
                caster.hasEscaped = true;
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(88), "$Player", target.label));
                break;
            case 8: {
                // Interrupts a charge that has not finished yet
                if (target.stateMachine.isActive() && target.stateMachine.getWaza().chargeTime > 0
                        && target.stateMachine.stepTimer < target.stateMachine.getWaza().chargeTime) {
                    notify(target, ArrayUtil.format(
                            MessageLog.getMessage(83), "$Target", target.label));
                    target.stateMachine.finish();
                    target.setState(6);
                }
                // A queued action found by the target's comboCount is dropped from pendingActions
                // while its stepTimer is still short of its waza's chargeTime, independently of
                // the running state machine; a null result means nothing is queued.
                BattleAction2 pending = battle.findPendingAction(target.comboCount);
                if (pending != null && pending.stepTimer < pending.waza.chargeTime) {
                    battle.pendingActions.removeElement(pending);
                }
                break;
            }
            case 9:
                // The sign of value picks the direction. A positive value starts status 12 with
                // limitA = value. Zero or less starts status 13 with limitB = -value, so -3 stores
                // 3. Both use the configured default duration rather than value, and the byte cast
                // keeps only the low 8 bits.
                if (value > 0) {
                    target.pathTarget.statusTurns[12] = GameConfig.statusDurations[12];
                    target.pathTarget.statusParams[12] = param;
                    target.pathTarget.limitA = (byte) value;
                    target.pathTarget.changeCount++;
                    notify(target, ArrayUtil.format(
                            MessageLog.getMessage(69), "$Target", target.label));
                    break;
                }
                target.pathTarget.statusTurns[13] = GameConfig.statusDurations[13];
                target.pathTarget.statusParams[13] = param;
                target.pathTarget.limitB = (byte) -value;
                target.pathTarget.changeCount++;
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(70), "$Target", target.label));
                break;
            case 12: {
                int removed = 0;
                // The i-- makes the loop test slot i again after each removeEntry call. Case 12
                // drops every entry whose isBuff is true, and case 13 every one whose isBuff is
                // false. changeCount rises once, and only if something was removed.
                for (int i = 0; i < target.pathTarget.entryCount; i++) {
                    if (target.pathTarget.isBuff[i]) {
                        removed++;
                        target.pathTarget.removeEntry(i);
                        i--;
                    }
                }
                if (removed > 0) {
                    notify(target, ArrayUtil.format(
                            MessageLog.getMessage(68), "$Target", target.label));
                    target.pathTarget.changeCount++;
                }
                break;
            }
            case 13: {
                int removed = 0;
                for (int i = 0; i < target.pathTarget.entryCount; i++) {
                    if (!target.pathTarget.isBuff[i]) {
                        removed++;
                        target.pathTarget.removeEntry(i);
                        i--;
                    }
                }
                if (removed > 0) {
                    notify(target, ArrayUtil.format(
                            MessageLog.getMessage(67), "$Target", target.label));
                    target.pathTarget.changeCount++;
                }
                break;
            }
            case 14:
                // An entry is appended only while entryCount is below Limits.MAX_EFFECTS and the
                // waza's id is not already among the first entryCount skillIds; a full list or a
                // repeat is ignored with no message and no changeCount change.
                if (target.pathTarget.entryCount < Limits.MAX_EFFECTS
                        && ArrayUtil.indexOfRange(target.pathTarget.skillIds, 0,
                                target.pathTarget.entryCount, action.getWaza().wazaId) < 0) {
                    notify(target, ArrayUtil.format(
                            MessageLog.getMessage(66), "$Target", target.label));
                    int slot = target.pathTarget.entryCount;
                    target.pathTarget.skillIds[slot] = action.getWaza().wazaId;
                    target.pathTarget.isBuff[slot] = action.getWaza().isBuff();
                    target.pathTarget.iconIds[slot] = action.getWaza().iconId;
                    // tickSkillTimers removes any entry whose level is 0, so a value of 0 adds an
                    // entry that its next run for this creature drops.
                    target.pathTarget.levels[slot] = (byte) value;
                    target.pathTarget.entryCount++;
                    target.pathTarget.changeCount++;
                }
                break;
            case 17:
                // The shield flag set here is read by case 29, which then removes no bonus.
                target.setShielded(true);
                break;
            case 20:
                target.addEnergy(-value);
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(64),
                        new String[]{ "$Target", target.label, "$Value", "" + value }));
                break;
            case 26:
                target.addMp(-value);
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(65),
                        new String[]{ "$Target", target.label, "$Value", "" + value }));
                break;
            case 29:
                // value is zeroed before both addBonus and the message, so a shielded target loses
                // nothing and the message shows 0.
                if (target.isShielded()) {
                    value = 0;
                }
                Battle2.addBonus(target, -value);
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(62),
                        new String[]{ "$Target", target.label, "$Value", "" + value }));
                break;
            case 100:
                // Timed statuses store their turn count in statusTurns and the parameter in
                // statusParams at a fixed index, and a value of 0 or less means the GameConfig
                // default for that index. Cases 100 and 102 leave an already running status
                // untouched, yet still give the caster 2 gauge.
                if (target.pathTarget.statusTurns[0] == 0) {
                    target.pathTarget.statusTurns[0] = value <= 0 ? GameConfig.statusDurations[0] : value;
                    target.pathTarget.statusParams[0] = param;
                    target.pathTarget.changeCount++;
                    notify(target, ArrayUtil.format(
                            MessageLog.getMessage(75), "$Target", target.label));
                }
                Battle2.addGauge(caster, 2);
                break;
            case 101:
                // Every status case except 100 and 102 overwrites a running duration; only 100,
                // 102, 105 and 106 bump changeCount, so only those make applyAllEffects call
                // refreshUnit.
                target.pathTarget.statusTurns[1] = value <= 0 ? GameConfig.statusDurations[1] : value;
                target.pathTarget.statusParams[1] = param;
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(76), "$Target", target.label));
                Battle2.addGauge(caster, 2);
                break;
            case 102:
                if (target.pathTarget.statusTurns[2] == 0) {
                    target.pathTarget.statusTurns[2] = value <= 0 ? GameConfig.statusDurations[2] : value;
                    target.pathTarget.statusParams[2] = param;
                    target.pathTarget.changeCount++;
                    notify(target, ArrayUtil.format(
                            MessageLog.getMessage(74), "$Target", target.label));
                }
                Battle2.addGauge(caster, 2);
                break;
            case 103:
                // No gauge is given for 103, nor for 106 below.
                target.pathTarget.statusTurns[3] = value <= 0 ? GameConfig.statusDurations[3] : value;
                target.pathTarget.statusParams[3] = param;
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(81), "$Target", target.label));
                break;
            case 104:
                target.pathTarget.statusTurns[4] = value <= 0 ? GameConfig.statusDurations[4] : value;
                target.pathTarget.statusParams[4] = param;
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(72), "$Target", target.label));
                Battle2.addGauge(caster, 2);
                break;
            case 105:
                // Effect ids do not map to status indexes by subtraction: 105 uses index 6, 109
                // index 11, 110 index 5, 111 index 9, 112 index 10 and 113 index 14.
                target.pathTarget.statusTurns[6] = value <= 0 ? GameConfig.statusDurations[6] : value;
                target.pathTarget.statusParams[6] = param;
                target.pathTarget.changeCount++;
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(71), "$Target", target.label));
                Battle2.addGauge(caster, 2);
                break;
            case 106:
                target.pathTarget.statusTurns[7] = value <= 0 ? GameConfig.statusDurations[7] : value;
                target.pathTarget.statusParams[7] = param;
                target.pathTarget.changeCount++;
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(82), "$Target", target.label));
                break;
            case 108:
                target.pathTarget.statusTurns[8] = value <= 0 ? GameConfig.statusDurations[8] : value;
                target.pathTarget.statusParams[8] = param;
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(73), "$Target", target.label));
                Battle2.addGauge(caster, 2);
                break;
            case 109:
                target.pathTarget.statusTurns[11] = value <= 0 ? GameConfig.statusDurations[11] : value;
                target.pathTarget.statusParams[11] = param;
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(77), "$Target", target.label));
                Battle2.addGauge(caster, 2);
                break;
            case 110:
                target.pathTarget.statusTurns[5] = value <= 0 ? GameConfig.statusDurations[5] : value;
                target.pathTarget.statusParams[5] = param;
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(78), "$Target", target.label));
                Battle2.addGauge(caster, 2);
                break;
            case 111:
                target.pathTarget.statusTurns[9] = value <= 0 ? GameConfig.statusDurations[9] : value;
                target.pathTarget.statusParams[9] = param;
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(79), "$Target", target.label));
                Battle2.addGauge(caster, 2);
                break;
            case 112:
                target.pathTarget.statusTurns[10] = value <= 0 ? GameConfig.statusDurations[10] : value;
                target.pathTarget.statusParams[10] = param;
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(80), "$Target", target.label));
                Battle2.addGauge(caster, 2);
                break;
            case 113:
                // Status 14 links the pair through caster.boundTarget and target.boundBy; case 1
                // on the binder's defeat and case 6 with a nonzero value later clear boundTarget.
                target.pathTarget.statusTurns[14] = value <= 0 ? GameConfig.statusDurations[14] : value;
                target.pathTarget.statusParams[14] = param;
                caster.boundTarget = target;
                target.boundBy = caster;
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(92), "$1", target.label));
                Battle2.addGauge(caster, 2);
                break;
            case 120:
                // stance takes value directly, with no message, gauge or changeCount.
                target.pathTarget.stance = (byte) value;
                break;
            case 121:
                // Only value 14 produces a message; any other value does nothing.
                if (value == 14) {
                    notify(target, ArrayUtil.format(
                            MessageLog.getMessage(93), "$1", target.label));
                }
                break;
            // Unknown ids are ignored here, though applyPostEffect has already run for them
            // through tryApplyEffect.
            default:
                break;
            }
        }
    }

    /** Main entry point: applies all effect modifiers for a BattleAction. */
    public static void applyAllEffects(BattleAction2 action, int effectType) {
        // A non-null controller that is not a Battle2 throws ClassCastException here, before the
        // try below.
        Creature caster = action.owner;
        Battle2 b = (Battle2) caster.controller;
        // With no battle, only the battle-free effects of tryApplyEffect run, skipping mounted
        // targets and rows too short for effectType; a negative effectType does nothing here.
        if (b == null) {
            if (effectType >= 0) {
                for (int i = 0; i < action.getTargetCount(); i++) {
                    if (!action.targets[i].isMounted
                            && effectType < action.targetDataA[i].length) {
                        tryApplyEffect(action, caster, i, effectType);
                    }
                }
            }
            return;
        }
        try {
            for (int i = 0; i < action.getTargetCount(); i++) {
                Creature target = action.targets[i];
                // changeCount is sampled before the effect so refreshUnit runs only when this
                // target's entries or statuses actually changed.
                int prevChanges = target.pathTarget.changeCount;
                // A negative effectType is the activation pass rather than an effect. Each
                // flagged, living target gets message 50 if isVisibleOnMap is set, otherwise
                // message 51 and activate(). Afterwards tickSkillTimers purges the caster's
                // level-0 entries.
                if (effectType < 0) {
                    if (action.isTargetFlagged(i) && !target.isDead) {
                        if (target.isVisibleOnMap) {
                            notify(target, ArrayUtil.format(
                                    MessageLog.getMessage(50), "$Target", target.label));
                        } else {
                            notify(target, ArrayUtil.format(
                                    MessageLog.getMessage(51),
                                    new String[]{ "$Player", caster.label, "$Target", target.label }));
                            target.activate();
                        }
                    }
                } else if (effectType < action.targetDataA[i].length) {
                    // effectType is a column index into this target's row; rows may differ in
                    // length, so a short row is skipped rather than read out of bounds.
                    applyEffect(b, action, caster, i, effectType);
                }
                if (target.pathTarget.changeCount != prevChanges) {
                    GameLoop.instance.refreshUnit(target);
                }
                // Dirty targets other than the caster are reported and cleared at once; the caster
                // is left out so it is reported a single time after the loop, even when it is
                // among its own targets.
                if (target.pathTarget.dirty && target != caster) {
                    target.pathTarget.dirty = false;
                    b.notifyChanged(target);
                }
            }
            if (effectType < 0) {
                tickSkillTimers(caster);
            }
            if (caster.pathTarget.dirty) {
                caster.pathTarget.dirty = false;
                b.notifyChanged(caster);
            }
        } catch (Exception ex) {
            // An exception stops the remaining targets; only the first is stored in pendingError
            // and later ones are dropped.
            if (b.pendingError == null) {
                b.pendingError = ex;
            }
        }
    }

    /** Plays the visual feedback (effect animation, damage numbers) for one effect step. */
    public static void applyPostEffect(BattleAction2 action, Creature caster,
                                       int targetIndex, int effectIndex) {
        Creature target = action.targets[targetIndex];
        int effectId = action.targetDataA[targetIndex][effectIndex];
        int value = action.targetDataB[targetIndex][effectIndex];
        // anim is looked up on every call, so targetCharge[targetIndex] must be a valid index into
        // efbIds even for effects with no animation.
        int anim = GameConfig.instance.efbIds[action.targetCharge[targetIndex]];
        FxList fx = FxList.instance;
        DamageList dmg = DamageList.instance;
        switch (effectId) {
        case 1:
            // Damage clears the target's trail before the animation and number are spawned.
            target.trail.clear();
            fx.spawn(anim, target);
            dmg.acquire(value, target, false);
            return;
        case 2:
            // Damage ids 1 and 3 pass the value to dmg.acquire as is, while restoring ids 2 and 4
            // pass it negated; case 4 shows nothing for a value of 0 or less.
            dmg.acquire(-value, target, false);
            return;
        case 3:
            dmg.acquire(value, target, false);
            return;
        case 4:
            if (value > 0) {
                dmg.acquire(-value, target, false);
                return;
            }
            return;
        case 5:
            dmg.acquire(Integer.MIN_VALUE, target, false);
            return;
        case 100:
            // Status ids 100, 102, 103, 105, 106 and 108 spawn the waza's chargeSound on the
            // target; every other id, including the other statuses, shows nothing.
            fx.spawn(action.getWaza().chargeSound, target);
            return;
        case 102:
            fx.spawn(action.getWaza().chargeSound, target);
            return;
        case 103:
            fx.spawn(action.getWaza().chargeSound, target);
            return;
        case 105:
            fx.spawn(action.getWaza().chargeSound, target);
            return;
        case 106:
            fx.spawn(action.getWaza().chargeSound, target);
            return;
        case 108:
            fx.spawn(action.getWaza().chargeSound, target);
            return;
        }
        return;
    }

    /** Applies effects that do not need a running battle; returns false if the effect id is not one of them. */
    static boolean tryApplyEffect(BattleAction2 action, Creature caster,
                                  int targetIndex, int effectIndex) {
        boolean handled = false;
        Creature target = action.targets[targetIndex];
        int effectId = action.targetDataA[targetIndex][effectIndex];
        int value = action.targetDataB[targetIndex][effectIndex];

        // Feedback is queued before the switch, whether or not the id is handled here, so the ids
        // of applyEffect get their feedback through this call too.
        applyPostEffect(action, caster, targetIndex, effectIndex);

        switch (effectId) {
            case 2: {
                // Dead targets are not healed and get no message, but the gauge step below still
                // runs.
                if (!target.isDead) {
                    target.addEnergy(value);
                    if (value >= 0) {
                        notify(target, ArrayUtil.format(
                                MessageLog.getMessage(56),
                                new String[]{ "$Target", target.label, "$Value", "" + value }));
                    } else {
                        notify(target, ArrayUtil.format(
                                MessageLog.getMessage(57),
                                new String[]{ "$Target", target.label, "$Value", "" + -value }));
                    }
                }
                // The gain uses the energy after healing and is never below 3; Java division
                // truncates toward zero, so a negative product also ends at 3. Example: maxHp 100,
                // value 30, energy now 90 gives (30 - 90 + 1) * 20 / 100 = -11, raised to 3.
                int inc = Math.max(3, (Math.min(value, target.maxHp)
                        - target.getEnergy() + 1) * 20 / target.maxHp);
                // Outside a battle the heal still applies but no gauge is given.
                if (caster.controller != null) {
                    Battle2.addGauge(caster, inc);
                }
                break;
            }

            case 4:
                if (!target.isDead) {
                    // A negative value lowers MP and is reported as a positive amount; zero posts
                    // no message.
                    target.addMp(value);
                    if (value > 0) {
                        notify(target, ArrayUtil.format(
                                MessageLog.getMessage(58),
                                new String[]{ "$Target", target.label, "$Value", "" + value }));
                    } else if (value < 0) {
                        notify(target, ArrayUtil.format(
                                MessageLog.getMessage(59),
                                new String[]{ "$Target", target.label, "$Value", "" + -value }));
                    }
                }
                break;

            case 10:
                if (target.isDead) {
                    // Revival restores value percent of maxHp, truncated: maxHp 250 and value 30
                    // give 7500 / 100 = 75. Living targets are left as they are.
                    int hp = target.maxHp * value / 100;
                    target.isDead = false;
                    target.setEnergy(hp);
                    notify(target, ArrayUtil.format(
                            MessageLog.getMessage(55),
                            "$Target", target.label));
                    // Battle.instance.update() runs only when the revived creature is one of
                    // PetManager's activePets.
                    if (ArrayUtil.indexOf(
                            PetManager.instance.activePets, target) != -1) {
                        Battle.instance.update();
                    }
                }
                break;

            case 11:
                // value is a status index here, also used to pick the name from
                // GameConfig.statusNames; nothing happens if that status is not present.
                if (StatusEffects.hasEffect(target, value)) {
                    StatusEffects.clearEffect(target, value, true);
                    notify(target, ArrayUtil.format(
                            MessageLog.getMessage(53),
                            new String[]{ "$Target", target.label,
                                          "$BatStatus",
                                          GameConfig.statusNames[value] }));
                }
                break;

            case 15:
                // Unlike case 11, the message is posted even when nothing was removed.
                StatusEffects.clearUnlockedEffects(target);
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(54), "$Target", target.label));
                break;

            case 16:
                notify(target, MessageLog.getMessage(60));
                break;

            case 27:
                // Bonus gain ignores the shield; only the loss in case 29 of applyEffect checks
                // it.
                Battle2.addBonus(target, value);
                notify(target, ArrayUtil.format(
                        MessageLog.getMessage(61),
                        new String[]{ "$Target", target.label, "$Value", "" + value }));
                break;

            default:
                // handled is still false here, so every id not listed returns false and is left to
                // applyEffect.
                return handled;
        }
        return true;
    }

    /** Removes expired entries (level 0) and refreshes the status display if anything changed. */
    public static void tickSkillTimers(Creature creature) {
        // Runs only for a creature in a battle; outside one, level-0 entries are left in place.
        Battle2 b = (Battle2) creature.controller;
        if (b != null) {
            try {
                int changes = creature.pathTarget.changeCount;
                int removed = 0;
                // Every entry with level 0 is removed, with i-- testing slot i again after each
                // removeEntry; changeCount rises per removal while message 52 is posted once.
                for (int i = 0; i < creature.pathTarget.entryCount; i++) {
                    if (creature.pathTarget.levels[i] == 0) {
                        creature.pathTarget.removeEntry(i);
                        creature.pathTarget.changeCount++;
                        i--;
                        removed++;
                    }
                }
                if (removed > 0) {
                    notify(creature, ArrayUtil.format(
                            MessageLog.getMessage(52),
                            "$Player", creature.label));
                }
                if (creature.pathTarget.changeCount != changes) {
                    GameLoop.instance.refreshUnit(creature);
                }
            } catch (Exception ex) {
                // As in applyAllEffects, only the first exception is stored in pendingError.
                if (b.pendingError == null) {
                    b.pendingError = ex;
                }
            }
        }
    }

    /** Writes a message to the game log if the creature belongs to a battle. */
    public static void notify(Creature creature, String message) {
        // A null creature or one with no controller posts nothing, so effects applied outside a
        // battle stay silent.
        if (creature != null && creature.controller != null) {
            GameLoop.instance.postText(1, message);
        }
    }
}
