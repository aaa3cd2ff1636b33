/*
 * Holds scene settings in public fields and fills them from sectioned key-value config files. load
 * restores built-in defaults, then parses a fixed system file, then the given file. Each key read
 * uses the field's current value as its fallback, so a key in the later file wins and absent keys
 * keep the earlier value. Root-section keys set the global values and the 26-entry layer arrays.
 * Each named section gets one slot in a set of parallel arrays, whose values fall back to the root
 * ones.
 */
package unnamed;

import java.io.IOException;

public class SceneConfig {
    /**
     * Created when the class is initialised; fields hold constructor values until load is called
     * on it.
     */
    public static SceneConfig instance = new SceneConfig();
    public String pathPrefix = "";
    public Vec3 startPosition = new Vec3();
    public boolean airEnable;
    public int airMode;
    public int airHiColor;
    public int airHiAngle;
    public int airLoColor;
    public int airLoAngle;
    public int fogEnable = 0;
    public float fogBegin = 0.0f;
    public float fogLimit = 80.0f;
    public int landFogColor = 0;
    public float landDegree = 60.0f;
    public float landNear = 0.1f;
    public float landFar = 100.0f;
    public float skydDegree;
    public float fogDensity = 0.5f;
    /**
     * These three arrays have one slot per layer, 26 each, matching the numbered LAND_ keys read
     * in parseFile; being final, they are overwritten in place on every parse.
     */
    public final int[] landBlend = new int[26];
    public final int[] landAlpha = new int[26];
    public final boolean[] landFogEnable = new boolean[26];
    public float characterDumpUp;
    public float characterDumpDown;
    public float cameraDumpRange;
    public float heightmapAccuracy;
    public float landStep;
    public int junctionX;
    public int junctionY;
    public int backColor;
    public String skyd;
    public int skydBlend;
    public int skydAlpha;
    public int skydFogEnable;
    public int skydFogColor;
    public float skydFogDensity;
    public float skydFogBegin;
    public float skydFogLimit;
    public String backImage;
    /**
     * From here down, the arrays are parallel, one slot per non-root section, and are reallocated
     * by each parseFile call that finds its file.
     */
    public String[][] rootModels;
    public int entryCount;
    public String[] rootObjects;
    public String[] sectionNames;
    public int[] backColors;
    public int[] fogEnables;
    public float[] fogDensities;
    public float[] fogBegins;
    public float[] fogLimits;
    public int[] landFogColors;

    /**
     * Sets only part of the defaults, and several differ from resetDefaults (land blend 0 rather
     * than -1, skyd alpha 0 rather than -1); load calls resetDefaults first, so these values only
     * last until a load.
     */
    public SceneConfig() {
        for (int i = 0; i < 26; ++i) {
            this.landBlend[i] = 0;
            this.landAlpha[i] = -1;
            this.landFogEnable[i] = true;
        }
        this.heightmapAccuracy = 0.1f;
        this.characterDumpUp = 3.0f;
        this.characterDumpDown = 3.0f;
        this.cameraDumpRange = 5.0f;
        this.backColor = 0;
        this.skydDegree = 60.0f;
        this.skyd = "";
        this.skydBlend = 0;
        this.skydAlpha = 0;
        this.skydFogEnable = 0;
        this.skydFogColor = 0;
        this.skydFogBegin = 1.0f;
        this.skydFogLimit = 150.0f;
        this.skydFogDensity = 0.5f;
    }

