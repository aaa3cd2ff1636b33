/*
 * Loads and holds game-wide tables. loadStatic builds the single instance, fills the static status
 * and emotion tables from CSV files, sets up the color table and the action category map, then
 * calls loadJobs for the per-job, hair, face and stat-scale data kept on that instance.
 * loadRashRates reads a separate one-row table that rashRate clamps into, and parseEffectId turns
 * effect names into the integer ids held by several constants. Messages must be usable before a
 * GameConfig is built, because its label arrays call Messages.get during construction.
 */
package unnamed;

import java.io.IOException;

public class GameConfig {
    /**
     * Built in loadStatic with one {0, color} row per colorPalette entry.
     */
    public static int[][] colorTable;
    public static int[] emotionIds;
    public static String[] emotionNames;
    public static int statusCount;
    public static int[] statusValueA;
    public static int[] statusValueB;
    public static boolean[] statusFlagA;
    public static String[] statusNames;
    public static String[] statusDescs;
    public static int[] statusIds;
    public static int[] statusDurations;
    public static boolean[] statusFlagC;
    public static int maxLevel;
    public static float[] damageScale;
    public static boolean[] statusFlagB;
    public static int[] actionCategory;
    /**
     * Set by loadStatic and null until it runs.
     */
    public static GameConfig instance = null;
    public static float defaultScale = 1.5F;
    public static final int[] effectRangeA = {10000, 20000};
    public static final int[] effectRangeB = {20000, 30000};
    public static final int[] effectRangeC = {30000, 40000};
    public static final int[] effectRangeD = {20000, 40000};
    public static final int[] effectRangeE = {40000, 50000};
    public static final int[] effectRangeF = {50000, 110000};
    public static final int[] effectRangeG = {110000, 160000};
    public static final int[] effectRangeH = {160000, 180000};
    public static final int[] effectRangeI = {180000, 190000};
    public static final int[] effectRangeJ = {210000, 220000};
    public static final int[] effectRangeK = {300000, 360000};
    public static final int[] effectRangeL = {390000, 400000};
    public static final int[] effectRangeM = {40000, 100000};
    public static final int[][] effectRanges = {{0, 10000}, {190000, 210000}, {220000, 300000}, {360000, 390000},
            {400000, 1000000}};
    public static float maxHpRate = 30F;
    public static float maxSpRate = 45F;
    public static float baseRate = 16F;
    public static float minRate = 4F;
    public static float rateCap = 50F;
    public static float ratio = 0.3F;
    /**
     * Computed during class initialization, so an unrecognised prefix here would make the whole
     * class fail to load.
     */
    public static final int effectIdA = parseEffectId("eff_002_007");
    public static final Vector3 defaultVector = new Vector3(15F, 20F, 105F);
    public static final int effectIdB = parseEffectId("ef_007_001");
    public static final int emptyEffectId = parseEffectId("");
    public static final int effectIdC = parseEffectId("ef_005_003");
    public static final int[] skillIds = {
            1004, 1011, 1012, 1013, 1014, 1015, 1016
    };
    public static final byte[] levelGainA = {
            0, 0, 0, 0, 1, 3, 9, 20, 36, 61
    };
    public static final byte[] levelGainB = {
            0, 0, 0, 0, 1, 4, 12, 25, 43, 70
    };
    public static final int[] levelThresholds = {
            0, 1, 2, 3, 6, 13, 21, 38, 73, 99
    };
    public static final int[] colorPalette = {
            ArrayUtil.rgb(0, 75, 75), ArrayUtil.rgb(0, 0, 150), ArrayUtil.rgb(0, 125, 255), ArrayUtil.rgb(0, 185, 255), ArrayUtil.rgb(0, 255, 255), ArrayUtil.rgb(0, 255, 0), ArrayUtil.rgb(255, 255, 0), ArrayUtil.rgb(255, 150, 0), ArrayUtil.rgb(175, 0, 255), ArrayUtil.rgb(255, 0, 50), 0xffffffff
    };
    public static boolean loaded = false;
    /**
     * Holds a single 0 until loadRashRates runs, so before then rashRate returns 0 for any
     * non-negative index.
     */
    private static int[] rashRates = {
            0
    };
    public String jobNames[];
    public String jobDescs[];
    public int jobStatA[];
    public int jobStatB[];
    public int jobStatC[];
    public int jobStatD[];
    public int jobStatE[];
    public int jobStatF[];
    /** Base HP, MP, attack, defense and speed of each job (the base of its pair in columns 3 to 20). */
    public int baseHp[], baseMp[], baseAtk[], baseDef[], baseSpd[];
    public int hairTypeCount;
    public String[] hairNames;
    public long[] hairMaleModels;
    public long[] hairFemaleModels;
    public int faceTypeCount;
    public String[] faceNames;
    public long[] faceMaleModels;
    public long[] faceFemaleModels;
    public float hpScale;
    public float mpScale;
    public float strScale;
    public float defScale;
    public float mstrScale;
    public float mdefScale;
    public float hitScale;
    public float avoidScale;
    public float luckScale;
    public String[] emotionLabelsA = {
            Messages.get(142), Messages.get(143), Messages.get(144), Messages.get(145), Messages.get(146), Messages.get(147), Messages.get(148), Messages.get(149), Messages.get(150)
    };
    public String[] emotionLabelsB = {
            Messages.get(154), Messages.get(155), Messages.get(156), Messages.get(157), Messages.get(158), Messages.get(159), Messages.get(160), Messages.get(161), Messages.get(162)
    };
    public int[] efbIds = {
            parseEffectId("efb_003_002"), parseEffectId("efb_003_003"), parseEffectId("efb_003_004"), parseEffectId("efb_003_005"), parseEffectId("efb_003_006"), parseEffectId("efb_003_007"), parseEffectId("efb_003_008"), parseEffectId("efb_003_001"), parseEffectId("efb_003_001")
    };

