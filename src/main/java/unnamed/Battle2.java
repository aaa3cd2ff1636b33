/*
 * Runs one battle on the client in step with a server: canUse sets it up, write and read exchange
 * first a start packet (chunk 1003) and then update packets (chunk 1004), and update advances a
 * per-frame state machine through loading, fighting and ending. elapsedTime picks the packet: -1
 * means not yet registered, 0 means the start request is due or its reply is awaited, and 1 means
 * started. Server actions from readAction wait in queuedSkills, and processQueues hands them one
 * at a time to onAction and applyAction, which drive each creature's stateMachine. The leader's
 * own follow-up actions wait in pendingEffects, are previewed by tryExecute and go back to the
 * server in the next update packet. The static readers and writers fix the wire layout of creature
 * and stat records, and endBattle undoes what canUse and beginBattle set up.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * As a Persistable the battle gets write calls for outgoing packets and read calls for replies
 * once it is added to TuusinManager; canUse or state 5 of update adds it, and clearAfterEnd and
 * endBattle remove it, so packets flow only between those points.
 */
public class Battle2 extends Battle implements Persistable
{
    /**
     * Timeout in milliseconds that update puts into ServerProtocol.timeoutMs on the first frame of
     * loading state 5; the static block sets it to 3000.
     */
    public static int defaultDelay;
    /**
     * When queuedSkills holds more than this many server actions as applyAction runs one, that
     * action's stateMachine is marked forced; the static block sets it to 4, so a fifth waiting
     * action triggers it.
     */
    public static int queueLimit;
    /**
     * The inParty value of the last party member that readMembers took over; onRemoved writes it
     * back into each member it releases.
     */
    boolean savedActive;
    /**
     * Pairs of {CourseData from ServerProtocol.loadMob, creature} for mob models still loading;
     * update in state 5 does not register the battle or move on to fighting until this list is
     * empty.
     */
    Vector pendingLoads;
    /**
     * An error kept for the battle thread; processQueues shows it with message 204, clears it and
     * finishes the battle, and beginBattle clears it at the start.
     */
    public Throwable pendingError;
    /**
     * Read from the start packet only when the version check in readStartPacket passes; otherwise
     * it keeps the false that the constructor sets.
     */
    boolean hasExtra;
    /**
     * The battle's on-screen controller, created anew by canUse for each battle and disposed,
     * released and set to null by endBattle; update runs its state machine only while this screen
     * is not active.
     */
    public BattleScreen actionRunner;
    /**
     * Sent as the last field of each update packet when the client version is new enough.
     */
    boolean saveFlag;
    /**
     * The player's progress when the battle started; endBattle compares it with the progress at
     * the end to decide whether the world screen must refresh.
     */
    private int startLevel;
    /** Rewards whose item slots have not arrived yet; update hands them over once they do. */
    Vector pendingRewards = new Vector();
    /** Battle type from the start packet, and the number of start packets read. */
    int battleType;
    int sequence;
    /** Set while the start effect of a battle plays. */
    boolean startEffectFlag;
    /** The running actions that have not struck yet, as ActionQueue holds them. */
    public Vector pendingActions = ActionQueue.instance.actions;
    
    /**
     * host is handed to Battle; it receives the joining creatures and loses the removed ones.
     * pendingLoads starts with room for five entries.
     */
    public Battle2(final NpcSet host) {
        super(host);
        this.pendingLoads = new Vector(5);
        this.hasExtra = false;
        this.saveFlag = false;
    }
    
    /**
     * Reads one creature record in the fixed wire order and stores it into creature and its
     * pathTarget. Reading one field more or fewer shifts every later field, so any change here
     * must match the sender's layout and the client version checks exactly.
     */
    static void readCreature(final DataInput dataInput, final Creature creature) throws IOException {
        creature.comboCount = dataInput.readInt();
        creature.label = PacketUtil.readString(dataInput);
        // The width of the level depends on the client version: an unsigned short on newer
        // versions and a single unsigned byte on older ones.
        if (ServerProtocol.clientVersion >= 13031417) {
            creature.level = dataInput.readUnsignedShort();
        }
        else {
            creature.level = dataInput.readUnsignedByte();
        }
        creature.setEnergyRaw(dataInput.readInt());
        creature.mp = dataInput.readInt();
        creature.isDead = dataInput.readBoolean();
        creature.maxHealth = dataInput.readUnsignedShort();
        creature.waitTime = dataInput.readUnsignedByte();
        creature.stage = dataInput.readUnsignedByte();
        readStats(dataInput, creature);
        // The limits array is not filled in index order: index 11 arrives between 8 and 9, and
        // limitA and limitB come between indexes 12, 13 and 14, so this sequence must not be
        // sorted.
        creature.pathTarget.limits[0] = dataInput.readByte();
        creature.pathTarget.limits[1] = dataInput.readByte();
        creature.pathTarget.limits[2] = dataInput.readByte();
        creature.pathTarget.limits[3] = dataInput.readByte();
        creature.pathTarget.limits[4] = dataInput.readByte();
        creature.pathTarget.limits[5] = dataInput.readByte();
        creature.pathTarget.limits[6] = dataInput.readByte();
        creature.pathTarget.limits[7] = dataInput.readByte();
        creature.pathTarget.limits[8] = dataInput.readByte();
        creature.pathTarget.limits[11] = dataInput.readByte();
        creature.pathTarget.limits[9] = dataInput.readByte();
        creature.pathTarget.limits[10] = dataInput.readByte();
        creature.pathTarget.limits[12] = dataInput.readByte();
        creature.pathTarget.limitA = dataInput.readByte();
        creature.pathTarget.limits[13] = dataInput.readByte();
        creature.pathTarget.limitB = dataInput.readByte();
        // limits[14] is present only from this client version on; before it the slot keeps
        // whatever value it held.
        if (ServerProtocol.clientVersion >= 13031422) {
            creature.pathTarget.limits[14] = dataInput.readByte();
        }
        // Newer versions add fifteen more limit bytes, stored in limitsExt slots 0 to 14.
        if (ServerProtocol.clientVersion >= 13031424) {
            creature.pathTarget.limitsExt[0] = dataInput.readByte();
            creature.pathTarget.limitsExt[1] = dataInput.readByte();
            creature.pathTarget.limitsExt[2] = dataInput.readByte();
            creature.pathTarget.limitsExt[3] = dataInput.readByte();
            creature.pathTarget.limitsExt[4] = dataInput.readByte();
            creature.pathTarget.limitsExt[5] = dataInput.readByte();
            creature.pathTarget.limitsExt[6] = dataInput.readByte();
            creature.pathTarget.limitsExt[7] = dataInput.readByte();
            creature.pathTarget.limitsExt[8] = dataInput.readByte();
            creature.pathTarget.limitsExt[9] = dataInput.readByte();
            creature.pathTarget.limitsExt[10] = dataInput.readByte();
            creature.pathTarget.limitsExt[11] = dataInput.readByte();
            creature.pathTarget.limitsExt[12] = dataInput.readByte();
            creature.pathTarget.limitsExt[13] = dataInput.readByte();
            creature.pathTarget.limitsExt[14] = dataInput.readByte();
        }
        creature.active = dataInput.readBoolean();
        creature.canRetreat = dataInput.readBoolean();
        creature.pathTarget.limitShort = dataInput.readShort();
        creature.isVisibleOnMap = dataInput.readBoolean();
        creature.pathTarget.flagged = dataInput.readBoolean();
        // entryCount is a signed byte, so a value above 127 arrives negative; the check below then
        // passes and the loop runs zero times.
        creature.pathTarget.entryCount = dataInput.readByte();
        // The count is checked against all four parallel arrays before any entry is read, so an
        // oversized count ends in an IOException rather than an array index error partway through.
        if (creature.pathTarget.entryCount > creature.pathTarget.entryIds.length || creature.pathTarget.entryCount > creature.pathTarget.entryValues.length || creature.pathTarget.entryCount > creature.pathTarget.entryFlags.length || creature.pathTarget.entryCount > creature.pathTarget.entryCodes.length) {
            throw new IOException("entry count " + creature.pathTarget.entryCount);
        }
        // Each entry is an id byte, an int value, a flag and a byte array of script code;
        // applyEquipmentChange later runs those codes against the creature.
        for (int i = 0; i < creature.pathTarget.entryCount; ++i) {
            creature.pathTarget.entryIds[i] = dataInput.readByte();
            creature.pathTarget.entryValues[i] = dataInput.readInt();
            creature.pathTarget.entryFlags[i] = dataInput.readBoolean();
            creature.pathTarget.entryCodes[i] = PacketUtil.readByteArray(dataInput);
        }
        // A single byte that sits between the entries and the stat block is read and dropped.
        dataInput.readByte();
        // The base stat block always follows; the second block is present only when the flag
        // before it is true, and applyEquipmentChange uses it as the start point for scripts.
        readStats(dataInput, creature.pathTarget.statBlock);
        creature.pathTarget.hasExtra = dataInput.readBoolean();
        if (creature.pathTarget.hasExtra) {
            readStats(dataInput, creature.pathTarget.extraStats);
        }
    }
    
    /**
     * Reads one stat block: two ints, eight shorts, four short arrays and the element and status
     * fields. The four arrays are read to their own lengths, so sender and receiver must size them
     * alike. On older versions a block takes 46 + 2 × (sum of the four array lengths) bytes: 24
     * for the fixed part, 3 for the two element fields, 18 for the status slots and 1 for rank.
     */
    static void readStats(final DataInput dataInput, final StatBlock statBlock) throws IOException {
        statBlock.maxHp = dataInput.readInt();
        statBlock.maxMp = dataInput.readInt();
        statBlock.hp = dataInput.readShort();
        statBlock.level = dataInput.readShort();
        statBlock.atk = dataInput.readShort();
        statBlock.def = dataInput.readShort();
        statBlock.spd = dataInput.readShort();
        statBlock.matk = dataInput.readShort();
        statBlock.mdef = dataInput.readShort();
        statBlock.mspd = dataInput.readShort();
        // The loop bound comes from the receiving StatBlock, not from the stream; no count is
        // sent.
        for (int i = 0; i < statBlock.baseStats.length; ++i) {
            statBlock.baseStats[i] = dataInput.readShort();
        }
        for (int j = 0; j < statBlock.baseTraits.length; ++j) {
            statBlock.baseTraits[j] = dataInput.readShort();
        }
        for (int k = 0; k < statBlock.bonusStats.length; ++k) {
            statBlock.bonusStats[k] = dataInput.readShort();
        }
        for (int l = 0; l < statBlock.bonusTraits.length; ++l) {
            statBlock.bonusTraits[l] = dataInput.readShort();
        }
        statBlock.elemA = dataInput.readShort();
        statBlock.elemB = dataInput.readByte();
        // Newer versions send GameConfig.statusCount level bytes and then as many bonus bytes;
        // older ones send exactly nine of each, so slotLevels and slotBonus must hold at least the
        // larger count.
        if (ServerProtocol.clientVersion >= 13031422) {
            for (int slot = 0; slot < GameConfig.statusCount; ++slot) {
                statBlock.slotLevels[slot] = dataInput.readByte();
            }
            for (int slot = 0; slot < GameConfig.statusCount; ++slot) {
                statBlock.slotBonus[slot] = dataInput.readByte();
            }
        }
        else {
            for (int slot = 0; slot < 9; ++slot) {
                statBlock.slotLevels[slot] = dataInput.readByte();
            }
            for (int slot = 0; slot < 9; ++slot) {
                statBlock.slotBonus[slot] = dataInput.readByte();
            }
        }
        statBlock.rank = dataInput.readByte();
    }
    