    /**
     * Runs at the start of every load, so values left over from an earlier load are discarded
     * before any file is read.
     */
    protected void resetDefaults() {
        this.startPosition.set(0.0f, 0.0f, 0.0f);
        this.airEnable = false;
        this.airMode = 1;
        this.airHiColor = ColorUtil.rgb(200, 200, 200);
        this.airHiAngle = 80;
        this.airLoColor = ColorUtil.rgb(50, 50, 50);
        this.airLoAngle = -20;
        this.fogEnable = 0;
        this.fogBegin = 100.0f;
        this.fogLimit = 400.0f;
        this.fogDensity = 0.5f;
        this.landFogColor = 16777215;
        this.landDegree = 60.0f;
        this.landNear = 0.1f;
        this.landFar = 430.0f;
        for (int i = 0; i < 26; ++i) {
            this.landBlend[i] = -1;
            this.landAlpha[i] = -1;
            this.landFogEnable[i] = true;
        }
        this.heightmapAccuracy = 0.1f;
        this.characterDumpUp = 3.0f;
        this.characterDumpDown = 3.0f;
        this.cameraDumpRange = 5.0f;
        this.backColor = ColorUtil.rgb(255, 255, 255);
        this.backImage = null;
        this.skydDegree = 60.0f;
        this.skyd = "";
        this.skydBlend = -1;
        this.skydAlpha = -1;
        this.skydFogEnable = 0;
        this.skydFogColor = 16777215;
        this.skydFogBegin = 1.0f;
        this.skydFogLimit = 150.0f;
        this.skydFogDensity = 0.5f;
        this.landStep = 0.2f;
    }

    /**
     * Any failure, including a parse error, is printed and then rethrown as a RuntimeException
     * with no message or cause.
     */
    public void load(ResourceLoader loader, String path) {
        try {
            this.resetDefaults();
            // The system file is parsed first so that keys in the given file override it; if
            // either file is missing, parseFile returns without change.
            this.parseFile(loader, "_sys/config.txt");
            this.parseFile(loader, path);
        } catch (Exception exception) {
            exception.printStackTrace();
            throw new RuntimeException();
        }
    }