    /**
     * Indexes past the end clamp to the last entry: with rates {5, 8, 12}, rashRate(7) returns 12.
     * A negative index is not clamped and throws.
     */
    public static int rashRate(int rateIndex)
    {
        int index = Math.min(rateIndex, rashRates.length - 1);
        return rashRates[index];
    }

    public String categoryLabels[] = {
            Messages.get(151), Messages.get(152), Messages.get(153)
    };

    /**
     * Every stat scale starts at 1.0, which is also the fallback loadJobs uses when status_up.txt
     * lacks a key.
     */
    public GameConfig()
    {
        hpScale = 1.0F;
        mpScale = 1.0F;
        strScale = 1.0F;
        defScale = 1.0F;
        mstrScale = 1.0F;
        mdefScale = 1.0F;
        hitScale = 1.0F;
        avoidScale = 1.0F;
        luckScale = 1.0F;
        valueLabels = (new String[] { Messages.get(163), Messages.get(164), Messages.get(165) });
    }

    // Encodes a name like "ef_007_001" as type * 1000000 + group * 1000 + number
    public static int parseEffectId(String s)
    {
        int type = 0;
        // Empty names map to 0 before any prefix check.
        if(s.length() == 0)
        {
            return 0;
        }
        // The prefix picks the type digit 1 to 6. Any other prefix throws, so callers must pass
        // one of these six.
        if(s.startsWith("ef_"))
        {
            s = s.substring(3);
            type = 1;
        } else
        if(s.startsWith("eff_"))
        {
            s = s.substring(4);
            type = 2;
        } else
        if(s.startsWith("efb_"))
        {
            s = s.substring(4);
            type = 3;
        } else
        if(s.startsWith("efc_"))
        {
            s = s.substring(4);
            type = 4;
        } else
        if(s.startsWith("efm_"))
        {
            s = s.substring(4);
            type = 5;
        } else
        if(s.startsWith("efe_"))
        {
            s = s.substring(4);
            type = 6;
        } else
        {
            throw new RuntimeException((new StringBuilder()).append("InvEffName:").append(s).toString());
        }
        // Expects three digits, one separator character, then three digits. For example,
        // "ef_007_001" leaves "007_001", which gives group 7, number 1 and id 1*1000000 + 7*1000 +
        // 1 = 1007001. A shorter remainder throws.
        int group=Integer.parseInt(s.substring(0, 3));
        int number=Integer.parseInt(s.substring(4, 4 + 3));
        return (type * 1000000 + group * 1000) + number;
    }

    public String valueLabels[];