    /**
     * Writes a stat block in the same field order readStats reads it, under the same version split
     * for the status slots.
     */
    static void writeStats(final DataOutput dataOutput, final StatBlock statBlock) throws IOException {
        dataOutput.writeInt(statBlock.maxHp);
        dataOutput.writeInt(statBlock.maxMp);
        dataOutput.writeShort(statBlock.hp);
        dataOutput.writeShort(statBlock.level);
        dataOutput.writeShort(statBlock.atk);
        dataOutput.writeShort(statBlock.def);
        dataOutput.writeShort(statBlock.spd);
        dataOutput.writeShort(statBlock.matk);
        dataOutput.writeShort(statBlock.mdef);
        dataOutput.writeShort(statBlock.mspd);
        for (int i = 0; i < statBlock.baseStats.length; ++i) {
            dataOutput.writeShort(statBlock.baseStats[i]);
        }
        for (int j = 0; j < statBlock.baseTraits.length; ++j) {
            dataOutput.writeShort(statBlock.baseTraits[j]);
        }
        for (int k = 0; k < statBlock.bonusStats.length; ++k) {
            dataOutput.writeShort(statBlock.bonusStats[k]);
        }
        for (int l = 0; l < statBlock.bonusTraits.length; ++l) {
            dataOutput.writeShort(statBlock.bonusTraits[l]);
        }
        dataOutput.writeShort(statBlock.elemA);
        dataOutput.writeByte(statBlock.elemB);
        // On each version each slot level is one byte and each slot bonus is written as a short.
        if (ServerProtocol.clientVersion >= 13031422) {
            for (int slot = 0; slot < GameConfig.statusCount; ++slot) {
                dataOutput.writeByte(statBlock.slotLevels[slot]);
            }
            for (int slot = 0; slot < GameConfig.statusCount; ++slot) {
                dataOutput.writeShort(statBlock.slotBonus[slot]);
            }
        }
        else {
            for (int slot = 0; slot < 9; ++slot) {
                dataOutput.writeByte(statBlock.slotLevels[slot]);
            }
            for (int slot = 0; slot < 9; ++slot) {
                dataOutput.writeShort(statBlock.slotBonus[slot]);
            }
        }
        dataOutput.writeByte(statBlock.rank);
    }
    
    /**
     * turnCount counts down in milliseconds, so dividing by 1000 gives whole seconds; 120000 left
     * shows 120 and 999 shows 0.
     */
    private void updateTitle(final RenderContext renderContext) {
        this.actionRunner.showTitle(this.turnCount / 1000);
    }
    
    /**
     * Parses the server's reply to the start request: status, battle type, result code, camera,
     * average level, music, members, items and seed. It then derives the enemy totals. read calls
     * it only while elapsedTime is 0, and it sets elapsedTime to 1, so each later reply goes to
     * readUpdatePacket.
     */
    private void readStartPacket(final DataInputStream dataInputStream) throws IOException {
        ++this.sequence;
        PacketUtil.expectChunkId(dataInputStream, 1003);
        final int status = PacketUtil.readUByte(dataInputStream);
        // A nonzero status logs and alerts message 196 with the status, then calls finish, but
        // there is no return, so the rest of the packet is still read.
        if (status != 0) {
            final String message = MessageLog.getMessage(196) + "\n" + status;
            GameLoop.log(message);
            GameLoop.alert(message);
            this.finish();
        }
        // An int and a boolean the client does not keep are read to stay aligned with the stream.
        dataInputStream.readInt();
        dataInputStream.readBoolean();
        if (ServerProtocol.clientVersion >= 99999999) {
            this.hasExtra = dataInputStream.readBoolean();
        }
        this.battleType = dataInputStream.readUnsignedShort();
        final int resultCode = dataInputStream.readUnsignedByte();
        final int cameraId = dataInputStream.readUnsignedShort();
        final int averageLevel = dataInputStream.readInt();
        // An empty name selects the default track bgm/bgm_battle1, and any other name gets the
        // bgm/ prefix; beginBattle compares against that default to choose the main track.
        this.bgmName = PacketUtil.readString(dataInputStream);
        if (this.bgmName.length() > 0) {
            this.bgmName = "bgm/" + this.bgmName;
        }
        else {
            this.bgmName = "bgm/bgm_battle1";
        }
        // clearBattle runs before averageLevel is stored, so the value from this packet is not
        // wiped. minLevel -1 lets readUpdatePacket set it once, from the first action that
        // qualifies.
        this.battleLevel = 0;
        this.clearBattle();
        this.averageLevel = averageLevel;
        this.minLevel = -1;
        // The camera id read above picks a preset from StageCameraTable before the members are
        // placed.
        StageCameraTable.INSTANCE.applyCamera(cameraId);
        this.readMembers(dataInputStream);
        // Up to 255 item records follow, counted by an unsigned byte; the lists are emptied first,
        // so a repeated start packet does not add to old items.
        final int itemCount = dataInputStream.readUnsignedByte();
        this.itemList.clear();
        this.itemList.capacity = 100;
        this.messageList.removeAllElements();
        int unknownCount = 0;
        // Every item record is fully consumed, including its end marker, even when the definition
        // is unknown. Unknown items are only counted in unknownCount. Flagged items go to messageList
        // and the rest to itemList.
        for (int i = 0; i < itemCount; ++i) {
            final boolean isMessage = dataInputStream.readBoolean();
            final int uid = dataInputStream.readInt();
            final ItemDef def = ItemUtil2.readItem(dataInputStream, ItemUtil2.instance.itemBank, 10072202);
            final int count = dataInputStream.readUnsignedByte();
            int order = 0;
            final int[] values = new int[5];
            // The order byte and five values exist only from this client version on; with older
            // versions each item gets order 0 and five zero values.
            if (ServerProtocol.clientVersion >= 14012300) {
                order = dataInputStream.readUnsignedByte();
                for (int j = 0; j < 5; ++j) {
                    values[j] = dataInputStream.readUnsignedByte();
                }
            }
            // The end marker is checked before the item is built, so a record that does not end
            // where expected fails even if its definition was known.
            PacketUtil.checkEndMarker(dataInputStream);
            if (def != null) {
                final ItemStack itemStack = new ItemStack(def);
                itemStack.count = count;
                itemStack.uid = uid;
                itemStack.setOrder(order);
                for (int k = 0; k < 5; ++k) {
                    itemStack.setValue(k, values[k]);
                }
                if (isMessage) {
                    this.messageList.addElement(itemStack);
                }
                else {
                    this.itemList.addItem(itemStack);
                }
            }
            else {
                ++unknownCount;
            }
        }
        // The seed comes after all item records and is followed by the packet's closing end
        // marker.
        this.battleSeed = dataInputStream.readInt();
        PacketUtil.checkEndMarker(dataInputStream);
        // From here on elapsedTime is 1: read parses update packets, write sends chunk 1004, and
        // update's state 5 may go on to fighting.
        this.elapsedTime = 1;
        // A nonzero result code alerts a message chosen from the code and ends the battle; codes 2
        // and 4 share message 198, and any code not listed falls to message 202. Example: code 6
        // shows message 200 with the text "6".
        if (resultCode != 0) {
            String message = null;
            if (resultCode == 1) {
                message = MessageLog.getMessage(197);
            }
            else if (resultCode == 2 || resultCode == 4) {
                message = MessageLog.getMessage(198);
            }
            else if (resultCode == 3) {
                message = MessageLog.getMessage(199);
            }
            else if (resultCode == 6) {
                message = MessageLog.getMessage(200);
            }
            else if (resultCode == 5) {
                message = MessageLog.getMessage(201);
            }
            else {
                message = MessageLog.getMessage(202);
            }
            GameLoop.alert(message, "" + resultCode);
            this.finish();
        }
        // totalGold and baseLevel restart at zero here, while totalExp and totalItemValue are
        // added onto their current values.
        this.baseLevel = 0;
        this.lostItems.removeAllElements();
        this.totalGold = 0;
        // Each enemy puts two entries into lostItems, its tooltip and then its label, and adds its
        // max health to totalExp, its currentHealth to totalGold and its rank2 to totalItemValue;
        // for kind 3 creatures readNpc fills those fields from the packet.
        for (int l = 0; l < this.enemies.size(); ++l) {
            final Creature creature = (Creature)this.enemies.elementAt(l);
            this.lostItems.addElement(creature.tooltip);
            this.lostItems.addElement(creature.label);
            this.totalExp += creature.getMaxHealth();
            this.totalGold += creature.currentHealth;
            this.totalItemValue += creature.rank2;
            // Each party member's damage total rises by every enemy's currentHealth, so
            // memberDamage must have at least as many slots as members.
            for (int m = 0; m < this.members.length; ++m) {
                this.memberDamage[m] += creature.currentHealth;
            }
            this.baseLevel += creature.level;
        }
        // Integer division turns the summed levels into an average; levels 5, 6 and 8 sum to 19,
        // and 19 / 3 gives 6. With no enemies the sum stays 0 and no division takes place.
        if (this.enemies.size() > 0) {
            this.baseLevel /= this.enemies.size();
        }
        // Messages gets the same vector object that this method just filled.
        Messages.instance.setList(this.lostItems);
    }
    
