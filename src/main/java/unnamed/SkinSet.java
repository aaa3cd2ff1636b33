/*
 * Builds the mesh, textures, skill effects and animation set for one character skin from files
 * under a path prefix. loadSkinSet is the core loader and the other load methods delegate to it.
 * preloadAll walks the mob and npc folders and fills the shared cache. clearCache and release free
 * the GPU-side resources again. A set whose animation is borrowed from the shared NameTable is
 * flagged sharedAnim, so release leaves that skeleton alone.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class SkinSet {
    /**
     * Maps a skin id (the folder name) to its loaded SkinSet. preloadAll fills it; clearCache
     * releases and empties it.
     */
    public static Hashtable cache = new Hashtable();

    public Mesh model;
    public Skeleton animation;
    public int[] animIndices;
    public Texture[] textures;
    public float scale;
    public boolean sharedAnim;
    public Vec3 headPart;
    public Vec3 maskPart;
    public Vec3 bodyPart;
    private int boneHead;
    private int boneMask;
    private int boneBody;
    public SkillTable skillEffects = SkillTable.instance;
    public String[] animNames = new String[0];
    public String skinId = "";
    public Vec3 batOffset = new Vec3();

    /**
     * Never throws. On any failure it reports the error and returns an empty SkinSet with no
     * model.
     */
    public static SkinSet loadSkin(ResourceLoader loader, String prefix, String id) {
        SkinSet set;
        try {
            set = loadSkinPets(loader, prefix, id, null);
        } catch (Exception ex) {
            ErrorReporter.reportError("skin_set_err:" + prefix, ex);
            set = new SkinSet();
        }
        return set;
    }

    /**
     * All files are named prefix plus a suffix, for example "mob/x/x_model.mbac". If loading fails
     * partway, the partly built set is released and the exception is rethrown, so callers never
     * get a half-loaded set.
     */
    public static SkinSet loadSkinSet(ResourceLoader loader, String prefix, String id, String variant, long[] pets) throws IOException {
        NameTable table = NameTable.instance;
        SkinSet set = new SkinSet();
        try {
            String effectsPath = prefix + "skill_effect.csv";
            boolean hasEffects = loader.exists(effectsPath);
            // Without skill_effect.csv, skillEffects keeps its default, the global
            // SkillTable.instance. When the file exists, the .bin data is preferred over .csv. The
            // skin table also gets entry 0 of the global table added, and falls back to
            // SkillTable.empty if neither data file exists.
            if (hasEffects) {
                String binPath = prefix + "skill_data.bin";
                String csvPath = prefix + "skill_data.csv";
                if (loader.exists(binPath)) {
                    set.skillEffects = new SkillTable(loader, binPath, effectsPath, 777);
                } else if (loader.exists(csvPath)) {
                    set.skillEffects = new SkillTable(loader, csvPath, effectsPath, 777);
                } else {
                    set.skillEffects = null;
                }

                if (set.skillEffects != null) {
                    set.skillEffects.add(SkillTable.instance.getById(0));
                } else {
                    set.skillEffects = SkillTable.empty;
                }
            }

            try {
                StatusFile cfg = new StatusFile(loader, prefix + "config.txt");
                // The final scale is 64 / export_scale multiplied by the optional scale. For
                // example, export_scale 640 and scale 2 give 64/640 * 2 = 0.2.
                set.scale = cfg.getFloat("export_scale", 640.0f);
                set.scale = 1.0f / (set.scale / 64.0f);
                set.scale *= cfg.getFloatOrDefault("scale", 1.0f);
                set.skinId = id;
                // The X offset is negated when read; the Y and Z offsets are used as given.
                set.batOffset.setX(-cfg.getFloatOrDefault("BAT_OFFSET_X", 0.0f));
                set.batOffset.setY(cfg.getFloatOrDefault("BAT_OFFSET_Y", 0.0f));
                set.batOffset.setZ(cfg.getFloatOrDefault("BAT_OFFSET_Z", 0.0f));
                set.boneHead = cfg.getIntOrDefault("bone_head", 0);
                set.boneMask = cfg.getIntOrDefault("bone_mask", 0);
                set.boneBody = cfg.getIntOrDefault("bone_body", 0);
            } catch (Exception ex) {
                // A few skins ship without a config file and use fixed values
                if (id.equals("m005") || id.equals("m016") || id.equals("m050")) {
                    set.scale = 0.2f;
                    set.skinId = id;
                    set.batOffset.setX(0.0f);
                    set.batOffset.setY(0.0f);
                    set.batOffset.setZ(0.0f);
                }
                ErrorReporter.reportWarning("", ex);
            }

            if (pets != null && pets.length > 0) {
                String[] textures;
                String[] meshes;
                Vec3[] positions;
                int[] bones;
                if (pets == null) {
                    textures = new String[]{
                        "pc/parts/he_001_777_cm.bmp", "pc/parts/he_001_777_cm.bmp", "pc/parts/he_001_777_cm.bmp"
                    };
                    meshes = new String[]{
                        "pc/parts/he_001_777_cm.mbac", "pc/parts/he_001_777_cm.mbac", "pc/parts/he_001_777_cm.mbac"
                    };
                    positions = new Vec3[]{set.headPart, set.maskPart, set.bodyPart};
                    bones = new int[]{set.boneHead, set.boneMask, set.boneBody};
                } else {
                    textures = new String[pets.length];
                    meshes = new String[pets.length];
                    positions = new Vec3[pets.length];
                    int[] localBones = new int[pets.length];

                    // Each pet part's kind picks its attach point: 10 is head, 11 is mask, and
                    // anything else is body. The head, mask or body position and bone are chosen
                    // to match.
                    for (int i = 0; i < pets.length; i++) {
                        int slot = Hasher.kindOf(pets[i]);
                        String texPath = Hasher.texPathOf("pet_parts/", pets[i], 0);
                        String meshPath = Hasher.meshPathOf("pet_parts/", pets[i], 0);
                        meshes[i] = meshPath;
                        positions[i] = slot == 10 ? set.headPart : slot == 11 ? set.maskPart : set.bodyPart;
                        localBones[i] = slot == 10 ? set.boneHead : slot == 11 ? set.boneMask : set.boneBody;
                        textures[i] = texPath;
                    }

                    bones = localBones;
                }

                set.model = MeshLoader.loadMesh(loader, prefix + "model.mbac", meshes, positions, bones);
                set.model.setEnabled(true);
                // Slot 0 holds the base skin texture and slot i+1 holds pet part i's texture. Two
                // pets therefore give three textures.
                set.textures = new Texture[textures.length + 1];
                if (variant == null) {
                    set.textures[0] = (Texture) ScratchpadStore.loadResource(loader, prefix + "tex.bmp");
                } else {
                    set.textures[0] = (Texture) ScratchpadStore.loadResource(loader, prefix + variant + "_tex.bmp");
                }

                for (int i = 0; i < textures.length; i++) {
                    set.textures[i + 1] = (Texture) ScratchpadStore.loadResource(loader, textures[i]);
                }

                set.model.setTextures(set.textures);
            } else {
                set.model = (Mesh) ScratchpadStore.loadResource(loader, prefix + "model.mbac");
                set.model.setEnabled(true);
                if (variant == null) {
                    set.textures = new Texture[]{(Texture) ScratchpadStore.loadResource(loader, prefix + "tex.bmp")};
                } else {
                    set.textures = new Texture[]{(Texture) ScratchpadStore.loadResource(loader, prefix + variant + "_tex.bmp")};
                }

                set.model.setTextures(set.textures);
            }

            // An NPC without its own anim.mtra borrows a preloaded skeleton from NameTable. The
            // key is built from id after its first eight characters, so a shorter id throws and
            // aborts the load. sharedAnim stops release from disposing the borrowed skeleton.
            if (prefix.startsWith("npc/") && !loader.exists(prefix + "anim.mtra")) {
                String animKey = "npc_" + id.substring(8) + "_anim";
                int slot = ArrayUtil.indexOf(table.names, 0, table.count, animKey);
                set.sharedAnim = true;
                set.animation = table.animations[slot];
                set.animNames = table.animNameLists[slot];
                set.animIndices = table.buildIndices(set.animNames);
                set.model.attachSkeleton(set.animation, 0);
            } else if (loader.exists(prefix + "anim.mtra")) {
                set.animation = (Skeleton) ScratchpadStore.loadResource(loader, prefix + "anim.mtra");
                if (loader.exists(prefix + "anim.txt")) {
                    set.animNames = AssetReader.readLines(loader, prefix + "anim.txt");
                    table.register(set.animNames);
                    // Ids starting with "p" are also registered as player animation names.
                    if (id.startsWith("p")) {
                        table.registerPlayer(set.animNames);
                    }

                    set.animIndices = table.buildIndices(set.animNames);
                } else {
                    // Without anim.txt, frames are named by their index, and animation slots 1, 2
                    // and 3 map to frames 0, 1 and 2 where those frames exist. With two frames,
                    // slots 1 and 2 get 0 and 1, and slot 3 stays 0.
                    set.animNames = new String[set.animation.frameCount()];

                    for (int i = 0; i < set.animNames.length; i++) {
                        set.animNames[i] = "" + i;
                    }

                    set.animIndices = new int[table.slotCount];
                    set.animIndices[1] = 0;
                    if (1 < set.animation.frameCount()) {
                        set.animIndices[2] = 1;
                    }

                    if (2 < set.animation.frameCount()) {
                        set.animIndices[3] = 2;
                    }
                }

                set.model.attachSkeleton(set.animation, 0);
            }
        } catch (Exception ex) {
            set.release();
            throw ex;
        }

        // A garbage-collection pass runs only after a successful load.
        GameLoop.runGc();
        return set;
    }

    public static SkinSet loadSkinPets(ResourceLoader loader, String prefix, String id, long[] pets) throws IOException {
        return loadSkinSet(loader, prefix, id, null, pets);
    }

    /**
     * Only folders containing a model.mbac are loaded. loadSkin absorbs errors for each skin, so
     * the outer catch only ends the whole preload on listing or existence-check failures. A later
     * id replaces an earlier cached entry with the same key.
     */
    public static void preloadAll(ResourceLoader loader) {
        try {
            String[] roots = new String[]{"mob", "npc"};

            for (int i = 0; i < roots.length; i++) {
                String root = roots[i];
                String[] ids = loader.listArray(root);

                for (int j = 0; j < ids.length; j++) {
                    String prefix = root + "/" + ids[j] + "/" + ids[j] + "_";
                    if (loader.exists(prefix + "model.mbac")) {
                        SkinSet set = loadSkin(loader, prefix, ids[j]);
                        cache.put(ids[j], set);
                    }
                }
            }
        } catch (Exception ex) {
            GameLoop.logError("cahe_err", ex);
        }
    }

    /**
     * The shared empty skill table is reset as well as the cache. Each cached set is released
     * before the map is cleared.
     */
    public static void clearCache() {
        SkillTable.empty.clear();
        SkillTable.dirty = false;

        Enumeration it = cache.keys();
        while (it.hasMoreElements()) {
            Object key = it.nextElement();
            ((SkinSet) cache.get(key)).release();
        }

        cache.clear();
    }

    /**
     * Restores the global skill table and disposes textures, model and, unless it is borrowed, the
     * animation. All resource fields are then nulled, leaving the set empty.
     */
    public void release() {
        skillEffects = SkillTable.instance;
        Disposer.dispose(textures);
        if (!sharedAnim) {
            Disposer.dispose(animation);
        }

        Disposer.dispose(model);
        animNames = null;
        animIndices = null;
        textures = null;
        animation = null;
        model = null;
        sharedAnim = false;
    }
}
