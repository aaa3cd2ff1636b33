/*
 * Keeps the player's owned pets as TrainingState records in pets, where only the first petCount
 * entries count, and the pets currently out in the world in three parallel arrays: activePets,
 * activePetIds and activePetSlots. readPets parses the saved list, applies the daily point decay
 * and then calls loadPetData, which fills per-species tables only for species the player owns.
 * Every species lookup goes through slotIndexMap, so loadPetData must run before getStat,
 * applyStats, canEquip or the name lookups. Calling, feeding, equipping and levelling change a
 * TrainingState, raise changeCount and record a command in CommandBuffer. applyStats turns species
 * tables, training stats, level and rank into creature stats, and writePets writes state back only
 * when something changed.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

public class PetManager {
    /**
     * Capacity of pets. The constructor sizes pets with it, so it must be set before the first
     * instance is built, and readPets rejects any saved count above it.
     */
    public static int petSlots;
    public static PetManager instance;
    public int status;
    /**
     * Counts the rewards callPet has granted for targets other than the player. Once it reaches
     * 10, callPet stops the half refill and stops forcing its factor to 1.
     */
    public int feedCount;
    /**
     * Number of leading entries of pets that hold real pets. Entries from this index on are
     * unused, and every pet lookup stops at it.
     */
    public int petCount;
    /**
     * Raised by every change to pet data. writePets writes a full record only when it differs from
     * savedChangeCount or when a live pet's energy or mp has moved.
     */
    public short changeCount;
    public short savedChangeCount;
    /**
     * A separate NpcBehavior made by createVirtualPet and kept outside activePets. Stats, charms
     * and energy are mirrored onto it whenever it exists.
     */
    public NpcBehavior activePet;
    /**
     * Set by refreshModel and passed to loadMotion by finishDownloads once the files have arrived.
     */
    String animPrefix;
    String modelName;
    /**
     * Files requested by refreshModel; null when nothing is pending. An entry counts as arrived
     * once its data is non-null.
     */
    CourseData[] pendingDownloads;
    /**
     * Number of species rows loaded by loadPetData. Species lookups search slotIndexMap only
     * within the first dataCount entries.
     */
    private int dataCount;
    /**
     * Type table read from petsttype_mst.bin. The arrays are parallel by type position, and
     * typeStats[stat][type] is a percentage that applyStats divides by 100.
     */
    public String[] typeNameList;
    public int[] typeIds;
    public int[] typeCategories;
    public int[][] typeStats;
    /**
     * Number of bond slots that writePets writes. readPets replaces it with the saved value.
     */
    public int slotLimit = 3;
    /**
     * Filled from actionWeight.csv and indexed by that file's row id, not by species.
     */
    public String[] actionNames;
    byte[] actionWeight2;
    byte[] actionWeight4;
    byte[] actionWeight3;
    byte[] actionWeight5;
    byte[] actionWeight6;
    /**
     * categoryMap stores a position in this list, and canEquip compares an item's category digit
     * with that position.
     */
    static final String[] typeNames;
    public String[] petNames;
    private String[] petDescriptions;
    /**
     * Per species row, up to four skill ids. getSkillIds returns them, and applyStats uses them to
     * decide which skills must be loaded.
     */
    private int[][] petSkills;
    /**
     * Per species row, the pet levels at which applyStats switches to growth tier 1, 2 and 3.
     */
    short[] levelLimitA;
    short[] levelLimitB;
    short[] levelLimitC;
    /**
     * Per species row, the values getStat returns for fields 5, 6, 3, 4 and 7.
     */
    int[] statLimit5;
    int[] statLimit6;
    int[] statLimit3;
    int[] statLimit4;
    int[] statLimit7;
    /**
     * Per species row, grades 0, 1 or 2. stat9Ranks sets bonusStats, stat3Ranks sets bonusTraits
     * and stat9Levels sets slotBonus in applyStats.
     */
    byte[][] stat9Ranks;
    byte[][] stat3Ranks;
    byte[][] stat9Levels;
    /**
     * Per species row, grades 0, 1 or 2 used by applyStats for guard and resist.
     */
    byte[] guardRank;
    byte[] resistRank;
    /**
     * Parallel to foodBonus: the food id at position k gives foodBonus[k] points in usePetFood.
     */
    private static final int[] foodIds;
    private static final int[] foodBonus;
    public static final int[] bondItemIds;
    public static final int[] percentTable;
    /**
     * Minimum points for each level from 0 to 20, in ascending order, read by levelForExp.
     */
    private static final int[] levelThresholds;
    /**
     * Minimum level for ranks 1 to 5, read by rankForExp.
     */
    private static final int[] rankThresholds;
    /**
     * Indexed by rank minus one, like rateMultipliers.
     */
    static final char[] rankLetters;
    private static final float[] rateMultipliers;
    /**
     * rewardFactor is the daily point award in callPet. happyBonus and sadPenalty are the point
     * changes in levelUpPet.
     */
    public static int rewardFactor;
    public static int happyBonus;
    public static int sadPenalty;
    public static int minHappiness;
    public static int maxHappiness;
    public static int initialHappiness;
    /**
     * Number of species rows the per-species tables can hold. The static block sets it to 8 before
     * any constructor runs.
     */
    public static int maxPets;
    /**
     * Filled by readPets for pets saved as out. slotPetIndex holds their index in pets, or -1 for
     * an empty slot, and the X and Y arrays hold that pet's stats[8] and stats[9].
     */
    public int[] slotPosX;
    public int[] slotPosY;
    public int[] slotPetIndex;
    /**
     * Parallel arrays kept in step by addActivePet and removeActivePet. Position i holds the
     * NpcBehavior, its pet id (TrainingState.timestamp) and its index in pets.
     */
    public NpcBehavior[] activePets;
    public long[] activePetIds;
    public int[] activePetSlots;
    /**
     * setPendingItem sets this together with pendingItem, and finishPendingItem clears both after
     * consuming one of the item.
     */
    public boolean hasPendingItem;
    public String lastName;
    private ItemStack pendingItem;
    /**
     * Fixed capacity of petSlots. The constructor fills every entry, so loops over pets.length,
     * such as tickCondition's, never meet null even beyond petCount.
     */
    public TrainingState[] pets;
    /** Per pet slot, the pet kept there (one TrainingState, or none); refreshSlots keeps it. */
    public Vector[] slots = new Vector[0];
    /**
     * One past the highest action row id loaded. Zero means actionWeight.csv has not been read
     * yet, and loadPetData uses that to load it only once.
     */
    public int typeCount;
    /**
     * Species id for each loaded row. Lookups search it to turn a species id into the row index
     * used by every per-species table.
     */
    private int[] slotIndexMap;
    private byte[] categoryMap;
    /**
     * baseStats[stat][row] and growthTable[tier][stat][row], both filled by loadPetData from fixed
     * CSV columns.
     */
    short[][] baseStats;
    float[][][] growthTable;
    /**
     * Naming request in flight. isIdle reports true only while this is null, and renamePet clears
     * it once the named pet is found.
     */
    private SaveEntry pendingRequest;

    /**
     * The species tables get maxPets rows, and pets gets petSlots entries, each holding an empty
     * TrainingState. The active-pet arrays start empty.
     */
    public PetManager() {
        this.baseStats = new short[9][maxPets];
        this.growthTable = new float[4][9][maxPets];
        this.pendingRequest = null;
        this.slotPosX = new int[3];
        this.slotPosY = new int[3];
        this.slotPetIndex = new int[3];
        this.activePets = new NpcBehavior[0];
        this.activePetIds = new long[0];
        this.activePetSlots = new int[0];
        this.hasPendingItem = false;
        this.lastName = "";
        this.pendingItem = null;
        this.pets = new TrainingState[PetManager.petSlots];
        for (int i = 0; i < this.pets.length; ++i) {
            this.pets[i] = new TrainingState();
        }
        this.typeCount = 0;
        this.actionNames = null;
        this.actionWeight2 = null;
        this.actionWeight4 = null;
        this.actionWeight3 = null;
        this.actionWeight5 = null;
        this.actionWeight6 = null;
        this.slotIndexMap = new int[PetManager.maxPets];
        this.categoryMap = new byte[PetManager.maxPets];
        this.petNames = new String[PetManager.maxPets];
        this.petDescriptions = new String[PetManager.maxPets];
        this.petSkills = new int[PetManager.maxPets][0];
        this.levelLimitA = new short[PetManager.maxPets];
        this.levelLimitB = new short[PetManager.maxPets];
        this.levelLimitC = new short[PetManager.maxPets];
        this.statLimit5 = new int[PetManager.maxPets];
        this.statLimit6 = new int[PetManager.maxPets];
        this.statLimit3 = new int[PetManager.maxPets];
        this.statLimit4 = new int[PetManager.maxPets];
        this.statLimit7 = new int[PetManager.maxPets];
        this.stat9Ranks = new byte[PetManager.maxPets][9];
        this.stat3Ranks = new byte[PetManager.maxPets][3];
        this.stat9Levels = new byte[PetManager.maxPets][GameConfig.statusCount];
        this.guardRank = new byte[PetManager.maxPets];
        this.resistRank = new byte[PetManager.maxPets];
    }

    /**
     * Limit checked by addActivePet: 3 while the player's pendingAction is 53, otherwise 1.
     */
    public static int maxActivePets() {
        return (Player.instance.pendingAction == 53) ? 3 : 1;
    }

    /**
     * Turns the species id into a loaded row, then returns that row's stat limit. A field other
     * than 3 to 7 returns 0.
     */
    public int getStat(final int species, final int field) {
        int limit = 0;
        final int row = ArrayUtil.requireIndex(this.slotIndexMap, 0, this.dataCount, species);
        if (field == 5) {
            limit = this.statLimit5[row];
        }
        else if (field == 6) {
            limit = this.statLimit6[row];
        }
        else if (field == 3) {
            limit = this.statLimit3[row];
        }
        else if (field == 4) {
            limit = this.statLimit4[row];
        }
        else if (field == 7) {
            limit = this.statLimit7[row];
        }
        return limit;
    }

    /**
     * Linear scan of the first petCount pets by id. With duplicate ids the first match wins, and
     * -1 means the id is not found.
     */
    public int indexOfPetId(final long petId) {
        for (int i = 0; i < this.petCount; ++i) {
            if (this.pets[i] != null && this.pets[i].timestamp == petId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Feeds the pet: a known food adds its bonus points, while an unknown food or a null stack
     * adds 0. Returns the points added.
     */
    public int usePetFood(final long petId, final ItemStack itemStack) {
        // An unknown id makes requirePetIndex throw here, before anything has changed.
        final int petIndex = this.requirePetIndex(petId);
        int points = 0;
        if (itemStack != null) {
            // Food id 14953 is at position 3, which gives foodBonus[3] = 40 points.
            final int foodIndex = ArrayUtil.indexOf(PetManager.foodIds, 0, PetManager.foodIds.length, itemStack.def.id);
            if (foodIndex < 0) {
                points = 0;
            }
            else {
                points = PetManager.foodBonus[foodIndex];
            }
        }
        // addPoints runs even when points is 0, so a null or unknown item still goes through the
        // same call.
        this.pets[petIndex].addPoints(points);
        // Only a real stack is consumed, one at a time, and logged with a count of -1.
        if (itemStack != null) {
            PlayerData.instance.container.removeCount(itemStack, 1);
            TraceLog.shared.logEntry(4, itemStack, -1, 0, "", "");
        }
        NpcBehavior pet;
        // Animates the live NpcBehavior for this pet if it is out; otherwise the virtual pet, if
        // there is one, plays the reaction.
        if (this.findActiveIndex(petId) != -1) {
            pet = this.activePets[this.findActiveIndex(petId)];
        }
        else {
            pet = this.activePet;
        }
        if (pet != null) {
            pet.applyPendingMove();
            pet.setPhase(1);
            pet.setState(10);
        }
        // The command is recorded even when itemStack is null.
        CommandBuffer.instance.recordAttachRef(this.pets[petIndex], itemStack);
        return points;
    }

    /**
     * Appends the pet to all three active arrays and returns its new position, or returns -1
     * without change once maxActivePets is reached. For example, with a limit of 1 and one pet
     * already out, it returns -1.
     */
    public int addActivePet(final NpcBehavior pet) {
        if (this.activePets.length >= maxActivePets()) {
            return -1;
        }
        this.activePets = (NpcBehavior[]) ArrayUtil.appendElement(new NpcBehavior[this.activePets.length + 1], this.activePets, pet);
        final long[] ids = new long[this.activePetIds.length + 1];
        System.arraycopy(this.activePetIds, 0, ids, 0, this.activePetIds.length);
        ids[ids.length - 1] = pet.getTimestamp();
        this.activePetIds = ids;
        // The pets index is found again by id. Later code indexes pets through activePetSlots, so
        // the id must be one of the first petCount pets.
        this.activePetSlots = ArrayUtil.append(this.activePetSlots, this.indexOfPetId(pet.getTimestamp()));
        return this.activePets.length - 1;
    }

    /**
     * exp is the experience to add. Returns the number of levels gained, or 0 when there is no pet at petIndex or
     * it is already at maxLevel. changeCount rises even when no level is gained.
     */
    public int addExp(final Creature creature, final int petIndex, int exp) {
        // An index outside 0..petCount-1 gives null, so nothing is added.
        final TrainingState pet = this.getPetAt(petIndex);
        if (pet == null || pet.stats[0] >= PlayerStatus.maxLevel) {
            return 0;
        }
        pet.stats[2] += exp;
        // exp is reused here as the level-up counter. Each pass spends the current level's
        // expForLevel from stats[2] and adds the new level's expStep to stats[1]. Leftover exp
        // stays in stats[2], including at maxLevel.
        for (exp = 0; pet.stats[0] < PlayerStatus.maxLevel; ++exp) {
            final int expForLevel = PlayerStatus.instance.expForLevel(pet.stats[0], 0, 0);
            if (pet.stats[2] < expForLevel) {
                break;
            }
            pet.stats[0]++;
            pet.stats[2] -= expForLevel;
            pet.stats[1] += PlayerStatus.expStep(pet.stats[0]);
        }
        // Raised on every call that adds exp, whether or not a level was gained.
        ++this.changeCount;
        // The energy and mp refill comes after applyStats so it uses the newly computed maxHp and
        // maxMp.
        if (exp > 0) {
            pet.distributeTraining();
            GameLoop.instance.logMessage(ArrayUtil.fillTemplate(MessageLog.getMessage(213), new String[] { "$PetName", pet.name, "$Level", "" + pet.stats[0] }));
            creature.petLevel = pet.stats[0];
            this.applyStats(creature, petIndex);
            creature.setEnergy(creature.maxHp);
            creature.mp = creature.maxMp;
        }
        return exp;
    }

    /**
     * Detaches the pet from the player first, then handles the daily call reward and, for
     * non-player targets, the feed reward and a record packet. Returns 3 on the first call of a
     * local day, 1 while feedCount is below 10 for a non-player target (this overrides 3), and
     * otherwise 0.
     */
    public int callPet(final Creature creature, final long petId) {
        this.detachPet(Player.instance, creature);
        int factor;
        if (petId != 0L) {
            final int petIndex = this.requirePetIndex(petId);
            // capacity and rank both hold the last local day a reward was given, so a second call
            // on the same day skips this block.
            if (this.pets[petIndex].capacity != SaveData2.instance.getLocalDays()) {
                factor = PetManager.rewardFactor;
                final int localDays = SaveData2.instance.getLocalDays();
                this.pets[petIndex].capacity = localDays;
                this.pets[petIndex].rank = localDays;
                this.pets[petIndex].addPoints(factor);
                // An active pet gets its stats recomputed for the new points and is refilled to
                // its new maxHp and maxMp.
                final int activeIndex = ArrayUtil.findLong(this.activePetIds, 0, this.activePetIds.length, petId);
                if (activeIndex != -1) {
                    this.applyStats(this.activePets[activeIndex], petIndex);
                    this.activePets[activeIndex].setEnergy(this.activePets[activeIndex].maxHp);
                    this.activePets[activeIndex].mp = this.activePets[activeIndex].maxMp;
                }
                Player.instance.addEnergy(Player.instance.maxHp);
                Player.instance.addMp(Player.instance.maxMp);
            }
            else {
                factor = 0;
            }
            // The command records the comboCount of the creature's target unit.
            CommandBuffer.instance.recordAttachInts(this.pets[petIndex], creature.getTargetUnit().comboCount);
        }
        else {
            factor = 0;
        }
        if (creature.getTargetUnit() != Player.instance) {
            // Each such call until the tenth restores half of the player's maxHp and maxMp; for
            // example, maxHp 250 gives 125.
            if (this.feedCount < 10) {
                factor = 1;
                Player.instance.addEnergy(Player.instance.maxHp * 50 / 100);
                Player.instance.addMp(Player.instance.maxMp * 50 / 100);
                ++this.feedCount;
            }
            // retryCount is raised before use, so each packet carries a new value.
            final RecordEntry recordEntry = new RecordEntry(++SaveData2.instance.retryCount, 20, creature.getTargetUnit().comboCount, 0, creature.getTimestamp(), 0);
            final PacketDelegate packetDelegate = new PacketDelegate(15, recordEntry);
            TuusinManager.instance.add(packetDelegate);
        }
        return factor;
    }

    /**
     * Bounds-checked against petCount, not against pets.length.
     */
    public TrainingState getPetAt(final int index) {
        return (index < 0 || index >= this.petCount) ? null : this.pets[index];
    }

    /**
     * Stores the request so isIdle turns false until renamePet finds the pet.
     */
    public PacketDelegate startNaming(final long petId, final ItemStack itemStack, final String name) {
        (this.pendingRequest = new SaveEntry()).name = name;
        this.pendingRequest.setupWithTime(1, itemStack, petId);
        return this.pendingRequest.createRequest();
    }

    /**
     * An unknown id changes nothing and leaves the request pending.
     */
    public void renamePet(final int resultType, final long petId, final String name) {
        final int petIndex = this.indexOfPetId(petId);
        if (petIndex >= 0) {
            this.pets[petIndex].name = name;
            ++this.changeCount;
            this.pendingRequest = null;
        }
    }

    /**
     * Resets growth: stats[1] is rebuilt from the level alone, the training stats 3 to 7 are
     * cleared, then distributeTraining runs on the fresh totals.
     */
    public void recastPet(final int petIndex, final ItemStack itemStack) {
        final PlayerData playerData = PlayerData.instance;
        final TrainingState trainingState = this.pets[petIndex];
        trainingState.stats[1] = 0;
        // The same per-level expStep that addExp adds, summed from level 2 up. Level 4 gives
        // expStep(2)+expStep(3)+expStep(4), and level 1 gives 0.
        for (int i = 2; i <= this.pets[petIndex].stats[0]; ++i) {
            trainingState.stats[1] += PlayerStatus.expStep(i);
        }
        trainingState.stats[5] = 0;
        trainingState.stats[6] = 0;
        trainingState.stats[3] = 0;
        trainingState.stats[4] = 0;
        trainingState.stats[7] = 0;
        ++this.changeCount;
        // Must follow the resets so the spread starts from zero.
        trainingState.distributeTraining();
        if (itemStack != null) {
            playerData.container.removeCount(itemStack, 1);
            TraceLog.shared.logEntry(27, itemStack, -1, 0, "pet_recast", "");
        }
    }

    /**
     * Equips a charm by its type: 12 goes to the primary slot, 10 to the secondary and 11 to the
     * tertiary. Any other type returns before anything is consumed or counted.
     */
    public void equipItem(final int petIndex, final ItemStack itemStack, final ItemDef returnedItem) {
        final EquipItem charm = itemStack.asTool();
        if (charm.type == 12) {
            this.pets[petIndex].primaryCharm = charm;
        }
        else if (charm.type == 10) {
            this.pets[petIndex].secondaryCharm = charm;
        }
        else {
            if (charm.type != 11) {
                return;
            }
            this.pets[petIndex].tertiaryCharm = charm;
        }
        ++this.changeCount;
        PlayerData.instance.container.removeCount(itemStack, 1);
        TraceLog.shared.logEntry(99, itemStack, -1, 0, "", "");
        ItemStack returnedStack = null;
        // returnedItem, when given, becomes a stack of one and is logged as an incoming item.
        if (returnedItem != null) {
            returnedStack = PlayerData.instance.container.addNewStack(returnedItem, 1);
            TraceLog.shared.logEntry(99, returnedStack, 1, 0, "", "");
        }
        // Only a pet that is out gets its stats and charm ids refreshed; a stored pet just keeps
        // the new charm.
        if (ArrayUtil.findLong(this.activePetIds, 0, this.activePetIds.length, this.pets[petIndex].timestamp) != -1) {
            this.applyStats(this.activePets[ArrayUtil.findLong(this.activePetIds, 0, this.activePetIds.length, this.pets[petIndex].timestamp)], petIndex);
            this.applyBonus(this.activePets[ArrayUtil.findLong(this.activePetIds, 0, this.activePetIds.length, this.pets[petIndex].timestamp)], petIndex);
        }
        if (this.activePet != null) {
            this.updateVisual(this.activePet, petIndex);
        }
        // Records the pet, the used stack, the charm type and the returned stack, which may be
        // null.
        CommandBuffer.instance.recordTwoRefs(this.pets[petIndex], itemStack, charm.type, returnedStack);
        if (this.activePet != null) {
            this.applyBonus(this.activePet, petIndex);
        }
    }

    /**
     * Removes the charm with itemDef's id, checking the primary, secondary and tertiary slots in
     * that order, and returns it to the container as one new item.
     */
    public void unequipItem(final int petIndex, final ItemDef itemDef) {
        int type;
        if (this.pets[petIndex].primaryCharm != null && this.pets[petIndex].primaryCharm.id == itemDef.id) {
            type = this.pets[petIndex].primaryCharm.type;
            this.pets[petIndex].primaryCharm = null;
        }
        else if (this.pets[petIndex].secondaryCharm != null && this.pets[petIndex].secondaryCharm.id == itemDef.id) {
            type = this.pets[petIndex].secondaryCharm.type;
            this.pets[petIndex].secondaryCharm = null;
        }
        else {
            // No slot holds that id, so it throws before any state changes.
            if (this.pets[petIndex].tertiaryCharm == null || this.pets[petIndex].tertiaryCharm.id != itemDef.id) {
                throw new RuntimeException();
            }
            type = this.pets[petIndex].tertiaryCharm.type;
            this.pets[petIndex].tertiaryCharm = null;
        }
        ++this.changeCount;
        final ItemStack stack = PlayerData.instance.container.addNewStack(itemDef, 1);
        TraceLog.shared.logEntry(99, stack, 1, 0, "", "");
        if (ArrayUtil.findLong(this.activePetIds, 0, this.activePetIds.length, this.pets[petIndex].timestamp) != -1) {
            this.applyStats(this.activePets[ArrayUtil.findLong(this.activePetIds, 0, this.activePetIds.length, this.pets[petIndex].timestamp)], petIndex);
            this.applyBonus(this.activePets[ArrayUtil.findLong(this.activePetIds, 0, this.activePetIds.length, this.pets[petIndex].timestamp)], petIndex);
        }
        if (this.activePet != null) {
            this.updateVisual(this.activePet, petIndex);
        }
        // The recorded type is the removed charm's own type, not a slot number.
        CommandBuffer.instance.recordAttachRefByte(this.pets[petIndex], stack, type);
        if (this.activePet != null) {
            this.applyBonus(this.activePet, petIndex);
        }
    }

    /**
     * Reads one pet record. The field order must match the stream exactly, including values that
     * are read and discarded only to keep the position. pets[petIndex] is replaced before reading starts,
     * so a failed read leaves a partly filled record there.
     */
    public void readPet(final int petIndex, final DataInput dataInput, final int modeFlags, final int total, final String tag) throws IOException {
        final TrainingState trainingState = new TrainingState();
        this.pets[petIndex] = trainingState;
        trainingState.modeFlags = (byte)modeFlags;
        trainingState.total = total;
        trainingState.tag = tag;
        // The id read here is what every other method uses to find the pet.
        trainingState.timestamp = dataInput.readLong();
        trainingState.stage = dataInput.readInt();
        // From protocol version 13031434 on, the stream carries a bonus field; older streams get
        // -1.
        if (ServerProtocol.clientVersion >= 13031434) {
            trainingState.bonus = dataInput.readInt();
        }
        else {
            trainingState.bonus = -1;
        }
        trainingState.name = PacketUtil.readString(dataInput);
        trainingState.points = dataInput.readInt();
        trainingState.capacity = dataInput.readInt();
        // Read and dropped to keep the stream position.
        dataInput.readInt();
        trainingState.rank = dataInput.readInt();
        trainingState.cooldown = dataInput.readUnsignedByte();
        trainingState.note = "";
        // stats[0] is the level and stats[2] the leftover exp, the same fields addExp updates.
        trainingState.stats[0] = dataInput.readShort();
        trainingState.stats[2] = dataInput.readInt();
        if (ServerProtocol.clientVersion >= 13031434) {
            trainingState.tier = dataInput.readUnsignedByte();
            trainingState.multiplier = dataInput.readUnsignedByte();
            trainingState.offset = dataInput.readInt();
            // The stream stores counts[4] before counts[3]; these reads follow that order.
            trainingState.counts[0] = dataInput.readShort();
            trainingState.counts[1] = dataInput.readShort();
            trainingState.counts[2] = dataInput.readShort();
            trainingState.counts[4] = dataInput.readShort();
            trainingState.counts[3] = dataInput.readShort();
            trainingState.counts[5] = dataInput.readShort();
            trainingState.counts[6] = dataInput.readShort();
            trainingState.counts[7] = dataInput.readShort();
            trainingState.counts[8] = dataInput.readShort();
        }
        dataInput.readInt();
        dataInput.readUnsignedShort();
        trainingState.stats[8] = dataInput.readInt();
        trainingState.stats[9] = dataInput.readUnsignedShort();
        // Each block ends with a marker that checkEndMarker verifies, so a layout mismatch is
        // caught near where it occurs.
        PacketUtil.checkEndMarker(dataInput);
        trainingState.stats[3] = dataInput.readShort();
        trainingState.stats[4] = dataInput.readShort();
        trainingState.stats[5] = dataInput.readShort();
        trainingState.stats[6] = dataInput.readShort();
        trainingState.stats[7] = dataInput.readShort();
        // stats[1] comes after the five training stats, matching the order recastPet rebuilds.
        trainingState.stats[1] = dataInput.readShort();
        // From protocol version 13031419 on, an extra short follows and is dropped.
        if (ServerProtocol.clientVersion >= 13031419) {
            dataInput.readShort();
        }
        PacketUtil.checkEndMarker(dataInput);
        trainingState.kind = dataInput.readByte();
        trainingState.enabled = dataInput.readBoolean();
        // spareFlag is the number of filled skill slots out of 5. A negative value or one above 5
        // is rejected before anything is read into the array.
        final byte spareFlag = dataInput.readByte();
        trainingState.spareFlag = spareFlag;
        trainingState.pendingIds = new int[5];
        if (spareFlag < 0 || spareFlag > trainingState.pendingIds.length) {
            throw new IOException("Invalid skill count: " + spareFlag);
        }
        for (int i = 0; i < spareFlag; ++i) {
            // Skill ids are sent as offsets, so 25 becomes 180025. Slots past spareFlag stay 0.
            trainingState.pendingIds[i] = 180000 + dataInput.readUnsignedShort();
        }
        // A negative count from readByte skips the loop. An entry whose presence flag is false
        // carries no item.
        for (int charmCount = dataInput.readByte(), j = 0; j < charmCount; ++j) {
            final int charmSlot = dataInput.readUnsignedByte();
            if (dataInput.readBoolean()) {
                final EquipItem equipItem = (EquipItem)ItemDef.readItem(dataInput);
                // Stream slot 0 fills secondaryCharm, 1 tertiaryCharm and 2 primaryCharm. An item
                // with any other slot number is read and dropped.
                if (charmSlot == 0) {
                    trainingState.secondaryCharm = equipItem;
                }
                if (charmSlot == 1) {
                    trainingState.tertiaryCharm = equipItem;
                }
                if (charmSlot == 2) {
                    trainingState.primaryCharm = equipItem;
                }
            }
        }
        // Optional training block. When it is absent, the fields are reset so nothing from
        // defaults or earlier reads is left over.
        if (dataInput.readBoolean()) {
            trainingState.step = dataInput.readInt();
            trainingState.phase = dataInput.readByte();
            trainingState.index = dataInput.readInt();
            trainingState.remainingSeconds = dataInput.readInt();
            trainingState.speed = dataInput.readInt();
            trainingState.note = PacketUtil.readString(dataInput);
            final byte slotCount = dataInput.readByte();
            // A negative count is rejected. quality is set to the count and sizes both slot
            // arrays.
            if (slotCount < 0) {
                throw new IOException("Invalid slot count: " + slotCount);
            }
            trainingState.quality = slotCount;
            trainingState.reservedSlots = new int[slotCount];
            trainingState.extraSlots = new int[slotCount];
            for (int k = 0; k < slotCount; ++k) {
                trainingState.reservedSlots[k] = dataInput.readInt();
                trainingState.extraSlots[k] = dataInput.readByte();
            }
        }
        else {
            trainingState.step = 0;
            trainingState.phase = 0;
            trainingState.index = 0;
            trainingState.note = "";
            trainingState.remainingSeconds = 0;
            trainingState.speed = 0;
            trainingState.quality = 0;
            trainingState.reservedSlots = null;
            trainingState.extraSlots = null;
        }
        PacketUtil.checkEndMarker(dataInput);
    }

    /**
     * Unlike renamePet, this records a command and leaves pendingRequest alone.
     */
    public void setPetName(final int petIndex, final String name) {
        this.pets[petIndex].name = name;
        ++this.changeCount;
        CommandBuffer.instance.recordAttachName(this.pets[petIndex], name);
    }

    /**
     * Handles an interaction with the pet: it gives points at most 10 times (tracked in cooldown)
     * and shows two notices.
     */
    public void levelUpPet(final int sender, final String senderName, final long petId, final int eventTag) {
        final int petIndex = this.indexOfPetId(petId);
        if (petIndex >= 0) {
            final int points = this.pets[petIndex].points;
            // Once cooldown reaches 10, no points or refill are given, but both notices still
            // show.
            if (this.pets[petIndex].cooldown < 10) {
                int change;
                // A sender listed in ChatLog's typeIds gives happyBonus (2); any other sender
                // gives sadPenalty (1).
                if (ArrayUtil.indexOf(ChatLog.instance.typeIds, 0, ChatLog.instance.count, sender) >= 0) {
                    change = PetManager.happyBonus;
                }
                else {
                    change = PetManager.sadPenalty;
                }
                this.pets[petIndex].cooldown++;
                this.pets[petIndex].addPoints(change);
                final int activeIndex;
                if ((activeIndex = ArrayUtil.findLong(this.activePetIds, 0, this.activePetIds.length, petId)) >= 0) {
                    this.activePets[activeIndex].setEnergy(this.activePets[activeIndex].maxHp);
                    this.activePets[activeIndex].mp = this.activePets[activeIndex].maxMp;
                }
            }
            BattleUtils.showNotice(ArrayUtil.fillTemplate(MessageLog.getMessage(212), new String[] { "$PetName", this.pets[petIndex].name, "$Player", senderName }), 7);
            // Message 472 shows when points rose during this call, and 473 otherwise, including at
            // the cooldown cap.
            BattleUtils.showNotice(ArrayUtil.fillTemplate(MessageLog.getMessage(this.pets[petIndex].points - points > 0 ? 472 : 473), new String[] { "$1", this.pets[petIndex].name }), 7);
        }
    }

    /**
     * activeIndex indexes activePets, not pets. Health and energy are saved from freshly applied stats, so
     * the pet is stored at full. sendRecord false skips the return record.
     */
    public void storePet(final int activeIndex, final boolean sendRecord) {
        final NpcSet npcSet = NpcSet.instance;
        final int petIndex = this.requirePetIndex(this.activePetIds[activeIndex]);
        this.applyStats(this.activePets[activeIndex], petIndex);
        // The maxima are written as the saved energy and mp, and the virtual pet is set to those
        // values too.
        this.pets[petIndex].stats[8] = this.activePets[activeIndex].maxHp;
        this.pets[petIndex].stats[9] = this.activePets[activeIndex].maxMp;
        if (this.activePet != null) {
            this.activePet.setEnergy(this.pets[petIndex].stats[8]);
            this.activePet.setMp(this.pets[petIndex].stats[9]);
        }
        // Removed from the NPC set before removeActivePet, while activeIndex still points at this
        // pet.
        npcSet.removeNpc(this.activePets[activeIndex]);
        ++this.changeCount;
        // total 0 with an empty tag marks the pet as not out; readPets brings back only pets saved
        // with total 1.
        this.pets[petIndex].total = 0;
        this.pets[petIndex].tag = "";
        this.removeActivePet(this.activePets[activeIndex]);
        if (sendRecord) {
            CommandBuffer.instance.recordShort(this.pets[petIndex]);
        }
    }

    /**
     * A zero pet id or a null stack records nothing and leaves the pending state as it was.
     */
    public void setPendingItem(final long petId, final ItemStack itemStack, final byte b) {
        if (petId == 0L) {
            return;
        }
        if (itemStack == null) {
            return;
        }
        this.hasPendingItem = true;
        this.pendingItem = itemStack;
        CommandBuffer.instance.recordLongRefByte(petId, itemStack, b);
    }

    /**
     * Adds the skill item to the pet first, then adds its def to list.
     */
    public void applyItem(final ItemList list, final int petIndex, final ItemStack itemStack) {
        this.addSkillItem(petIndex, itemStack);
        list.addItem(itemStack.def);
    }

    /**
     * Attaches with the player as owner.
     */
    public void bindToPlayer(final Creature creature) {
        this.attachPet(Player.instance, creature);
    }

    /**
     * Recomputes every stat of npc from the pet's species row, level, training stats and rank,
     * then updates the skill-load queues. A null pet or null npc returns before the stats are
     * reset.
     */
    public void applyStats(final Creature npc, final int petIndex) {
        // For each of the nine computed values, the training stat that feeds it. For example,
        // value 0 (maxHp) uses stats[3], and values 6 to 8 all use stats[7].
        final int[] statFields = {3, 4, 5, 3, 6, 4, 7, 7, 7};
        final TrainingState pet = this.getPetAt(petIndex);
        if (pet == null || npc == null) {
            return;
        }
        BattleUtils.resetStats(npc);
        final SaveData2 saveData = SaveData2.instance;
        final int level = pet.stats[0];
        final int row = ArrayUtil.requireIndex(this.slotIndexMap, 0, this.dataCount, pet.stage);
        // Rank 1 (letter D) gives 0.8 and rank 5 (S) gives 1.5.
        final float multiplier = PetManager.rateMultipliers[this.rankOfPet(petIndex) - 1];
        // growth tier chosen by the pet's level
        int tier;
        // Example: limits 10, 20 and 30 put a level 25 pet in tier 2.
        if (level >= this.levelLimitC[row]) {
            tier = 3;
        }
        else if (level >= this.levelLimitB[row]) {
            tier = 2;
        }
        else if (level >= this.levelLimitA[row]) {
            tier = 1;
        }
        else {
            tier = 0;
        }
        // From protocol version 13031434 on, the type table is read from file again on every call.
        if (ServerProtocol.clientVersion >= 13031434) {
            this.loadPetTypes(ResourceLoader.instance);
        }
        final float[] values = new float[9];
        for (int i = 0; i < 9; ++i) {
            final float growth = this.growthTable[tier][i][row];
            final short base = this.baseStats[i][row];
            final int training = pet.stats[statFields[i]];
            if (ServerProtocol.clientVersion >= 13031434) {
                // pet.multiplier is looked up as a type id to find its column in typeStats.
                final int typeIndex = ArrayUtil.indexOf(this.typeIds, 0, this.typeIds.length, pet.multiplier);
                final float typeShare = this.typeStats[i][typeIndex] / 100.0f;
                final int count = pet.counts[i];
                // Example: growth 1.5, training 10, base 100, count 2, share 0.2, level 30 and
                // multiplier 1.2 give (15+100+2+6)*1.2 = 147.6.
                values[i] = (growth * training + (base + count + typeShare * level)) * multiplier;
                // weights keeps only the type-share part. In the example above that is 6*1.2 =
                // 7.2.
                pet.weights[i] = values[i] - (base + count + training * growth) * multiplier;
            }
            else {
                // Older streams have no counts or type share. The example above would give
                // (15+100)*1.2 = 138.
                values[i] = (growth * training + base) * multiplier;
            }
        }
        npc.petLevel = level;
        // The values are truncated toward zero, so 147.6 becomes 147.
        npc.maxHp = (int)values[0];
        npc.maxMp = (int)values[1];
        npc.hp = (int)values[2];
        npc.def = (int)values[3];
        npc.atk = (int)values[4];
        npc.spd = (int)values[5];
        npc.mdef = (int)values[6];
        npc.matk = (int)values[7];
        npc.mspd = (int)values[8];
        for (int j = 0; j < 9; ++j) {
            // Integer math: grade 2 at level 21 gives 10*(10+20)/10 = 30, grade 1 gives 24, and
            // grade 0 gives 24-10 = 14.
            npc.bonusStats[j] = ((this.stat9Ranks[row][j] == 2) ? 10 : 8) * ((level - 1) / 2 + 20) / 10 - ((this.stat9Ranks[row][j] == 0) ? 10 : 0);
        }
        for (int k = 0; k < 3; ++k) {
            // Same scheme with base 12: grade 2 at level 21 gives 10*(10+12)/10 = 22.
            npc.bonusTraits[k] = ((this.stat3Ranks[row][k] == 2) ? 10 : 8) * ((level - 1) / 2 + 12) / 10 - ((this.stat3Ranks[row][k] == 0) ? 10 : 0);
        }
        for (int l = 0; l < GameConfig.statusCount; ++l) {
            // Statuses flagged in statusFlagC are skipped and keep whatever resetStats left.
            // Example: grade 1 at level 31 gives 10*(10+16)/10 = 26.
            if (!GameConfig.statusFlagC[l]) {
                npc.slotBonus[l] = ((this.stat9Levels[row][l] == 2) ? 20 : ((this.stat9Levels[row][l] == 1) ? 10 : 5)) * ((level - 1) / 3 + 16) / 10;
            }
        }
        // guard and resist use the same grades and level curve as slotBonus.
        npc.guard = ((this.guardRank[row] == 2) ? 20 : ((this.guardRank[row] == 1) ? 10 : 5)) * ((level - 1) / 3 + 16) / 10;
        npc.resist = ((this.resistRank[row] == 2) ? 20 : ((this.resistRank[row] == 1) ? 10 : 5)) * ((level - 1) / 3 + 16) / 10;
        // All active pets plus this one. If this pet is already out it appears twice; the
        // de-duplication below absorbs that.
        final TrainingState[] gathered = new TrainingState[this.activePets.length + 1];
        for (int i = 0; i < this.activePets.length; ++i) {
            gathered[i] = this.pets[this.activePetSlots[i]];
        }
        gathered[this.activePets.length] = pet;
        int[] heldIds = new int[0];
        int[] neededSkills = new int[0];
        for (int i = 0; i < gathered.length; ++i) {
            final TrainingState trainingState = gathered[i];
            // All 5 skill slots are scanned, so empty slots put 0 into heldIds; the callback loop
            // skips 0.
            for (int j = 0; j < gathered[i].pendingIds.length; ++j) {
                if (ArrayUtil.indexOf(heldIds, 0, heldIds.length, trainingState.pendingIds[j]) < 0) {
                    heldIds = ArrayUtil.append(heldIds, trainingState.pendingIds[j]);
                }
            }
            // Species skills and, from protocol version 13031434 on, each pet's offset field form
            // the set of skills that must be loaded.
            final int[] skillIds = this.getSkillIds(trainingState.stage);
            for (int j = 0; j < skillIds.length; ++j) {
                if (ArrayUtil.indexOf(neededSkills, 0, neededSkills.length, skillIds[j]) < 0) {
                    neededSkills = ArrayUtil.append(neededSkills, skillIds[j]);
                }
            }
            if (ServerProtocol.clientVersion >= 13031434 && ArrayUtil.indexOf(neededSkills, 0, neededSkills.length, trainingState.offset) < 0) {
                neededSkills = ArrayUtil.append(neededSkills, trainingState.offset);
            }
        }
        // Runs backwards so removing an entry does not shift entries still to be visited. Entries
        // no longer held by any gathered pet are dropped.
        for (int i = saveData.callbackQueue.size() - 1; i >= 0; --i) {
            final int queued = (Integer) saveData.callbackQueue.elementAt(i);
            if (ArrayUtil.indexOf(heldIds, 0, heldIds.length, queued) < 0) {
                saveData.callbackQueue.removeElementAt(i);
            }
        }
        // Skills missing from SkillTable's cache are queued once on jobQueue.
        for (int i = 0; i < neededSkills.length; ++i) {
            if (SkillTable.cache.findById(neededSkills[i]) == null) {
                if (!saveData.jobQueue.contains(new Integer(neededSkills[i]))) {
                    saveData.jobQueue.addElement(new Integer(neededSkills[i]));
                }
            }
        }
        // Held skills not already in SkillTable's queue are added once to callbackQueue.
        for (int i = 0; i < heldIds.length; ++i) {
            if (heldIds[i] != 0) {
                if (SkillTable.queue.contains(new Integer(heldIds[i]))) {
                    continue;
                }
                if (!saveData.callbackQueue.contains(new Integer(heldIds[i]))) {
                    saveData.callbackQueue.addElement(new Integer(heldIds[i]));
                }
            }
        }
        BattleUtils.clampStats(npc);
    }

    /**
     * Returns control to the owner: its encounter unit is reset, the pet goes to state 0, and the
     * camera is locked and stops following.
     */
    public void attachPet(final Creature owner, final Creature creature) {
        final Camera camera = Camera.instance;
        Encounter.instance.resetUnit(owner);
        owner.setPhase(1);
        ((NpcBehavior)creature).setState(0);
        creature.getTargetUnit().showStatus = true;
        camera.locked = true;
        camera.followTarget = false;
    }

    /**
     * Replaces the type table from petsttype_mst.bin: a header, a count, then per type a name, an
     * id, a category byte and nine unsigned stat bytes.
     */
    public void loadPetTypes(final ResourceLoader loader) {
        DataInputStream dataInputStream = null;
        // Any exception is swallowed. Because the arrays are replaced before the loop, a failure
        // mid-read leaves later entries null or zero.
        try {
            dataInputStream = loader.openDataStream("pet/petsttype_mst.bin");
            AssetReader.checkMagic(dataInputStream, "PETSTTYPE");
            // A header int is read and dropped, and 4 more bytes are skipped, before the entry
            // count.
            dataInputStream.readInt();
            dataInputStream.skipBytes(4);
            final int count = dataInputStream.readInt();
            this.typeNameList = new String[count];
            this.typeIds = new int[count];
            this.typeCategories = new int[count];
            this.typeStats = new int[9][count];
            for (int i = 0; i < count; ++i) {
                this.typeNameList[i] = AssetReader.readString(dataInputStream);
                this.typeIds[i] = dataInputStream.readInt();
                this.typeCategories[i] = dataInputStream.readUnsignedByte();
                this.typeStats[0][i] = dataInputStream.readUnsignedByte();
                this.typeStats[1][i] = dataInputStream.readUnsignedByte();
                this.typeStats[2][i] = dataInputStream.readUnsignedByte();
                this.typeStats[3][i] = dataInputStream.readUnsignedByte();
                this.typeStats[4][i] = dataInputStream.readUnsignedByte();
                this.typeStats[5][i] = dataInputStream.readUnsignedByte();
                this.typeStats[6][i] = dataInputStream.readUnsignedByte();
                this.typeStats[7][i] = dataInputStream.readUnsignedByte();
                this.typeStats[8][i] = dataInputStream.readUnsignedByte();
            }
        }
        catch (Exception ex) {}
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (Exception ex2) {}
            }
        }
    }

    /**
     * Loads the saved pet list, applies the daily decay, marks the pets that were out, then
     * rebuilds slots and the species tables. Any failure is rethrown unchanged through
     * sneakyThrow.
     */
    public void readPets(final DataInput dataInput) {
        try {
            // All slot entries start empty; only pets saved as out fill them.
            for (int i = 0; i < this.slotPetIndex.length; ++i) {
                this.slotPetIndex[i] = -1;
            }
            this.savedChangeCount = 0;
            this.changeCount = 0;
            // Both counters are reset above, so the freshly read data counts as unchanged unless
            // the loop below raises changeCount.
            this.slotLimit = dataInput.readUnsignedByte();
            this.petCount = 0;
            final int count = dataInput.readUnsignedByte();
            // Checked against the capacity before any pet is read.
            if (count > this.pets.length) {
                throw new IOException("Invalid pet count: " + count);
            }
            int slot = 0;
            for (int j = 0; j < count; ++j) {
                // Each pet is prefixed by its modeFlags byte, its total byte and its tag string,
                // in that order.
                this.readPet(j, dataInput, dataInput.readByte(), dataInput.readByte(), PacketUtil.readString(dataInput));
                ++this.petCount;
                // rank holds the local day the pet was last credited. missedDays counts missed
                // days, not counting the day right after it. Example: rank 100 and today 103 give
                // missedDays = 2.
                final int missedDays = SaveData2.instance.getLocalDays() - this.pets[j].rank - 1;
                if (missedDays > 0) {
                    // Decay applies only when rank is above 15064. Otherwise the rank still
                    // advances and the change is marked for saving.
                    if (this.pets[j].rank > 15064) {
                        // points decay once per missed day, faster for higher ranks
                        for (int k = 0; k < missedDays; ++k) {
                            final char letter = this.rankLetterOfPet(j);
                            // The letter is recomputed before each day, so the loss can shrink as
                            // points fall. Example: two missed days at A lose 25, then 15 if the
                            // pet has dropped to B.
                            final int loss = (letter == 'S') ? 31 : ((letter == 'A') ? 25 : ((letter == 'B') ? 15 : ((letter == 'C') ? 10 : 1)));
                            this.pets[j].addPoints(-loss);
                        }
                    }
                    else {
                        ++this.changeCount;
                    }
                    // Moves rank to the day before today, so a second load on the same day finds
                    // missedDays = 0.
                    this.pets[j].rank += missedDays;
                }
                // A pet saved as out with positive stats[8] takes the next slot. One saved as out
                // with stats[8] at 0 or below is marked not out instead.
                if (this.pets[j].total == 1) {
                    if (this.pets[j].stats[8] > 0) {
                        this.slotPetIndex[slot] = j;
                        this.slotPosX[slot] = this.pets[j].stats[8];
                        this.slotPosY[slot] = this.pets[j].stats[9];
                        ++slot;
                    }
                    else {
                        this.pets[j].tag = "";
                        this.pets[j].total = 0;
                        ++this.changeCount;
                    }
                }
            }
            // petCount is final at this point, and loadPetData depends on it to choose which
            // species rows to load.
            this.refreshSlots();
            this.loadPetData();
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes a dirty flag and, only when dirty, the positions of active pets and one entry per
     * bond slot. Live energy and mp are copied into the pets first, so those changes alone make
     * the record dirty.
     */
    public void writePets(final DataOutput dataOutput) throws IOException {
        boolean changed = false;

        for (int i = 0; i < this.activePets.length; ++i) {
            final TrainingState trainingState = this.pets[this.activePetSlots[i]];
            if (this.activePets[i].getEnergy() != trainingState.stats[8] || this.activePets[i].mp != trainingState.stats[9]) {
                trainingState.stats[8] = this.activePets[i].getEnergy();
                trainingState.stats[9] = this.activePets[i].mp;
                changed = true;
            }
        }

        // False writes just the flag and stops; the reader sees no further data.
        final boolean dirty = changed || this.changeCount != this.savedChangeCount;
        dataOutput.writeBoolean(dirty);
        if (!dirty) {
            return;
        }

        // From protocol version 13031420 on, a count byte is followed by a position per active
        // pet. Older streams carry exactly one position, zeros when no pet is out.
        if (ServerProtocol.clientVersion >= 13031420) {
            dataOutput.writeByte(this.activePets.length);
            for (int i = 0; i < this.activePets.length; ++i) {
                final Vec3 position = this.activePets[i].position;
                // The components are written in X, Z, Y order.
                dataOutput.writeFloat(position.getX());
                dataOutput.writeFloat(position.getZ());
                dataOutput.writeFloat(position.getY());
            }
        }
        else {
            if (this.activePets.length > 0) {
                final Vec3 position = this.activePets[0].position;
                dataOutput.writeFloat(position.getX());
                dataOutput.writeFloat(position.getZ());
                dataOutput.writeFloat(position.getY());
            }
            else {
                dataOutput.writeFloat(0.0f);
                dataOutput.writeFloat(0.0f);
                dataOutput.writeFloat(0.0f);
            }
        }

        dataOutput.writeByte(this.slotLimit);

        // Each slot number from 0 up to slotLimit gets an entry. findByBond matches the slot
        // number against a pet's modeFlags.
        for (int i = 0; i < this.slotLimit; ++i) {
            final int petIndex = this.findByBond(i);
            dataOutput.writeByte(i);
            dataOutput.writeBoolean(petIndex >= 0);
            if (petIndex >= 0) {
                // The saved energy and mp are written twice, int then short each time.
                dataOutput.writeInt(this.pets[petIndex].stats[8]);
                dataOutput.writeShort(this.pets[petIndex].stats[9]);
                dataOutput.writeInt(this.pets[petIndex].stats[8]);
                dataOutput.writeShort(this.pets[petIndex].stats[9]);
                PacketUtil.writeEndMarker(dataOutput);

                if (ServerProtocol.clientVersion >= 13031420) {
                    // A pet in a bond slot that is not out writes a charm count of 0 and a model
                    // variant of 0.
                    final int activeIndex = ArrayUtil.findLong(this.activePetIds, 0, this.activePetIds.length, this.pets[petIndex].timestamp);
                    if (activeIndex != -1) {
                        if (this.activePets[activeIndex].skillIds != null) {
                            int charmCount = 0;

                            // Two passes over the same ids: the first counts the charm categories
                            // 10, 11 and 12 so the count can precede the ids written by the
                            // second.
                            for (int k = 0; k < this.activePets[activeIndex].skillIds.length; ++k) {
                                final int category = Hasher.categoryOf(this.activePets[activeIndex].skillIds[k]);
                                if (category == 10 || category == 12 || category == 11) {
                                    ++charmCount;
                                }
                            }

                            dataOutput.writeByte(charmCount);

                            for (int k = 0; k < this.activePets[activeIndex].skillIds.length; ++k) {
                                final int category = Hasher.categoryOf(this.activePets[activeIndex].skillIds[k]);
                                if (category == 10 || category == 12 || category == 11) {
                                    dataOutput.writeLong(this.activePets[activeIndex].skillIds[k]);
                                }
                            }

                            dataOutput.writeShort(this.activePets[activeIndex].modelVariant);
                        }
                        else {
                            dataOutput.writeByte(0);
                            dataOutput.writeShort(this.activePets[activeIndex].modelVariant);
                        }
                    }
                    else {
                        dataOutput.writeByte(0);
                        dataOutput.writeShort(0);
                    }
                }
                else {
                    // Older streams always describe the first active pet here, whichever pet the
                    // slot holds.
                    if (this.activePets.length > 0) {
                        if (this.activePets[0].skillIds != null && this.activePets.length > 0) {
                            int charmCount = 0;

                            for (int k = 0; k < this.activePets[0].skillIds.length; ++k) {
                                final int category = Hasher.categoryOf(this.activePets[0].skillIds[k]);
                                if (category == 10 || category == 12 || category == 11) {
                                    ++charmCount;
                                }
                            }

                            dataOutput.writeByte(charmCount);

                            for (int k = 0; k < this.activePets[0].skillIds.length; ++k) {
                                final int category = Hasher.categoryOf(this.activePets[0].skillIds[k]);
                                if (category == 10 || category == 12 || category == 11) {
                                    dataOutput.writeLong(this.activePets[0].skillIds[k]);
                                }
                            }

                            dataOutput.writeShort(this.activePets[0].modelVariant);
                        }
                        else {
                            dataOutput.writeByte(0);
                            dataOutput.writeShort(this.activePets[0].modelVariant);
                        }
                    }
                    else {
                        dataOutput.writeByte(0);
                        dataOutput.writeShort(0);
                    }
                }
            }
        }
    }

    /**
     * Stores every active pet at full energy and mp and marks it not out. When sendRecord is true,
     * a return record is sent for each.
     */
    public void releaseAllPets(final boolean sendRecord) {
        // removeActivePet shrinks the arrays, so taking index 0 each time empties them.
        while (this.activePets.length > 0) {
            this.activePets[0].setEnergy(this.activePets[0].maxHp);
            this.activePets[0].setMp(this.activePets[0].maxMp);
            this.applyStats(this.activePets[0], this.indexOfPetId(this.activePets[0].getTimestamp()));
            NpcSet.instance.removeNpc(this.activePets[0]);
            // The index is found before removeActivePet drops the id.
            final int petIndex = this.requirePetIndex(this.activePetIds[0]);
            ++this.changeCount;
            this.pets[petIndex].total = 0;
            this.pets[petIndex].tag = "";
            this.removeActivePet(this.activePets[0]);
            if (sendRecord) {
                CommandBuffer.instance.recordShort(this.pets[petIndex]);
            }
        }
    }

    /**
     * Pets index of the first active pet. With no active pets it looks up id -1.
     */
    public int firstPetIndex() {
        return this.petIndexOf(0);
    }

    /**
     * Throws with the id in its message when the id is not among the first petCount pets.
     */
    public int requirePetIndex(final long petId) {
        final int index = this.indexOfPetId(petId);
        if (index < 0) {
            throw new RuntimeException(petId + ":NoSuchNo");
        }
        return index;
    }

    /**
     * Drops the pet from all three parallel arrays and relinks the follow chain. Returns the new
     * last position, or -1 when none were active.
     */
    public int removeActivePet(final NpcBehavior npcBehavior) {
        if (this.activePets.length == 0) {
            return -1;
        }
        final int removedIndex = ArrayUtil.findLong(this.activePetIds, 0, this.activePetIds.length, npcBehavior.getTimestamp());
        // The next pet now follows what the removed pet followed. If the first pet was removed,
        // the next gets no target. Example: with A, B, C out, removing B makes C follow A.
        if (removedIndex < this.activePets.length - 1) {
            this.activePets[removedIndex + 1].setTarget((removedIndex == 0) ? null : ((Creature)this.activePets[removedIndex].target));
        }
        final long[] activePetIds = new long[this.activePetIds.length - 1];
        int index = 0;
        for (int i = 0; i < this.activePetIds.length; ++i) {
            if (this.activePetIds[i] != npcBehavior.getTimestamp()) {
                activePetIds[index++] = this.activePetIds[i];
            }
        }
        this.activePetIds = activePetIds;
        this.activePets = (NpcBehavior[]) ArrayUtil.removeElement(new NpcBehavior[this.activePets.length - 1], this.activePets, npcBehavior);
        this.activePetSlots = ArrayUtil.removeElement(new int[this.activePetSlots.length - 1], this.activePetSlots, this.activePetSlots[removedIndex]);
        // A lone remaining pet has its mode reset to 0.
        if (this.activePets.length == 1) {
            this.activePets[0].mode = 0;
        }
        return this.activePets.length - 1;
    }

    /**
     * Writes the item id into the next free skill slot. spareFlag must be below 5, the slot count
     * set by readPet.
     */
    public void addSkillItem(final int petIndex, final ItemStack itemStack) {
        final byte spareFlag = this.pets[petIndex].spareFlag;
        this.pets[petIndex].pendingIds[spareFlag] = itemStack.def.id;
        this.pets[petIndex].spareFlag++;
        ++this.changeCount;
        PlayerData.instance.container.removeCount(itemStack, 1);
        TraceLog.shared.logEntry(28, itemStack, -1, 0, "", "");
        if (ArrayUtil.findLong(this.activePetIds, 0, this.activePetIds.length, this.pets[petIndex].timestamp) != -1) {
            this.applyStats(this.activePets[ArrayUtil.findLong(this.activePetIds, 0, this.activePetIds.length, this.pets[petIndex].timestamp)], petIndex);
        }
        CommandBuffer.instance.recordAttachRef2(this.pets[petIndex], itemStack);
    }

    public void finishPendingItem(final int resultCode, final String lastName) {
        PlayerData.instance.container.removeCount(this.pendingItem, 1);
        this.pendingItem = null;
        this.lastName = lastName;
        this.hasPendingItem = false;
    }

    /**
     * Clears the creature's effects, then copies the pet's charm ids onto the matching active pet.
     * It does nothing more when the creature is not in activePets.
     */
    void applyBonus(final Creature creature, final int petIndex) {
        creature.clearEffects();
        final int activeIndex = this.findActiveIndex(creature.getTimestamp());
        if (this.activePets.length > 0 && activeIndex != -1) {
            if (this.pets[petIndex].countAttachedCharms() > 0) {
                // The array is sized by countAttachedCharms, which must match the number of
                // non-null charms filled below.
                this.activePets[activeIndex].timestamps = new long[this.pets[petIndex].countAttachedCharms()];
                int next = 0;
                // Order: secondary, tertiary, primary, the same as in updateVisual.
                if (this.pets[petIndex].secondaryCharm != null) {
                    this.activePets[activeIndex].timestamps[next++] = this.pets[petIndex].secondaryCharm.primaryId;
                }
                if (this.pets[petIndex].tertiaryCharm != null) {
                    this.activePets[activeIndex].timestamps[next++] = this.pets[petIndex].tertiaryCharm.primaryId;
                }
                if (this.pets[petIndex].primaryCharm != null) {
                    this.activePets[activeIndex].timestamps[next++] = this.pets[petIndex].primaryCharm.primaryId;
                }
                // modelVariant rises only when the pet has charms.
                ++this.activePets[activeIndex].modelVariant;
            }
            else {
                this.activePets[activeIndex].timestamps = new long[0];
            }
        }
    }

    /**
     * Puts the pet beside its owner, faces them toward each other, ends the owner's encounter
     * state and sets a fixed camera view between the player and the pet.
     */
    public void detachPet(final Creature owner, final Creature pet) {
        final Camera camera = Camera.instance;
        // A pet within 0.5 to 1.0 of the owner stays put. At distance 3 or 0.2 it is moved to the
        // owner's position plus 1 on z.
        if (VecMath.distance(pet.position, owner.position) > 1.0f || VecMath.distance(pet.position, owner.position) < 0.5f) {
            pet.position.copyFrom(owner.position);
            pet.position.translate(0.0f, 0.0f, 1.0f);
        }
        pet.applyPendingMove();
        pet.setPhase(1);
        ((NpcBehavior)pet).setState(10);
        pet.setHeading(owner.position);
        owner.setHeading(pet.position);
        Encounter.instance.resetUnit(owner);
        // The owner is reset and then put into unit state 99. Only for the player are the
        // encounter's active and locked flags cleared.
        Encounter.instance.setUnitState(99, owner);
        if (owner == Player.instance) {
            Encounter.instance.active = false;
            Encounter.instance.locked = false;
        }
        camera.locked = false;
        camera.followTarget = true;
        // The camera aims 1 above the midpoint between player and pet, at yaw heading minus 60,
        // pitch -5 and distance 3.
        final Vec3 focus = new Vec3();
        VecMath.midpoint(focus, Player.instance.position, pet.position);
        focus.setY(focus.getY() + 1.0f);
        Camera.instance.target.copyFrom(focus);
        Camera.instance.yaw = Player.instance.heading - 60.0f;
        Camera.instance.pitch = -5.0f;
        Camera.instance.distance = 3.0f;
        Camera.instance.manualControl = false;
        // saveState runs after the values are set, so it stores this view.
        camera.resetMotion();
        camera.saveState();
    }

    /**
     * The item's category digit is id/1000%10; for example, 14953 gives 4. 0 allows any species.
     * Otherwise the digit must equal the pet species' position in typeNames.
     */
    public boolean canEquip(final int petIndex, final ItemDef itemDef) {
        final int category = itemDef.id / 1000 % 10;
        return category == 0 || category == this.categoryMap[ArrayUtil.requireIndex(this.slotIndexMap, 0, this.dataCount, this.pets[petIndex].stage)];
    }

    /**
     * Returns the loaded array itself, not a copy.
     */
    public int[] getSkillIds(final int species) {
        return this.petSkills[ArrayUtil.requireIndex(this.slotIndexMap, 0, this.dataCount, species)];
    }

    /**
     * Like petIndexOf(0), but throws when the id is unknown.
     */
    public int firstActiveSlot() {
        return this.slotToPetIndex(0);
    }

    /**
     * Clears the given creature's effects, but writes the charm ids to the virtual pet, which must
     * exist. modelVariant rises on every call.
     */
    public void updateVisual(final Creature creature, final int petIndex) {
        creature.clearEffects();
        if (this.pets[petIndex].countAttachedCharms() > 0) {
            this.activePet.timestamps = new long[this.pets[petIndex].countAttachedCharms()];
            int next = 0;
            if (this.pets[petIndex].secondaryCharm != null) {
                this.activePet.timestamps[next++] = this.pets[petIndex].secondaryCharm.primaryId;
            }
            if (this.pets[petIndex].tertiaryCharm != null) {
                this.activePet.timestamps[next++] = this.pets[petIndex].tertiaryCharm.primaryId;
            }
            if (this.pets[petIndex].primaryCharm != null) {
                this.activePet.timestamps[next++] = this.pets[petIndex].primaryCharm.primaryId;
            }
        }
        else {
            this.activePet.timestamps = new long[0];
        }
        ++this.activePet.modelVariant;
    }

    public String getPetName(final int species) {
        return this.petNames[ArrayUtil.requireIndex(this.slotIndexMap, 0, this.dataCount, species)];
    }

    /** Resumes (true) or stops (false) the behavior of the active pet at activeIndex. */
    public void setActive(final int activeIndex, final boolean active) {
        this.activePets[activeIndex].onSelectChanged(active);
    }

    /**
     * Compares ids only up to activePets.length, which stays equal to activePetIds.length.
     */
    public int findActiveIndex(final long petId) {
        for (int i = 0; i < this.activePets.length; ++i) {
            if (this.activePetIds[i] == petId) {
                return i;
            }
        }
        return -1;
    }

    public String getPetDesc(final int species) {
        return this.petDescriptions[ArrayUtil.requireIndex(this.slotIndexMap, 0, this.dataCount, species)];
    }

    /**
     * Raises Creature.speedScale to half the highest active rank; it is never lowered. Rank 5
     * gives 2.5.
     */
    public void updateMaxRate() {
        for (int i = 0; i < this.activePets.length; ++i) {
            final float scale = this.rankForExp(this.pets[this.slotToPetIndex(i)].getEffectivePoints()) * 0.5f;
            if (scale >= Creature.speedScale) {
                Creature.speedScale = scale;
            }
        }
    }

    /**
     * Stores the pet first if it is out, so the active arrays no longer refer to it. It then
     * removes the pet from pets and shifts later indexes down.
     */
    public void removePet(final long petId) {
        final int activeIndex = this.findActiveIndex(petId);
        if (activeIndex != -1) {
            this.storePet(activeIndex, true);
        }
        ++this.changeCount;
        final int petIndex = this.requirePetIndex(petId);
        ArrayUtil.removeAt(this.pets, 0, this.petCount, petIndex);
        --this.petCount;
        this.refreshSlots();
        for (int i = 0; i < this.activePetSlots.length; ++i) {
            // Example: removing pet 1 turns an active slot entry of 3 into 2.
            if (this.activePetSlots[i] > petIndex) {
                --this.activePetSlots[i];
            }
        }
        CommandBuffer.instance.recordLong(petId);
    }

    /**
     * Like slotToPetIndex, but returns -1 instead of throwing.
     */
    public int petIndexOf(final int activeIndex) {
        return this.indexOfPetId((this.activePetIds.length > 0) ? this.activePetIds[activeIndex] : -1L);
    }

    /**
     * Creates the virtual pet: it has no target, falls back to the player, has no skills, and is
     * added to the NPC set.
     */
    public void createVirtualPet() {
        final NpcSet npcSet = NpcSet.instance;
        this.activePet = new NpcBehavior();
        this.activePet.setTarget(null);
        this.activePet.fallbackTarget = Player.instance;
        this.activePet.skillIds = new long[0];
        npcSet.addNpc(this.activePet);
    }

    /**
     * Sets state 0 on the live pet if it is out, else on the virtual pet if there is one.
     */
    public void resetPetState(final long petId) {
        NpcBehavior pet;
        if (this.findActiveIndex(petId) != -1) {
            pet = this.activePets[this.findActiveIndex(petId)];
        }
        else {
            pet = this.activePet;
        }
        if (pet != null) {
            pet.setState(0);
        }
    }

    /**
     * Throws when the id at activeIndex is unknown. With no active pets it looks up id -1.
     */
    public int slotToPetIndex(final int activeIndex) {
        return this.requirePetIndex((this.activePetIds.length > 0) ? this.activePetIds[activeIndex] : -1L);
    }

    /**
     * Takes the virtual pet out of the NPC set and drops it.
     */
    public void clearVirtualPet() {
        NpcSet.instance.removeNpc(this.activePet);
        this.activePet = null;
    }

    /**
     * Rebuilds slots from the first petCount pets, slot i holding pets[i].
     */
    void refreshSlots() {
        this.slots = new Vector[this.pets.length];
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = new Vector();
            if (i < this.petCount) {
                this.slots[i].addElement(this.pets[i]);
            }
        }
    }

    /**
     * Opens pet slot petIndex: its pet is called out.
     */
    public void openSlot(final int petIndex) {
        this.summonPetSlot(petIndex);
    }

    /**
     * Calls out the pet at petIndex: marks it out, builds its NpcBehavior, makes room among the
     * active pets, links it into the follow chain, and applies stats and charms. An empty index
     * returns with no change.
     */
    public void summonPetSlot(final int petIndex) {
        final TrainingState pet = this.getPetAt(petIndex);
        if (pet == null) {
            return;
        }
        ++this.changeCount;
        // total 1 and the player's label mark the pet as out, which readPets uses after a reload.
        pet.total = 1;
        pet.tag = Player.instance.label;
        final NpcBehavior target = new NpcBehavior();
        target.comboCount = 0;
        target.pathTarget = new BattleLimits();
        target.label = pet.name;
        target.position.copyFrom(Player.instance.position);
        target.fallbackTarget = Player.instance;
        // ids[0] carries the pet id, which addActivePet reads back through getTimestamp.
        target.ids[0] = pet.timestamp;
        target.skillIds = new long[0];
        target.pendingAction = pet.stage;
        // A bonus of 0 or less gives group 1.
        if (ServerProtocol.clientVersion >= 13031434) {
            target.groupId = ((pet.bonus <= 0) ? 1 : pet.bonus);
        }
        // While the limit is reached, the first active pet is stored without a return record to
        // make room.
        while (this.addActivePet(target) == -1) {
            this.storePet(0, false);
        }
        // A single pet has no target. Otherwise the new pet follows the previous last pet, and the
        // first pet follows the player.
        if (this.activePets.length <= 1) {
            target.setTarget(null);
        }
        else {
            target.setTarget(this.activePets[this.activePets.length - 2]);
            target.mode = 1;
            this.activePets[0].setTarget(Player.instance);
            this.activePets[0].mode = 1;
        }
        // Runs after addActivePet, so applyBonus finds the new pet among the active ones.
        this.applyBonus(target, petIndex);
        if (NpcSet.instance != null) {
            NpcSet.instance.addNpc(target);
        }
        // Stats first, then the saved energy and mp, so the stored values replace the fresh
        // maxima.
        this.applyStats(target, petIndex);
        target.setEnergy(pet.stats[8]);
        target.setMp(pet.stats[9]);
        if (this.activePet != null) {
            this.applyStats(this.activePet, petIndex);
            this.activePet.setEnergy(pet.stats[8]);
            // mp is set to at least the virtual pet's maxMp.
            this.activePet.mp = Math.max(pet.stats[9], this.activePet.maxMp);
        }
        this.updateMaxRate();
        CommandBuffer.instance.recordShortAndLong(pet);
    }

    /**
     * Returns false while any requested file lacks data. Once all have arrived, they are put into
     * a memory loader, the pending list is cleared and it returns true. It also returns true when
     * nothing is pending.
     */
    public boolean flushDownloads() {
        if (this.pendingDownloads != null) {
            int i;
            for (i = 0; i < this.pendingDownloads.length && this.pendingDownloads[i].data != null; ++i) {}
            if (i != this.pendingDownloads.length) {
                return false;
            }
            final MemoryResourceLoader memoryResourceLoader = new MemoryResourceLoader();
            for (i = 0; i < this.pendingDownloads.length; ++i) {
                memoryResourceLoader.put(this.pendingDownloads[i].name, this.pendingDownloads[i].data);
            }
            this.pendingDownloads = null;
        }
        return true;
    }

    /**
     * Loads the action table once, then reloads the species rows for every species the player
     * owns. dataCount is reset first, so each call rebuilds the tables from scratch.
     */
    public void loadPetData() {
        if (this.typeCount == 0) {
            final CsvReader csvReader = new CsvReader(ResourceLoader.instance, "pet/actionWeight.csv");
            // The arrays are sized by the reader's last index plus one, and each row is stored at
            // its own id.
            final int size = csvReader.lastIndex + 1;
            this.actionNames = new String[size];
            this.actionWeight2 = new byte[size];
            this.actionWeight4 = new byte[size];
            this.actionWeight3 = new byte[size];
            this.actionWeight5 = new byte[size];
            this.actionWeight6 = new byte[size];
            while (csvReader.hasNextRow()) {
                final int rowId = csvReader.readInt(0);
                this.actionNames[rowId] = csvReader.readString(1);
                this.actionWeight2[rowId] = (byte)csvReader.readInt(2);
                // Column 3 goes to actionWeight3 and column 4 to actionWeight4.
                this.actionWeight3[rowId] = (byte)csvReader.readInt(3);
                this.actionWeight4[rowId] = (byte)csvReader.readInt(4);
                this.actionWeight5[rowId] = (byte)csvReader.readInt(5);
                this.actionWeight6[rowId] = (byte)csvReader.readInt(6);
                this.typeCount = Math.max(rowId + 1, this.typeCount);
            }
        }
        this.dataCount = 0;
        final CsvReader csvReader2 = new CsvReader(ResourceLoader.instance, "pet/pet.csv");
        while (csvReader2.hasNextRow()) {
            // Columns here are looked up by header name; the stat columns below are read by
            // position.
            final int nextId = csvReader2.readInt("\u7a2e\u5225ID");
            // only rows for species the player owns are loaded
            boolean owned = false;
            for (int i = 0; i < this.petCount; ++i) {
                if (nextId == this.pets[i].stage) {
                    owned = true;
                    break;
                }
            }
            if (owned) {
                final int dataCount = this.dataCount;
                this.slotIndexMap[dataCount] = csvReader2.readInt("\u7a2e\u5225ID");
                this.petNames[dataCount] = csvReader2.readString("\u7a2e\u5225\u540d");
                // A category not found in typeNames is stored as the returned index cast to a
                // byte.
                this.categoryMap[dataCount] = (byte)ArrayUtil.indexOfString(PetManager.typeNames, 0, PetManager.typeNames.length, csvReader2.readString("\u5206\u985e"));
                this.petDescriptions[dataCount] = csvReader2.readString("\u8aac\u660e");
                this.petSkills[dataCount] = ArrayUtil.EMPTY_INTS;
                // Four named skill columns with a default of -1; empty or negative entries are
                // skipped.
                for (int j = 0; j < 4; ++j) {
                    final int skillId = csvReader2.readInt("\u308f\u3056" + (j + 1), -1);
                    if (skillId >= 0) {
                        this.petSkills[dataCount] = ArrayUtil.append(this.petSkills[dataCount], skillId);
                    }
                }
                this.baseStats[0][dataCount] = (short)csvReader2.readInt(8);
                this.baseStats[1][dataCount] = (short)csvReader2.readInt(9);
                this.baseStats[2][dataCount] = (short)csvReader2.readInt(10);
                this.baseStats[3][dataCount] = (short)csvReader2.readInt(11);
                this.baseStats[4][dataCount] = (short)csvReader2.readInt(12);
                this.baseStats[5][dataCount] = (short)csvReader2.readInt(13);
                this.baseStats[6][dataCount] = (short)csvReader2.readInt(14);
                this.baseStats[7][dataCount] = (short)csvReader2.readInt(15);
                this.baseStats[8][dataCount] = (short)csvReader2.readInt(16);
                // Tier t and stat s sit in column 17 + 9t + s. Tier 2, stat 4 is column 39.
                this.growthTable[0][0][dataCount] = csvReader2.readFloat(17);
                this.growthTable[0][1][dataCount] = csvReader2.readFloat(18);
                this.growthTable[0][2][dataCount] = csvReader2.readFloat(19);
                this.growthTable[0][3][dataCount] = csvReader2.readFloat(20);
                this.growthTable[0][4][dataCount] = csvReader2.readFloat(21);
                this.growthTable[0][5][dataCount] = csvReader2.readFloat(22);
                this.growthTable[0][6][dataCount] = csvReader2.readFloat(23);
                this.growthTable[0][7][dataCount] = csvReader2.readFloat(24);
                this.growthTable[0][8][dataCount] = csvReader2.readFloat(25);
                this.growthTable[1][0][dataCount] = csvReader2.readFloat(26);
                this.growthTable[1][1][dataCount] = csvReader2.readFloat(27);
                this.growthTable[1][2][dataCount] = csvReader2.readFloat(28);
                this.growthTable[1][3][dataCount] = csvReader2.readFloat(29);
                this.growthTable[1][4][dataCount] = csvReader2.readFloat(30);
                this.growthTable[1][5][dataCount] = csvReader2.readFloat(31);
                this.growthTable[1][6][dataCount] = csvReader2.readFloat(32);
                this.growthTable[1][7][dataCount] = csvReader2.readFloat(33);
                this.growthTable[1][8][dataCount] = csvReader2.readFloat(34);
                this.growthTable[2][0][dataCount] = csvReader2.readFloat(35);
                this.growthTable[2][1][dataCount] = csvReader2.readFloat(36);
                this.growthTable[2][2][dataCount] = csvReader2.readFloat(37);
                this.growthTable[2][3][dataCount] = csvReader2.readFloat(38);
                this.growthTable[2][4][dataCount] = csvReader2.readFloat(39);
                this.growthTable[2][5][dataCount] = csvReader2.readFloat(40);
                this.growthTable[2][6][dataCount] = csvReader2.readFloat(41);
                this.growthTable[2][7][dataCount] = csvReader2.readFloat(42);
                this.growthTable[2][8][dataCount] = csvReader2.readFloat(43);
                this.growthTable[3][0][dataCount] = csvReader2.readFloat(44);
                this.growthTable[3][1][dataCount] = csvReader2.readFloat(45);
                this.growthTable[3][2][dataCount] = csvReader2.readFloat(46);
                this.growthTable[3][3][dataCount] = csvReader2.readFloat(47);
                this.growthTable[3][4][dataCount] = csvReader2.readFloat(48);
                this.growthTable[3][5][dataCount] = csvReader2.readFloat(49);
                this.growthTable[3][6][dataCount] = csvReader2.readFloat(50);
                this.growthTable[3][7][dataCount] = csvReader2.readFloat(51);
                this.growthTable[3][8][dataCount] = csvReader2.readFloat(52);
                this.levelLimitA[dataCount] = (short)csvReader2.readInt(53);
                this.levelLimitB[dataCount] = (short)csvReader2.readInt(54);
                this.levelLimitC[dataCount] = (short)csvReader2.readInt(55);
                this.statLimit3[dataCount] = csvReader2.readInt(56);
                this.statLimit4[dataCount] = csvReader2.readInt(57);
                this.statLimit5[dataCount] = csvReader2.readInt(58);
                this.statLimit6[dataCount] = csvReader2.readInt(59);
                this.statLimit7[dataCount] = csvReader2.readInt(60);
                // Columns 61-69 are the stat grades, 70-72 the trait grades and 73-81 the status
                // grades. 82 and 83 are guard and resist.
                for (int k = 0; k < 9; ++k) {
                    this.stat9Ranks[dataCount][k] = (byte)csvReader2.readInt(k + 61);
                }
                for (int k = 0; k < 3; ++k) {
                    this.stat3Ranks[dataCount][k] = (byte)csvReader2.readInt(k + 70);
                }
                for (int k = 0; k < 9; ++k) {
                    this.stat9Levels[dataCount][k] = (byte)csvReader2.readInt(k + 73);
                }
                this.guardRank[dataCount] = (byte)csvReader2.readInt(82);
                this.resistRank[dataCount] = (byte)csvReader2.readInt(83);
                ++this.dataCount;
            }
        }
    }

    /**
     * Same wait as flushDownloads, then loads the files into the active pet whose id matches
     * pets[petIndex].
     */
    public boolean finishDownloads(final int petIndex) {
        if (this.pendingDownloads != null) {
            int i;
            for (i = 0; i < this.pendingDownloads.length && this.pendingDownloads[i].data != null; ++i) {}
            if (i != this.pendingDownloads.length) {
                return false;
            }
            final MemoryResourceLoader memoryResourceLoader = new MemoryResourceLoader();
            for (i = 0; i < this.pendingDownloads.length; ++i) {
                memoryResourceLoader.put(this.pendingDownloads[i].name, this.pendingDownloads[i].data);
            }
            // The pet must be out, since the id's active position is used directly as the index.
            this.activePets[ArrayUtil.findLong(this.activePetIds, 0, this.activePetIds.length, this.pets[petIndex].timestamp)].loadMotion(memoryResourceLoader, this.animPrefix, this.modelName, false);
            this.pendingDownloads = null;
        }
        return true;
    }

    /**
     * Marks a change and records the pet's flags.
     */
    public void refreshPet(final int petIndex) {
        ++this.changeCount;
        CommandBuffer.instance.recordAttachFlags(this.pets[petIndex]);
    }

    public boolean isIdle() {
        return this.pendingRequest == null;
    }

    /**
     * Highest level whose threshold is at or below points. 60 points give level 3 (threshold 50),
     * 2400 or more give 20, and below 3 gives 0.
     */
    public int levelForExp(final int points) {
        for (int i = PetManager.levelThresholds.length - 1; i >= 0; --i) {
            if (points >= PetManager.levelThresholds[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Rank 1 to 5 from the level. 200 points give level 7, which gives rank 2; 2400 points give
     * level 20, which gives rank 5.
     */
    public int rankForExp(final int points) {
        final int level = this.levelForExp(points);
        for (int i = PetManager.rankThresholds.length - 1; i >= 0; --i) {
            if (level >= PetManager.rankThresholds[i]) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Rank 2 gives 'C' and rank 5 gives 'S'.
     */
    public char rankLetter(final int points) {
        return PetManager.rankLetters[this.rankForExp(points) - 1];
    }

    /**
     * Both per-pet variants use getEffectivePoints, not the raw points field.
     */
    public int rankOfPet(final int petIndex) {
        return this.rankForExp(this.pets[petIndex].getEffectivePoints());
    }

    public char rankLetterOfPet(final int petIndex) {
        return this.rankLetter(this.pets[petIndex].getEffectivePoints());
    }

    /**
     * First pet whose modeFlags equals slot, or -1 if none.
     */
    public int findByBond(final int slot) {
        for (int i = 0; i < this.petCount; ++i) {
            if (this.pets[i].modeFlags == slot) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts loading the model files for this pet's species onto the virtual pet and refreshes its
     * stats and charms. The virtual pet must exist, because its fields are set before the null
     * check.
     */
    public void refreshModel(final int petIndex) {
        final TrainingState pet;
        if ((pet = this.getPetAt(petIndex)) == null) {
            return;
        }
        final String prefix = "pet/p" + ArrayUtil.formatId(pet.stage) + "/p" + ArrayUtil.formatId(pet.stage) + "_";
        this.activePet.pendingAction = pet.stage;
        if (ServerProtocol.clientVersion >= 13031434) {
            this.activePet.groupId = ((pet.bonus <= 0) ? 1 : pet.bonus);
        }
        // Requests still pending from an earlier call are withdrawn before new ones start.
        if (this.pendingDownloads != null) {
            for (int i = 0; i < this.pendingDownloads.length; ++i) {
                ServerProtocol.removeEntry(this.pendingDownloads[i].name);
            }
        }
        String[] loadNames;
        // From protocol version 13031434 on, the texture file name includes the formatted group
        // id.
        if (ServerProtocol.clientVersion >= 13031434) {
            loadNames = new String[] { prefix + "anim.mtra", prefix + "anim.txt", prefix + "model.mbac", prefix + ArrayUtil.formatId(this.activePet.groupId) + "_tex.bmp", prefix + "config.txt" };
        }
        else {
            loadNames = new String[] { prefix + "anim.mtra", prefix + "anim.txt", prefix + "model.mbac", prefix + "tex.bmp", prefix + "config.txt" };
        }
        this.animPrefix = prefix;
        this.modelName = "p" + ArrayUtil.formatId(pet.stage);
        // finishDownloads later uses the prefix and model name saved just above.
        this.pendingDownloads = ServerProtocol.loadAll(loadNames);
        this.applyStats(this.activePet, petIndex);
        if (this.activePet != null) {
            this.updateVisual(this.activePet, petIndex);
            this.activePet.setEnergy(this.activePet.getEnergy());
            this.activePet.mp = this.activePet.mp;
        }
    }

    /**
     * Wraps only the first spareFlag entries, that is, the filled skill slots.
     */
    public CourseData getAnimSet(final int petIndex) {
        return ServerProtocol.wrapIds(this.pets[petIndex].pendingIds, 0, this.pets[petIndex].spareFlag);
    }

    /**
     * Returns null for an unknown type id.
     */
    public String getTypeName(final int typeId) {
        final int index = ArrayUtil.indexOf(this.typeIds, 0, this.typeIds.length, typeId);
        return (index == -1) ? null : this.typeNameList[index];
    }

    /**
     * remainingSeconds is compared with the current local time in minutes. minutes 0 sets every
     * running timer to now. Otherwise each timer is reduced by minutes but never below now: 500
     * with minutes 30 and now 480 ends at 480.
     */
    public void tickCondition(final int minutes) {
        // A command is recorded before any timer changes.
        final long[] payload = { 0L };
        CommandBuffer.instance.recordPlaceholder((byte)0, payload, minutes);
        final int now = SaveData2.instance.getLocalSeconds() / 60;
        // Loops over the whole capacity, including entries past petCount; only entries with
        // remaining time change.
        for (int i = 0; i < this.pets.length; ++i) {
            if (this.pets[i].getRemainingTime() > 0) {
                if (minutes == 0) {
                    this.pets[i].remainingSeconds = now;
                }
                else {
                    this.pets[i].remainingSeconds -= minutes;
                    if (this.pets[i].remainingSeconds < now) {
                        this.pets[i].remainingSeconds = now;
                    }
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Category names; position 0 is empty, and canEquip treats category 0 as open to all.
        typeNames = new String[] { "", "\u7363", "\u9b5a", "\u9ce5", "\u9b54\u65cf", "\u7532\u7adc\u87f2", "\u30ab\u30a8\u30eb\u30e0", "\u305d\u306e\u4ed6" };
        foodIds = new int[] { 14950, 14951, 14952, 14953, 14954, 14955, 14956, 14957, 14958, 14959 };
        foodBonus = new int[] { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 };
        bondItemIds = new int[] { 14940, 14941, 14942, 14943, 14944, 14945, 14946, 14947, 14948, 14949 };
        percentTable = new int[] { 100, 90, 80, 70, 60, 50, 40, 30, 20, 0 };
        // 21 ascending thresholds for levels 0 to 20.
        levelThresholds = new int[] { 0, 3, 25, 50, 75, 100, 150, 200, 275, 350, 450, 550, 650, 750, 850, 950, 1050, 1350, 1700, 2050, 2400 };
        rankThresholds = new int[] { 0, 5, 10, 17, 20 };
        rankLetters = new char[] { 'D', 'C', 'B', 'A', 'S' };
        rateMultipliers = new float[] { 0.8f, 1.0f, 1.2f, 1.3f, 1.5f };
        PetManager.rewardFactor = 3;
        PetManager.happyBonus = 2;
        PetManager.sadPenalty = 1;
        PetManager.minHappiness = 0;
        PetManager.maxHappiness = 99;
        PetManager.initialHappiness = 0;
        // Sizes every per-species table in the constructor.
        PetManager.maxPets = 8;
    }
}