    /**
     * Parses one update reply: a table of skills, the new average level, the over flag, the
     * server's actions and tile tables for members. Actions go into queuedSkills through
     * readAction, and readExtra runs last as a hook after the closing marker.
     */
    private void readUpdatePacket(final DataInputStream dataInputStream) throws IOException {
        PacketUtil.expectChunkId(dataInputStream, 1004);
        final int status = PacketUtil.readUByte(dataInputStream);
        // As in the start packet, a bad status alerts and finishes but parsing goes on.
        if (status != 0) {
            final String message = MessageLog.getMessage(203) + "\n" + status;
            GameLoop.log(message);
            GameLoop.alert(message);
            this.finish();
        }
        // The skill table comes first because each action that readAction reads may refer to these
        // Waza entries.
        final Waza[] skills = new Waza[dataInputStream.readUnsignedByte()];
        for (int i = 0; i < skills.length; ++i) {
            skills[i] = Waza.readFull(dataInputStream);
        }
        this.averageLevel = dataInputStream.readInt();
        this.isOver = dataInputStream.readBoolean();
        // minLevel is set at most once per battle: from the first leader-owned action whose skill
        // id is not 0, 8 or 9, as averageLevel - actionCount + j. Example: averageLevel 40, three
        // actions, qualifying action at j = 1 gives 38.
        final int actionCount = dataInputStream.readUnsignedByte();
        for (int j = 0; j < actionCount; ++j) {
            final BattleAction action = this.readAction(dataInputStream, skills);
            if (this.minLevel < 0 && action.owner == this.leader.comboCount && action.skill.wazaId != 8 && action.skill.wazaId != 9 && action.skill.wazaId != 0) {
                this.minLevel = this.averageLevel - actionCount + j;
            }
        }
        // The byte table is read even when no member has the id, so the stream stays aligned for
        // the records after it.
        for (int tableCount = dataInputStream.readUnsignedByte(), k = 0; k < tableCount; ++k) {
            final Creature member = this.findMember(dataInputStream.readInt());
            final byte[][][] tileData = PartsManager.readByteTable(dataInputStream);
            if (member != null) {
                member.tileData = tileData;
            }
        }
        // readExtra is called after this packet's end marker has been checked.
        PacketUtil.checkEndMarker(dataInputStream);
        this.readExtra(dataInputStream);
    }
    
    /**
     * Adds to the creature's battle gauge, a single gain capped as applyPointGain does.
     */
    static void addGauge(final Creature creature, final int amount) {
        applyPointGain(creature, amount);
    }
    
    /**
     * Runs the creature's status effects and rebuilds its derived stats only when that changed
     * pathTarget.limitShort. The value is saved first so the two can be compared.
     */
    static void applyEquipment(final Creature creature) {
        final int limitShort = creature.pathTarget.limitShort;
        // Only the player, and only with a positive mpBonus, gains points before the effects run.
        if (creature == Player.instance && PlayerStatus.instance.mpBonus > 0) {
            gainPoints(creature, PlayerStatus.instance.mpBonus);
        }
        StatusEffects.applyEffects(creature);
        // With limitShort unchanged the current stats stay as they are, and applyEquipmentChange
        // is skipped.
        if (creature.pathTarget.limitShort != limitShort) {
            applyEquipmentChange(creature);
        }
    }
    
    /**
     * Rebuilds the creature's live stats from the blocks stored in pathTarget: it copies a base
     * block, runs each entry's script code, adds the script modifiers, then applies the limit
     * penalties and clamps. Every step writes over the creature's fields, so the result does not
     * depend on the stats it held before.
     */
    public static void applyEquipmentChange(final Creature creature) {
        final BattleLimits pathTarget = creature.pathTarget;
        final ScriptHandler modifier = ScriptHandler.instance;
        // maxHealth is set back to 100 before scripts run, so entries that change it start from
        // the same value each time.
        creature.maxHealth = 100;
        if (pathTarget.entryCount > 0) {
            // With a second block, scripts run against extraStats, and statBlock is copied over
            // afterwards as the base the modifiers are added to; without one, scripts and base
            // both use statBlock.
            if (pathTarget.hasExtra) {
                creature.copyFrom(pathTarget.extraStats);
            }
            else {
                creature.copyFrom(pathTarget.statBlock);
            }
            // The shared ScriptHandler is reset to its first slot so modifiers from an earlier
            // creature are not carried into this one.
            modifier.resetToSlot0();
            for (int i = 0; i < pathTarget.entryCount; ++i) {
                BattleUtils.runScriptBytes(ScriptHandler.instance, pathTarget.entryCodes[i], creature, null);
            }
            if (pathTarget.hasExtra) {
                creature.copyFrom(pathTarget.statBlock);
            }
            // The modifiers gathered by the entry scripts are added with factor 1 after the base
            // copy, so they stay in the final stats.
            BattleUtils.addModifiers(creature, modifier, 1);
        }
        else {
            // With no entries no script runs, and the creature simply takes statBlock.
            creature.copyFrom(pathTarget.statBlock);
        }
        // Penalties are applied in this order: limits[0] halves def with integer division and
        // clears mdef. If limits[7] is also set, def and spd end at 0 anyway. Example: def 41
        // becomes 20.
        if (pathTarget.limits[0] > 0) {
            creature.def /= 2;
            creature.mdef = 0;
        }
        // Integer scaling to 85 percent: spd 40 becomes 34 and spd 7 becomes 5.
        if (pathTarget.limits[2] > 0) {
            creature.spd = creature.spd * 85 / 100;
        }
        // matk drops to 30 percent: 50 becomes 15 and 3 becomes 0.
        if (pathTarget.limits[6] > 0) {
            creature.matk = creature.matk * 30 / 100;
        }
        if (pathTarget.limits[7] > 0) {
            creature.def = 0;
            creature.spd = 0;
        }
        // limits[13] lowers rank by limitB and limits[12] raises it by limitA; with both set the
        // net change is limitA - limitB before clamping.
        if (pathTarget.limits[13] > 0) {
            creature.rank -= pathTarget.limitB;
        }
        if (pathTarget.limits[12] > 0) {
            creature.rank += pathTarget.limitA;
        }
        // Clamping comes last, so each penalty above may leave values out of range for a moment.
        BattleUtils.clampStats(creature);
    }
    
    /**
     * The pending action of the creature with this id, or null.
     */
    public BattleAction2 findPendingAction(final int id) {
        // The first action in queue order whose owner's id matches wins; a creature with two
        // entries finds only its earlier one.
        for (int i = 0; i < this.pendingActions.size(); ++i) {
            final BattleAction2 action = (BattleAction2)this.pendingActions.elementAt(i);
            if (action.owner.comboCount == id) {
                return action;
            }
        }
        return null;
    }
    
    /**
     * The creature's status changed in battle: its derived stats are rebuilt.
     */
    public void notifyChanged(final Creature creature) {
        applyEquipmentChange(creature);
    }
    
    /**
     * Battle.instance must hold a Battle2, or the cast throws ClassCastException.
     */
    public static Battle2 current() {
        return (Battle2)Battle.instance;
    }
    
    /**
     * Selects the given index as the battle's target index, which write sends with the update.
     */
    public void selectAt(final int index) {
        // In write a nonzero index also allows hasOutcome into the start packet; with index 0 that
        // boolean is sent as false.
        this.targetIndex = index;
    }
    
    /**
     * Reads one server action by its kind byte and appends it to queuedSkills in arrival order.
     * Kind 0 is a full action with skill data, kind 1 a creature joining, and any other kind a
     * member going down, marked in turnIndex for onAction. Actions read earlier in the same packet
     * are already queued when later kind 1 records are parsed, which readNpc's owner search relies
     * on.
     */
    protected BattleAction readAction(final DataInputStream dataInputStream, final Waza[] skills) throws IOException {
        BattleAction battleAction = null;
        final int kind = dataInputStream.readUnsignedByte();
        if (kind == 0) {
            battleAction = BattleAction.readFrom(dataInputStream, skills);
            this.queuedSkills.addElement(battleAction);
        }
        else if (kind == 1) {
            final Creature npc = this.readNpc(dataInputStream);
            battleAction = new BattleAction();
            battleAction.turnIndex = 1;
            battleAction.member = npc;
            battleAction.owner = npc.comboCount;
            this.queuedSkills.addElement(battleAction);
        }
        else {
            battleAction = new BattleAction();
            battleAction.turnIndex = 2;
            battleAction.owner = dataInputStream.readInt();
            this.queuedSkills.addElement(battleAction);
        }
        return battleAction;
    }
    
