/*
 * Runs one battle as the single static Battle.instance, set by the constructor and cleared by
 * dispose. Creatures enter through join: non-idle ones are moved to a free slot position, and idle
 * ones are also listed in enemies. Player commands become one BattleAction at a time in
 * pendingEffects. Rewards build up in totalExp, totalGold, totalItemValue, memberDamage and
 * itemList, and computeFactors scales them and records the multipliers. settle, or exchangeItems
 * when leftover drops are chosen, pays them out and reports through BattleUtils.buildBattleAction.
 * The state field drives activity: negative is inactive, finish sets 6, a player defeat sets 8.
 */
package unnamed;

import java.util.Vector;

public abstract class Battle extends ConditionalStep {
    protected int elapsedTime; public int targetIndex; protected boolean hasOutcome; protected int frameTime; protected int stateTimer; protected Creature leader; protected Creature partner;
    protected int baseLevel; protected int nextSlot; protected int turnCount; protected boolean endRequested; protected int minLevel; public int totalExp; public int totalGold;
    public int totalItemValue; public int battleSeed; protected int killCount; public boolean isPlayerSide;
    /**
     * Below 0 the battle is inactive: isActive2, isReady, join and saveState all test state >= 0.
     * isRetreating checks for 4.
     */
    public int state = -1;
    protected int averageLevel;
    protected short skillSequence;
    public int roundIndex;
    public boolean isOver; public int battleLevel; protected final float startDelay = 2.0f;
    /**
     * Holds the battle's effects list and the camera focus; saveState draws it only while the
     * battle is active.
     */
    public BattleCamera actionQueue = new BattleCamera(); protected String bgmName = "bgm/bgm_battle1";
    /**
     * Written by computeFactors and sent unchanged with every result report; lastAverageLevel
     * stays -1 until computeFactors runs.
     */
    int lastAverageLevel = -1; int lastRecordedLevel = 0; int lastLevelBonus = 0;
    /**
     * Used only for the report to BattleUtils.buildBattleAction, not for the amounts: calcDamage
     * writes Q, T, V and W, and computeFactors writes R, S, U, X and Y.
     */
    float factorQ = 0.0f; float factorR = 1.0f; float factorS = 1.0f; float factorT = 1.0f; float factorU = 1.0f; float factorV = 1.0f; float factorW = 1.0f; float factorX = 1.0f; float factorY = 1.0f;
    public static int count = 0;
    // Members of the running battle, kept with members; mode is 2 while a member's action runs.
    public static int memberCount;
    public int mode;
    // The turn gauge at which the player's evasion chance is 75 percent.
    public int nameTexture;
    public Vector battleLog = new Vector<String>(64); public String lastMessage = "";
    /**
     * Parallel to memberDamage and memberExp by index; addMember and removeFromList grow and
     * shrink all three together so an index means the same creature in each.
     */
    protected Creature[] members = new Creature[0];
    protected Vector aliveMembers = new Vector(); //戦ってる人のリスト
    /**
     * The subset of aliveMembers whose isIdle flag was set when they joined.
     */
    protected Vector enemies = new Vector();
    protected Vector deadMembers = new Vector();
    /**
     * Indexed together with slotOffsets: join puts a creature at slotPositions[n] facing
     * slotOffsets[n], for the four slots that slotCount allows.
     */
    public Vec3[] slotPositions = new Vec3[]{ new Vec3(26.46f, 0.2f, 10.37f), new Vec3(23.95f, 0.2f, 10.27f), new Vec3(20.89f, 0.2f, 11.51f), new Vec3(25.42f, 0.2f, 14.27f) };
    public float[] slotOffsets = new float[]{ -34.9f, 314.934f, 1.567f, 271.52f };
    /**
     * queueSkill and queueItem add only when this is empty, so it holds at most one locally queued
     * action.
     */
    public Vector pendingEffects = new Vector();
    public Vector queuedSkills = new Vector(2);
    /**
     * memberDamage is the exp amount handed to PetManager.addExp for each member in settle;
     * memberExp receives that member's health read back from its pet afterwards.
     */
    public int[] memberDamage = new int[0]; public int[] memberExp = new int[0]; public ItemBag itemList = new ItemBag(false); public Vector lostItems = new Vector();
    protected Vector messageList = new Vector();
    /**
     * points is always clamped to the range 0..pointsCap by gainPoints; maxGainPercent scales
     * gains only, never losses.
     */
    public static int maxGainPercent = 100; public static int pointsCap = 100; public static int points; public static int maxPoints; protected static int nextId;
    public static Battle instance;
    /**
     * Collects one record per chunk of dropped items added to the container in settle; its bytes
     * go out as the battle record.
     */
    protected ChunkWriter battleRecord = new ChunkWriter();
    protected NpcSet host; public int slotCount;
    public Battle(final NpcSet host) {
        Battle.instance = this;
        this.host = host;
        this.slotCount = 4;
    }
    /**
     * Negative amounts pass through unchanged, since the min only caps the top: 35 becomes 20,
     * while -50 stays -50.
     */
    public static void applyPointGain(final Creature creature, final int amount) {
        //最大は20
        //まずここでは20に丸めることにする
        gainPoints(creature, Math.min(amount, 20));
    }
    /**
     * Ignored for any creature but the player's. With maxGainPercent 50, a gain of 20 becomes 10
     * and a gain of 3 becomes 1 by integer division; a loss is applied unscaled, and the total is
     * clamped to 0..pointsCap.
     */
    public static void gainPoints(final Creature creature, int amount) {
        if (creature == GameLoop.instance.getPlayer()) {
            if (amount > 0) {
                amount = (maxGainPercent * amount / 100);
            }
            points = ArrayUtil.clampInt(points + amount, 0, pointsCap);
        }
    }
    /**
     * Adds amount to the player's bonus points when creature is the player's; other creatures hold none.
     */
    public static void addBonus(final Creature creature, final int amount) {
        if (creature == GameLoop.instance.getPlayer()) {
            PlayerData.instance.addBonus(amount);
        }
    }
    /**
     * The creatures still fighting.
     */
    public int count() {
        return this.aliveMembers.size();
    }
    public int getRank() {
        //レベルからランクを割り出す
        return GameConfig.rashRate(this.battleLevel);
    }
    /**
     * Scales a reward amount. A creature more than 10 levels above baseLevel gets 0.7, and more
     * than 15 gets 0.4. With amount 100, groupA 100, a gap of 12, rates 1, scrollX 0 and party rate
     * 1.0, the result is 70. It is truncated and never negative. Sets factorQ/T/V/W as a side
     * effect.
     */
    int calcDamage(final int amount, final Creature creature, final float spreadRate, final float extraRate) {
        final PlayerStatus playerStatus = PlayerStatus.instance;
        final float scrollBonus = 1.0f + SaveData2.instance.scrollX;
        final float groupRate = playerStatus.groupA / 100.0f;
        final int level = creature.level;
        float levelRate;
        // The larger gap must be tested first, since a gap of 16 also exceeds 10 and would
        // otherwise get 0.7.
        if (level - this.baseLevel > 15) {
            levelRate = 0.4f;
        }
        else if (level - this.baseLevel > 10) {
            levelRate = 0.7f;
        }
        else {
            levelRate = 1.0f;
        }
        this.factorT = scrollBonus;
        this.factorV = 1.0f;
        this.factorW = groupRate;
        this.factorQ = levelRate;
        // partyBonusRate is computed again on each call, so the result follows the current
        // aliveMembers list.
        return Math.max(0, (int)(levelRate * (groupRate * amount) * spreadRate * extraRate * scrollBonus * this.partyBonusRate()));
    }
    /**
     * Returns the new member's index. Its damage and exp slots start at 0, and the static
     * memberCount is updated to match.
     */
    protected int addMember(final Creature creature) {
        this.members = (Creature[])ArrayUtil.appendElement(new Creature[this.members.length + 1], this.members, creature);
        memberCount = this.members.length;
        this.memberDamage = ArrayUtil.appendInt(this.memberDamage, 0);
        this.memberExp = ArrayUtil.appendInt(this.memberExp, 0);
        return this.members.length - 1;
    }
    /**
     * When no unstunned creature has this id, the labels and stunned flags of all alive creatures
     * are logged and the battle is finished. null is still returned, so callers must handle it.
     */
    protected Creature requireMember(final int id) {
        String details = "";
        final Creature member = this.findMember(id);
        if (member == null) {
            for (int i = 0; i < this.aliveMembers.size(); ++i) {
                final Creature creature = (Creature)this.aliveMembers.elementAt(i);
                details = String.valueOf(details) + "\n" + creature.label + "-is_lost:" + creature.isStunned;
            }
            GameLoop.logError(String.valueOf(id) + ":noSuchBatMember" + details);
            this.finish();
        }
        return member;
    }
    /**
     * Does nothing while an action is pending. skillSequence is post-incremented, so each action
     * gets the next short sequence number. The start time is the clock in milliseconds cut to an
     * int. The action is credited to the leader.
     */
    public void queueSkill(final int skillId, final Creature[] targets) {
        if (this.pendingEffects.size() <= 0) {
            this.pendingEffects.addElement(new BattleAction(this.skillSequence++, this.leader, SkillTable.instance.getById(skillId), targets, (int)System.currentTimeMillis()));
            this.update();
        }
    }
    /**
     * Same as queueSkill, but the action carries the item stack; its constructor takes the skill
     * from the item.
     */
    public void queueItem(final ItemStack itemStack, final Creature[] targets) {
        if (this.pendingEffects.size() <= 0) {
            this.pendingEffects.addElement(new BattleAction(this.skillSequence++, this.leader, itemStack, targets, (int)System.currentTimeMillis()));
            this.update();
        }
    }
    /**
     * Zooms and tilts the camera in proportion to frameTime in milliseconds. With frameTime 500,
     * fieldOfView grows by 60, distance shrinks by 0.6 and pitch drops by 30 before the clamps to
     * 1..179, -80..0 and at least 0.1. The camera aims at the leader, or at the midpoint of leader
     * and partner when there is a partner.
     */
    protected void updateEffect(final GameLoop gameLoop, final Camera camera) {
        camera.reset();
        camera.followTarget = false;
        camera.fieldOfView += 120.0f * this.frameTime / 1000.0f;
        camera.maxStepFov = this.frameTime * 0.1f / 1000.0f;
        camera.distance -= 1.2f * this.frameTime / 1000.0f;
        camera.pitch -= 60.0f * this.frameTime / 1000.0f;
        if (this.partner != null) {
            Geometry.lerp(camera.target, this.leader.position, 0.5f, this.partner.position, 0.5f);
        }
        else {
            camera.target.set(this.leader.position);
        }
        camera.fieldOfView = ArrayUtil.clampFloat(camera.fieldOfView, 1.0f, 179.0f);
        camera.pitch = ArrayUtil.clampFloat(camera.pitch, -80.0f, 0.0f);
        camera.distance = Math.max(0.1f, camera.distance);
        gameLoop.needsRedraw = true;
    }
    /**
     * Empty here; queueSkill, queueItem and requestUpdate call it after each change.
     */
    void update() {
    }
    public void requestUpdate() {
        this.update();
    }
    /**
     * Ignored while the battle is inactive. The creature is listed as alive, bound to this battle
     * as its controller, mounted and set to motion 6. Its velocity field is set to its current
     * position before it moves.
     */
    public void join(final GameLoop gameLoop, final Creature creature) {
        if (!this.isActive2()) {
            return;
        }
        if (Flags.flagTwo) {
            gameLoop.addLog(Messages.get(44));
            gameLoop.addLog("  name=" + creature.label);
            gameLoop.addLog("  id=" + creature.comboCount);
            gameLoop.addLog("  battle_room_id=" + creature.sequence);
            if (creature.rival != null) {
                gameLoop.addLog("  battle_tgt.net_id=" + creature.rival.comboCount);
                gameLoop.addLog("  battle_tgt.battle_detail.room_id=" + creature.rival.controller.state);
            }
        }
        this.aliveMembers.addElement(creature);
        if (creature.isIdle) {
            this.enemies.addElement(creature);
        }
        creature.velocity.set(creature.position);
        creature.controller = this;
        creature.isMounted = true;
        creature.setMotionIndex(6);
        creature.applyPendingMove();
        Vec3 position;
        float heading;
        // Idle creatures keep their own position and heading; only the others are given a slot.
        if (!creature.isIdle) {
            // 他のメンバーがいない立ち位置を探す
            for (int i = 0; i < this.slotCount; ++i) {
                final int slot = (this.nextSlot + i) % this.slotCount;
                final Vec3 slotPosition = this.slotPositions[slot];
                boolean occupied = false;
                for (int j = 0; j < this.aliveMembers.size(); ++j) {
                    final Creature other = (Creature)this.aliveMembers.elementAt(j);
                    if (other != creature && Geometry.distance(other.position, slotPosition) < 0.1f) {
                        occupied = true;
                        break;
                    }
                }
                if (!occupied) {
                    this.nextSlot = slot;
                    break;
                }
            }
            position = this.slotPositions[this.nextSlot];
            heading = this.slotOffsets[this.nextSlot];
            // After placing this creature, the next search always starts again from slot 1.
            this.nextSlot = 1;
        }
        else {
            position = creature.position;
            heading = creature.heading;
        }
        // The creature is placed at once when the game loop's flag is set or it is idle; otherwise
        // a BattleStartEffect animates it to the slot.
        if (gameLoop.isFlagSet() || creature.isIdle) {
            creature.position.set(position);
            creature.heading = heading;
        }
        else {
            this.actionQueue.effects.addElement(new BattleStartEffect(creature, null, position, heading));
        }
    }
    /**
     * Turns the camera focus to the given targets.
     */
    public void applyActions(final GameLoop gameLoop, final Creature[] targets) {
        this.actionQueue.beginFocus(targets);
    }
    /** The single-target form of applyActions: the camera turns to the one chosen creature. */
    public void setOutcome(final GameLoop gameLoop, final Creature creature) {
        this.actionQueue.setFocus(creature);
    }
    public abstract void showMessage(final String p0);
    /**
     * Pays out the battle. Does nothing if the leader is dead. Creatures at maxLevel get no exp.
     * The overflow vector, when given, receives drops that are not merged into the container.
     */
    public void settle(final Vector overflow) {
        if (this.leader.isDead) {
            return;
        }
        // A leader at or above maxLevel gets no exp, though gold and items are still paid.
        if (this.leader.getBaseLevel() >= PlayerStatus.maxLevel) {
            this.totalExp = 0;
        }
        for (int i = 0; i < this.members.length; ++i) {
            if (!this.members[i].isDead) {
                if (this.members[i].getBaseLevel() >= PlayerStatus.maxLevel) {
                    this.memberDamage[i] = 0;
                }
                // Each living member's exp goes to the active pet matched by the member's
                // timestamp. The member's current health is then reloaded from that pet's stats[2]
                // and copied into memberExp for the report.
                PetManager.instance.addExp(PetManager.instance.activePets[PetManager.instance.findActiveIndex(this.members[i].getTimestamp())], PetManager.instance.indexOfPetId(this.members[i].getTimestamp()), this.memberDamage[i]);
                this.members[i].currentHealth = PetManager.instance.pets[PetManager.instance.indexOfPetId(this.members[i].getTimestamp())].stats[2];
                this.memberExp[i] = this.members[i].currentHealth;
            }
        }
        PlayerStatus.instance.addExp(this.leader, this.totalExp);
        ItemBag itemBag;
        // The overflow bag can hold as many entries as there are drop entries; it writes into the
        // caller's vector.
        if (overflow != null) {
            overflow.ensureCapacity(this.itemList.size());
            itemBag = new ItemBag(false, overflow);
            itemBag.capacity = this.itemList.size();
        }
        else {
            itemBag = null;
        }
        // Gold and item value are credited before any item is handled, so they are paid even when
        // drops do not fit.
        PlayerData.instance.addPoints(this.totalGold);
        PlayerData.instance.addBonus(this.totalItemValue);
        TraceLog.shared.logEntryWithFlag(1, null, 0, this.totalGold, "", "", false);
        for (int j = 0; j < this.itemList.size(); ++j) {
            final ItemStack item = this.itemList.getItem(j);
            // Only as many as the container has room for are added, in chunks of maxAddable. The
            // rest goes to the overflow bag, or only a message is logged. With room for 3 and a
            // drop of 5, 3 are added and 2 overflow.
            int remaining = Math.min(PlayerData.instance.container.totalCount(item.def), item.getCount());
            final int excess = item.getCount() - remaining;
            if (remaining > 0) {
                // Each chunk added is logged, counted in killCount and written to battleRecord, so
                // killCount ends up as the number of chunks added, not the number of items.
                while (remaining > 0) {
                    final int maxAddable = PlayerData.instance.container.maxAddable(item.def, remaining);
                    final ItemStack addAmount = PlayerData.instance.container.addAmount(item, maxAddable);
                    TraceLog.shared.logEntryWithFlag(1, addAmount, maxAddable, 0, "", "", false);
                    ++this.killCount;
                    PacketUtil.writeRecord(this.battleRecord, addAmount, maxAddable);
                    remaining -= maxAddable;
                }
                GameLoop.instance.addLog(ArrayUtil.replaceToken(Messages.get(46), "$infoMasName", item.def.name));
            }
            if (excess > 0) {
                if (itemBag != null) {
                    itemBag.addStack(item, excess);
                }
                else {
                    GameLoop.instance.addLog(ArrayUtil.replaceToken(Messages.get(47), "$infoMasName", item.def.name));
                }
            }
        }
        TraceLog.shared.advanceFrame();
        // The result is sent here unless overflow drops are waiting and the container is within
        // capacity. In that case nothing is sent here; exchangeItems builds the same report with
        // the item changes added.
        if (overflow == null || overflow.size() == 0 || PlayerData.instance.container.size() > PlayerData.instance.container.capacity) {
            int[] petIndexes = new int[0];
            for (int k = 0; k < this.members.length; ++k) {
                // When clientVersion is below 13031420 every member's pet index is sent; otherwise
                // only living members' are.
                if (ServerProtocol.clientVersion < 13031420 || !this.members[k].isDead) {
                    petIndexes = ArrayUtil.appendInt(petIndexes, PetManager.instance.indexOfPetId(this.members[k].getTimestamp()));
                }
            }
            BattleUtils.buildBattleAction(this.totalExp, this.totalGold, this.totalItemValue, this.killCount, this.battleRecord.toByteArray(), 0, ArrayUtil.emptyBytes, 0, ArrayUtil.emptyBytes, this.members, this.memberDamage, this.memberExp, PetManager.instance, petIndexes, this.battleSeed, this.lastAverageLevel, this.lastRecordedLevel, this.lastLevelBonus, this.factorQ, this.factorR, this.factorS, this.factorT, this.factorU, this.factorV, this.factorW, this.factorX, this.factorY);
        }
        GameLoop.instance.refreshHud();
        // Drops are cleared after payout, and the partner is removed from the NpcSet.
        this.itemList.clear();
        if (this.partner != null) {
            NpcSet.instance.removeStep(this.partner);
        }
    }
    /**
     * discarded holds stacks to discard and kept holds stacks to keep. A discarded stack with uid
     * 0 must not be in the container. A kept stack with a uid must already be in it. Either
     * violation throws Error.
     */
    public void exchangeItems(final Vector kept, final Vector discarded) {
        final PlayerData playerData = PlayerData.instance;
        final ItemBag container = playerData.container;
        final ChunkWriter chunkWriter = new ChunkWriter();
        final ChunkWriter chunkWriter2 = new ChunkWriter();
        int removedCount = 0;
        for (int i = 0; i < discarded.size(); ++i) {
            final ItemStack itemStack = (ItemStack)discarded.elementAt(i);
            // A discarded stack with a uid is removed whole. removedCount counts stacks, not
            // units, and each removal is written to the first record.
            if (itemStack.uid != 0L) {
                final int count = itemStack.getCount();
                container.removeCount(itemStack, count);
                ++removedCount;
                PacketUtil.writeRecord(chunkWriter, itemStack, count);
                TraceLog.shared.logEntryWithFlag(1, itemStack, -itemStack.getCount(), 0, "", "", false);
            }
            else if (container.items.contains(itemStack)) {
                throw new Error();
            }
        }
        int addedCount = 0;
        for (int j = 0; j < kept.size(); ++j) {
            final ItemStack itemStack2 = (ItemStack)kept.elementAt(j);
            if (itemStack2.uid == 0L) {
                if (container.items.contains(itemStack2)) {
                    throw new Error();
                }
                // A new kept stack gets a fresh uid from playerData.nextId, one more wearSlot and
                // the stackable flag before it goes into the container. Its record goes to the
                // second writer.
                itemStack2.uid = playerData.nextId();
                ++itemStack2.wearSlot;
                itemStack2.setStackable(true);
                container.addItem(itemStack2);
                PacketUtil.writeRecord(chunkWriter2, itemStack2, itemStack2.getCount());
                TraceLog.shared.logEntryWithFlag(1, itemStack2, itemStack2.getCount(), 0, "", "", false);
                ++addedCount;
            }
            else {
                if (!container.items.contains(itemStack2)) {
                    throw new Error();
                }
                // Kept stacks already in the container need no change.
                continue;
            }
        }
        TraceLog.shared.advanceFrame();
        int[] petIndexes = new int[0];
        for (int k = 0; k < this.members.length; ++k) {
            if (ServerProtocol.clientVersion < 13031420 || !this.members[k].isDead) {
                petIndexes = ArrayUtil.appendInt(petIndexes, PetManager.instance.indexOfPetId(this.members[k].getTimestamp()));
            }
        }
        // Sends the same totals as settle, plus the counts and records of removed and added
        // stacks.
        BattleUtils.buildBattleAction(this.totalExp, this.totalGold, this.totalItemValue, this.killCount, this.battleRecord.toByteArray(), removedCount, chunkWriter.toByteArray(), addedCount, chunkWriter2.toByteArray(), this.members, this.memberDamage, this.memberExp, PetManager.instance, petIndexes, this.battleSeed, this.lastAverageLevel, this.lastRecordedLevel, this.lastLevelBonus, this.factorQ, this.factorR, this.factorS, this.factorT, this.factorU, this.factorV, this.factorW, this.factorX, this.factorY);
    }
    /**
     * Stores the outcome only when canUse accepts the creature with no second creature; the return
     * value says whether it was stored.
     */
    public boolean setOutcome(final GameLoop gameLoop, final Creature creature, final int targetIndex, final boolean hasOutcome, final String lastMessage) {
        if (!this.canUse(gameLoop, creature, null)) {
            return false;
        }
        this.lastMessage = lastMessage;
        this.targetIndex = targetIndex;
        this.hasOutcome = hasOutcome;
        return true;
    }
    public abstract boolean canUse(final GameLoop p0, final Creature p1, final Creature p2);
    /**
     * Compares by identity and returns -1 when the creature is not a member.
     */
    public int indexOfMember(final Creature creature) {
        for (int i = 0; i < this.members.length; ++i) {
            if (this.members[i] == creature) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Matches the id against comboCount among alive creatures, skipping stunned ones. Returns the
     * first match, or null.
     */
    protected Creature findMember(final int id) {
        Creature creature = null;
        for (int i = 0; i < this.aliveMembers.size(); ++i) {
            final Creature creature2 = (Creature)this.aliveMembers.elementAt(i);
            if (creature2.comboCount == id && !creature2.isStunned) {
                creature = creature2;
                break;
            }
        }
        return creature;
    }
    public void saveState(final GameLoop gameLoop) {
        if (this.state >= 0) {
            this.actionQueue.drawSpiral(gameLoop.graphics);
        }
    }
    // BattlePaintHap paints the battle through these: the canvas it is shown on, and whether it shows.
    public boolean visible = true;
    public GameRenderer screenBuffer = GameRenderer.instance;
    public boolean isReady() {
        return this.isActive2() && this.screenBuffer != null;
    }
    public void draw(final GameLoop gameLoop) {
        this.saveState(gameLoop);
    }
    public void onLeave(final GameLoop gameLoop, final Creature creature) {
        this.actionQueue.setFocus(creature);
    }
    public boolean isActive2() {
        return this.state >= 0;
    }
    /**
     * Returns the first pending action whose owner equals the given id; locally queued actions
     * take the acting creature's comboCount as owner. Returns null when none match.
     */
    public BattleAction findSkill(final int owner) {
        BattleAction battleAction = null;
        for (int i = 0; i < this.pendingEffects.size(); ++i) {
            final BattleAction battleAction2 = (BattleAction)this.pendingEffects.elementAt(i);
            if (battleAction2.owner == owner) {
                battleAction = battleAction2;
                break;
            }
        }
        return battleAction;
    }
    @Override
    public void dispose() {
        Battle.instance = null;
    }
    /**
     * Removes the creature and cuts the same index i out of memberDamage and memberExp, so the
     * three arrays stay aligned. Does nothing if the creature is not a member.
     */
    protected void removeFromList(final Creature creature) {
        for (int i = 0; i < this.members.length; ++i) {
            if (this.members[i] == creature) {
                this.members = (Creature[])ArrayUtil.removeElement(new Creature[this.members.length - 1], this.members, creature);
                memberCount = this.members.length;
                final int[] memberDamage = new int[this.memberDamage.length - 1];
                System.arraycopy(this.memberDamage, 0, memberDamage, 0, i);
                System.arraycopy(this.memberDamage, i + 1, memberDamage, i, this.memberDamage.length - (i + 1));
                this.memberDamage = memberDamage;
                final int[] memberExp = new int[this.memberExp.length - 1];
                System.arraycopy(this.memberExp, 0, memberExp, 0, i);
                System.arraycopy(this.memberExp, i + 1, memberExp, i, this.memberExp.length - (i + 1));
                this.memberExp = memberExp;
                break;
            }
        }
    }
    /**
     * Sets the finished state and restarts frameTime from 0.
     */
    public void finish() {
        this.state = 6;
        this.frameTime = 0;
    }
    public void addMessage(final int messageId) {
        this.messageList.addElement(ServerProtocol.getEntry(messageId));
    }
    public abstract void onRemoved(final Creature p0);
    /**
     * Only logs a warning for each host creature that still has a controller; nothing is changed.
     */
    protected void notifyMembers() {
        for (int i = 0; i < this.host.size(); ++i) {
            if (this.host.get(i).controller != null) {
                GameLoop.logWarning(Messages.get(45));
            }
        }
    }
    public void onMemberDown(final Creature leader) {
        // For an idle creature, its contribution is taken back. Drops whose uid equals its
        // comboCount are moved out of itemList and lostItems. Its maxHealthBonus is subtracted
        // from gold, and its currentHealth from exp and from every member's share, each floored at
        // 0. For example, exp 30 minus 50 gives 0.
        if (leader.isIdle) {
            while (true) {
                final ItemStack itemStack = this.itemList.findByUid(leader.comboCount);
                if (itemStack == null) {
                    break;
                }
                this.itemList.moveToRemoved(itemStack);
            }
            for (int i = 0; i < this.lostItems.size(); ++i) {
                if (((ItemStack)this.lostItems.elementAt(i)).uid == leader.comboCount) {
                    this.lostItems.removeElementAt(i);
                    // Steps back so the element shifted into this index is checked too.
                    --i;
                }
            }
            this.totalGold = Math.max(0, this.totalGold - leader.maxHealthBonus);
            this.totalExp = Math.max(0, this.totalExp - leader.currentHealth);
            for (int j = 0; j < this.memberDamage.length; ++j) {
                this.memberDamage[j] = Math.max(0, this.memberDamage[j] - leader.currentHealth);
            }
        }
        // Losing the player finishes the battle but overrides the state to 8 and queues an effect
        // that turns the player 180 degrees. Other creatures go to onRemoved.
        if (leader == GameLoop.instance.getPlayer()) {
            this.finish();
            this.state = 8;
            this.frameTime = 0;
            this.actionQueue.effects.addElement(new BattleStartEffect(leader, leader.position, null, 180.0f + leader.heading, true));
            this.endRequested = false;
        }
        else {
            this.onRemoved(leader);
        }
    }
    /**
     * These three send fixed skill ids through queueSkill, so each is ignored while an action is
     * pending. The attack id depends on whether the leader's pathTarget range is positive.
     */
    public void sendPrepare() {
        this.queueSkill(9, new Creature[] { this.leader });
    }
    public void sendWait() {
        this.queueSkill(8, new Creature[] { this.leader });
    }
    public void sendAttack() {
        this.queueSkill(this.leader.pathTarget.range > 0 ? 99 : 0, new Creature[0]);
    }
    @Override
    public boolean isActive() {
        return this.isActive2();
    }
    public Vector getMembers() {
        return this.aliveMembers;
    }
    /**
     * Clears the totals and drops but leaves memberDamage and memberExp unchanged.
     */
    public void clearBattle() {
        this.totalExp = 0;
        this.totalGold = 0;
        this.totalItemValue = 0;
        this.itemList.clear();
        this.lostItems.removeAllElements();
    }
    // 同行メンバーに応じた報酬倍率
    float partyBonusRate() {
        // Returns 1.0 unless rowOffset is 1. Each alive creature other than the leader then adds 5
        // or 2 for slot or member status, and 5 or 2 for busy, ghost or member state. Two member
        // companions give (10 + 10 + 100) / 100 = 1.2; one unlisted idle creature gives 1.04.
        if (SaveData2.instance.rowOffset != 1) {
            return 1.0f;
        }
        int stateBonus = 0;
        int slotBonus = 0;
        for (int i = 0; i < this.aliveMembers.size(); ++i) {
            final Creature creature = (Creature)this.aliveMembers.elementAt(i);
            if (!creature.equals(this.leader)) {
                final boolean isMember = this.indexOfMember(creature) != -1;
                if (BattleSlots.instance.contains(creature) || isMember || (creature.isSpecial() && BattleSlots.instance.contains(((NpcBehavior)creature).fallbackTarget))) {
                    slotBonus += 5;
                }
                else {
                    slotBonus += 2;
                }
                if (creature.isBusy || creature.isGhost || isMember) {
                    stateBonus += 5;
                }
                else {
                    stateBonus += 2;
                }
            }
        }
        return (slotBonus + stateBonus + 100) / 100.0f;
    }
    protected void computeFactors() {
        // d is a spread score from 0 to 100. A negative minLevel first falls back to averageLevel,
        // and if that is negative too, d is 0. With averageLevel at least 15, d = 100 -
        // minLevel*100/averageLevel, clamped to 10..100; otherwise d stays 100.
        int d = 100;
        if (this.minLevel < 0) {
            this.minLevel = this.averageLevel;
        }
        final PlayerStatus playerStatus = PlayerStatus.instance;
        if (this.minLevel < 0) {
            d = 0;
        }
        else if (this.averageLevel >= 15) {
            d = ArrayUtil.clampInt(100 - this.minLevel * 100 / ((this.averageLevel != 0) ? this.averageLevel : 100), 10, 100);
        }
        final float goldRate = playerStatus.groupB / 100.0f;
        final float itemRate = playerStatus.groupC / 100.0f;
        float spreadRate;
        // With minLevel 9 and average 20, d is 55 and the rate is 0.8. With d 35, the rate is
        // 35/10*10/100 = 0.3, since integer division rounds d down to tens first.
        if (d >= 60) {
            spreadRate = 1.0f;
        }
        else if (d >= 50) {
            spreadRate = 0.8f;
        }
        else {
            spreadRate = d / 10 * 10 / 100.0f;
        }
        final float scrollBonus = 1.0f + SaveData2.instance.scrollY;
        this.lastAverageLevel = this.minLevel;
        this.lastRecordedLevel = this.averageLevel;
        this.lastLevelBonus = d;
        this.factorR = spreadRate;
        this.factorU = scrollBonus;
        this.factorX = goldRate;
        this.factorY = itemRate;
        this.factorS = this.partyBonusRate();
        // Each living member receives 85 percent of its scaled share, so a scaled 100 becomes 85;
        // dead members get 0.
        this.totalExp = this.calcDamage(this.totalExp, this.leader, spreadRate, 1.0f);
        for (int i = 0; i < this.members.length; ++i) {
            if (!this.members[i].isDead) {
                this.memberDamage[i] = this.calcDamage(this.memberDamage[i], this.members[i], spreadRate, 1.0f) * 85 / 100;
            }
            else {
                this.memberDamage[i] = 0;
            }
        }
        this.totalGold = Math.max(0, (int)(spreadRate * (this.totalGold * goldRate * 1.0f) * 1.0f * scrollBonus * this.partyBonusRate()));
        this.totalItemValue = Math.max(0, (int)(this.totalItemValue * itemRate));
        // Below d 40 all drops are thrown away. Otherwise stacks are merged, and lostItems are
        // added back only when at least two creatures are alive.
        final boolean keepDrops = d >= 40;
        if (!keepDrops) {
            this.itemList.clear();
        }
        else {
            this.itemList.mergeStacks();
            if (this.aliveMembers.size() >= 2) {
                for (int j = 0; j < this.lostItems.size(); ++j) {
                    final ItemStack itemStack = (ItemStack)this.lostItems.elementAt(j);
                    this.itemList.addItem(itemStack);
                }
            }
        }
    }
    /**
     * Settles with no overflow bag, so drops that do not fit only produce a log message.
     */
    public void refresh() {
        this.settle(null);
    }
    public boolean isRetreating() {
        return this.state == 4;
    }
    @Override
    public String toString() {
        return "Battle";
    }
}
