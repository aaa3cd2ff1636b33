/*
 * Holds an animated model's mesh, skeleton and motion name table, and plays motions through a
 * fixed-point progress counter. Loaders (loadMotion via the SkinSet cache, loadBaseMotion,
 * setSkeleton, setMesh) fill in the resources, and ownsMesh and needsReload decide what
 * GlResources.release later frees. setFrame or setMotionIndex start a motion, advance steps its
 * progress by frame time, and update rebuilds the world matrix from heading, stepSize and position
 * for rendering and bone queries.
 */
package unnamed;

public abstract class Motion extends StatBlock implements GameStep {
    public Mesh mesh;
    public MeshPart[] textures;
    public SkinSet motionData;
    public short flags;
    public long[] skillIds;
    public boolean needsReload;
    public boolean ownsMesh;
    private int motionIndex;
    public float heading;
    public int defaultIndex;
    public int pendingIndex;
    public int counter;
    public int[] sequenceMap;
    public Skeleton skeleton;
    public PoseSolver poseSolver;
    public int currentFrame;
    public boolean finished;
    public int progress;
    public boolean enabled = true;
    public float speedFactor = 0;
    public final Vec3 position = new Vec3();
    public float stepSize = 0.01f;
    final Matrix matrix = new Matrix();
    public int gender = 0;
    public int overrideIndex = -1;
    public int variant = 0;
    public int stateCount = 1;
    public float speed = 2.0f;
    public int speedPercent = 100;
    public int speedBonus = 0;
    public String[] names = ArrayUtil.EMPTY_STRINGS;
    public String currentName = "";
    public int queuedIndex = -1;
    public boolean looping = true;
    private boolean moveNormalFlag = true;
    public int fallbackIndex = -1;
    public int animSpeed = 100;
    /**
     * updateMatrix overwrites entries 0, 2, 5, 8 and 10 and the translation slots 3, 7 and 11; the
     * remaining entries stay as the identity.
     */
    private float[] transform = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    public SkillTable renderMode = SkillTable.instance;
    int phase = 2;

    public int getCurrentIndex() {
        return overrideIndex >= 0 ? overrideIndex :
                defaultIndex;
    }

    /**
     * Returns the first name that contains key, or is contained in it, and ends with suffix; e.g.
     * key "Attack Sword" matches "Attack Sword hm" for suffix " hm". Returns -1 when none matches.
     */
    public int findIndex(String[] names, String key, String suffix) {
        int i;
        for (i = 0; i < names.length; i++) {
            if ((names[i].indexOf(key) >= 0 || key.indexOf(names[i]) >= 0)
                    && names[i].endsWith(suffix))
                return i;
        }
        i = -1;
        return i;
    }

    public Vec3 getBonePosition(Vec3 out, String boneName) {
        Vec3 result;
        if (out == null)
            result = new Vec3();
        else
            result = out;
        // Without a solver and skeleton, the creature's own position is returned for every bone,
        // and the bone named "頭" gets an extra setAll(0, 1, 0) call.
        if (poseSolver != null && skeleton != null)
            poseSolver.solveBone(result, boneName, matrix, skeleton,
                    currentFrame, getProgress());
        else {
            result.copyFrom(position);
            if (boneName.equals("頭"))
                result.setAll(0, 1, 0);
        }
        return result;
    }

    /**
     * Resets first, which releases the old mesh if it was not marked owned, then adopts the skin's
     * resources; ownsMesh and needsReload are set so a later reset or clearMotion does not release
     * them.
     */
    public void setMotionData(SkinSet skin) {
        reset();
        mesh = skin.model;
        needsReload = true;
        skeleton = skin.animation;
        names = skin.animNames;
        sequenceMap = skin.animIndices;
        ownsMesh = true;
        textures = skin.textures;
        stepSize = skin.scale;
        motionData = skin;
        renderMode = skin.skillEffects;
    }

    @Override
    public void update(GameLoop glo) {
        updateMatrix();
    }

    public void setSkeleton(Skeleton skel) {
        clearMotion();
        skeleton = skel;
        needsReload = true;
        // Names become "0", "1" and so on, one per frame. sequenceMap starts as all zeros, so
        // every motion index maps to frame 0.
        names = new String[skel.frameCount()];
        sequenceMap = new int[NameTable.instance.slotCount];
        for (int i = 0; i < names.length; i++) {
            names[i] = "" + i;
        }
    }