    /**
     * Builds a creature from one record: a kind byte, the common creature fields, a kind-specific
     * tail and an end marker. Kind 1 carries appearance data, kind 2 an owner reference, and kind
     * 3 a mob whose model may still need loading; any other kind has no tail. Each kind ends in
     * motion state 6.
     */
    NpcBehavior readNpc(final DataInput dataInput) throws IOException {
        final UnitList unitList = UnitList.current;
        final NpcBehavior npcBehavior = new NpcBehavior();
        // readCreature writes into pathTarget, so it must be created first.
        npcBehavior.pathTarget = new BattleLimits();
        final byte kind = dataInput.readByte();
        readCreature(dataInput, npcBehavior);
        // Kind 1 carries appearance data, kind 2 an owner reference, kind 3 a mob model name
        if (kind == 1) {
            // Kind 1 reads the two flags first, then the kind byte and the level. Older versions
            // send no level byte, so rawLevel is set to 1.
            npcBehavior.isGhost = dataInput.readBoolean();
            npcBehavior.isBusy = dataInput.readBoolean();
            npcBehavior.kind = dataInput.readByte();
            if (ServerProtocol.clientVersion >= 13031435) {
                npcBehavior.rawLevel = dataInput.readByte();
            }
            else {
                npcBehavior.rawLevel = 1;
            }
            npcBehavior.hairStyle = dataInput.readByte();
            npcBehavior.faceStyle = dataInput.readByte();
            npcBehavior.hairColor = dataInput.readShort();
            npcBehavior.sizeKind = dataInput.readByte();
            // The long ids are counted by an unsigned byte, so at most 255 of them; the same array
            // is then stored as both ids and timestamps.
            final long[] ids = new long[dataInput.readUnsignedByte()];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = dataInput.readLong();
            }
            // The five attack modes are present only from this client version on; otherwise
            // attackModes keeps its earlier content.
            if (ServerProtocol.clientVersion >= 14012300) {
                for (int j = 0; j < 5; ++j) {
                    npcBehavior.attackModes[j] = dataInput.readUnsignedByte();
                }
            }
            // A creature whose id UnitList.current knows is shown with the label ****.
            if (unitList.hasId(npcBehavior.comboCount)) {
                npcBehavior.label = "****";
            }
            npcBehavior.isIdle = false;
            // Effects are applied to a kind 1 creature before its ids are set.
            StatusEffects.applyEffects(npcBehavior);
            npcBehavior.ids = ids;
            npcBehavior.timestamps = ids;
        }
        else if (kind == 2) {
            // Kind 2 gives the pending action and then the owner's id; the owner is looked up only
            // after both ints are read.
            final int pendingAction = dataInput.readInt();
            final int ownerId = dataInput.readInt();
            // The owner is searched first among joiners already queued from this stream, then
            // through requireMember, so an owner that joined earlier in the same packet is found.
            for (int k = 0; k < this.queuedSkills.size(); ++k) {
                final BattleAction battleAction = (BattleAction)this.queuedSkills.elementAt(k);
                if (battleAction.member != null && battleAction.member.comboCount == ownerId) {
                    npcBehavior.fallbackTarget = battleAction.member;
                    break;
                }
            }
            // ids[0] is read into the creature's existing ids array before the list that follows
            // replaces ids and timestamps.
            npcBehavior.ids[0] = dataInput.readLong();
            npcBehavior.isGhost = dataInput.readBoolean();
            npcBehavior.isBusy = dataInput.readBoolean();
            if (npcBehavior.fallbackTarget == null) {
                npcBehavior.fallbackTarget = this.requireMember(ownerId);
            }
            final long[] ids = new long[dataInput.readUnsignedByte()];
            for (int l = 0; l < ids.length; ++l) {
                ids[l] = dataInput.readLong();
            }
            npcBehavior.isIdle = false;
            npcBehavior.pendingAction = pendingAction;
            npcBehavior.ids = ids;
            npcBehavior.timestamps = ids;
        }
        else if (kind == 3) {
            final String mobName = PacketUtil.readString(dataInput);
            // The slot byte is one-based on the wire: 1 places the mob in slot 0.
            int slot = dataInput.readByte();
            --slot;
            npcBehavior.maxHealthBonus = dataInput.readInt();
            npcBehavior.rank2 = dataInput.readInt();
            npcBehavior.currentHealth = dataInput.readInt();
            npcBehavior.tooltip = mobName;
            npcBehavior.isIdle = true;
            // In an arena, or when the skin is not cached, the model is requested and the pair is
            // queued in pendingLoads for update to finish in state 5; otherwise the motion starts
            // at once.
            if (ArenaData.hasInstance() || SkinSet.cache.get(mobName) == null) {
                this.pendingLoads.addElement(new Object[] { ServerProtocol.loadMob(mobName, 1), npcBehavior });
            }
            else {
                npcBehavior.startAction(mobName);
            }
            this.actionQueue.placeSlot(npcBehavior, slot);
        }
        // Each kind, the others included, ends with this marker check, so a misread tail fails
        // here.
        PacketUtil.checkEndMarker(dataInput);
        npcBehavior.setState(6);
        // The motion starts at a random point of its frame, so creatures do not move in step.
        npcBehavior.progress = ArrayUtil.random(npcBehavior.getFrameLength());
        return npcBehavior;
    }
    
    /**
     * Dispatches a dequeued server action by turnIndex: 2 takes a member down, 1 brings a creature
     * in, and anything else is applied to a creature's state machine. Cases 2 and 1 also hold
     * processQueues for about three seconds.
     */
    public void onAction(final BattleAction battleAction) {
        if (battleAction.turnIndex == 2) {
            // A null member means the id is not in the battle; then the down handling and message
            // are skipped, but the wait is still set.
            final Creature member = this.requireMember(battleAction.owner);
            if (member != null) {
                this.onMemberDown(member);
                this.showMessage(ArrayUtil.replace(MessageLog.getMessage(205), "$Player", member.label));
            }
            // roundIndex counts frames: 3000 ms divided by frameMs; at 50 ms per frame that is 60
            // frames, during which no new server action is dequeued and the leader gets no turn.
            this.roundIndex = 3000 / GameLoop.frameMs;
        }
        else if (battleAction.turnIndex == 1) {
            final Creature joined = battleAction.member;
            // The joiner is added to host before joining the battle, so scene and battle both hold
            // it.
            this.host.add(joined);
            this.join(GameLoop.instance, joined);
            this.showMessage(ArrayUtil.replace(MessageLog.getMessage(206), "$Player", joined.label));
            this.roundIndex = 3000 / GameLoop.frameMs;
        }
        else {
            // A server action replaces the pending leader effect for the same owner, except a
            // defend action, which leaves the pending effect in place.
            final BattleAction pending = this.findSkill(battleAction.owner);
            if (pending != null && !battleAction.isDefend()) {
                this.pendingEffects.removeElement(pending);
            }
            this.applyAction(battleAction);
        }
    }
    
    /**
     * Advances the battle by one frame while state is not negative; endBattle sets -1, which stops
     * all of this. States: 0 starts loading, 5 loads and waits for the start reply, 4 fights, 11
     * runs the end script, 7 plays the victory, 10 counts down, 6 fades out and ends, and 8 runs
     * away. frameTime measures time spent in the current state.
     */
    @Override
    public void update(final GameLoop gameLoop) {
        if (this.state >= 0) {
            final Camera camera = Camera.instance;
            DataLoadTask.active = true;
            // Rewards are handed over once their slots have arrived; after each removal i is
            // decremented so the next element is not skipped.
            for (int i = 0; i < this.pendingRewards.size(); ++i) {
                final CourseData courseData = (CourseData)this.pendingRewards.elementAt(i);
                if (courseData.slots != null) {
                    this.itemList.addReward(courseData.slots, 1);
                    this.pendingRewards.removeElementAt(i);
                    --i;
                }
            }
            // With advance allowed, once any wait is over and no pending effect remains, the
            // leader attacks by itself each time this holds.
            if (PlayerStatus.instance.advanceAllowed && this.roundIndex == 0 && this.pendingEffects.size() == 0 && this.leader.enabled) {
                this.sendAttack();
            }
            for (int j = 0; j < this.enemies.size(); ++j) {
                final Creature creature = (Creature)this.enemies.elementAt(j);
                // A creature that is dead but still dying is kept, its motion held halfway.
                // Once dying ends, it is removed. j is decremented because onRemoved takes it out
                // of enemies.
                if (creature.isDead && creature.isDying) {
                    creature.progress = creature.getFrameLength() / 2;
                }
                if (creature.isDead && !creature.isDying) {
                    this.onRemoved(creature);
                    --j;
                }
            }
            // The wait set by onAction counts down one frame per update, even while the screen is
            // active.
            if (this.roundIndex > 0) {
                --this.roundIndex;
            }
            // While endRequested is set, the action queue keeps updating the camera view.
            if (this.endRequested) {
                this.actionQueue.updateView(gameLoop, camera);
            }
            this.actionQueue.updateEffects(gameLoop);
            // The state at the start of the frame is kept so a change can reset frameTime and so
            // queues run only in a state 4 frame that stayed in state 4.
            final int previousState = this.state;
            // The state machine pauses while the battle screen is active, since the screen's own
            // input then has the frame; frameTime does not advance during that time.
            if (!this.actionRunner.isActive()) {
                // Running away: the first frame starts a fade of
                // BattleStartEffect.runAwayDuration. When it has run, the client pauses 1200 ms,
                // ends the battle and prepares the end result script.
                if (this.state == 8) {
                    if (this.frameTime == 0) {
                        gameLoop.fadeEffect.startFade(BattleStartEffect.runAwayDuration);
                        this.stateTimer = gameLoop.fadeEffect.fadeTime;
                    }
                    if (this.frameTime >= this.stateTimer) {
                        Toaster.pause(1200L);
                        this.endBattle(gameLoop);
                        ScriptController.instance.prepareBatEndResult();
                    }
                }
                else if (this.state == 0) {
                    this.state = 5;
                    this.updateEffect(gameLoop, camera);
                }
                else if (this.state == 5) {
                    if (this.frameTime == 0) {
                        Toaster.pause(400L);
                        gameLoop.fadeEffect.startFade(1500);
                        this.stateTimer = gameLoop.fadeEffect.fadeTime;
                        ServerProtocol.timeoutMs = Battle2.defaultDelay;
                    }
                    // Registers the battle if canUse could not do it, because it was not connected
                    // or had models pending; elapsedTime 0 then makes write send the start
                    // request.
                    if (this.elapsedTime < 0 && ScriptHandler.connected && this.pendingLoads.size() == 0) {
                        TuusinManager.instance.reset();
                        TuusinManager.instance.add(this);
                        this.elapsedTime = 0;
                    }
                    this.updateEffect(gameLoop, camera);
                    // An entry is done when its creature was removed or its data arrived; live
                    // creatures get their motions from the archive. Each entry is removed and k
                    // decremented to stay on the next entry.
                    for (int k = 0; k < this.pendingLoads.size(); ++k) {
                        TuusinManager.instance.clearTimestamp();
                        final Object[] entry = (Object[])this.pendingLoads.elementAt(k);
                        final CourseData modelData = (CourseData)entry[0];
                        final Creature mob = (Creature)entry[1];
                        if (mob.isRemoved || modelData.data != null) {
                            if (!mob.isRemoved) {
                                // Example: model name wolf gives motion names under
                                // mob/wolf/wolf_.
                                final String motionPrefix = "mob/" + modelData.name + "/" + modelData.name + "_";
                                mob.loadMotion(new ResourceArchive2(modelData.data), motionPrefix, modelData.name, false);
                                mob.setMotionIndex(1);
                            }
                            this.pendingLoads.removeElement(entry);
                            --k;
                        }
                    }
                    // Arena battles wait up to 120000 ms for the start to complete, others 24000
                    // ms.
                    int timeout;
                    if (ArenaData.hasInstance()) {
                        timeout = 120000;
                    }
                    else {
                        timeout = 24000;
                    }
                    // The result is decided only once the fade has run; until then loading just
                    // continues.
                    if (this.frameTime >= this.stateTimer) {
                        if (this.elapsedTime > 0 && ScriptHandler.connected && this.pendingLoads.size() == 0) {
                            // If the fade ended before 600 ms, the client sleeps for the rest, so
                            // loading lasts at least 600 ms.
                            if (this.frameTime < 600) {
                                Toaster.pause(600 - this.frameTime);
                            }
                            ServerProtocol.resetTimeout();
                            this.state = 4;
                        }
                        else if (this.frameTime >= timeout || (!Flags.feedbackEnabled && this.frameTime >= timeout / 2 && ScriptHandler.connected && this.pendingLoads.size() == 0)) {
                            GameLoop.alert(MessageLog.getMessage(195));
                            ServerProtocol.resetTimeout();
                            this.finish();
                        }
                        else {
                            gameLoop.fadeEffect.restartFade();
                        }
                    }
                }
                else if (this.state == 11) {
                    if (this.frameTime == 0) {
                        ScriptScene.instance.headless = true;
                        ScriptController.instance.prepareBatEnd();
                        gameLoop.getStepManager().removePending(this);
                        ScriptController.instance.checkBatEnd(gameLoop);
                        gameLoop.getStepManager().addPending(this);
                        this.leader.startAction("Idle Battle");
                    }
                    if (!ScriptScene.instance.isActive()) {
                        this.state = 7;
                    }
                }
                else if (this.state == 7) {
                    // A skip sets frameTime to 10000, so the exit test below passes on this frame.
                    if (InputState.instance.isSkipPressed()) {
                        this.frameTime = 10000;
                    }
                    if (this.frameTime >= 1000) {
                        this.endRequested = false;
                        this.actionQueue.orbitActor(camera, this.leader);
                        if (this.frameTime >= 2000) {
                            if (ArrayUtil.crossed(this.frameTime, 2000, GameLoop.frameMs)) {
                                this.leader.startAction("Victory");
                                this.leader.looping = false;
                            }
                            // Leaving the victory computes factors and moves to state 6, and
                            // clearAfterEnd unregisters the battle and closes the result state.
                            if (this.leader.currentName.indexOf("Victory") < 0 || this.frameTime >= 10000) {
                                ScriptScene.instance.headless = false;
                                this.computeFactors();
                                this.state = 6;
                                this.clearAfterEnd();
                            }
                        }
                    }
                }
                else if (this.state == 10) {
                    this.turnCount = Math.max(this.turnCount - GameLoop.frameMs, 0);
                    if (this.turnCount <= 0) {
                        this.state = 6;
                    }
                }
                else if (this.state == 6) {
                    if (this.frameTime == 0) {
                        gameLoop.fadeEffect.fadeIn();
                        this.stateTimer = gameLoop.fadeEffect.fadeTime;
                    }
                    if (!this.endRequested) {
                        this.actionQueue.orbitActor(camera, this.leader);
                    }
                    if (this.frameTime >= this.stateTimer) {
                        this.endBattle(gameLoop);
                    }
                }
                else if (this.state == 4) {
                    this.updatePhase(gameLoop, camera);
                }
                // Any change of state restarts frameTime at 0 on the next frame, which each
                // frameTime == 0 block above depends on.
                if (this.state != previousState) {
                    this.frameTime = 0;
                }
                else {
                    this.frameTime += GameLoop.frameMs;
                }
            }
            // Queues run only when the frame both began and ended in state 4, even while the
            // battle screen is active, so the first fighting frame runs beginBattle before any
            // action is taken.
            if (this.state == 4 && previousState == 4) {
                this.processQueues();
            }
        }
    }
    
    /**
     * Routes input to the battle screen only while it is active: a dead leader cancels the
     * screen's action, and otherwise the screen either gets the input or, outside a running fight,
     * is disposed.
     */
    @Override
    public void onActive(final GameLoop gameLoop, final InputState inputState) {
        if (this.leader.isDead) {
            // The screen is closed when the leader is dead, the battle is not in state 4, or no
            // enemies remain. A dead leader's turn menus close, so the count to the loss and its
            // popup take over (the screen is disposed when the battle ends).
            if (this.actionRunner.isActive()) {
                this.actionRunner.cancelAction();
            }
        }
        else if (this.actionRunner.isActive()) {
            if (this.isOver && this.state == 6) {
                // The won battle's result panel (BattleScreen.openSubMenu) is up on the screen and
                // takes the keys until it closes; the screen is disposed when the battle ends.
                this.actionRunner.onActive(gameLoop, InputState.instance);
            }
            else if (this.enemies.size() == 0 || this.state != 4 || this.leader.isDead) {
                this.actionRunner.dispose();
            }
            else {
                // A turn's choice ends the input; the screen stays for the next turns and is disposed
                // when the battle ends (endBattle).
                this.actionRunner.onActive(gameLoop, InputState.instance);
            }
        }
    }
    
    @Override
    public void write(final DataOutput dataOutput) throws IOException {
        // Nothing is written before a leader exists or after endBattle has set it to null.
        if (this.leader != null) {
            // elapsedTime 0 means the start request is due: chunk 1003 with partner, target choice
            // and the leader followed by each member.
            if (this.elapsedTime == 0) {
                PacketUtil.writeChunkId(dataOutput, 1003);
                // A missing partner is sent as id 0.
                dataOutput.writeInt((this.partner != null) ? this.partner.comboCount : 0);
                // hasOutcome is sent only when a target index was chosen with selectAt; otherwise
                // false goes out.
                dataOutput.writeBoolean((this.targetIndex != 0) ? this.hasOutcome : false);
                dataOutput.writeByte(0);
                dataOutput.writeBoolean(this.targetIndex != 0);
                dataOutput.writeShort(this.targetIndex);
                dataOutput.writeByte(0);
                // The count includes the leader, so two pets give 3, and the records follow as
                // leader first, then members in array order.
                dataOutput.writeByte(this.members.length + 1);
                this.writeMember2(dataOutput, this.leader);
                for (int i = 0; i < this.members.length; ++i) {
                    this.writeMember2(dataOutput, this.members[i]);
                }
                PacketUtil.writeEndMarker(dataOutput);
            }
            else {
                PacketUtil.writeChunkId(dataOutput, 1004);
                // averageLevel goes out twice, as two ints.
                dataOutput.writeInt(this.averageLevel);
                dataOutput.writeInt(this.averageLevel);
                // The effect count goes out as one byte, so the number of pending effects must
                // stay below 256.
                dataOutput.writeByte(this.pendingEffects.size());
                for (int j = 0; j < this.pendingEffects.size(); ++j) {
                    final BattleAction battleAction = (BattleAction)this.pendingEffects.elementAt(j);
                    BattleAction2.writeTo(dataOutput, battleAction.member);
                    dataOutput.writeShort(battleAction.skillId);
                    dataOutput.writeShort(battleAction.skill.wazaId);
                    // With no item, id 0, uid 0 and count 0 are sent; with an item the count goes
                    // out minus one, so a stack of 3 sends 2.
                    dataOutput.writeInt((battleAction.item != null) ? battleAction.item.def.id : 0);
                    dataOutput.writeLong((battleAction.item != null) ? battleAction.item.uid : 0L);
                    dataOutput.writeByte((battleAction.item != null) ? (battleAction.item.getCount() - 1) : 0);
                    // The status byte is passed through ArrayUtil.setBit twice: position 2 with
                    // whether the skill's targetType equals power, and position 3 with whether
                    // targetType is positive.
                    dataOutput.writeByte(ArrayUtil.setBit(ArrayUtil.setBit(battleAction.statusByte, 2, battleAction.skill.targetType == battleAction.power), 3, battleAction.skill.targetType > 0));
                    dataOutput.writeByte(0);
                    dataOutput.writeInt(battleAction.startTime);
                    dataOutput.writeBoolean(false);
                    dataOutput.writeByte(battleAction.power);
                    PacketUtil.writeString(dataOutput, "");
                    // Each target is sent as its record and three zero bytes, closed by its own
                    // end marker; each action then gets a closing marker of its own.
                    dataOutput.writeByte(battleAction.members.length);
                    for (int k = 0; k < battleAction.members.length; ++k) {
                        BattleAction2.writeTo(dataOutput, battleAction.members[k]);
                        dataOutput.writeByte(0);
                        dataOutput.writeByte(0);
                        dataOutput.writeByte(0);
                        PacketUtil.writeEndMarker(dataOutput);
                    }
                    PacketUtil.writeEndMarker(dataOutput);
                }
                // Only alive members with timestamps are listed; the list starts from the shared
                // empty array, and append returns a grown array each time.
                int[] timedIds = ArrayUtil.emptyInts;
                for (int l = 0; l < this.aliveMembers.size(); ++l) {
                    final Creature creature = (Creature)this.aliveMembers.elementAt(l);
                    if (creature.timestamps != null) {
                        timedIds = ArrayUtil.append(timedIds, creature.comboCount);
                    }
                }
                dataOutput.writeByte(timedIds.length);
                for (int i = 0; i < timedIds.length; ++i) {
                    dataOutput.writeInt(timedIds[i]);
                }
                // saveFlag is added only from this client version on.
                if (ServerProtocol.clientVersion >= 13031416) {
                    dataOutput.writeBoolean(this.saveFlag);
                }
                PacketUtil.writeEndMarker(dataOutput);
            }
        }
    }
    
    /**
     * Writes the common creature fields in the order readCreature reads them, followed by the
     * entries and stat blocks, with the same version checks for the extra limit bytes.
     */
    void writeMember(final DataOutput dataOutput, final Creature creature) throws IOException {
        dataOutput.writeInt(creature.comboCount);
        PacketUtil.writeString(dataOutput, creature.label);
        // level goes out as one byte here.
        dataOutput.writeByte(creature.level);
        dataOutput.writeInt(creature.getEnergy());
        dataOutput.writeInt(creature.mp);
        dataOutput.writeBoolean(creature.isDead);
        dataOutput.writeShort(creature.maxHealth);
        // waitTime goes out as 1 or 2 when it holds that value; every other value is sent as 0.
        dataOutput.writeByte((creature.waitTime == 1) ? 1 : ((creature.waitTime == 2) ? 2 : 0));
        dataOutput.writeByte(creature.stage);
        // The creature is passed as a StatBlock, so its live stats go out as the first block.
        writeStats(dataOutput, creature);
        dataOutput.writeByte(creature.pathTarget.limits[0]);
        dataOutput.writeByte(creature.pathTarget.limits[1]);
        dataOutput.writeByte(creature.pathTarget.limits[2]);
        dataOutput.writeByte(creature.pathTarget.limits[3]);
        dataOutput.writeByte(creature.pathTarget.limits[4]);
        dataOutput.writeByte(creature.pathTarget.limits[5]);
        dataOutput.writeByte(creature.pathTarget.limits[6]);
        dataOutput.writeByte(creature.pathTarget.limits[7]);
        dataOutput.writeByte(creature.pathTarget.limits[8]);
        dataOutput.writeByte(creature.pathTarget.limits[11]);
        dataOutput.writeByte(creature.pathTarget.limits[9]);
        dataOutput.writeByte(creature.pathTarget.limits[10]);
        dataOutput.writeByte(creature.pathTarget.limits[12]);
        dataOutput.writeByte(creature.pathTarget.limitA);
        dataOutput.writeByte(creature.pathTarget.limits[13]);
        dataOutput.writeByte(creature.pathTarget.limitB);
        if (ServerProtocol.clientVersion >= 13031422) {
            dataOutput.writeByte(creature.pathTarget.limits[14]);
        }
        if (ServerProtocol.clientVersion >= 13031424) {
            dataOutput.writeByte(creature.pathTarget.limitsExt[0]);
            dataOutput.writeByte(creature.pathTarget.limitsExt[1]);
            dataOutput.writeByte(creature.pathTarget.limitsExt[2]);
            dataOutput.writeByte(creature.pathTarget.limitsExt[3]);
            dataOutput.writeByte(creature.pathTarget.limitsExt[4]);
            dataOutput.writeByte(creature.pathTarget.limitsExt[5]);
            dataOutput.writeByte(creature.pathTarget.limitsExt[6]);
            dataOutput.writeByte(creature.pathTarget.limitsExt[7]);
            dataOutput.writeByte(creature.pathTarget.limitsExt[8]);
            dataOutput.writeByte(creature.pathTarget.limitsExt[9]);
            dataOutput.writeByte(creature.pathTarget.limitsExt[10]);
            dataOutput.writeByte(creature.pathTarget.limitsExt[11]);
            dataOutput.writeByte(creature.pathTarget.limitsExt[12]);
            dataOutput.writeByte(creature.pathTarget.limitsExt[13]);
            dataOutput.writeByte(creature.pathTarget.limitsExt[14]);
        }
        dataOutput.writeBoolean(creature.active);
        dataOutput.writeBoolean(creature.canRetreat);
        dataOutput.writeShort(creature.pathTarget.limitShort);
        dataOutput.writeBoolean(creature.isVisibleOnMap);
        dataOutput.writeBoolean(creature.pathTarget.flagged);
        // Each entry goes out as its id byte and int value.
        dataOutput.writeByte(creature.pathTarget.entryCount);
        for (int i = 0; i < creature.pathTarget.entryCount; ++i) {
            dataOutput.writeByte(creature.pathTarget.entryIds[i]);
            dataOutput.writeInt(creature.pathTarget.entryValues[i]);
        }
        // A zero byte, then the base block and, if flagged, the second block.
        dataOutput.writeByte(0);
        writeStats(dataOutput, creature.pathTarget.statBlock);
        dataOutput.writeBoolean(creature.pathTarget.hasExtra);
        if (creature.pathTarget.hasExtra) {
            writeStats(dataOutput, creature.pathTarget.extraStats);
        }
    }
    
    @Override
    public void showMessage(final String text) {
        // Messages stay on the battle screen for 3000 ms.
        this.actionRunner.showMessageFor(text, 3000);
    }
    
    /**
     * Starts a battle if none is active and returns true; with one active it changes nothing and
     * returns false. n counts members in the last loop and then becomes 1 as the started flag.
     */
    @Override
    public boolean canUse(final GameLoop gameLoop, final Creature leader, final Creature partner) {
        int n = 0;
        if (!this.isActive2()) {
            if (Flags.feedbackEnabled) {
                GameLoop.instance.playEffect(Toaster.lookup("bat_notify"));
            }
            // Each battle gets a new screen; endBattle disposes it.
            this.actionRunner = new BattleScreen(gameLoop, this);
            this.battleLog.removeAllElements();
            this.nextSlot = 0;
            this.slotCount = 0;
            this.isOver = false;
            this.actionQueue.spiralTimer = -1;
            this.battleLevel = 0;
            this.targetIndex = 0;
            this.lastMessage = "";
            this.nextId = 1;
            // -1 means not yet registered; the block near the end, or update in state 5, registers
            // the battle and sets 0.
            this.elapsedTime = -1;
            // State 0 moves to loading state 5 on the first update frame.
            this.state = 0;
            this.frameTime = 0;
            this.endRequested = false;
            this.factorQ = 1;
            this.aliveMembers.removeAllElements();
            this.enemies.removeAllElements();
            this.actionQueue.effects.removeAllElements();
            this.leader = leader;
            this.partner = partner;
            this.members = new Creature[0];
            memberCount = 0;
            // Pets join only outside arenas. A pet joins when PetManager.initialHappiness is not
            // positive or its level is below the leader's level plus that value: with leader level
            // 20 and value 5, pets up to level 24 join.
            if (!ArenaData.hasInstance()) {
                for (int i = 0; i < PetManager.instance.activePets.length; ++i) {
                    if (PetManager.instance.pets[PetManager.instance.slotToPetIndex(i)].enabled) {
                        if (PetManager.initialHappiness <= 0 || PetManager.instance.activePets[i].level < leader.level + PetManager.initialHappiness) {
                            this.addMember(PetManager.instance.activePets[i]);
                            // The pet's first id is set from activePetIds, which the pet's id in
                            // the battle packets is built on.
                            PetManager.instance.activePets[i].ids[0] = PetManager.instance.activePetIds[i];
                        }
                    }
                }
            }
            // Each member's health and memberExp come from stats[2] of the pet found by its
            // timestamp, taken as the battle starts.
            for (int j = 0; j < this.members.length; ++j) {
                this.members[j].currentHealth = PetManager.instance.pets[PetManager.instance.indexOfPetId(this.members[j].getTimestamp())].stats[2];
            }
            this.actionQueue.orbitStep = 0;
            this.pendingRewards.removeAllElements();
            // 120000 ms, the countdown that updatePhase runs down once the leader is dead.
            this.turnCount = 120000;
            this.queuedSkills.removeAllElements();
            this.pendingEffects.removeAllElements();
            this.aliveMembers.addElement(leader);
            // velocity keeps the leader's position from before the battle; onRemoved puts the
            // position back from it.
            leader.isLocked = true;
            leader.velocity.set(leader.position);
            leader.canRetreat = false;
            this.actionQueue.saveView(Camera.instance);
            // beginBattle and endBattle set this flag back to false.
            Creature.instance = true;
            // The world screen is unpaused and loses input for the battle; endBattle pauses it
            // again and gives input back.
            final WorldScreen worldScreen = (WorldScreen)gameLoop.getStepManager().findStep(WorldScreen.class);
            if (worldScreen != null) {
                worldScreen.setPaused(false);
                worldScreen.inputAllowed = false;
            }
            if (MapNameRenderer.instance != null) {
                MapNameRenderer.instance.pause();
            }
            if (BattlePaintHap.instance != null) {
                BattlePaintHap.instance.clear();
            }
            BattleUtils.recalcStatsWith(leader, true);
            // A 30000 ms timeout covers the start exchange; state 5 replaces it with defaultDelay.
            ServerProtocol.timeoutMs = 30000;
            gameLoop.getStepManager().addPending(this);
            // With a connection and no models pending, the battle registers at once, so write can
            // send the start request before the first update.
            if (this.elapsedTime < 0 && ScriptHandler.connected && this.pendingLoads.size() == 0) {
                TuusinManager.instance.reset();
                TuusinManager.instance.add(this);
                this.elapsedTime = 0;
            }
            while (n < this.members.length) {
                this.memberExp[n] = PetManager.instance.pets[PetManager.instance.indexOfPetId(this.members[n].getTimestamp())].stats[2];
                ++n;
            }
            this.startLevel = Player.instance.getProgress();
            n = 1;
        }
        // true only when the set-up block above ran.
        return n != 0;
    }
    
    /**
     * Sends the reply to the parser that matches the request write made: 0 means the start reply,
     * any other value an update. Each call returns true.
     */
    @Override
    public boolean read(final DataInputStream dataInputStream) throws IOException {
        if (this.elapsedTime == 0) {
            this.readStartPacket(dataInputStream);
        }
        else {
            this.readUpdatePacket(dataInputStream);
        }
        return true;
    }
    
    /**
     * Per-frame work for the screen while the battle runs; with a dead leader the countdown's
     * seconds are shown as the title.
     */
    @Override
    public void saveState(final GameLoop gameLoop) {
        if (this.state >= 0) {
            final RenderContext renderContext = gameLoop.renderContext;
            if (this.leader.isDead) {
                this.updateTitle(renderContext);
            }
            this.actionRunner.update(gameLoop);
            super.saveState(gameLoop);
        }
    }
    
    /**
     * One fighting frame: sets the battle scene up on its first frame, then either runs the loss
     * countdown for a dead leader or, once any wait is over, ends a won battle or offers the
     * leader a turn.
     */
    void updatePhase(final GameLoop gameLoop, final Camera camera) {
        // frameTime is 0 only on the first frame in state 4, so beginBattle runs once per battle.
        if (this.frameTime == 0) {
            this.beginBattle(gameLoop);
            this.endRequested = true;
            gameLoop.fadeEffect.reset();
            gameLoop.fadeEffect.fadeIn();
        }
        int fighting = 0;
        for (int i = 0; i < this.aliveMembers.size(); ++i) {
            final Creature creature = (Creature)this.aliveMembers.elementAt(i);
            if (!creature.isIdle && !creature.isDead) {
                ++fighting;
            }
        }
        if (this.leader.isDead) {
            // A negative countdown is set back to 120000 ms; the lose sequence starts when it
            // reaches 0, which at 50 ms per frame takes 2400 frames.
            if (this.turnCount < 0) {
                this.turnCount = 120000;
            }
            this.turnCount = Math.max(this.turnCount - GameLoop.frameMs, 0);
            if (this.turnCount <= 0) {
                this.startLoseSequence();
            }
        }
        else if (this.roundIndex <= 0 && this.leader.enabled) {
            // Won only when the server has marked the battle over and no enemy remains; state 11
            // then runs the end script.
            if (this.isOver && this.enemies.size() == 0) {
                this.state = 11;
            }
            else {
                // The leader is busy while any effect is pending or any queued server action
                // belongs to the leader; a busy leader gets no new turn.
                boolean leaderBusy = this.pendingEffects.size() > 0;
                for (int j = 0; j < this.queuedSkills.size(); ++j) {
                    if (((BattleAction)this.queuedSkills.elementAt(j)).member == this.leader) {
                        leaderBusy = true;
                        break;
                    }
                }
                if (this.roundIndex <= 0) {
                    // The turn menu opens against the first enemy, and only when the leader does
                    // not advance by itself.
                    if (this.enemies.size() > 0 && !PlayerStatus.instance.advanceAllowed && this.leader.enabled && !leaderBusy) {
                        this.actionRunner.onTurnEnd(this.leader, (Creature)this.enemies.elementAt(0));
                    }
                }
            }
        }
    }
    
    /**
     * Reads the battle's creature list. Records owned by the leader take over local party members,
     * other creatures are added to the scene, and the player's own record only moves the player to
     * the end of aliveMembers. Local members the server did not send back are then dropped.
     */
    protected void readMembers(final DataInputStream dataInputStream) throws IOException {
        final int count = dataInputStream.readUnsignedByte();
        int nextMember = 0;
        for (int i = 0; i < count; ++i) {
            final NpcBehavior npcBehavior = this.readNpc(dataInputStream);
            // A record owned by the leader is matched to active pets by timestamp; each match
            // takes the next local member slot in order, gives it the server id and marks it in
            // the party, and the record read from the stream is not itself kept.
            if (npcBehavior.fallbackTarget == this.leader) {
                for (int j = 0; j < PetManager.instance.activePets.length; ++j) {
                    if (npcBehavior.getTimestamp() == PetManager.instance.activePets[j].getTimestamp()) {
                        // The earlier inParty value is saved so onRemoved can restore it.
                        this.savedActive = this.members[nextMember].inParty;
                        this.members[nextMember].comboCount = npcBehavior.comboCount;
                        this.members[nextMember].inParty = true;
                        this.join(GameLoop.instance, this.members[nextMember]);
                        ++nextMember;
                    }
                }
            }
            else if (npcBehavior.comboCount != Player.instance.comboCount) {
                this.host.add(npcBehavior);
                this.join(GameLoop.instance, npcBehavior);
            }
            else if (this.aliveMembers.contains(Player.instance)) {
                this.aliveMembers.removeElement(Player.instance);
                this.aliveMembers.addElement(Player.instance);
            }
        }
        // Members the server did not list are dropped. k is decremented because removeFromList
        // shortens members.
        for (int k = 0; k < this.members.length; ++k) {
            if (!this.aliveMembers.contains(this.members[k])) {
                this.removeFromList(this.members[k]);
                --k;
                GameLoop.refresh();
            }
        }
    }
    
    /**
     * Writes a member record for the start request: a kind byte, the common fields, then an owner
     * tail for mounted creatures (kind 2) or an appearance tail (kind 1).
     */
    protected void writeMember2(final DataOutput dataOutput, final Creature creature) throws IOException {
        // The creature's current stats are copied into the base block and the second block is
        // cleared, so the record carries one block built from the live stats.
        creature.pathTarget.statBlock.copyFrom(creature);
        creature.pathTarget.hasExtra = false;
        // A rebuild failure is logged with message 208, and the record is still written.
        try {
            applyEquipmentChange(creature);
        }
        catch (Exception ex) {
            GameLoop.logError(MessageLog.getMessage(208), ex);
        }
        dataOutput.writeByte(creature.isMounted() ? 2 : 1);
        this.writeMember(dataOutput, creature);
        // A mounted creature must be an NpcBehavior with a fallbackTarget, since both are cast and
        // read without a check.
        if (creature.isMounted()) {
            dataOutput.writeInt(creature.pendingAction);
            final NpcBehavior npcBehavior = (NpcBehavior)creature;
            dataOutput.writeInt(npcBehavior.fallbackTarget.comboCount);
            dataOutput.writeLong(creature.getTimestamp());
            dataOutput.writeByte(creature.skillIds.length);
            for (int i = 0; i < creature.skillIds.length; ++i) {
                dataOutput.writeLong(creature.skillIds[i]);
            }
        }
        else {
            dataOutput.writeByte(creature.kind);
            if (ServerProtocol.clientVersion >= 13031435) {
                dataOutput.writeByte(creature.rawLevel);
            }
            dataOutput.writeByte(creature.hairStyle);
            dataOutput.writeByte(creature.faceStyle);
            dataOutput.writeShort(creature.hairColor);
            dataOutput.writeByte(creature.sizeKind);
            dataOutput.writeByte(creature.skillIds.length);
            for (int j = 0; j < creature.skillIds.length; ++j) {
                dataOutput.writeLong(creature.skillIds[j]);
            }
            // From this version on, five order bytes follow from bankA slots 0, 1, 3, 5 and 6 in
            // that order; an empty slot sends 0.
            if (ServerProtocol.clientVersion >= 14012300) {
                final int[] slotOrder = { 0, 1, 3, 5, 6 };
                for (int k = 0; k < 5; ++k) {
                    final ItemStack item = PlayerData.instance.bankA.getSlot(slotOrder[k]);
                    dataOutput.writeByte((item != null) ? item.getOrder() : 0);
                }
            }
        }
    }
    
    /**
     * Starts an action on its owner's state machine as a preview, before server results exist;
     * returns false when the action is missing or the state machine refuses to start. applyAction
     * later sets the same state machine to the server's results and clears preview.
     */
    boolean tryExecute(final BattleAction battleAction) {
        if (battleAction.isMissing) {
            return false;
        }
        final BattleAction2 battleState = this.requireMember(battleAction.owner).stateMachine;
        // Missing targets become an empty array so start always gets one.
        if (!battleState.start(battleAction.skill, (battleAction.members != null) ? battleAction.members : new Creature[0], battleAction.startTime, false)) {
            return false;
        }
        battleState.finished = false;
        battleState.chargeCount = battleAction.power;
        battleState.preview = true;
        // An item action keeps the item on the state machine and takes its effect id from the
        // item's definition.
        if (battleAction.item != null) {
            battleState.chargeItem = battleAction.item;
            battleState.usesItem = true;
            battleState.effectId = battleAction.item.def.effectId;
        }
        return true;
    }
    
    /**
     * Applies one server action: resolves owner and targets, makes sure its state machine runs,
     * loads the server's results into it and queues a follow-up for a charged leader action.
     * Broken actions end in RuntimeException.
     */
    protected void applyAction(final BattleAction battleAction) {
        if (battleAction.isMissing) {
            return;
        }
        final Creature member = this.requireMember(battleAction.owner);
        if (member != null) {
            // A dead or removed owner may only carry skill id 0; any other skill throws.
            if (member.isDead || member.isRemoved) {
                if (battleAction.skill.wazaId != 0) {
                    throw new RuntimeException();
                }
            }
            if (battleAction.member == null) {
                battleAction.member = this.requireMember(battleAction.owner);
            }
            // Target ids are resolved to creatures once. A missing flagged target is dropped from
            // every parallel array, and i is decremented to check the entry that moved into its
            // place. Example: targets 7, 9, 12 with 9 missing and flagged leave 7 and 12, and i
            // returns to 1 to resolve 12.
            if (battleAction.members == null) {
                battleAction.members = new Creature[battleAction.targets.length];
                for (int i = 0; i < battleAction.targets.length; ++i) {
                    battleAction.members[i] = this.findMember(battleAction.targets[i]);
                    if (battleAction.members[i] == null) {
                        if (battleAction.hasFlag(i)) {
                            ArrayUtil.removeAt(battleAction.levels, 0, battleAction.targets.length, i);
                            ArrayUtil.removeAt(battleAction.damages, 0, battleAction.targets.length, i);
                            ArrayUtil.removeAt(battleAction.exps, 0, battleAction.targets.length, i);
                            ArrayUtil.removeAt(battleAction.extras, 0, battleAction.targets.length, i);
                            ArrayUtil.removeAt(battleAction.flags, 0, battleAction.targets.length, i);
                            ArrayUtil.removeAt(battleAction.hitFlags, 0, battleAction.targets.length, i);
                            ArrayUtil.removeAt(battleAction.targets, 0, battleAction.targets.length, i);
                            ArrayUtil.removeAt(battleAction.members, 0, battleAction.targets.length, i);
                            // Afterwards members and targets are copied into arrays one shorter,
                            // so their length follows the remaining target count.
                            final int remaining = battleAction.targets.length - 1;
                            battleAction.members = (Creature[])ArrayUtil.copy(new Creature[remaining], battleAction.members, 0, remaining);
                            battleAction.targets = ArrayUtil.copy(new int[remaining], battleAction.targets, 0, remaining);
                            --i;
                        }
                        else {
                            this.requireMember(battleAction.targets[i]);
                        }
                    }
                }
            }
            final BattleAction2 battleState = battleAction.member.stateMachine;
            final Creature actor = battleAction.member;
            if (actor.isDead || actor.isRemoved) {
                if (battleAction.skill.wazaId != 0) {
                    throw new RuntimeException();
                }
                return;
            }
            else {
                // A disabled actor is not started here, so its state machine must already be
                // running from an earlier start, or the check below throws.
                if (actor.enabled) {
                    this.tryExecute(battleAction);
                }
                if (!actor.stateMachine.isRunning()) {
                    throw new RuntimeException();
                }
                // Effect errors become a RuntimeException with message 207.
                try {
                    applyEquipment(actor);
                }
                catch (Exception ex) {
                    throw new RuntimeException(MessageLog.getMessage(207));
                }
                // A non-defend leader action spends the gathered slot count, as a negative point
                // gain, when its skill covers an area; the count is reset either way. Example:
                // slotCount 3 takes 3 points.
                if (battleAction.member == this.leader && !battleAction.isDefend()) {
                    if (this.slotCount != 0 && battleAction.skill.isAreaType()) {
                        gainPoints(battleAction.member, -this.slotCount);
                    }
                    this.slotCount = 0;
                }
                // A defend restarts the state machine with the server's targets instead of keeping
                // the preview.
                if (battleAction.isDefend()) {
                    battleState.finish();
                    if (!battleState.start(battleAction.skill, battleAction.members, battleAction.startTime, false)) {
                        throw new RuntimeException();
                    }
                }
                battleState.finished = false;
                battleState.chargeCount = battleAction.power;
                battleState.preview = false;
                // Idle actors get 0 repeats; others take the server's count.
                battleState.repeatCount = (battleAction.member.isIdle ? 0 : battleAction.count);
                battleState.statusFlags = battleAction.statusByte;
                if (battleAction.damages != null) {
                    battleState.targets = battleAction.members;
                    battleState.targetDataA = battleAction.damages;
                    battleState.targetDataB = battleAction.exps;
                    battleState.targetDataC = battleAction.extras;
                    battleState.targetCharge = battleAction.levels;
                    battleState.targetFlags = battleAction.flags;
                    // The server's results stand: the action is not worked out again when it strikes.
                    battleState.needsSetup = false;
                    // Results that come while the move already strikes start its strike again, so
                    // each of their rounds lands.
                    if (battleState.subPhase == 1) {
                        battleState.stepTimer = 0;
                    }
                }
                // A skill that differs from the preview's replaces it together with its effect id.
                if (battleState.waza.wazaId != battleAction.skill.wazaId) {
                    battleState.waza = battleAction.skill;
                    battleState.effectId = battleAction.skill.effectId;
                }
                // Each applied leader action with power p above 0 queues a pending effect with
                // power p - 1 and the next sequence number; write sends pending effects in the
                // next update packet.
                if (battleAction.owner == this.leader.comboCount && battleAction.power > 0) {
                    final BattleAction followUp = new BattleAction(this.skillSequence++, this.leader, battleAction.skill, battleAction.members, battleAction.startTime);
                    followUp.power = battleAction.power - 1;
                    this.pendingEffects.addElement(followUp);
                }
                this.battleLevel = battleAction.count;
                // More than queueLimit queued actions, 5 with the default, marks this action's
                // state machine forced.
                if (this.queuedSkills.size() > Battle2.queueLimit) {
                    battleState.forced = true;
                }
            }
        }
    }
    
    /**
     * Turns the field into the battle scene on the first fighting frame: map switch, fixed camera,
     * music, the leader's start effect, enemy announcements and a move for each member. endBattle
     * undoes the map, camera and scene mode.
     */
    public void beginBattle(final GameLoop gameLoop) {
        final Camera camera = Camera.instance;
        // startEffectFlag is set only when effects are enabled.
        if (GameLoop.effectsEnabled) {
            this.startEffectFlag = true;
        }
        FieldScene.instance.stopAmbient();
        // Scene mode 1 during battle; endBattle sets 0 again.
        gameLoop.currentScene.mode = 1;
        Creature.instance = false;
        this.pendingError = null;
        ServerProtocol.timeoutMs = 0;
        // Any server timeout is off during the fight.
        FieldScene.instance.switchMap(true);
        camera.battleMode = true;
        camera.fixed = true;
        // Fixed camera placement for the battle scene; restoreView in endBattle brings back the
        // view saved in canUse.
        camera.target.set(20.73f, 1.14f, 15.72f);
        camera.followTarget = false;
        camera.distance = 10.685f;
        camera.yaw = 318.554f;
        camera.pitch = -4.82f;
        camera.autoRotate = false;
        camera.extraTilt = -0.065f;
        camera.lookAt();
        this.leader.stopMoving(false);
        // The battle becomes the leader's controller and the leader is marked mounted; onRemoved
        // clears both.
        this.leader.controller = this;
        this.leader.isMounted = true;
        this.actionRunner.resume();
        // The start effect plays at slot 0's position and offset.
        this.actionQueue.effects.addElement(new BattleStartEffect(this.leader, null, this.slotPositions[0], this.slotOffsets[0]));
        // The default track from readStartPacket uses the main track; any other name is loaded
        // from the field's file system.
        if (this.bgmName.equals("bgm/bgm_battle1")) {
            BgmPlayer.instance.playMainTrack();
        }
        else {
            BgmPlayer.instance.play(FieldScene.instance.fileSystem, this.bgmName);
        }
        if (Flags.feedbackEnabled) {
            GameLoop.instance.playEffect(Toaster.lookup("bat_start"));
        }
        GameLoop.instance.showLog(MessageLog.getMessage(194));
        // Announce each distinct enemy once, with how many of it are present
        for (int i = 0; i < this.enemies.size(); ++i) {
            final Creature enemy = (Creature)this.enemies.elementAt(i);
            int count = 0;
            for (int j = 0; j < this.enemies.size(); ++j) {
                final Creature other = (Creature)this.enemies.elementAt(j);
                if (other.label.equals(enemy.label) && other.level == enemy.level) {
                    // A match at an earlier index means this enemy's group was already announced,
                    // so the loop breaks with count 0 and nothing is posted. Example: enemies A
                    // level 5, B level 3, A level 5 post A with 2 and B with 1. Same label at
                    // another level counts as a different group.
                    if (j < i) {
                        break;
                    }
                    ++count;
                }
            }
            if (count > 0) {
                GameLoop.instance.postText(1, enemy.label + " " + MessageLog.getMessage(460) + enemy.level + " \uff58 " + count);
            }
        }
        // Each creature in the battle is moved once with zero distance as the scene opens.
        for (int k = 0; k < this.aliveMembers.size(); ++k) {
            final Creature member = (Creature)this.aliveMembers.elementAt(k);
            GameLoop.instance.tryMoveUnit(member, 0.0f, null);
        }
        gameLoop.needsRedraw = true;
    }
    
    /**
     * Hook called at the end of each update packet, after its end marker; here it reads nothing.
     */
    protected void readExtra(final DataInputStream dataInputStream) {
    }
    
    /**
     * Takes a creature out of the battle: drops its pending effects, removes it from host unless
     * it is the player, a party member or an enemy, resets its battle state, and releases party
     * members back to PetManager.
     */
    @Override
    public void onRemoved(final Creature creature) {
        if (creature == null) {
            return;
        }
        // findSkill returns one effect at a time, so the loop repeats until no effect of this
        // creature remains.
        BattleAction pending;
        do {
            pending = this.findSkill(creature.comboCount);
            if (pending == null) {
                break;
            }
            this.pendingEffects.removeElement(pending);
        } while (pending != null);
        if (creature != Player.instance && this.indexOfMember(creature) == -1 && !this.enemies.contains(creature)) {
            this.host.remove(creature);
        }
        if (this.aliveMembers.contains(creature)) {
            // A running action is finished before effects are cleared and the creature leaves
            // aliveMembers.
            if (creature.stateMachine.isRunning()) {
                creature.stateMachine.finish();
            }
            StatusEffects.clearAllEffects(creature);
            creature.canRetreat = false;
            creature.controller = null;
            creature.isMounted = false;
            this.aliveMembers.removeElement(creature);
            // Enemies are parked in deadMembers and released in endBattle. Everyone else goes back
            // to the position saved when the battle began.
            if (this.enemies.removeElement(creature)) {
                this.deadMembers.addElement(creature);
            }
            else {
                creature.position.set(creature.velocity);
            }
        }
        // A party member is stored when dead or while fighting in state 4, otherwise attached back
        // to its active pet; then it loses its battle id, gets the saved inParty back and leaves
        // the member list.
        for (int i = 0; i < this.members.length; ++i) {
            if (creature == this.members[i]) {
                if (this.members[i].isDead || this.state == 4) {
                    PetManager.instance.storePet(PetManager.instance.findActiveIndex(this.members[i].getTimestamp()), true);
                }
                else {
                    PetManager.instance.attachPet(creature, PetManager.instance.activePets[PetManager.instance.findActiveIndex(this.members[i].getTimestamp())]);
                }
                this.members[i].comboCount = 0;
                this.members[i].inParty = this.savedActive;
                this.removeFromList(creature);
                return;
            }
        }
    }
    
    public void endBattle(final GameLoop gameLoop) {
        final Camera camera = Camera.instance;
        this.startEffectFlag = false;
        this.pendingLoads.removeAllElements();
        // -1 stops update and saveState at once, even before the rest of the teardown.
        this.state = -1;
        ServerProtocol.timeoutMs = 0;
        Creature.instance = false;
        FieldScene.instance.switchMap(false);
        // onRemoved removes each creature from aliveMembers, so the loop always takes element 0
        // until the list is empty.
        while (this.aliveMembers.size() > 0) {
            final Creature creature = (Creature)this.aliveMembers.elementAt(0);
            creature.isLocked = false;
            this.onRemoved(creature);
        }
        // Enemies parked by onRemoved are released from host quietly here.
        while (!this.deadMembers.isEmpty()) {
            this.host.removeQuiet((Creature)this.deadMembers.firstElement());
            this.deadMembers.removeElementAt(0);
        }
        // Enemies still in the list were never in aliveMembers at this point; each is marked
        // removed and disposed, then released from host.
        for (int i = 0; i < this.enemies.size(); ++i) {
            final Creature enemy = (Creature)this.enemies.elementAt(i);
            enemy.isRemoved = true;
            enemy.dispose();
            this.host.removeQuiet(enemy);
        }
        camera.battleMode = false;
        this.actionQueue.restoreView(camera);
        BattleUtils.recalcStatsWith(this.leader, true);
        this.aliveMembers.removeAllElements();
        this.enemies.removeAllElements();
        // leader becomes null, so write sends nothing until the next canUse.
        this.leader = null;
        this.partner = null;
        gameLoop.currentScene.mode = 0;
        TuusinManager.instance.remove(this);
        final WorldScreen worldScreen = (WorldScreen)gameLoop.getStepManager().findStep(WorldScreen.class);
        if (worldScreen != null) {
            worldScreen.restoreChat();
            worldScreen.setPaused(true);
            worldScreen.inputAllowed = true;
            // The world screen refreshes only when the player's progress changed since canUse and
            // Messages has updates.
            if (this.startLevel != Player.instance.getProgress() && Messages.instance.hasUpdates()) {
                worldScreen.requestRefresh();
            }
        }
        if (MapNameRenderer.instance != null) {
            MapNameRenderer.instance.resume();
        }
        this.clearBattle();
        // actionRunner is null after this, so isActive then depends on the battle alone.
        if (this.actionRunner != null) {
            this.actionRunner.dispose();
            this.actionRunner.release();
            this.actionRunner = null;
        }
        BgmPlayer.instance.stop();
        BgmPlayer.instance.playMainTrack();
        this.queuedSkills.removeAllElements();
        this.pendingEffects.removeAllElements();
        ServerProtocol.resetTimeout();
        if (Flags.feedbackEnabled) {
            GameLoop.instance.playEffect(Toaster.lookup("bat_end"));
        }
        gameLoop.getStepManager().removePending(this);
        // The lose check runs last, after the scene has been restored.
        ScriptController.instance.checkBatLose(gameLoop);
        gameLoop.needsRedraw = true;
    }
    
    /**
     * A battle counts as active while its screen is still active, even if the battle itself is
     * not.
     */
    @Override
    public boolean isActive() {
        return this.isActive2() || (this.actionRunner != null && this.actionRunner.isActive());
    }
    
    /**
     * Called when the victory state ends: no more packets are exchanged, and the result panel is
     * closed.
     */
    protected void clearAfterEnd() {
        TuusinManager.instance.remove(this);
        // With a dead leader every reward total and item is given up.
        if (this.leader.isDead) {
            this.totalGold = 0;
            this.totalExp = 0;
            this.totalItemValue = 0;
            this.itemList.clear();
        }
        this.pendingRewards.removeAllElements();
        this.actionRunner.close();
    }
    
    /**
     * Jumps straight to the final fade of state 6; FieldScene.defeated and the batLose script are
     * set first so checkBatLose in endBattle finds them.
     */
    public void startLoseSequence() {
        FieldScene.instance.defeated = true;
        ScriptController.instance.prepareBatLose();
        this.state = 6;
        this.frameTime = 0;
    }
    
    /**
     * Runs once per fighting frame: the server actions that are due, then previews of pending and
     * queued actions, then any stored error.
     */
    protected void processQueues() {
        this.actionQueue.updatePhases(this.aliveMembers);
        // Once the server has marked the battle over and no server action is waiting, pending
        // effects are dropped and preview-only actions are finished.
        if (this.isOver && this.queuedSkills.size() == 0) {
            this.pendingEffects.removeAllElements();
            for (int i = 0; i < this.aliveMembers.size(); ++i) {
                final Creature creature = (Creature)this.aliveMembers.elementAt(i);
                if (creature.stateMachine.isRunning() && creature.stateMachine.preview) {
                    creature.stateMachine.finish();
                }
            }
        }
        // One server action per frame, and none while onAction's wait runs.
        if (this.roundIndex <= 0 && this.queuedSkills.size() > 0) {
            final BattleAction battleAction = (BattleAction)this.queuedSkills.elementAt(0);
            this.queuedSkills.removeElementAt(0);
            this.onAction(battleAction);
        }
        // Pending effects of enabled owners are started or refreshed as previews each frame.
        for (int j = 0; j < this.pendingEffects.size(); ++j) {
            final BattleAction pending = (BattleAction)this.pendingEffects.elementAt(j);
            if (pending.member.enabled) {
                this.tryExecute(pending);
            }
        }
        // An idle creature previews its first queued normal action (turnIndex 0), unless that
        // action is a defend.
        for (int k = 0; k < this.aliveMembers.size(); ++k) {
            final Creature creature = (Creature)this.aliveMembers.elementAt(k);
            if (!creature.stateMachine.isRunning()) {
                BattleAction firstQueued = null;
                for (int l = 0; l < this.queuedSkills.size(); ++l) {
                    final BattleAction queued = (BattleAction)this.queuedSkills.elementAt(l);
                    if (queued.turnIndex == 0 && queued.owner == creature.comboCount) {
                        firstQueued = queued;
                        break;
                    }
                }
                if (firstQueued != null && !firstQueued.isDefend()) {
                    this.tryExecute(firstQueued);
                }
            }
        }
        // A stored error ends the battle after this frame's actions.
        if (this.pendingError != null) {
            GameLoop.alert(MessageLog.getMessage(204), this.pendingError);
            this.pendingError = null;
            this.finish();
        }
    }
    
    static {
        // Defaults: 3000 ms loading timeout and a limit of four queued actions.
        Battle2.defaultDelay = 3000;
        Battle2.queueLimit = 4;
    }
}
