/*
 * Loads and holds the resources for player character appearance: a nine-slot table, skin and hair
 * color tables read from CSV, the base model block, the animation track, the bone rig and a
 * default model. It also loads default part lists. The constructor has to call initSlots before
 * the color tables are read, because those reads use slotSources. Each 64-bit part id is split by
 * Hasher into a slot and a variant. buildModel loads the mesh, texture and overlay data for each
 * part, either from inline server tiles or from that slot's loader, and recolors them with the
 * matching palette. applySkinWithBytes then attaches the result to a creature, or falls back to
 * the shared default model. readState and writeState move a creature's appearance fields through
 * data streams.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class PartsManager {

    public static PartsManager instance;

    /**
     * Set true by the constructor. When false, a failed build makes applySkinWithBytes return an
     * error message instead of using defaultModel.
     */
    boolean useFallback;
    /**
     * Both loaders point to the same chained archive source after construction. initSlots hands
     * one of them to each slot.
     */
    ResourceLoader baseSource;
    ResourceLoader assetSource;
    /**
     * Indexed by skin id from the skin table. Rows with no palette stay null.
     */
    String[] facePalettes;
    String[] bodyPalettes;
    /**
     * Each faceColors row holds faceColorSize (64) entries, and each bodyColors row holds
     * bodyColorSize (16).
     */
    int[][] faceColors;
    int[][] bodyColors;
    /**
     * Assigned 32 in the constructor before the hair table is read. It is also used as the table
     * length when recoloring slot 3 parts.
     */
    int hairColorSize;
    String[] hairPalettes;
    int[][] hairColors;
    /**
     * The slot arrays are parallel and indexed by the slot number that Hasher.slotOf extracts from
     * a part id.
     */
    public int slotCount;
    public String[] slotNames;
    ResourceLoader[] slotSources;
    boolean[] slotSkipOverlay;
    boolean[] slotUsesBodyColor;
    int[] slotSizes;
    /**
     * One row of hashed part ids per file in defaultPaths, boy first and girl second.
     */
    public long[][] defaultParts;
    public String[] defaultPaths;
    public String[] hairNames;
    public String[] displayNames;
    /**
     * Ids that NameTable gives for animNames, in the same order. They are handed to each creature
     * as its sequenceMap.
     */
    public int[] animIndices;
    public String[] animNames;
    DataBlock baseModel;
    public AnimTrack animTrack;
    public BoneRig boneRig;
    public Model defaultModel;
    public static long defaultHair = Hasher.hash(4391937, 4194305, 0);
    public static long defaultFace = Hasher.hash(4587521, 4195329, 0);
    public static long defaultBody = Hasher.hash(4653057, 4195329, 0);
    /**
     * When true, buildModel runs garbage collection after each part and after assembling the
     * model.
     */
    public static boolean verbose;
    final int bodyColorSize = 16;
    final int faceColorSize = 64;

    public PartsManager(ResourceLoader loader, ResourceLoader archiveLoader) {
        // Any exception stops the remaining loads and is only logged, so fields after the failing
        // step stay null. loadDefaultLists still runs afterwards.
        try {
            useFallback = true;
            baseSource = ArcLoader.instance.chainSource(archiveLoader);
            assetSource = baseSource;
            // Must come before loadSkinTable and the hair table, which read slotSources[5], [2]
            // and [3].
            initSlots();
            GameLoop.runGc();
            loadSkinTable(loader);
            GameLoop.runGc();
            hairColorSize = 32;
            CsvReader csvReader = new CsvReader(loader, "cons/hair_col.csv");
            // Sized maxId + 1 so CSV ids index the arrays directly. Ids that are absent leave null
            // entries.
            hairPalettes = new String[csvReader.maxId + 1];
            hairColors = new int[csvReader.maxId + 1][];
            hairNames = new String[csvReader.maxId + 1];

            while (csvReader.hasNext()) {
                int index = csvReader.getInt("ID");
                hairPalettes[index] = csvReader.getString("パレット", null);
                hairNames[index] = csvReader.getString("名称");
                // Rows without a palette keep a null color row. buildModel then treats the hair
                // color as absent.
                if (hairPalettes[index] != null) {
                    hairColors[index] = AssetReader.readIntTable(slotSources[3], hairPalettes[index], hairColorSize);
                }
            }

            GameLoop.runGc();
            // Base block shared by every part in buildModel. If it is null, buildModel throws.
            baseModel = ModelLoader.loadBlock(loader, "pc/anim/model.mbac");
            GameLoop.runGc();
            animTrack = (AnimTrack) ScratchpadStore.loadResource(loader, "pc/anim/anim.mtra");
            GameLoop.runGc();
            animNames = NameTable.normalize(AssetReader.readLines(loader, "pc/anim/anim.txt"));
            GameLoop.runGc();
            animIndices = NameTable.instance.toIds(animNames);
            GameLoop.runGc();
            Model model = (Model) ScratchpadStore.loadResource(loader, "pc/anim/model.mbac");
            GameLoop.runGc();
            boneRig = new BoneRig(model, new StatusFile(loader, "pc/anim/bone.txt"), 0.01F);
            GameLoop.runGc();
            // Built from its own fresh block of the base model. It serves as the fallback in
            // applySkinWithBytes and is what matchesModel compares against.
            defaultModel = ModelLoader.labelModel(ModelLoader.loadModelWith(loader, "_test/PC_LOD.mbac", ModelLoader.loadBlock(loader, "pc/anim/model.mbac"), 1), "_test/PC_LOD.mbac");

        } catch (Exception e) {
            GameLoop.logError("", e);
        }

        loadDefaultLists();
        GameLoop.runGc();

    }

    /**
     * Clamps the level into 1..hairTypeCount-1 and picks the male table for gender 0, the female
     * table otherwise. With hairTypeCount 5, a level of 9 gives index 4 and a level of 0 gives
     * index 1.
     */
    public static long getAnimStart(int animLevel, int gender) {
        int index = ArrayUtil.clamp(animLevel, 1, GameConfig.instance.hairTypeCount - 1);
        return gender == 0 ? GameConfig.instance.hairMaleModels[index] : GameConfig.instance.hairFemaleModels[index];
    }

    /**
     * Reads fields in the order writeState writes them, up to the revision short. After that come
     * a per-part byte table and an end marker.
     */
    public static void readState(Creature creature, DataInput dataInput) throws IOException {
        byte skinId = dataInput.readByte();
        // older protocol versions do not send the variant byte
        byte variant = ServerProtocol.clientVersion >= 13031439 ? dataInput.readByte() : (byte) 1;
        byte animLevel = dataInput.readByte();
        byte animType = dataInput.readByte();
        short colorIndex = dataInput.readShort();
        byte gender = dataInput.readByte();
        // The part count is an unsigned byte, so 0 to 255 ids follow.
        long[] longs = new long[dataInput.readUnsignedByte()];

        for (int i = 0; i < longs.length; ++i) {
            longs[i] = dataInput.readLong();
        }

        short revision = dataInput.readShort();
        byte[][][] bytes = readByteTable(dataInput);
        // Only logging depends on this flag. With two tables whose three arrays include four
        // non-null ones, binCount is 2 and splitNum is 4.
        if (Flags.flagTwo) {
            int binCount = 0;
            if (bytes != null) {
                binCount = bytes.length;
            }

            int binSize = 0;
            int splitNum = 0;
            int i;
            int j;
            if (bytes != null) {
                for (j = 0; j < binCount; ++j) {
                    for (i = 0; i < 3; ++i) {
                        if (bytes[j][i] != null) {
                            ++splitNum;
                            binSize += bytes[j][i].length;
                        }
                    }
                }
            }

            if (binCount > 0) {
                GameLoop.instance.logInfo("rev=" + revision + "setS_num=" + binCount + "/" + longs.length + ",binS_num=" + splitNum);
            }
        }

        // Without a byte table, and with ultraDownload off, the received parts are dropped, so the
        // creature's parts are left untouched below.
        if (bytes == null && !GameLoop.ultraDownload) {
            longs = new long[0];
        }

        PacketUtil.checkEndMarker(dataInput);
        // only take over the received parts when they differ from the current appearance
        boolean eqSkin = true;
        if (longs.length > 0) {
            // Compares against the creature's current values, which is why the scalar assignments
            // below come after this check. A null skillIds always counts as a change.
            if (creature.skillIds == null || !sameLongs(longs, creature.skillIds) || creature.skinId != skinId || creature.faceId != animLevel || creature.hairId != animType || creature.gender != gender) {
                eqSkin = false;
            }

            if (!eqSkin) {
                // Stores the pending parts, tiles and revision. skillIds is left unchanged here,
                // since applySkinWithBytes sets it.
                creature.timestamps = longs;
                creature.tileData = bytes;
                creature.modelVariant = revision;
            }
        }

        // These scalar fields are overwritten whether or not any parts were received.
        creature.skinId = skinId;
        creature.variant = variant;
        creature.faceId = animLevel;
        creature.hairId = animType;
        creature.colorIndex = colorIndex;
        creature.gender = gender;
    }

    /**
     * Fills the skin arrays from the CSV. Body colors come from the slot 5 loader with 16 entries,
     * and face colors from the slot 2 loader with 64.
     */
    private void loadSkinTable(ResourceLoader resourceLoader) throws IOException {
        CsvReader csvReader = new CsvReader(resourceLoader, "cons/skin_col.csv");
        bodyPalettes = new String[csvReader.maxId + 1];
        facePalettes = new String[csvReader.maxId + 1];
        bodyColors = new int[csvReader.maxId + 1][];
        faceColors = new int[csvReader.maxId + 1][];
        displayNames = new String[csvReader.maxId + 1];

        while (csvReader.hasNext()) {
            int index = csvReader.getInt("ID");
            bodyPalettes[index] = csvReader.getString("パレット", null);
            facePalettes[index] = csvReader.getString("顔パレット", null);
            displayNames[index] = csvReader.getString("表示名");
            if (bodyPalettes[index] != null) {
                bodyColors[index] = AssetReader.readIntTable(slotSources[5], bodyPalettes[index], bodyColorSize);
            }

            if (facePalettes[index] != null) {
                faceColors[index] = AssetReader.readIntTable(slotSources[2], facePalettes[index], faceColorSize);
            }
        }

    }

    public static void writeState(DataOutput dataOutput, Creature creature) throws IOException {
        dataOutput.writeByte(creature.skinId);
        // The variant byte is included only at or above this client version, matching the check in
        // readState.
        if (ServerProtocol.clientVersion >= 13031439) {
            dataOutput.writeByte(creature.variant);
        }

        dataOutput.writeByte(creature.faceId);
        dataOutput.writeByte(creature.hairId);
        dataOutput.writeShort(creature.colorIndex);
        dataOutput.writeByte(creature.gender);
        if (creature.skillIds == null) {
            dataOutput.writeByte(0);
        } else {
            // parts in slot 0 are not sent
            int count = 0;
            for (int i = 0; i < creature.skillIds.length; ++i) {
                if (Hasher.slotOf(creature.skillIds[i]) != 0) {
                    ++count;
                }
            }

            dataOutput.writeByte(count);

            for (int i = 0; i < creature.skillIds.length; ++i) {
                if (Hasher.slotOf(creature.skillIds[i]) != 0) {
                    dataOutput.writeLong(creature.skillIds[i]);
                }
            }
        }

        // The revision short goes last, where readState expects it before the byte table.
        dataOutput.writeShort(creature.modelVariant);
    }

    /**
     * Two null arrays, or the same array, count as equal. A single null or a length difference
     * counts as unequal. Otherwise the elements are compared in order, and the first mismatch
     * returns false.
     */
    public static boolean sameLongs(long[] arr1, long[] arr2) {
        boolean same = false;
        if (arr1 == arr2) {
            same = true;
        } else if (arr1 == null || arr2 == null) {
            same = false;
        } else if (arr1.length != arr2.length) {
            same = false;
        } else {
            for (int i = 0; i < arr1.length; ++i) {
                if (arr1[i] != arr2[i]) {
                    return false;
                }
            }

            same = true;
        }

        return same;
    }

    /**
     * A count of zero returns null rather than an empty array. Each entry holds three optional
     * arrays, which buildModel uses as mesh bytes, texture bytes and overlay table data.
     */
    public static byte[][][] readByteTable(DataInput dataInput) throws IOException {
        int count = dataInput.readUnsignedByte();
        byte[][][] bytes;
        if (count > 0) {
            bytes = new byte[count][3][];

            for (int i = 0; i < count; ++i) {
                for (int j = 0; j < 3; ++j) {
                    bytes[i][j] = PacketUtil.readOptionalBytes(dataInput);
                }
            }
        } else {
            bytes = null;
        }

        return bytes;
    }

    public static long getAnimLength(int animHead, int gender) {
        int index = ArrayUtil.clamp(animHead, 0, GameConfig.instance.faceTypeCount - 1);
        return gender == 0 ? GameConfig.instance.faceMaleModels[index] : GameConfig.instance.faceFemaleModels[index];
    }

    /**
     * Slot 2 skips the overlay table and is recolored from faceColors. Slots 5 and 6 are recolored
     * with body colors. Slots 0 and 6 use baseSource, and the rest use assetSource. Slots 7 and 8
     * keep a size of 0.
     */
    private void initSlots() {
        slotNames = new String[9];
        slotSources = new ResourceLoader[9];
        slotSkipOverlay = new boolean[9];
        slotUsesBodyColor = new boolean[9];
        slotSizes = new int[9];
        slotCount = 9;
        slotNames[0] = MessageLog.getMessage(172);
        slotSizes[0] = 64;
        slotSources[0] = baseSource;
        slotNames[1] = MessageLog.getMessage(173);
        slotSizes[1] = 64;
        slotSources[1] = assetSource;
        slotNames[2] = MessageLog.getMessage(174);
        slotSizes[2] = 64;
        slotSkipOverlay[2] = true;
        slotSources[2] = assetSource;
        slotNames[3] = MessageLog.getMessage(175);
        slotSizes[3] = 64;
        slotSources[3] = assetSource;
        slotNames[4] = MessageLog.getMessage(176);
        slotSizes[4] = 32;
        slotSources[4] = assetSource;
        slotNames[5] = MessageLog.getMessage(177);
        slotSizes[5] = 128;
        slotUsesBodyColor[5] = true;
        slotSources[5] = assetSource;
        slotNames[6] = MessageLog.getMessage(178);
        slotSizes[6] = 128;
        slotUsesBodyColor[6] = true;
        slotSources[6] = baseSource;
        slotNames[7] = MessageLog.getMessage(179);
        slotSources[7] = assetSource;
        slotNames[8] = MessageLog.getMessage(180);
        slotSources[8] = assetSource;
    }

    /**
     * Each non-empty line holds two or three comma-separated integers that are hashed into one
     * part id. The line "3,12" counts idx 2 and gives hash(3, 12, 0).
     */
    private void loadDefaultLists() {
        try {
            String[] paths = new String[]{"pc/boy.txt", "pc/girl.txt"};
            long[][] parts = new long[paths.length][];

            for (int i = 0; i < paths.length; ++i) {
                String[] lines = AssetReader.readLines(ResourceLoader.instance, paths[i]);
                Vector vector = new Vector();

                int j;
                for (j = 0; j < lines.length; ++j) {
                    if (lines[j].length() > 0) {
                        vector.addElement(lines[j]);
                    }
                }

                // The array is copied only when empty lines were removed.
                if (lines.length != vector.size()) {
                    lines = new String[vector.size()];
                    vector.copyInto(lines);
                }

                parts[i] = new long[lines.length];

                for (j = 0; j < lines.length; ++j) {
                    int idx = 1;
                    for (int k = 0; k < lines[j].length(); ++k) {
                        if (lines[j].charAt(k) == ',') {
                            ++idx;
                        }
                    }
                    String[] split = ArrayUtil.split(lines[j], ',', idx);
                    parts[i][j] = Hasher.hash(Integer.parseInt(split[0]), Integer.parseInt(split[1]), idx >= 3 ? Integer.parseInt(split[2]) : 0);
                }
            }

            // Assigned only after both files parse, so a failure never leaves a partly filled
            // list.
            defaultPaths = paths;
            defaultParts = parts;
        } catch (Exception e) {
            GameLoop.logError("def_parts_err", e);
        }

    }

    public int findSlot(String name) {
        // Matches against the localized names set in initSlots, searching only the first slotCount
        // entries.
        return ArrayUtil.indexOf(slotNames, 0, slotCount, name);
    }

    public String applySkin(Creature creature, long[] parts) {
        // Passing null tiles makes buildModel load every part from its slot loader.
        return this.applySkinWithBytes(creature, parts, (byte[][][]) null);
    }

    /**
     * Returns null on success, because msg is never assigned. It returns "noArg" for an empty id
     * array, or an error message when the build fails and useFallback is off.
     */
    public String applySkinWithBytes(Creature creature, long[] parts, byte[][][] tiles) {
        Object msg = null;
        MeshPart[] parts1;
        Model model;
        boolean defaultModel;
        try {
            if (parts.length == 0) {
                return "noArg";
            }

            parts1 = new MeshPart[parts.length];
            model = buildModel(parts1, creature, parts, tiles);
            defaultModel = false;
        } catch (Exception e) {
            if (!useFallback) {
                GameLoop.logWarning(MessageLog.getMessage(33), e);
                return MessageLog.getMessage(181);
            }

            // fall back to the shared default model
            ErrorReporter.report("let_skin_change", e);
            // On fallback no parts are attached, and ownsMesh is set true only in this case.
            model = PartsManager.instance.defaultModel;
            parts1 = null;
            defaultModel = true;
        }

        AnimTrack animTrack = this.animTrack;
        String[] animNames = this.animNames;
        // Gender 0 keeps a step of 0.01, while any other gender scales it to 0.0097.
        creature.stepSize = 0.01F;
        if (creature.gender != 0) {
            creature.stepSize *= 0.97F;
        }

        creature.mesh = model;
        creature.textures = parts1;
        creature.ownsMesh = defaultModel;
        // Prefers the index that AnimConfig finds for key 1 when it is positive, and falls back to
        // motion 1 otherwise. Either index is set only if it differs from the current one.
        int animIndex = AnimConfig.instance.findAnimIndex(1);
        if (animIndex > 0) {
            if (creature.getMotionIndex() != animIndex) {
                creature.selectIndex(animIndex);
            }
        } else if (creature.getMotionIndex() != 1) {
            creature.setMotionIndex(1);
        }

        creature.skeleton = animTrack;
        creature.names = animNames;
        creature.sequenceMap = this.animIndices;
        creature.needsReload = true;
        // Set even on fallback, so readState compares later updates against these ids.
        creature.skillIds = parts;
        creature.poseSolver = this.boneRig;
        if (parts1 != null) {
            model.setParts(parts1);
        }

        model.attachTrack(animTrack, 0);
        return (String) msg;
    }

    /**
     * For each id, picks the slot loader and loads the mesh, texture and overlay data, then builds
     * a block on the shared base. It records a recolored texture in parts and finally assembles
     * all blocks into one labeled model.
     */
    public Model buildModel(MeshPart[] parts, Creature creature, long[] partIds, byte[][][] tiles) throws IOException {
        try {
            int paletteIndex = GameConfig.colorPalette[creature.colorIndex];
            int[] paletteColors = GameConfig.colorTable[creature.colorIndex];
            int skinId = creature.skinId;
            int hairIndex = creature.hairId;
            int poseIndex = creature.pose;
            DataBlock[] baseBlocks = new DataBlock[partIds.length];
            DataBlock baseModel = this.baseModel;
            if (baseModel == null) {
                throw new RuntimeException("inv base");
            }

            for (int partIndex = 0; partIndex < partIds.length; ++partIndex) {
                int partSlot = Hasher.slotOf(partIds[partIndex]);
                int partVariant = Hasher.variantOf(partIds[partIndex]);
                String modelPath = Hasher.buildPath("pc/parts/", partIds[partIndex], creature.gender);
                String modelPath2 = Hasher.buildAltPath("pc/parts/", partIds[partIndex], creature.gender);
                String assetPath = Hasher.buildSkinPath("pc/parts/", partIds[partIndex], creature.gender);
                ResourceLoader slotSource = this.slotSources[partSlot];
                if (this.slotSkipOverlay[partSlot]) {
                    assetPath = null;
                }

                int slotSize = this.slotSizes[partSlot];
                Object assetData = null;
                byte[] modelBytes = null;
                byte[] modelBytes2 = null;
                boolean hasInline = false;
                // inline data from the server takes precedence over local files
                if (tiles != null && tiles[partIndex] != null) {
                    modelBytes = tiles[partIndex][0];
                    modelBytes2 = tiles[partIndex][1];
                    hasInline = modelBytes2 != null;
                    if (modelBytes == null) {
                        modelBytes = AssetReader.readBytes(slotSource, modelPath);
                    }

                    if (modelBytes2 == null) {
                        modelBytes2 = AssetReader.readBytes(slotSource, modelPath2);
                    }

                    if (assetPath != null) {
                        if (tiles[partIndex][2] == null) {
                            assetData = null;
                        } else {
                            assetData = AssetReader.readIntTable(tiles[partIndex][2], assetPath, slotSize);
                        }

                        if (assetData == null) {
                            assetData = AssetReader.readIntTable(slotSource, assetPath, slotSize);
                        }
                    }
                } else {
                    modelBytes = AssetReader.readBytes(slotSource, modelPath);
                    modelBytes2 = AssetReader.readBytes(slotSource, modelPath2);
                    assetData = assetPath == null ? null : AssetReader.readIntTable(slotSource, assetPath, slotSize);
                }

                // Slot 0 variants 2, 5, 6 and 7 build with index 2, and all other parts build with
                // index 1.
                int animIndex = 1;
                if (partSlot == 0 && (partVariant == 2 || partVariant == 5 || partVariant == 6 || partVariant == 7)) {
                    animIndex = 2;
                }

                boolean isFaceSlot = false;
                if (partSlot == 3 && (partVariant == 1 || partVariant == 3 || partVariant == 5)) {
                    isFaceSlot = true;
                }

                // Slot 3 variant 5 takes its hair color row from the creature's pose instead of
                // hairId.
                int hairTone = hairIndex;
                if (partSlot == 3 && partVariant == 5) {
                    hairTone = poseIndex;
                }

                baseBlocks[partIndex] = ModelLoader.buildBlock(modelBytes, modelPath, baseModel, animIndex);
                if (baseBlocks[partIndex] == null) {
                    throw new RuntimeException(modelPath + ":err");
                }

                boolean hasPreloadedBytes = false;
                int[][] afterLength = null;
                int[] beforeLength = null;
                // Picks the recolor tables in this priority: the slot 0 palette when its index is
                // non-negative, then an overlay combined with hair or body colors, then the bare
                // overlay, then colors alone. beforeLength holds the table sizes and afterLength
                // the tables, in the same order. A slot 5 part with an overlay gets {16, 128} and
                // {bodyColors[skinId], overlay}.
                if (partSlot == 0 && paletteIndex >= 0) {
                    if (assetData != null) {
                        beforeLength = new int[]{paletteColors.length, slotSize};
                        afterLength = new int[][]{paletteColors, (int[]) assetData};
                        hasPreloadedBytes = false;
                    } else {
                        beforeLength = new int[]{paletteColors.length};
                        afterLength = new int[][]{paletteColors};
                        hasPreloadedBytes = false;
                    }
                } else if (assetData != null) {
                    if (isFaceSlot) {
                        afterLength = new int[][]{hairColors[hairTone], (int[]) assetData};
                        beforeLength = new int[]{hairColorSize, slotSize};
                        hasPreloadedBytes = afterLength[0] != null;
                    } else if (this.slotUsesBodyColor[partSlot]) {
                        afterLength = new int[][]{this.bodyColors[skinId], (int[]) assetData};
                        beforeLength = new int[]{16, slotSize};
                        hasPreloadedBytes = afterLength[0] != null;
                    } else {
                        afterLength = new int[][]{(int[]) assetData};
                        beforeLength = new int[]{slotSize};
                        hasPreloadedBytes = false;
                    }
                } else if (isFaceSlot) {
                    beforeLength = new int[]{hairColorSize};
                    afterLength = new int[][]{hairColors[hairTone]};
                    hasPreloadedBytes = afterLength[0] != null;
                } else if (this.slotUsesBodyColor[partSlot]) {
                    beforeLength = new int[]{16};
                    afterLength = new int[][]{this.bodyColors[skinId]};
                    hasPreloadedBytes = afterLength[0] != null;
                } else if (this.slotSkipOverlay[partSlot]) {
                    beforeLength = new int[]{64};
                    afterLength = new int[][]{this.faceColors[skinId]};
                    hasPreloadedBytes = afterLength[0] != null;
                }

                if (beforeLength != null) {
                    // copy inline data so recoloring does not modify the caller's array
                    byte[] palletDataCopy = modelBytes2;
                    // The copy happens only when a color row exists and the texture came inline.
                    if (hasPreloadedBytes && hasInline) {
                        palletDataCopy = new byte[modelBytes2.length];
                        System.arraycopy(modelBytes2, 0, palletDataCopy, 0, palletDataCopy.length);
                    }

                    parts[partIndex] = ScratchpadStore.loadRecordFromBytes(modelPath2, palletDataCopy, beforeLength, afterLength);
                } else {
                    parts[partIndex] = ScratchpadStore.parseRecord(modelPath2, modelBytes2);
                }

                if (verbose) {
                    GameLoop.runGc();
                }
            }

            Model modelObj = ModelLoader.buildModel(baseBlocks);
            modelObj = ModelLoader.labelModel(modelObj, creature.label);
            if (verbose) {
                GameLoop.runGc();
            }

            return modelObj;
        } catch (Exception ex) {
            // Disposes any parts already built and clears the array, so the caller is never left
            // holding half-built parts, then rethrows.
            MeshDisposer.disposeAll(parts);
            ArrayUtil.fill(parts, (Object) null);
            throw ex;
        }
    }

    /**
     * Builds the model and parts without touching the creature, and returns them as a {model,
     * parts} pair.
     */
    public Object[] prepareSkin(Creature creature, long[] partIds, byte[][][] tiles) throws IOException {
        MeshPart[] parts = new MeshPart[partIds.length];
        Model model = buildModel(parts, creature, partIds, tiles);
        return new Object[]{model, parts};
    }

    public boolean matchesStage(Creature creature) {
        // True only for creatures whose skeleton is this manager's track, as set by
        // applySkinWithBytes.
        return creature.skeleton == this.animTrack;
    }

    public long[] getDefaultParts() {
        // Returns the list from pc/boy.txt, the first default file.
        return defaultParts[0];
    }

    public boolean matchesModel(Creature creature) {
        // True when the creature uses the shared default model, as it does after a fallback.
        return creature.mesh == this.defaultModel;
    }
}