    /**
     * Must run before the static tables or the instance are read. Each call replaces the instance
     * and every table.
     */
    public static void loadStatic(FileSource loader) throws IOException
    {
        instance = new GameConfig();
        CsvReader csv = new CsvReader(loader, "status/bad_status.csv");
        // Each status array has one slot per CSV row, filled in file order, so index n means the
        // nth row and not the status id from column 0.
        statusCount = csv.rowCount;
        statusValueA = new int[statusCount];
        statusValueB = new int[statusCount];
        statusFlagB = new boolean[statusCount];
        statusFlagA = new boolean[statusCount];
        statusNames = new String[statusCount];
        statusDescs = new String[statusCount];
        statusIds=new int[statusCount];
        statusDurations = new int[statusCount];
        statusFlagC = new boolean[statusCount];
        int n=0;
        while(csv.next())
        {
            statusIds[n] = csv.getInt(0);
            statusNames[n] = csv.getString(1);
            statusDescs[n] = csv.getString(2);
            statusFlagA[n] = csv.getInt(3) != 0;
            statusFlagB[n] = csv.getInt(4) != 0;
            statusValueA[n] = csv.getInt(5);
            statusValueB[n] = csv.getInt(6);
            statusDurations[n] = csv.getInt(7);
            statusFlagC[n] = csv.getInt(8) != 0;
            n++;
        }
        csv = new CsvReader(loader, "emo/emotion_icon.csv");
        // The id and name arrays are filled in parallel from the same rows, which getEmotionName
        // relies on.
        emotionIds = new int[csv.rowCount];
        emotionNames = new String[csv.rowCount];
        n=0;
        while(csv.next())
        {
            emotionIds[n] = csv.getInt(0);
            emotionNames[n] = csv.getString(1);
            n++;
        }
        colorTable = new int[colorPalette.length][2];
        for(n=0;n<colorPalette.length;n++)
        {
            colorTable[n][0] = 0;
            colorTable[n][1] = colorPalette[n];
        }
        damageScale = new float[5];
        for(n=0;n<damageScale.length;n++)
        {
            damageScale[n] = 0.0F;
        }
        // Maps action codes 0 to 104 to a category, with -1 meaning none. The ranges set below do
        // not overlap, so their order does not matter: 1-2 give 5, 5-6 give 1, 8 and 10-21 give 6,
        // 7, 9 and 46-56 give 3, and 3-4, 22-33 and 57-67 give 0.
        actionCategory = new int[105];
        for(n=0;n<actionCategory.length;n++)
        {
            actionCategory[n] = -1;
        }
        actionCategory[5] = 1;
        actionCategory[6] = 1;
        actionCategory[1] = 5;
        actionCategory[2] = 5;
        for(n=10;n<22;n++)
        {
            actionCategory[n] = 6;
        }
        actionCategory[8] = 6;
        for(n=46;n<57;n++)
        {
            actionCategory[n] = 3;
        }
        actionCategory[9] = 3;
        actionCategory[7] = 3;
        actionCategory[3] = 0;
        actionCategory[4] = 0;
        for(n=22;n<34;n++)
        {
            actionCategory[n] = 0;
        }
        for(n=57;n<=67;n++)
        {
            actionCategory[n] = 0;
        }
        // Runs last, so the static tables are already in place when job data loads.
        instance.loadJobs(loader);
    }

    public static String getEmotionName(int emotionId)
    {
        // Finds the position of the id in emotionIds and reads the name at the same position in
        // the parallel array.
        int index = ArrayUtil.findIndex(emotionIds, 0, emotionIds.length, emotionId);
        return emotionNames[index];
    }

    public static void loadRashRates(FileSource loader)
    {
        CsvReader csv = new CsvReader(loader, "status/rash_rate.csv");
        // Only the first row is read, and each of its columns becomes one rate in column order.
        csv.next();
        rashRates = new int[csv.columns.length];
        for(int column=0;column<csv.columns.length;column++)
        {
            rashRates[column] = csv.getInt(column);
        }
    }