    public void setMesh(Mesh model, MeshPart[] textures) {
        // Releases the previous mesh and textures only when they were not marked owned; afterwards
        // they count as not owned, so the next setMesh or reset releases them.
        if (!ownsMesh) {
            GlResources.release(this.textures);
            GlResources.release(mesh);
        }
        this.ownsMesh = false;
        this.mesh = model;
        this.textures = textures;
    }

    public void getBoneMatrix(Matrix out, int bone) {
        if (poseSolver != null && skeleton != null)
            poseSolver.solveBoneMatrix(out, bone, matrix, skeleton,
                    currentFrame, getProgress());
        else
            out.copyFrom(matrix);
    }

    public void setHeading(Vec3 target) {
        // Stores the Geometry.dot result as the heading, ignoring NaN.
        float angle = Geometry.dot(position, target);
        if (!Float.isNaN(angle))
            this.heading = angle;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public boolean isIndex(int index) {
        return motionIndex == index;
    }

    public boolean loadMob(ResourceLoader source, String mobId) {
        return loadMotion(source, "mob/" + mobId + "/" + mobId + "_", mobId, true);
    }

    public boolean loadMotion(ResourceLoader source, String path, String id, boolean cached) {
        SkinSet skin;
        if (cached) {
            skin = (SkinSet) SkinSet.cache.get(id);
            // A skin is cached only if its model loaded, so a failed load is retried next time;
            // setMotionData runs even on failure.
            if (skin == null) {
                skin = SkinSet.loadSkin(source, path, id);
                if (skin.model != null)
                    SkinSet.cache.put(id, skin);
            }
        } else {
            skin = SkinSet.loadSkin(source, path, id);
        }
        setMotionData(skin);
        return skin.model != null;
    }

    public boolean hasMotion(String name) {
        return resolveName(name) >= 0;
    }

    public final int getMotionIndex() {
        return motionIndex;
    }

    public void setProgress(int progress) {
        // Takes a percent and stores it scaled so that 100 maps to 65536; getProgress reverses
        // this, e.g. 50 becomes 32768 and back to 50.
        this.progress = 65536 * progress / 100;
    }

    public void loadNpcMotion(ResourceLoader source, String npcId) {
        loadMotion(source, "npc/" + npcId + "/" + npcId + "_", npcId, true);
        setFrame(1);
    }

    public final boolean trySelect(String name) {
        boolean found = false;
        int i = resolveName(name);
        if (i < 0)
            setFrame(0);
        else {
            setFrame(i);
            found = true;
        }
        return found;
    }

    public final void setMotionIndex(int index) {
        if (sequenceMap != null) {
            // Translates a motion slot into a frame via sequenceMap; motionIndex is set after
            // setFrame because setFrame resets it to -1. An index outside sequenceMap throws
            // ArrayIndexOutOfBoundsException.
            setFrame(sequenceMap[index]);
            motionIndex = index;
            queuedIndex = -1;
        }
    }

    public boolean loadDefault(String mobId) {
        return loadMob(FileSource.instance, mobId);
    }

    public final int getCurrentFrame() {
        return currentFrame;
    }

    public final void selectIndex(int i) {
        if (sequenceMap != null) {
            // Unlike setMotionIndex, the argument is used directly as the frame.
            setFrame(i);
            motionIndex = i;
            queuedIndex = -1;
        }
    }

    public void loadNpcMotionDefault(String npcId) {
        loadNpcMotion(FileSource.instance, npcId);
    }

    public final int getProgress() {
        return progress * 100 / 65536;
    }

    public int resolveName(String name) {
        int i = 0;
        int category;
        int subtype;
        // For ATTACK and Critical, the first skill id in category 0 picks the variant: subtype 1
        // gives Sword, 3 gives Stuff and any other gives Gun. With no such id the name is
        // unchanged.
        if (skillIds != null && name.equals("ATTACK")) {
            for (; i < skillIds.length; i++) {
                category = Hasher.category(skillIds[i]);
                subtype = Hasher.subtype(skillIds[i]);
                if (category == 0 && subtype == 1) {
                    name = "Attack Sword";
                    break;
                } else if (category == 0 && subtype == 3) {
                    name = "Attack Stuff";
                    break;
                } else if (category == 0) {
                    name = "Attack Gun";
                    break;
                }
            }
        } else if (skillIds != null && name.equals("Critical")) {
            for (; i < skillIds.length; i++) {
                category = Hasher.category(
                        skillIds[i]);
                subtype = Hasher.subtype(
                        skillIds[i]);
                if (category == 0 && subtype == 1) {
                    name = "Critical Sword";
                    break;
                } else if (category == 0 && subtype == 3) {
                    name = "Critical Stuff";
                    break;
                } else if (category == 0) {
                    name = "Critical Gun";
                    break;
                }
            }
        }
        int index = -1;
        // Gender 1 tries the " hf" suffix and gender 0 the " hm" suffix; other values, and misses,
        // fall back to ArrayUtil.find on the plain name.
        if (gender == 1) {
            index = findIndex(names, name, " hf");
        } else if (gender == 0) {
            index = findIndex(names, name, " hm");
        }
        return index < 0 ? ArrayUtil.find(names, name) : index;
    }

    public void setFrame(int frame) {
        // An out-of-range frame keeps the current frame, but the playback state below is reset in
        // either case.
        if (skeleton != null && frame < skeleton.frameCount()) {
            currentFrame = frame;
        }
        currentName = names != null && names.length > currentFrame ? names[currentFrame] : "";
        motionIndex = -1;
        progress = 0;
        looping = true;
        queuedIndex = -1;
        finished = false;
        moveNormalFlag = true;
        fallbackIndex = -1;
        setSpeed(100);
        // A "Move Normal" motion carries its overshoot into the next loop in advance instead of
        // restarting at 0.
        if (currentName.equals("Move Normal"))
            moveNormalFlag = false;
    }

    public final int getFramePercent() {
        return getFrameLength() * 100 / 65536;
    }

    public void setSpeed(int value) {
        animSpeed = value;
    }

    public final int getFrameLength() {
        // Without a skeleton a length of 655360 is reported, which is 1000 in getFramePercent
        // units.
        return skeleton == null ? 655360 : skeleton.frameLength(currentFrame);
    }

    public final void advance() {
        if (skeleton == null || finished)
            return;
        // 65536 progress units cover 100 ms at animSpeed 100, so a 20 ms frame adds 13107, and
        // animSpeed 200 doubles that to 26214.
        int step = 65536 * GameLoop.frameMs / 100 * animSpeed / 100;
        int length = getFrameLength();
        int next = step + progress;
        // Past the end, a queued motion wins, then the fallback frame, then looping; a motion that
        // does not loop holds at its length. E.g. length 655360, progress 650000 and step 13107
        // give 663107, which wraps to 7747 when moveNormalFlag is off and to 0 when it is on.
        if (next > length) {
            if (queuedIndex >= 0) {
                setMotionIndex(queuedIndex);
            } else if (fallbackIndex >= 0) {
                setFrame(fallbackIndex);
            } else if (looping) {
                if (GameLoop.frameTimeMs == 100 && moveNormalFlag)
                    next = 0;
                else if (moveNormalFlag)
                    next = 0;
                else
                    next -= length;
            } else {
                next = length;
            }
        }
        progress = next;
    }

    public void updateMatrix() {
        // Builds a rotation about Y by heading, scaled uniformly by stepSize; e.g. heading 0 gives
        // a pure scale of stepSize on the diagonal.
        float c = MathUtil.cosDeg(heading) * stepSize;
        float s = MathUtil.sinDeg(heading) * stepSize;
        transform[0] = c;
        transform[2] = s;
        transform[5] = stepSize;
        transform[8] = -s;
        transform[10] = c;
        transform[3] = position.getX();
        transform[7] = position.getY();
        transform[11] = position.getZ();
        matrix.setValues(transform);
    }

    public void reset() {
        clearMotion();
        renderMode = SkillTable.instance;
        if (!ownsMesh) {
            GlResources.release(textures);
            GlResources.release(mesh);
        }
        textures = null;
        mesh = null;
        ownsMesh = false;
        phase = 2;
        motionData = null;
    }

    void clearMotion() {
        poseSolver = null;
        // The skeleton is released only when it was not installed by setMotionData, setSkeleton or
        // loadBaseMotion, which set needsReload.
        if (!needsReload)
            GlResources.release(skeleton);
        names = ArrayUtil.EMPTY_STRINGS;
        sequenceMap = null;
        skeleton = null;
        currentFrame = 0;
        needsReload = false;
    }

    public void loadBaseMotion() {
        clearMotion();
        poseSolver = PartsManager.instance.boneRig;
        skeleton = PartsManager.instance.animTrack;
        needsReload = true;
        names = PartsManager.instance.animNames;
        sequenceMap = PartsManager.instance.animIndices;
    }

    public void resetToDefault() {
        reset();
        loadBaseMotion();
        stepSize = 0.01f;
        // The default model is marked owned, so reset will not release it.
        mesh = PartsManager.instance.defaultModel;
        textures = null;
        ownsMesh = true;
    }

    @Override
    public String toString() {
        return "Motion";
    }
}
