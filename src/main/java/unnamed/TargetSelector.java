/*
 * Lets the player pick the target of an action, either from battle party members (Battle plus
 * status bar slots) or from nearby field NPCs (FieldScene). A caller first sets the flag mask and
 * mode through applyStateFlags, applyActionFlags or resetWithEvent, then shows the widget. Each
 * onUpdate rebuilds the eligible list through countTargets/collectTargets and canSelect, moves the
 * cursor on directional input or edge touches, and either confirms (fires event 1) or clears
 * (fires event 4). Mode 0 keeps a single target in candidates[0]; mode 1 takes every eligible
 * unit. getSelectedTargets returns the confirmed set, re-drawn at random when the source asks for
 * random targets.
 */
package unnamed;

import java.util.Vector;

/**
 * 戦闘時のターゲット選択をタッチやキー入力で行うウィジェット
 */
public class TargetSelector extends ActionWidget {
    private int mode; // 選択モード (0=単体選択, 1=複数選択など)
    private boolean randomizeTargets; // ランダムにターゲットを選ぶフラグ
    private boolean randomSelection; // ランダム選択フラグ
    private int animTime; // アニメーションタイマー
    private GameLoop game = null; // ゲームループ参照
    private FieldScene unitSource = null; // ユニットソース
    private Battle unitGroup = null; // バトルパーティ参照
    private PlayerStatusBar[] slots = null; // プレイヤーHPバースロット配列
    /**
     * Bit mask tested in canSelect. Until one of the apply methods runs it is -1, so every bit
     * test passes.
     */
    private int flags = -1; // ターゲット選択フラグ
    /**
     * Filled on confirm and cleared at the start of the next onUpdate, so it is readable from the
     * event 1 listener until then.
     */
    private Creature[] selected2 = null; // 選択済みターゲット配列
    /**
     * In mode 0 this is a one-element array holding the cursor target; in mode 1 it holds every
     * eligible unit. It is null when nothing is chosen.
     */
    private Creature[] candidates = null; // 候補ターゲット配列
    /**
     * Passed as the argument of both event 1 (confirm) and event 4 (cancel or no targets).
     */
    public int targetIndex = -1; // イベント送信時の引数
    public Object userData2 = null; // 汎用データ

    /**
     * バトルパーティ用コンストラクタ
     */
    public TargetSelector(GameLoop game, Battle unitGroup, PlayerStatusBar[] slots) {
        // The GameLoop argument resolves to the private attach overload, which stores the loop and
        // starts the widget disabled; it registers no listener.
        attach(game);
        this.unitGroup = unitGroup;
        this.slots = slots;
    }

    /**
     * ユニットソース経由のコンストラクタ
     */
    public TargetSelector(GameLoop game, FieldScene unitSource) {
        attach(game);
        this.unitSource = unitSource;
    }

    /** 2ユニット間の距離を返す */
    private int distanceBetween(Creature a, Creature b) {
        return TextUtil.distance(a.screenX, a.screenY, b.screenX, b.screenY);
    }