    /**
     * When the file does not exist, no field is touched, including the section arrays from an
     * earlier parse.
     */
    public void parseFile(ResourceLoader loader, String path) throws IOException {
        if (!loader.exists(path)) {
            return;
        }
        ConfigFile configFile = new ConfigFile(loader, path);
        StatusFile rootSection = configFile.getSection("");
        // startPosition is passed as both target and fallback, so a missing key leaves the vector
        // unchanged.
        ConfigValues.readVec3(this.startPosition, rootSection, "START_POSITION", this.startPosition);
        // Unlike the other keys, these default to 0 rather than to the current value, so a later
        // file that lacks them resets them to 0.
        this.junctionX = rootSection.readInt("junction_x", 0);
        this.junctionY = rootSection.readInt("junction_y", 0);
        this.airEnable = rootSection.getBoolean("AIR_ENABLE", this.airEnable);
        this.airHiColor = ConfigValues.readColor(rootSection, "AIR_HI_COLOR", this.airHiColor);
        this.airHiAngle = rootSection.getInt("AIR_HI_ANGLE", this.airHiAngle);
        this.airLoColor = ConfigValues.readColor(rootSection, "AIR_LO_COLOR", this.airLoColor);
        this.airLoAngle = rootSection.getInt("AIR_LO_ANGLE", this.airLoAngle);
        this.fogEnable = rootSection.getInt("FOG_ENABLE", this.fogEnable);
        this.fogDensity = rootSection.getFloat("FOG_DENSITY", this.fogDensity);
        this.fogBegin = rootSection.getFloat("FOG_BEGIN", this.fogBegin);
        this.fogLimit = rootSection.getFloat("FOG_LIMIT", this.fogLimit);
        this.landFogColor = ConfigValues.readRgb(rootSection, "LAND_FOG_COLOR", this.landFogColor);
        this.landDegree = rootSection.getFloat("LAND_DEGREE", this.landDegree);
        this.landNear = rootSection.getFloat("LAND_NEAR", this.landNear);
        this.landFar = rootSection.getFloat("LAND_FAR", this.landFar);
        // the first layer's keys have no suffix, the following ones are numbered from 2
        for (int layer = 0; layer < 26; ++layer) {
            // Layer 25 gets suffix "26", so it reads LAND_BLEND26, LAND_ALPHA26 and
            // LAND_FOG_ENABLE26.
            String suffix = (layer == 0 ? "" : "" + (layer + 1));
            this.landBlend[layer] = ConfigValues.readBlendMode(rootSection, "LAND_BLEND" + suffix, this.landBlend[layer]);
            this.landAlpha[layer] = rootSection.getInt("LAND_ALPHA" + suffix, this.landAlpha[layer]);
            this.landFogEnable[layer] = rootSection.getBoolean("LAND_FOG_ENABLE" + suffix, this.landFogEnable[layer]);
        }
        this.heightmapAccuracy = rootSection.getFloat("HEIGHTMAP_ACCURACY", this.heightmapAccuracy);
        // When the single key is present it sets both up and down to the same value, and the
        // separate _UP and _DOWN keys are then ignored.
        if (rootSection.contains("CHARACTER_DUMP_RANGE")) {
            this.characterDumpUp = rootSection.getFloat("CHARACTER_DUMP_RANGE", this.characterDumpUp);
            this.characterDumpDown = rootSection.getFloat("CHARACTER_DUMP_RANGE", this.characterDumpDown);
        } else {
            this.characterDumpUp = rootSection.getFloat("CHARACTER_DUMP_RANGE_UP", this.characterDumpUp);
            this.characterDumpDown = rootSection.getFloat("CHARACTER_DUMP_RANGE_DOWN", this.characterDumpDown);
        }
        this.cameraDumpRange = rootSection.getFloat("CAMERA_DUMP_RANGE", this.cameraDumpRange);
        this.backColor = ConfigValues.readColor(rootSection, "BACK_COLOR", this.backColor);
        this.backImage = rootSection.getString("BACK_IMAGE", this.backImage);
        this.skyd = rootSection.getString("SKYD", this.skyd);
        this.skydDegree = rootSection.getFloat("SKYD_DEGREE", this.skydDegree);
        this.skydBlend = ConfigValues.readBlendMode(rootSection, "SKYD_BLEND", this.skydBlend);
        this.skydAlpha = rootSection.getInt("SKYD_ALPHA", this.skydAlpha);
        this.skydFogEnable = rootSection.getInt("SKYD_FOG_ENABLE", this.skydFogEnable);
        this.skydFogColor = ConfigValues.readRgb(rootSection, "SKYD_FOG_COLOR", this.skydFogColor);
        this.skydFogDensity = rootSection.getFloat("SKYD_FOG_DENSITY", this.skydFogDensity);
        this.skydFogBegin = rootSection.getFloat("SKYD_FOG_BEGIN", this.skydFogBegin);
        this.skydFogLimit = rootSection.getFloat("SKYD_FOG_LIMIT", this.skydFogLimit);
        // One section is left out of the count; a file with four sections gives three slots in
        // every array below.
        int count = configFile.getSectionCount() - 1;
        this.rootModels = new String[count][];
        this.sectionNames = new String[count];
        this.fogEnables = new int[count];
        this.fogDensities = new float[count];
        this.fogBegins = new float[count];
        this.fogLimits = new float[count];
        this.landFogColors = new int[count];
        this.backColors = new int[count];
        this.rootObjects = new String[count];
        // sections with an empty name are skipped; the rest fall back to the root values
        int filled = 0;
        for (int i = 0; i < count; ++i) {
            StatusFile section;
            // filled only advances for kept sections; for example, with three slots and one empty
            // name, only slots 0 and 1 are written and slot 2 keeps its null or zero.
            String sectionName = configFile.getSectionName(i);
            if (sectionName.length() == 0)
                continue;
            section = configFile.getSection(sectionName);
            this.sectionNames[filled] = sectionName;
            this.rootModels[filled] = section.getStringArray("root_model");
            this.backColors[filled] = ConfigValues.readColor(section, "BACK_COLOR", this.backColor);
            this.fogEnables[filled] = section.getInt("FOG_ENABLE", this.fogEnable);
            this.fogDensities[filled] = section.getFloat("FOG_DENSITY", this.fogDensity);
            this.fogBegins[filled] = section.getFloat("FOG_BEGIN", this.fogBegin);
            this.fogLimits[filled] = section.getFloat("FOG_LIMIT", this.fogLimit);
            this.landFogColors[filled] = ConfigValues.readRgb(section, "LAND_FOG_COLOR", this.landFogColor);
            this.rootObjects[filled++] = section.getString("root_obj", null);
        }
        // This is the slot count, not filled, so it also counts slots left empty by skipped
        // sections.
        this.entryCount = count;
    }
}
