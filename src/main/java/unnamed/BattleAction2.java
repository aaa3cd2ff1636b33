/*
 * Runs one creature's battle action as a frame-driven state machine keyed on subPhase, with
 * stepTimer counting milliseconds inside the current phase. start loads a Waza and its targets,
 * disables the owner and enters phase 10. Each update call then runs runStep and afterwards adds
 * GameLoop.frameMs to the timer. Phase 10 turns the owner toward the first target, phase 0 plays
 * the wind-up pose, phase 1001 plays a charge round, and phase 1 times the strike's sounds,
 * effects, cost and result rounds before finish restores the owner. Per-target results live in
 * parallel arrays that addTarget grows one entry at a time.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;

public class BattleAction2 implements GameStep {
  public final Creature owner;
  public int actionCount;
  public Waza waza;
  public int phase;
  public Creature[] targets;
  /**
   * Per-target bit flags: bit 2 is read by isTargetFlagged, and bit 3 by isTargetCharged, which
   * makes the strike skip that target's end effects.
   */
  public byte[] targetFlags;
  /**
   * Result rows per target, parallel to targets: addTarget appends a to row A, b to row B and 0 to
   * row C, keeping a target's three rows the same length; the longest A row gives the number of
   * result rounds.
   */
  public int[][] targetDataA;
  public int[][] targetDataB;
  public int[][] targetDataC;
  /**
   * Millisecond mark at which the current phase ends; phase 0 sets it to the wind-up delay and
   * phase 1 recomputes it every frame.
   */
  int stepLimit;
  public byte[] targetCharge;
  public int chargeCount;
  public boolean usesItem;
  public ItemStack chargeItem;
  public boolean needsSetup;
  public boolean finished;
  /**
   * When set, every timed check in phases 0, 1001 and 1 passes at once, so cost, sounds, all
   * result rounds and the end fire in one frame; the hitMode end effects are not covered by it.
   */
  public boolean forced;
  // Set once the action's cost is paid, so a strike started again by late results pays it once.
  private boolean charged;
  public int repeatCount;
  /**
   * Bit 0 marks a recite action (isRecite) and bit 1 a run-away action (isRunAway); start clears
   * both.
   */
  public byte statusFlags;
  public int maxCharge;
  public int waitTimer = -1;
  int stepTimer;
  /**
   * -1 means idle; 10, 0, 1001, 1 and 4 are the phases runStep walks through.
   */
  public int subPhase = -1;
  /**
   * Owner's heading when the action started; finish restores it, undoing both the turn toward the
   * target and a run-away's 180-degree turn.
   */
  float savedTime;
  /**
   * Number of result rounds, taken from maxTargetDepth in start and again on the strike's first
   * frame; phase 1 resolves one round per unit.
   */
  int unusedInt;
  public String wazaName = "";
  /** Set while the action only previews a local use; processQueues cancels such actions. */
  public boolean preview;
  /** Sequence number of the last skill the server started for this owner. */
  public int currentSkill;
  /** Effect of the skill or item the action uses. */
  public int effectId;

  public BattleAction2(Creature owner) {
    this.owner = owner;
  }

  /**
   * Writes the creature's busy state as the inverse of isIdle, then its combo count, in that
   * order.
   */
  public static void writeTo(DataOutput out, Creature cr) throws IOException {
    out.writeBoolean(!cr.isIdle);
    out.writeInt(cr.comboCount);
  }

  /**
   * Returns a new array one longer than arr with value at the end, leaving arr as it was; each
   * call copies the whole array, e.g. {4, 7} plus 9 gives {4, 7, 9}.
   */
  static int[] appendInt(int[] arr, int value) {
    int[] newArr = new int[arr.length + 1];
    System.arraycopy(arr, 0, newArr, 0, arr.length);
    newArr[arr.length] = value;
    return newArr;
  }

  /**
   * Advances the phase machine by one frame. The phase checks run in a fixed order within one
   * call, so a phase that ends can fall straight into the next: phase 10 always hands over to
   * phase 0 at timer 0, and a wind-up with no delay and no charge rounds reaches phase 1 in the
   * same frame.
   */
  private void runStep(GameLoop loop) {
    FxList fx = FxList.instance;
    Waza wz = this.getWaza();
    if (this.subPhase == 10) {
      if (this.stepTimer == 0) {
        if (this.targets.length > 0) {
          this.owner.setHeading(this.targets[0].position);
        }

        // Only the player's own unit, and only when not mounted, is pushed to GameLoop after
        // turning.
        if (this.owner == loop.getPlayer() && !this.owner.isMounted) {
          GameLoop.instance.updateUnit(this.owner);
        }
      }

      this.stepTimer = 0;
      this.subPhase = 0;
    }

    if (this.subPhase == 0) {
      if (this.stepTimer == 0) {
        FxRegistry fxRegistry = FxRegistry.instance;
        StringPool sounds = StringPool.instance;
        String actionAnim = null;
        FxEntry fxEntry = null;
        SoundEffect soundEffect = null;
        int chargeDelay = 0;
        // The wind-up pose follows the packed target type: types 2 and 3 recite with a cast effect
        // and sound, 1 and 6 hold an idle or run-away pose, each for 500 ms; every other type uses
        // the idle pose with no delay.
        if (wz.getTargetType() == 1) {
          actionAnim = "Idle Battle";
          chargeDelay = 500;
        } else if (wz.getTargetType() != 3 && wz.getTargetType() != 2) {
          if (wz.getTargetType() == 6) {
            actionAnim = "Run Away";
            chargeDelay = 500;
            // Creatures without a run-away motion fall back to the motion name in NameTable's
            // labels slot 2.
            if (!this.owner.hasMotion("Run Away")) {
              actionAnim = NameTable.instance.labels[2];
            }
          } else {
            actionAnim = "Idle Battle";
          }
        } else {
          actionAnim = "Recite";
          fxEntry = fxRegistry.findByName("ef_002_002");
          soundEffect = sounds.find("se_cast");
          chargeDelay = 500;
        }

        // With a delay the effect is also withheld from special owners; in the no-delay branch
        // fxEntry is always null, since only types 2 and 3 set it.
        if (chargeDelay > 0) {
          if (this.owner.hasMotion(actionAnim)) {
            this.owner.trySelect(actionAnim);
          }

          if (!this.owner.isIdle && !this.owner.isSpecial()) {
            fx.spawnEntry(fxEntry, this.owner);
          }

          SoundManager.instance.play(soundEffect);
        } else {
          if (actionAnim != null && this.owner.hasMotion(actionAnim)) {
            this.owner.trySelect(actionAnim);
          }

          if (!this.owner.isIdle) {
            fx.spawnEntry(fxEntry, this.owner);
          }
        }

        // A run-away turns the owner to face away; finish puts the saved heading back.
        if (wz.getTargetType() == 6) {
          this.owner.heading += 180.0F;
        }

        this.stepLimit = chargeDelay;
      }

      // A dead owner ends the action here, before any charge round or strike starts.
      if (this.owner.isDead) {
        this.finish();
        return;
      }

      // finished is set at the end of a charge round and, within this class, cleared only by
      // start; while it is set this check never passes, so the action waits in phase 0 and within
      // runStep only the owner's death ends that wait.
      if (!this.finished && (this.forced || this.stepTimer >= this.stepLimit)) {
        this.stepTimer = 0;
        // chargeCount starts at the Waza's targetType field, so a non-zero value sends the action
        // through a charge round before any strike.
        if (this.chargeCount == 0) {
          this.subPhase = 1;
        } else {
          this.subPhase = 1001;
        }
      }
    }

    // A charge round: a marker effect, a level motion and log messages on its first frame, then
    // after 1000 ms, or at once when forced, one round is counted off and the action returns to
    // phase 0 with finished set.
    if (this.subPhase == 1001) {
      if (this.stepTimer == 0) {
        fx.spawn(GameConfig.effectIdB, this.owner);
        if (wz.lastLevel > 0) {
          // The first round, where chargeCount still equals targetType, plays the lastLevelAlt
          // motion and keeps lastLevel as the owner's fallback; later rounds play lastLevel
          // directly.
          if (this.chargeCount != this.getWaza().targetType) {
            this.owner.trySelect(String.valueOf(wz.lastLevel));
          } else {
            this.owner.trySelect(String.valueOf(wz.lastLevelAlt));
            this.owner.fallbackIndex = this.owner.resolveName(String.valueOf(wz.lastLevel));
          }
        }

        if (this.owner.controller != null) {
          GameLoop.instance.showLog(
              ArrayUtil.format(
                  MessageLog.getMessage(95),
                  new String[] {
                    "$Player",
                    this.owner.label,
                    "$WazaName",
                    wz.name,
                  }));
          this.owner.controller.showMessage(
              this.isRecite()
                  ? MessageLog.getMessage(96)
                  : ArrayUtil.format(MessageLog.getMessage(97), "$ChargeCount", "" + this.chargeCount));
          SkillEffects.tickSkillTimers(this.owner);
        }
      }

      // stepTimer is not reset here, unlike every other phase change in runStep.
      if (this.forced || this.stepTimer >= 1000) {
        ++this.actionCount;
        --this.chargeCount;
        this.finished = true;
        this.subPhase = 0;
      }
    }

    // The strike: its first frame does the one-off work, then every frame checks each timed event
    // against stepTimer, all offsets being ms from the strike's start.
    if (this.subPhase == 1) {
      // A repeated, non-recite strike clears the owner's trail and pending controller actions, and
      // for the player drives the camera every frame.
      boolean repeated = this.repeatCount > 1 && !this.isRecite();
      if (this.stepTimer == 0) {
        if (this.targets.length > 0) {
          this.owner.setHeading(this.targets[0].position);
        }

        if (repeated && wz.getTargetType() != 6) {
          this.owner.trail.clear();
          if (this.owner.controller != null) {
            this.owner.controller.actionQueue.flush();
          }
        }

        if (this.owner.controller != null) {
          String message;
          if (this.isRecite()) {
            message = ArrayUtil.format(
                MessageLog.getMessage(98),
                new String[] {
                  "$Player",
                  this.owner.label,
                  "$WazaName",
                  wz.name,
                });
          } else {
            message = ArrayUtil.format(
                MessageLog.getMessage(99),
                new String[] {
                  "$Player",
                  this.owner.label,
                  "$WazaName",
                  wz.name,
                });
          }

          GameLoop.instance.showLog(message);
        }

        // needsSetup is the inverse of start's instant flag, so the battle is simulated once per
        // start: in start when instant, here otherwise.
        if (this.needsSetup) {
          this.needsSetup = false;
          GameLoop.instance.simulateBattle(this);
        }

        // Read again after the simulation so the round count matches the result rows as they stand
        // now.
        this.unusedInt = this.maxTargetDepth();
        if (wz.hasAttrFlag0()) {
          ActionQueue.instance.remove(this);
        }

        if (this.owner.controller != null) {
          this.owner.controller.showMessage(
              this.isRecite()
                  ? ArrayUtil.format(
                      MessageLog.getMessage(100), "$WazaName", this.wazaName)
                  : this.wazaName);
        }

        // Recite uses motion index 6; otherwise the named animation is tried, then animIndex, then
        // index 3.
        if (this.isRecite()) {
          this.owner.setMotionIndex(6);
        } else {
          if (wz.animName.length() > 0) {
            if (!this.owner.trySelect(wz.animName)) {
              if (wz.animIndex >= 0) {
                this.owner.setMotionIndex(wz.animIndex);
              } else {
                this.owner.setMotionIndex(3);
              }
            }

            this.owner.pose = this.owner.isMounted ? 6 : 1;
          }

          FxEntry hitFx = wz.startEffect;
          if (hitFx != null) {
            int value = fx.spawnEntry(hitFx, this.owner);
            // Special owners get the start effect scaled via scaleRemain.
            if (this.owner.isSpecial()) {
              fx.scaleRemain(value, 1);
            }
          }
        }

        if (wz.hitCount >= 0) {
          this.stepLimit = wz.hitCount;
        } else {
          this.stepLimit = this.owner.getFramePercent() / 2;
        }

        // The player's strike also passes the Waza to ItemUtil.removeItem, once, on this first
        // frame.
        if (this.owner == loop.getPlayer()) {
          ItemUtil.removeItem(wz);
        }
      }

      // Per frame the camera frames the target centroid: the clamped ratio 8 / dist reaches 1 for
      // centroids within 8 units, and the height is 3 plus half the distance, e.g. 8 at distance
      // 10.
      if (repeated && this.owner == loop.getPlayer() && wz.getTargetType() != 6) {
        Vec3 center = this.buildTargetMesh();
        if (center != null) {
          float dist = Geometry.distance(center, this.owner.position);
          Camera camera = Camera.instance;
          camera.reset();
          float camDistance = Math.max(0.0F, 40.0F - MathUtil.scale(ArrayUtil.clamp(8.0F / dist, 0.0F, 1.0F)))
              + Geometry.projectDistance(this.owner.position, center, this.owner.heading);
          Geometry.setLook(camera.position, center, this.owner.position);
          camera.distance = camDistance;
          camera.currentHeight = 3.0F + dist * 0.5F;
          camera.yaw -= 10.0F;
          camera.smoothMode = false;
          camera.maxStepLook = 0.1F;
        }
      }

      // The main sound, or its alternate, plays at wz.cost ms.
      if (this.forced || ArrayUtil.isAtStep(this.stepTimer, wz.cost + 0, GameLoop.frameMs)) {
        if (wz.mainEffect != null) {
          SoundManager.instance.play(wz.mainEffect);
        } else if (wz.alternateEffect != null) {
          SoundManager.instance.play(wz.alternateEffect);
        }
      }

      // hitStart is the first end-effect time: hitCount when non-negative, else half of
      // getFramePercent.
      int hitStart;
      if (wz.hitCount >= 0) {
        hitStart = wz.hitCount;
      } else {
        hitStart = this.owner.getFramePercent() / 2;
      }

      // End effects repeat hitRepeat times, once per result round for targetKind 3, or once per
      // target for hitMode 3.
      int interval = wz.damageStep;
      int repeats = wz.hitRepeat;
      if (wz.targetKind == 3) {
        repeats = this.unusedInt;
      } else if (wz.hitMode == 3) {
        repeats = this.getTargetCount();
      }

      // Worked timing with hitCount 300, damageStep 200, hitRepeat 3, spacing 100, targetKind 2
      // and 2 rounds: hitStart 300, effectEnd 300 + 200 × 3 = 900, firstHit 400, rounds at 400 and
      // 600, lastHit 2 × 200 + 400 = 800, so stepLimit is 900 unless getFramePercent is larger.
      int effectEnd = hitStart + interval * repeats;
      int base = wz.hitCount;
      int firstHit = wz.spacing + base;
      int rounds = this.unusedInt;
      int roundStep = 200;
      // By targetKind, 2 and 3 start the rounds spacing after hitCount, 4 starts them spacing
      // after the last end effect, and any other kind starts them at spacing itself; only kind 3
      // spaces rounds by damageStep instead of 200 ms.
      if (wz.targetKind == 3) {
        roundStep = wz.damageStep;
      } else if (wz.targetKind == 4) {
        firstHit = wz.spacing + effectEnd;
      } else if (wz.targetKind != 2) {
        firstHit = wz.spacing;
      }

      // The final round runs at (rounds - 1) × roundStep + firstHit, so lastHit lies one roundStep
      // later and the unforced end waits at least that long past it.
      int lastHit = rounds * roundStep + firstHit;
      this.stepLimit = Math.max(this.owner.getFramePercent(), Math.max(effectEnd, lastHit));

      // the cost is only paid when the owner's status does not block it
      boolean canPay = this.owner.pathTarget == null
          || (this.owner.pathTarget.pauseTicks == 0
              && this.owner.pathTarget.statusTurns[7] == 0
              && this.owner.pathTarget.statusTurns[2] == 0
              && this.owner.pathTarget.statusTurns[0] == 0);
      // The cost falls due with the first round; the charged flag in applyCharge stops a second
      // payment within the same start.
      if (canPay && (this.forced || ArrayUtil.isAtStep(this.stepTimer, firstHit, GameLoop.frameMs))) {
        this.applyCharge();
      }

      // Recite strikes spawn no end effects and resolve no numbered rounds.
      if (!this.isRecite()) {
        // One burst at hitStart: repeats end effects at random points around the target centroid,
        // within a radius of at least 3 that reaches the farthest target.
        if (wz.hitMode == 6) {
          if (ArrayUtil.isAtStep(this.stepTimer, hitStart, GameLoop.frameMs) && this.getTargetCount() > 0) {
            Vec3 center = this.buildTargetMesh();
            float radius = 3.0F;
            for (int i = 0; i < this.getTargetCount(); ++i) {
              radius = Math.max(radius, Geometry.distance(center, this.targets[i].position));
            }

            for (int i = 0; i < repeats; ++i) {
              Vec3 point = Geometry.randomPoint(center, 0.0F, radius);
              fx.spawnAt(wz.endEffect, point);
            }
          }
        } else if (wz.hitMode == 5) {
          Vec3 center = new Vec3();
          float radius = 3.0F;
          for (int i = 0; i < this.getTargetCount(); ++i) {
            center.add(this.targets[i].position);
          }

          Geometry.divideBy(center, center, this.getTargetCount());
          for (int i = 0; i < this.getTargetCount(); ++i) {
            radius = Math.max(radius, Geometry.distance(center, this.targets[i].position));
          }

          for (int i = 0; i < repeats; ++i) {
            if (this.getTargetCount() > 0
                && ArrayUtil.isAtStep(this.stepTimer, i * interval + hitStart, GameLoop.frameMs)) {
              Vec3 point = Geometry.randomPoint(center, 0.0F, radius);
              fx.spawnAt(wz.endEffect, point);
            }
          }
        } else if (wz.hitMode == 3) {
          for (int i = 0; i < this.getTargetCount(); ++i) {
            if (!this.isTargetCharged(i)
                && ArrayUtil.isAtStep(this.stepTimer, i * interval + hitStart, GameLoop.frameMs)) {
              fx.spawnEntry(wz.endEffect, this.targets[i]);
            }
          }
        } else {
          for (int i = 0; i < this.getTargetCount(); ++i) {
            if (!this.isTargetCharged(i)) {
              for (int j = 0; j < repeats; ++j) {
                if (ArrayUtil.isAtStep(this.stepTimer, j * interval + hitStart, GameLoop.frameMs)) {
                  fx.spawnEntry(wz.endEffect, this.targets[i]);
                }
              }
            }
          }
        }

        // Round i resolves at firstHit + i × roundStep; a forced frame resolves every round at
        // once, in order.
        for (int i = 0; i < rounds; ++i) {
          if (this.forced || ArrayUtil.isAtStep(this.stepTimer, i * roundStep + firstHit, GameLoop.frameMs)) {
            this.resolveRound(i);
          }
        }
      }

      // The hit sound plays at effectOffset, or at half of getFramePercent when that is negative;
      // the cast sound follows at hitStart + effectDelay.
      int soundAt = wz.effectOffset >= 0 ? wz.effectOffset : this.owner.getFramePercent() / 2;
      if (this.forced || ArrayUtil.isAtStep(this.stepTimer, soundAt, GameLoop.frameMs)) {
        if (wz.hitEffect != null) {
          SoundManager.instance.play(wz.hitEffect);
        } else if (wz.hitEffectAlt != null) {
          SoundManager.instance.play(wz.hitEffectAlt);
        }
      }

      if (this.forced || ArrayUtil.isAtStep(this.stepTimer, hitStart + wz.effectDelay, GameLoop.frameMs)) {
        SoundManager.instance.play(wz.castSound);
      }

      // The closing resolveRound(-1) runs after all numbered rounds, and phase 4 is then handled
      // in this same call.
      if (this.forced || this.stepTimer >= this.stepLimit) {
        this.resolveRound(-1);
        this.subPhase = 4;
        this.stepTimer = 0;
      }
    }

    if (this.subPhase == 4) {
      this.finish();
    }
  }

  /**
   * Passes the round index to GameLoop.applyTurn, -1 marking the closing call; recite actions
   * apply no turns.
   */
  private void resolveRound(int round) {
    if (!this.isRecite()) {
      GameLoop.instance.applyTurn(this, round);
    }
  }

  /**
   * Pays the action's cost once per start: MP drops by what GameLoop.resolveAction returns for the
   * Waza, and a set chargeItem is logged and, when usesItem is set, one is taken from PlayerData.
   * Run-away actions pay nothing.
   */
  private void applyCharge() {
    if (!this.isRunAway() && !this.charged) {
      this.charged = true;
      this.owner.addMp(-GameLoop.instance.resolveAction(this.waza, this.owner));
      if (this.chargeItem != null) {
        GameLoop.instance.showLog(ArrayUtil.format(MessageLog.getMessage(94), "$ItemName", this.chargeItem.def.name));
        if (this.usesItem) {
          PlayerData.instance.removeChecked(this.chargeItem, 1);
        }
      }

    }
  }

  public int getTargetCount() {
    return this.targets.length;
  }

  /**
   * Overwrites every flag bit of the target, unlike setTargetFlag, which changes bit 2 only.
   */
  public void setTargetValue(int index, int value) {
    this.targetFlags[index] = (byte) value;
  }

  public void setTargetFlag(int index, boolean flag) {
    this.targetFlags[index] = (byte) ArrayUtil.setBit(this.targetFlags[
        index], 2, flag);
  }

  /**
   * Records one result for cr. A new creature grows all six parallel arrays by one slot, with
   * empty rows and zero flags and charge; then a, b and 0 go on the ends of its A, B and C rows. A
   * repeated creature only gets the row entries, so two calls for one target make its rows two
   * long and raise maxTargetDepth to 2.
   */
  public void addTarget(Creature cr, int a, int b) {
    int index = this.indexOfTarget(cr);
    if (index < 0) {
      index = this.getTargetCount();
      this.targets = (Creature[]) ArrayUtil.copyInto(
          new Creature[index + 1], this.targets, 0, index);
      this.targetFlags = ArrayUtil.copyInto(
          new byte[index + 1], this.targetFlags, 0, index);
      this.targetDataA = (int[][]) ArrayUtil.copyInto(
          new int[index + 1][], this.targetDataA, 0, index);
      this.targetDataB = (int[][]) ArrayUtil.copyInto(
          new int[index + 1][], this.targetDataB, 0, index);
      this.targetDataC = (int[][]) ArrayUtil.copyInto(
          new int[index + 1][], this.targetDataC, 0, index);
      this.targetCharge = ArrayUtil.copyInto(
          new byte[index + 1], this.targetCharge, 0, index);
      this.targets[index] = cr;
      this.targetDataA[index] = new int[] {};
      this.targetDataB[index] = new int[] {};
      this.targetDataC[index] = new int[] {};
    }

    if (index >= 0) {
      this.targetDataA[index] = appendInt(this.targetDataA[index], a);
      this.targetDataB[index] = appendInt(this.targetDataB[index], b);
      this.targetDataC[index] = appendInt(this.targetDataC[index], 0);
    }
  }

  /**
   * Does nothing once the action is idle. Each running frame reasserts controller mode 2 until a
   * charge round sets finished, adds the action to ActionQueue again, runs one step and only then
   * advances the timer, so a phase entered with a reset timer does its first-frame work before any
   * time is added.
   */
  @Override
  public void update(GameLoop loop) {
    if (this.isRunning()) {
      if (!this.finished && this.owner.controller != null) {
        this.owner.controller.mode = 2;
      }

      ActionQueue.instance.add(this);
      this.runStep(loop);
      this.stepTimer += GameLoop.frameMs;
    }
  }

  /**
   * Sets or clears bit 0 of statusFlags, the recite marker that isRecite reads.
   */
  public void setStatusFlag(boolean flag) {
    this.statusFlags = (byte) ArrayUtil.setBit(this.statusFlags, 0, flag);
  }

  public boolean isTargetFlagged(int index) {
    return ArrayUtil.hasBit(this.targetFlags[index], 2);
  }

  /**
   * Looks the Waza up by id through the owner's renderMode, then starts as start does.
   */
  public boolean startFor(int wazaIndex, Creature[] targets, int action, boolean force) {
    return this.start(this.owner.renderMode.getById(wazaIndex), targets, action, force);
  }

  public boolean hasTarget(Creature cr) {
    return ArrayUtil.indexOf(this.targets, cr) >= 0;
  }

  /**
   * Starts only for an enabled, living owner and otherwise returns false with nothing changed. It
   * resets per-action state, copies the targets into fresh arrays with empty result rows, and
   * disables the owner, so a second start for this owner fails until finish re-enables it. With
   * instant the battle is simulated here; otherwise phase 1 does it.
   */
  @SuppressWarnings("ManualArrayCopy")
  public boolean start(Waza w, Creature[] newTargets, int action, boolean instant) {
    boolean starting = true;
    if (this.owner.enabled && !this.owner.isDead) {
      ++this.actionCount;
      this.finished = false;
      this.owner.canRetreat = false;
      this.phase = action;
      this.chargeItem = null;
      this.charged = false;
      this.usesItem = true;
      this.waza = w;
      this.wazaName = this.getWaza().name;
      this.savedTime = this.owner.heading;
      this.needsSetup = !instant;
      this.forced = false;
      this.repeatCount = 0;
      this.statusFlags = 0;
      // Uses the Waza priority when positive, else the owner's level, e.g. priority 0 on a
      // level-12 owner gives 12.
      this.maxCharge = this.getWaza().priority > 0 ? this.getWaza().priority : this.owner.level;
      // Uses the raw targetType field, not the packed getTargetType.
      this.chargeCount = this.getWaza().targetType;
      this.subPhase = 10;
      this.stepTimer = 0;
      // Each row array is newTargets.length by 0: one empty row per target, filled later through
      // addTarget.
      int[] prevTargetFlags2D = new int[] {
          newTargets.length, 0
      };
      this.targetDataA = (int[][]) Array.newInstance(Integer.TYPE, prevTargetFlags2D);
      int[] prevTargetDataA2D = new int[] {
          newTargets.length, 0
      };
      this.targetDataB = (int[][]) Array.newInstance(Integer.TYPE, prevTargetDataA2D);
      int[] prevTargetDataB2D = new int[] {
          newTargets.length, 0
      };
      this.targetDataC = (int[][]) Array.newInstance(Integer.TYPE, prevTargetDataB2D);
      this.targets = new Creature[newTargets.length];
      this.targetFlags = new byte[newTargets.length];
      this.targetCharge = new byte[newTargets.length];

      for (int i = 0; i < newTargets.length; ++i) {
        this.targets[i] = newTargets[i];
      }

      if (instant) {
        GameLoop.instance.simulateBattle(this);
      }

      if (this.owner == GameLoop.instance.getPlayer()) {
        GameLoop.instance.resetQueue();
      }

      if (this.owner.controller != null) {
        this.owner.controller.mode = 2;
      }

      this.owner.enabled = false;
      // This is 0 unless the instant simulation above changed the rows, since each fresh row is
      // empty.
      this.unusedInt = this.maxTargetDepth();
    } else {
      starting = false;
    }

    return starting;
  }

  public int indexOfTarget(Creature cr) {
    return ArrayUtil.indexOf(this.targets, cr);
  }

  /**
   * Returns the average position of all targets, or null when there are none.
   */
  Vec3 buildTargetMesh() {
    Vec3 mesh;
    if (this.getTargetCount() == 0) {
      mesh = null;
    } else {
      mesh = new Vec3();

      for (int i = 0; i < this.getTargetCount(); ++i) {
        mesh.add(this.targets[i].position);
      }

      Geometry.divideBy(mesh, mesh, this.getTargetCount());
    }

    return mesh;
  }

  public boolean isTargetCharged(int index) {
    return ArrayUtil.hasBit(this.targetFlags[index], 3);
  }

  @Override
  public void dispose() {
  }

  public boolean isRecite() {
    return ArrayUtil.hasBit(this.statusFlags, 0);
  }

  public boolean isRunAway() {
    return ArrayUtil.hasBit(this.statusFlags, 1);
  }

  /**
   * True during the wind-up and charge phases, including the wait in phase 0 after a charge round.
   */
  public boolean isActive() {
    return this.subPhase == 0 || this.subPhase == 1001;
  }

  public Waza getWaza() {
    return this.waza;
  }

  /**
   * Returns the longest targetDataA row, which is the number of result rounds phase 1 resolves, or
   * 0 with no targets.
   */
  public int maxTargetDepth() {
    int depth = 0;

    for (int i = 0; i < this.getTargetCount(); ++i) {
      depth = Math.max(depth, this.targetDataA[i].length);
    }

    return depth;
  }

  /**
   * Restores the heading saved at start, re-enables the owner and marks the action idle, so update
   * stops running it.
   */
  public void finish() {
    this.owner.heading = this.savedTime;
    this.owner.enabled = true;
    this.subPhase = -1;
  }

  public boolean isRunning() {
    return this.subPhase >= 0;
  }
}