    /** 左右・上下の入力でターゲットを切り替える */
    private void cycleTarget(int direction, Creature[] candidates) {
        // Horizontal stepping: the candidates are insertion-sorted by screenX, with equal values
        // placed after earlier ones. The cursor then moves by direction and wraps at both ends.
        // For example, with sorted [A, B, C], current C and direction +1, index 3 wraps to 0 and
        // picks A.
        if (direction != 0) {
            SoundManager.instance.playSound("se_cursor2");
            Vector tempList = new Vector();
            for (int x1 = 0; x1 < candidates.length; x1++) {
                Creature d = candidates[x1];
                if (tempList.size() == 0) {
                    tempList.addElement(d);
                } else {
                    boolean inserted = false;
                    for (int x2 = 0; x2 < tempList.size(); x2++) {
                        Creature c = (Creature) tempList.elementAt(x2);
                        if (d.screenX < c.screenX) {
                            tempList.insertElementAt(d, x2);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted)
                        tempList.addElement(d);
                }
            }
            int idx = tempList.indexOf(this.candidates[0]) + direction;
            if (idx < 0)
                idx = tempList.size() - 1;
            else if (idx >= tempList.size())
                idx = 0;
            this.candidates[0] = (Creature) tempList.elementAt(idx);
        }
        // Vertical input is read directly. The closest unit (by screen distance) on the pressed
        // side becomes the target; a negative value means smaller screenY. Units with equal
        // screenY count for both directions.
        if (Input.instance.getVertical() != 0) {
            SoundManager.instance.playSound("se_cursor2");
            Creature nearest = this.candidates[0];
            Vector sorted = new Vector();
            int minDist = Integer.MAX_VALUE;
            for (int x1 = 0; x1 < candidates.length; x1++) {
                Creature d = candidates[x1];
                if (sorted.size() == 0) {
                    sorted.addElement(d);
                } else {
                    boolean inserted = false;
                    for (int x2 = 0; x2 < sorted.size(); x2++) {
                        Creature c = (Creature) sorted.elementAt(x2);
                        if (d.screenY < c.screenY) {
                            sorted.insertElementAt(d, x2);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted)
                        sorted.addElement(d);
                }
                if (d != this.candidates[0]) {
                    int dist = distanceBetween(this.candidates[0], d);
                    if ((Input.instance.getVertical() < 0 && d.screenY <= this.candidates[0].screenY)
                            || (Input.instance.getVertical() > 0 && d.screenY >= this.candidates[0].screenY)) {
                        if (dist < minDist) {
                            minDist = dist;
                            nearest = d;
                        }
                    }
                }
            }
            // If no unit lies on the pressed side, the cursor falls back to stepping through the
            // screenY-sorted list with wraparound.
            if (nearest != this.candidates[0]) {
                this.candidates[0] = nearest;
            } else {
                int idx = sorted.indexOf(this.candidates[0]) + Input.instance.getVertical();
                if (idx < 0)
                    idx = sorted.size() - 1;
                else if (idx >= sorted.size())
                    idx = 0;
                this.candidates[0] = (Creature) sorted.elementAt(idx);
            }
        }
    }

    /** 選択結果のイベントを受けるリスナーを追加する */
    public void attach(MenuListener listener) {
        addListener(listener);
    }

    /** ゲームループを接続する */
    private void attach(GameLoop game) {
        this.game = game;
        this.enabled = false;
    }

    /** 候補から先頭ターゲットを選択する */
    private void chooseTarget(Creature[] candidates) {
        // The current target is kept while it is still in the list and not stunned. Otherwise the
        // active player is preferred if selectable, then the first candidate. On an empty list
        // this.candidates stays null.
        if (this.candidates == null || !TextUtil.arrayContains(this.candidates[0], candidates)
                || this.candidates[0].isStunned) {
            this.candidates = null;
            if (canSelect(GameLoop.instance.getActivePlayer())) {
                this.candidates = new Creature[1];
                this.candidates[0] = GameLoop.instance.getActivePlayer();
            } else if (candidates.length > 0) {
                this.candidates = new Creature[1];
                this.candidates[0] = candidates[0];
            }
        }
    }

    /** ユニットがターゲット候補かどうかを判定する */
    private boolean isCandidate(Creature d) {
        // A field NPC qualifies when it is in full range, not stunned or mounted, and passes
        // canSelect. The player's height minus the unit's height must also be below 5, and the
        // straight-line distance below 20.
        return d.inFullRange && !d.isStunned && !d.isMounted() && canSelect(d)
                && GameLoop.instance.getActivePlayer().position.getHeight() - d.position.getHeight() < 5.0F
                && VectorMath.distance(GameLoop.instance.getActivePlayer().position, d.position) < 20.0F;
    }

    /**
     * With useRandomChance, each candidate is kept when TextUtil.randomInt(2) returns 0. If that
     * keeps none, or without the chance, a single candidate is picked with
     * randomInt(candidates.length).
     */
    public static Creature[] pickRandom(Creature[] candidates, boolean useRandomChance) {
        Creature[] result = null;
        if (useRandomChance) {
            Vector selected = new Vector();
            for (int x1 = 0; x1 < candidates.length; x1++) {
                if (TextUtil.randomInt(2) == 0)
                    selected.addElement(candidates[x1]);
            }
            if (selected.size() > 0) {
                result = new Creature[selected.size()];
                selected.copyInto(result);
            }
        }
        if (result == null) {
            result = new Creature[1];
            result[0] = candidates[TextUtil.randomInt(candidates.length)];
        }
        return result;
    }

    /** ユニットが選択可能かどうかを判定する */
    private boolean canSelect(Creature u) {
        // Locked units are never selectable. The other branches test flag bits depending on
        // whether the unit is idle, is the active player, or is anyone else, and whether it is
        // dead.
        boolean selectable = true;
        if (u.isLocked()) {
            selectable = false;
        } else if (u.isIdle) {
            // A living idle unit passes in three cases: bit 8 is set; or bit 1024 is set and its
            // pathTarget has limits[14] > 0 with remaining[14] > 0 or the unit is bound by the
            // active player; or bit 2048 is set and limits[14] <= 0. A dead idle unit needs bit
            // 128.
            if (!u.isDead) {
                if (!((flags & 1024) != 0 && u.pathTarget != null && u.pathTarget.limits[14] > 0
                        && (u.pathTarget.remaining[14] > 0 || u.boundBy == GameLoop.instance.getActivePlayer()))
                        && !((flags & 2048) != 0 && u.pathTarget != null && u.pathTarget.limits[14] <= 0)
                        && (flags & 8) == 0)
                    selectable = false;
            } else if ((flags & 128) == 0) {
                selectable = false;
            }
        } else if (u == GameLoop.instance.getActivePlayer()) {
            // For the active player, alive needs bit 2 or bit 4 (mask 6), and dead needs bit 32 or
            // bit 64 (mask 96).
            if (!u.isDead) {
                if ((flags & 6) == 0)
                    selectable = false;
            } else if ((flags & 96) == 0) {
                selectable = false;
            }
        } else {
            boolean canTarget;
            // クライアントのバージョンによって対象判定が異なる
            if (BuildInfo.clientVersion >= 13031433) {
                canTarget = unitGroup != null && u.canDie() || unitSource != null && (u.canDie() || u.isSpecial());
            } else {
                canTarget = unitGroup != null && u.canDie()
                        || unitSource != null && u.canDie() && !u.isSpecial()
                        || PetManager.instance.activePets.length > 0
                                && PetManager.instance.findActiveIndex(u.getTimestamp()) != -1;
            }
            // Any other unit must first be targetable, then needs bit 4 when alive or bit 64 when
            // dead.
            if (!canTarget) {
                selectable = false;
            } else if (!u.isDead) {
                if ((flags & 4) == 0)
                    selectable = false;
            } else if ((flags & 64) == 0) {
                selectable = false;
            }
        }
        return selectable;
    }

    /** ターゲット選択状態をクリアする */
    private void clearTargets() {
        candidates = null;
        // Tells listeners the selection ended without a result. In field mode it also clears the
        // world's override target.
        fireEvent(4, targetIndex);
        if (unitSource != null)
            WorldScreen.instance.overrideTarget = null;
    }

    /** 候補ユニットの強調表示をリセットする */
    private void resetTargetStates() {
        if (candidates != null) {
            for (int index = 0; index < candidates.length; index++) {
                // Starts the trail timer on every previous candidate. onUpdate later calls
                // resetTimer on the current candidates, so only units that remain candidates get
                // the reset.
                if (candidates[index] != null)
                    candidates[index].trail.startTimer(100);
            }
        }
    }

    /** フィールドユニットを対象とするターゲット選択を更新する */
    private boolean updateDirectTargets() {
        // Returns true when an edge touch was used this frame, so onUpdate does not also treat it
        // as a confirm.
        boolean anchorFlagDraw = false;
        int steps = 1;
        if (countTargets() == 0) {
            clearTargets();
        } else if (mode == 0) {
            Creature[] cadidates = collectTargets();
            chooseTarget(cadidates);
            steps = Input.instance.getHorizontal();
            // Edge touches count only in fullscreen, with no horizontal input and at least two
            // candidates. An active EffectSlot whose start point lies in the left strip steps -1;
            // one in the right strip steps +1. A burst is added over the touched strip.
            if (ViewHandler.instance.fullscreen && steps == 0 && cadidates.length >= 2) {
                for (int index2 = 0; index2 < EffectSlot.getSlots().length; index2++) {
                    EffectSlot item = EffectSlot.getSlots()[index2];
                    if (item.active) {
                        int itemX = item.startX;
                        int itemY = item.startY;
                        // The edge strip is 32 wide, or 96 when the platform is ready and the
                        // logger is enabled.
                        int itemWidth = (Platform.isReady() && GameLoop.instance.getLogger().isEnabled())
                                ? 32 * 3
                                : 32;
                        int itemHeight = Display3.getHeight();
                        if (0 <= itemY && itemY <= (0 + itemHeight)) {
                            if (0 <= itemX && itemX <= (0 + itemWidth)) {
                                BurstRenderer.addBurst(0, 0, itemWidth, itemHeight);
                                anchorFlagDraw = true;
                                steps = -1;
                                break;
                            }
                            if ((Display3.getWidth() - itemWidth) <= itemX
                                    && itemX <= ((Display3.getWidth() - itemWidth) + itemWidth)) {
                                BurstRenderer.addBurst((Display3.getWidth() - itemWidth), 0, itemWidth, itemHeight);
                                anchorFlagDraw = true;
                                steps = 1;
                                break;
                            }
                        }
                    }
                }
            }
            if ((steps != 0 || Input.instance.getVertical() != 0) && this.candidates != null) {
                cycleTarget(steps, cadidates);
            }
            if (this.candidates != null) {
                // The world view is pointed at the current cursor target, or cleared when there is
                // none.
                WorldScreen.instance.overrideTarget = this.candidates[0];
            } else {
                WorldScreen.instance.overrideTarget = null;
            }
        } else if (mode == 1) {
            // Mode 1 takes every eligible unit, with no cursor.
            candidates = collectTargets();
        }
        return anchorFlagDraw;
    }

    /** バトルメンバーを対象とするターゲット選択を更新する */
    private boolean updateMeleeTargets() {
        boolean anchorFlagDraw = false;
        int steps = 1;
        if (countTargets() == 0) {
            clearTargets();
        } else {
            if (mode == 0) {
                Creature[] cadidate = collectTargets();
                chooseTarget(cadidate);
                steps = Input.instance.getHorizontal();
                if (ViewHandler.instance.fullscreen && steps == 0 && cadidate.length >= 2) {
                    for (int index = 0; index < EffectSlot.getSlots().length; index++) {
                        EffectSlot slot = EffectSlot.getSlots()[index];
                        if (slot.active) {
                            int itemX = slot.startX;
                            int itemY = slot.startY;
                            // Here itemWidth holds the screen height and itemHeight the excluded
                            // lower part. With the logger enabled only the upper half counts; for
                            // example, height 320 accepts y 0 to 160. The strips are always 32
                            // wide.
                            int itemWidth = Display3.getHeight();
                            int itemHeight = GameLoop.instance.getLogger().isEnabled()
                                    ? Display3.getHeight() / 2
                                    : 0;
                            if (0 <= itemY && itemY <= (0 + itemWidth - itemHeight)) {
                                if (0 <= itemX && itemX <= 32) {
                                    BurstRenderer.addBurst(0, 0, 32, itemWidth);
                                    anchorFlagDraw = true;
                                    steps = -1;
                                    break;
                                }
                                if ((Display3.getWidth() - 32) <= itemX && itemX <= ((Display3.getWidth() - 32) + 32)) {
                                    BurstRenderer.addBurst((Display3.getWidth() - 32), 0, 32, itemWidth);
                                    anchorFlagDraw = true;
                                    steps = 1;
                                    break;
                                }
                            }
                        }
                    }
                }
                if ((steps != 0 || Input.instance.getVertical() != 0) && this.candidates != null) {
                    cycleTarget(steps, cadidate);
                }
                if (this.candidates != null) {
                    // The battle is told the single cursor target each update, and in mode 1 the
                    // whole list.
                    this.unitGroup.setOutcome(game, this.candidates[0]);
                }
            } else if (mode == 1) {
                this.candidates = collectTargets();
                this.unitGroup.applyActions(game, this.candidates);
            }
            // Every party status bar whose player is a candidate is set flashing.
            for (int i = 0; i < this.candidates.length; i++) {
                for (int j = 0; j < this.slots.length; j++) {
                    if (this.candidates[i] == this.slots[j].getPlayer()) {
                        this.slots[j].flashing = true;
                    }
                }
            }
            // A single target that is selected or not idle gets its stats shown; otherwise the
            // footer is restored.
            if (this.candidates.length == 1 && (this.candidates[0].isSelected || !this.candidates[0].isIdle)) {
                BattleScreen.instance.refreshStats(this.candidates[0]);
            } else {
                BattleScreen.instance.ensureFooter();
            }
        }
        return anchorFlagDraw;
    }

    /**
     * モードを変更する
     * @param mode モード値
     */
    public void setMode(int mode) {
        // Dropping candidates makes the next chooseTarget pick afresh for the new mode.
        this.mode = mode;
        candidates = null;
    }

    /** 自分のみを対象としてターゲット選択をリセットする */
    public void resetWithEvent(ItemExtra command) {
        // Only bit 2 is set, so canSelect passes only the living active player.
        flags = 2;
        setMode(0);
    }

    /** アイテムの対象設定からターゲット選択フラグを設定する */
    public void applyStateFlags(Equipment source) {
        // Maps the item's target options to flag bits: allies 8, enemies 4, self 2. Types 7, 9, 10
        // and 11 add 64, 102 (2|4|32|64), 1024 and 2048. Random subset or random target switches
        // to mode 1.
        int flags = 0;
        if (source.canTargetAllies()) {
            flags |= 8;
        }
        if (source.canTargetEnemies()) {
            flags |= 4;
        }
        if (source.canTargetSelf()) {
            flags |= 2;
        }
        if (source.type == 7) {
            flags |= 64;
        }
        if (source.type == 9) {
            flags |= 96 | 6;
        }
        if (source.type == 10) {
            flags |= 1024;
        }
        if (source.type == 11) {
            flags |= 2048;
        }
        this.flags = flags;
        randomSelection = source.isRandomSubset();
        randomizeTargets = source.isRandomTarget();
        if (randomSelection || randomizeTargets) {
            setMode(1);
        } else {
            setMode(0);
        }
    }

    /** アクション属性からターゲット選択フラグを設定する */
    public void applyActionFlags(Waza action) {
        // Same mapping as applyStateFlags, read from the action's fields; the two must stay in
        // step for items and actions to target alike.
        int flags = 0;
        if (action.canTargetAllies()) {
            flags |= 8;
        }
        if (action.canTargetEnemies()) {
            flags |= 4;
        }
        if (action.canTargetSelf()) {
            flags |= 2;
        }
        if (action.targetType == 7) {
            flags |= 64;
        }
        if (action.targetType == 9) {
            flags |= 96 | 6;
        }
        if (action.targetType == 10) {
            flags |= 1024;
        }
        if (action.targetType == 11) {
            flags |= 2048;
        }
        this.flags = flags;
        randomSelection = action.randomSubset;
        randomizeTargets = action.isRandomTarget();
        if (randomSelection || randomizeTargets) {
            setMode(1);
        } else {
            setMode(0);
        }
    }

    @Override
    public void show() {
        // Marks the widget enabled before the base show runs.
        enabled = true;
        // The key that opened the list is not taken as its confirm too.
        InputState.instance.consumeKey(0, true);
        super.show();
    }

    @Override
    protected void draw(Graphics g) {
        // Bouncing side arrows are drawn only in fullscreen single-target mode when at least two
        // targets exist. In battle they are raised by half the top bar height.
        if (ViewHandler.instance.fullscreen && mode == 0 && countTargets() >= 2) {
            // animTime % 500 is scaled to 0–179 and passed to MathUtil.sin, giving a bounce of up
            // to 4 pixels that repeats every 500. For example, animTime 250 gives 90. The left and
            // right arrows move in opposite directions.
            int offset = -((int) (4.0F * MathUtil.sin(animTime % 500 * 180 / 500)));
            int drawY = Display3.getHeight() / 2 - 6;
            if (unitGroup != null) {
                drawY -= BattleScreen.instance.topBarHeight / 2;
            }
            int drawX;
            if (Platform.isReady() && GameLoop.instance.getLogger().isEnabled()) {
                drawX = 45;
            } else {
                drawX = 4;
            }
            int arrowWidth = TextUtil.scaleX(16);
            g.setFlip(1);
            UiImages.drawBorder(g, drawX - offset, drawY);
            g.setFlip(0);
            UiImages.drawBorder(g, Display3.getWidth() - drawX - arrowWidth + offset, drawY);
            animTime += GameLoop.frameMs;
            // Restarts the timer if the addition overflows into negative values.
            if (animTime < 0) {
                animTime = 0;
            }
        }
    }

    @Override
    public void onUpdate() {
        // Steps only while shown, as a widget's own step does.
        if (!active) {
            return;
        }
        // The previous confirmation is dropped and old trail timers restarted before the list is
        // rebuilt. Field mode takes priority when both sources are set.
        this.selected2 = null;
        resetTargetStates();
        boolean anchorFlagDraw = false;
        if (unitSource != null) {
            anchorFlagDraw = updateDirectTargets();
        } else if (unitGroup != null) {
            anchorFlagDraw = updateMeleeTargets();
        }
        // Cancel wins over confirm. Confirm is ignored in a frame where an edge touch moved the
        // cursor.
        if (Input.instance.isCancelPressed()) {
            clearTargets();
        } else if (Input.instance.isConfirmPressed() && !anchorFlagDraw && candidates != null) {
            SoundManager.instance.playSound("se_submit2");
            // selected2 is set before firing event 1 so the listener can read it through
            // getSelectedTargets.
            selected2 = candidates;
            candidates = null;
            fireEvent(1, targetIndex);
            WorldScreen.instance.overrideTarget = null;
        }
        if (candidates != null && isSelected()) {
            for (int index = 0; index < candidates.length; index++) {
                candidates[index].trail.resetTimer();
            }
        }
    }

    public int getMode() {
        return mode;
    }

    public Creature[] getSelectedTargets() {
        // Each call re-picks from the current selected2 and stores the result back into it.
        if (randomizeTargets) {
            selected2 = pickRandom(selected2, randomSelection);
        }
        return selected2;
    }

    /** 選択可能な候補数を数える */
    public int countTargets() {
        int count;
        // Must apply exactly the same tests as collectTargets, because collectTargets sizes its
        // array from this count. With neither source set, the count is 0.
        if (unitSource != null) {
            Vector tempArray = FieldScene.instance.getNpcList();
            count = 0;
            for (int index = 0; index < tempArray.size(); index++) {
                Creature unit = (Creature) tempArray.elementAt(index);
                if (isCandidate(unit)) {
                    count++;
                }
            }
        } else if (unitGroup != null) {
            Vector tempArray = unitGroup.getMembers();
            count = 0;
            for (int index = 0; index < tempArray.size(); index++) {
                Creature unit = (Creature) tempArray.elementAt(index);
                if (!unit.isStunned && canSelect(unit)) {
                    count++;
                }
            }
        } else {
            count = 0;
        }
        return count;
    }

    /**
     * 選択可能な全候補ユニットを収集する
     * @return Creature配列
     */
    public Creature[] collectTargets() {
        // The array is sized by countTargets and filled by the same tests, so every slot is
        // filled. It is empty when neither source is set.
        Creature[] result = new Creature[countTargets()];
        if (unitSource != null) {
            Vector tempArray = FieldScene.instance.getNpcList();
            int index = 0;
            for (int x = 0; x < tempArray.size(); x++) {
                Creature unit = (Creature) tempArray.elementAt(x);
                if (isCandidate(unit)) {
                    result[index] = unit;
                    index++;
                }
            }
        } else if (unitGroup != null) {
            Vector membersList = unitGroup.getMembers();
            int index = 0;
            for (int x = 0; x < membersList.size(); x++) {
                Creature member = (Creature) membersList.elementAt(x);
                if (!member.isStunned && canSelect(member)) {
                    result[index] = member;
                    index++;
                }
            }
        }
        return result;
    }

    /** ウィジェットを非表示にし強調表示をリセットする */
    @Override
    public void hide() {
        // Restores the battle footer if a battle screen exists, restarts candidate trail timers
        // and disables the widget before the base hide.
        if (BattleScreen.instance != null)
            BattleScreen.instance.ensureFooter();
        resetTargetStates();
        enabled = false;
        super.hide();
    }

}