    /**
     * Job arrays are indexed by the job id from column 0, so ids must lie in 0 to 63.
     */
    private void loadJobs(FileSource files) throws IOException
    {
        int maxFace = 0;
        CsvReader csv = new CsvReader(files, "job/job.csv");
        jobNames = new String[64];
        jobDescs = new String[64];
        jobStatA = new int[64];
        jobStatB = new int[64];
        jobStatC = new int[64];
        jobStatD = new int[64];
        jobStatE = new int[64];
        jobStatF = new int[64];
        baseHp = new int[64];
        baseMp = new int[64];
        baseAtk = new int[64];
        baseDef = new int[64];
        baseSpd = new int[64];
        for(int n=0;n<64;n++)
        {
            // Jobs without a loaded row get an empty name instead of null, but their descriptions
            // stay null.
            jobNames[n] = "";
        }
        while(csv.next())
        {
            // A row with 0 in column 47 is skipped and leaves that job empty.
            if(csv.getInt(47) == 0)
            {
                continue;
            }
            int jobId=csv.getInt(0);
            jobNames[jobId] = csv.getString(1);
            jobDescs[jobId] = csv.getString(2);
            // Base stats come from columns 3, 5, 7, 11 and 19, read as floats and truncated toward
            // zero.
            baseHp[jobId] = (int) csv.getFloat(3);
            baseMp[jobId] = (int) csv.getFloat(5);
            baseAtk[jobId] = (int) csv.getFloat(7);
            baseDef[jobId] = (int) csv.getFloat(11);
            baseSpd[jobId] = (int) csv.getFloat(19);
            // Columns 41 to 46 fill jobStatA to jobStatF in that order.
            int column=41;
            jobStatA[jobId] = csv.getInt(column);
            column++;
            jobStatB[jobId] = csv.getInt(column);
            column++;
            jobStatC[jobId] = csv.getInt(column);
            column++;
            jobStatD[jobId] = csv.getInt(column);
            column++;
            jobStatE[jobId] = csv.getInt(column);
            column++;
            jobStatF[jobId] = csv.getInt(column);
            column++;
        }
        csv = new CsvReader(files, "cons/hair_type.csv");
        // Leaves three spare slots beyond the row count. Ids are used directly as indexes, so any
        // id at or above rowCount + 3 throws.
        int hairCount = csv.rowCount + 3;
        hairNames = new String[hairCount];
        hairMaleModels = new long[hairCount];
        hairFemaleModels = new long[hairCount];
        int maxHair=0;
        while(csv.next())
        {
            int typeId = csv.getInt("ID");
            String texture=csv.getField("テクスチャ");
            hairNames[typeId] = csv.getField("表示名");
            // Each model key hashes the male or female model name together with the texture column
            // shared by both.
            hairMaleModels[typeId] = Hasher.hash(csv.getField("男モデル"),texture,"");
            hairFemaleModels[typeId] = Hasher.hash(csv.getField("女モデル"),texture, "");
            maxHair = Math.max(typeId, maxHair);
        }
        // The type count is the highest id plus one, so gaps in the ids leave null names. With no
        // rows, the count is 1.
        maxHair++;
        hairTypeCount = maxHair;
        csv = new CsvReader(files, "cons/face_type.csv");
        int faceCount = csv.rowCount + 3;
        faceNames = new String[faceCount];
        faceMaleModels = new long[faceCount];
        faceFemaleModels = new long[faceCount];
        while(csv.next())
        {
            int typeId = csv.getInt("ID");
            faceNames[typeId] = csv.getField("表示名");
            // All faces use the same fixed mesh names and differ only by the male or female
            // texture column.
            faceMaleModels[typeId] = Hasher.hash("fa_001_001_hm.mbac",csv.getField("男テクスチャ"),"");
            faceFemaleModels[typeId] = Hasher.hash("fa_001_001_hf.mbac",csv.getField("女テクスチャ"), "");
            maxFace = Math.max(typeId, maxFace);
        }
        faceTypeCount = maxFace + 1;
        StatusFile statusUp=new StatusFile(files, "status/status_up.txt");
        // Each scale falls back to 1.0 when its key is missing.
        hpScale = statusUp.getFloat("MHP", 1.0F);
        mpScale = statusUp.getFloat("MMP", 1.0F);
        strScale = statusUp.getFloat("STR", 1.0F);
        defScale = statusUp.getFloat("DEF", 1.0F);
        mstrScale = statusUp.getFloat("MSTR", 1.0F);
        mdefScale = statusUp.getFloat("MDEF", 1.0F);
        hitScale = statusUp.getFloat("HIT", 1.0F);
        avoidScale = statusUp.getFloat("AVOID", 1.0F);
        luckScale = statusUp.getFloat("LUCK", 1.0F);
    }
}
