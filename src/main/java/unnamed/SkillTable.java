/*
 * Holds Waza records in an array with a live count, size; slots from size onward are spare
 * capacity for add. loadSkills fills a table from a resource stream made of a 12-byte header, an
 * int count and the records. mergeUpdates or applyDescriptions then copy fields onto every skill
 * whose flagBits matches a record's key. readSkills and readCompactSkills instead read a list
 * prefixed by one unsigned byte. Lookups by wazaId scan the first size slots, and the static
 * fields hold shared tables and selection lists.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public class SkillTable {

    public static boolean dirty;
    public static SkillTable base;
    public static SkillTable extra;
    public static boolean ready;
    /** The skills a learner can take: counter of them, their ids and the level each needs. */
    public static int counter;
    public static int[] indexMap = ArrayUtil.EMPTY_INT_ARRAY;
    public static byte[] rawBytes = new byte[0];
    public static Vector queue = new Vector<>();
    public static SkillTable instance = new SkillTable();
    public static SkillTable cache = new SkillTable();
    public static Vector list = new Vector<>();
    public static int[] selectedIds = ArrayUtil.EMPTY_INT_ARRAY;
    public static int defaultMode = 1;
    /**
     * mode gets defaultMode's value at class initialisation because defaultMode is declared above
     * it; declared the other way round, mode would read 0.
     */
    public static int mode = SkillTable.defaultMode;
    public static SkillTable empty;
    /** The character's skills in battle: those of the cores it wears (BattleUtils.refreshSelection). */
    public static SkillTable emptyTable = new SkillTable();
    /** Ids of the basic attack skill and its follow-up, 22 unless the equipped weapon gives others. */
    public static int maskBits = 22;
    public static int lastBits = 22;
    /** Extra skill ids that the current class brings. */
    public static int extraCount;
    public static int[] extraIds = ArrayUtil.EMPTY_INT_ARRAY;
    /**
     * 技能列表
     */
    public Waza[] skills;
    /**
     * 技能总数
     */
    public int size;

    static {
        // empty is a zero-length table built through the copying constructor.
        Waza[] none = new Waza[0];
        empty = new SkillTable(none);
    }

    public SkillTable() {
        this.skills = new Waza[0];
        this.size = 0;
    }

    public SkillTable(ResourceLoader fc, String bin, String csv) {
        // Any exception from loading or merging is reported with message 48 rather than thrown, so
        // the object is still returned; size is set only once loadSkills has read every record and
        // passed its trailing check.
        try {
            loadSkills(fc, bin);
            GameLoop.runGc();
            mergeUpdates(fc, csv);
            GameLoop.runGc();
        }
        catch (Exception ex) 
        {
            ErrorReporter.report(MessageLog.getMessage(48), ex);
        }
    }

    public SkillTable(ResourceLoader fc, String csv1, String csv2, int mode) {
        try {
            // Records are loaded with loadSkills and then overridden by applyDescriptions instead
            // of the binary merge; failures are reported with message 49.
            loadSkills(fc, csv1);
            applyDescriptions(fc, csv2);
        }
        catch (Exception ex) 
        {
            ErrorReporter.report(MessageLog.getMessage(49), ex);
        }
    }

    SkillTable(Waza[] skills) {
        int length = skills.length;
        this.skills = new Waza[length];
        // References are copied into a fresh array of the same length, so replacing slots in the
        // caller's array later leaves this table unchanged; the Waza objects themselves are
        // shared.
        System.arraycopy(skills, 0, this.skills, 0, length);
        this.size = length;
    }

    /**
     * 读取覆盖数据，按flagBits覆盖已有技能的字段
     */
    private void mergeUpdates(ResourceLoader fc, String csv) throws IOException {
        
        Waza mod = new Waza();
        DataInputStream rd = fc.openDataStream(csv);
        try {
            // The first 12 bytes are skipped unread, as in loadSkills, before the int record
            // count.
            rd.skipBytes(12);
            int len = rd.readInt();
            for (int i = 0; i < len; ++i)
            {   
                // Each record is read into the same mod object, and its field values are copied
                // into every skill with an equal flagBits; a record with no match changes nothing.
                Waza.readExtra(mod, rd);
                int num = 0;
                for (int j = 0; j < this.size; ++j) {
                    Waza old = this.skills[j];
                    if (old.flagBits != mod.flagBits) continue;
                    ++num;
                    
                    old.cost = mod.cost;
                    old.mainEffect = mod.mainEffect;
                    old.effectOffset = mod.effectOffset;
                    old.hitEffect = mod.hitEffect;
                    old.flagBits2 = mod.flagBits2;
                    old.hitMode = mod.hitMode;
                    old.damageStep = mod.damageStep;
                    old.hitRepeat = mod.hitRepeat;
                    old.animName = mod.animName;
                    old.animIndex = mod.animIndex;
                    old.startEffect = mod.startEffect;
                    old.hitCount = mod.hitCount;
                    old.unusedText = mod.unusedText;
                    old.endEffect = mod.endEffect;
                    old.spacing = mod.spacing;
                    old.effectDelay = mod.effectDelay;
                    old.targetKind = mod.targetKind;
                    old.lastLevel = mod.lastLevel;
                    old.lastLevelAlt = mod.lastLevelAlt;
                }
            }
            // Any byte left after the counted records makes the merge fail with EOFException,
            // which the constructor reports; skills already overwritten stay changed.
            if (rd.read() >= 0) {
                throw new EOFException();
            }
        } finally {
            rd.close();
        }
    }

    /**
     * 清空技能列表
     */
    public void clear() {
        // Capacity is kept; the fill covers the whole array, spare slots included.
        this.size = 0;
        ArrayUtil.fill(this.skills, 0, this.skills.length);
    }

    /**
     * 删除指定位置的技能
     * @param index
     */
    public void removeAt(int index) {
        // Removing the last entry only nulls its slot; any other index goes to ArrayUtil.removeAt
        // over the first size slots. index is not checked and must be below size.
        if (index == size - 1) {
            this.skills[index] = null;
        } else {
            ArrayUtil.removeAt(this.skills, 0, this.size, index);
        }
        this.size--;
    }
    
    /**
     *<br/>添加到技能列表末尾
     * @param abs
     */
    public void add(Waza abs) {
        // With spare capacity the skill goes into slot size; otherwise appendGrown builds a new
        // array of size + 4 slots, so a full table of 6 moves to 10 slots and then holds 7.
        if (this.skills.length > this.size) {
            this.skills[this.size] = abs;
        }
        else {
            this.skills = (Waza[])ArrayUtil.appendGrown(new Waza[this.size + 4], this.skills, abs);
        }
        ++this.size;
    }

    /**
     * 按CSV行覆盖flagBits相同的技能字段（17列及以上为新格式）
     */
    public void applyDescriptions(ResourceLoader fc, String csv) {
        
        FxRegistry ven = FxRegistry.instance;
        StringPool str = StringPool.instance;
        NameTable tab = NameTable.instance;
        
        CsvReader rd = new CsvReader(fc, csv, 0);
        while (rd.hasNext()) 
        { 
            // Column 0 is matched against flagBits, not wazaId, and every matching skill is
            // rewritten.
            int id = rd.getInt(0);
            int num = 0;
            for (int i = 0; i < this.size; ++i) {
                Waza abs = this.skills[i];
                if (abs.flagBits != id) continue;
                ++num;
                
                
                // Rows of 17 or more fields use the newer column layout. Shorter rows use the
                // older one, which also resolves startEffect and endEffect through FxRegistry and
                // clears mainEffect and cost.
                if (rd.fields.length >= 17) {
                    
                    abs.cost =           rd.getInt(3);
                    abs.mainEffect =     str.toId(rd.getString(4));
                    abs.effectOffset =   rd.getInt(5);
                    abs.hitEffect =      str.toId(rd.getString(6));
                    abs.flagBits2 =      rd.getInt(7);
                    abs.hitMode =        rd.getInt(8);
                    // damageStep is scaled by 100 here but taken as is in the older layout: a
                    // column value of 5 gives 500 here and 5 there.
                    abs.damageStep =  100 * rd.getInt(9);
                    abs.hitRepeat =     rd.getInt(10);
                    abs.animName =       rd.getString(11);
                    abs.hitCount =       rd.getInt(13);
                    abs.spacing =        rd.getInt(15);
                    abs.targetKind=      rd.getInt(16);
                    
                    // effectDelay copies spacing from column 15, while the older layout reads both
                    // from column 13.
                    abs.effectDelay = abs.spacing;
                    abs.unusedText = "";
                    // animIndex is recomputed from the new animName through NameTable so the index
                    // matches the name.
                    abs.animIndex = tab.indexOf(abs.animName);
                    
                    abs.lastLevel = rd.getInt(1);
                    abs.lastLevelAlt = rd.getInt(2);
                }
                else {
                    abs.animName = rd.getString(9);
                    abs.animIndex = tab.indexOf(abs.animName);
                    abs.startEffect = ven.findById(rd.getInt(10));
                    abs.mainEffect = null;
                    abs.cost = 0;
                    abs.hitCount = rd.getInt(11);
                    abs.unusedText = "";
                    abs.endEffect = ven.findById(rd.getInt(12));

                    abs.hitEffect =      str.toId(rd.getString(4));
                    abs.effectOffset =   rd.getInt(3);
                    abs.spacing =        rd.getInt(13);
                    abs.effectDelay = rd.getInt(13);
                    abs.flagBits2 =         rd.getInt(5);
                    abs.hitMode =        rd.getInt(6);
                    abs.damageStep =  1 * rd.getInt(7);
                    abs.hitRepeat =     rd.getInt(8);
                }
            }
        }
        return;   
    }
    
    /** 
     * 读取SkillTable列表
     */
    public void readSkills(DataInput rd) throws IOException {
        
        // The count is one unsigned byte, so at most 255 skills; four spare slots are allocated so
        // the next adds need no growth.
        int len = rd.readUnsignedByte();
        this.skills = new Waza[len + 4];
        this.size = 0;
        for (int i = 0; i < len; ++i) {
            Waza ab = Waza.read(rd);
            this.skills[i] = ab;
            
        }
        this.size = len;
        return;
    }

    /** */
    public Waza findById(int skillId) {
        // The first wazaId match among the first size slots wins; null means absent.
        for (int i = 0; i < this.size; ++i) {
            if (this.skills[i].wazaId != skillId) continue;
            return this.skills[i];
        }
        return null;
    }

    /** 
    *<br/>加载SkillTable列表
    * @param fc
    * @param bin
    * @throws IOException
    */
    void loadSkills(ResourceLoader fc, String bin) throws IOException {
        
        DataInputStream rd = fc.openDataStream(bin);
        try {
            rd.skipBytes(12);
            int len = rd.readInt(); 
            
            // Unlike readSkills, the array is exactly len long, so the first add grows it.
            this.skills = new Waza[len];
            this.size = 0;
            
            for (int i = 0; i < len; ++i) {
                Waza ab = Waza.readWaza(rd, false);
                this.skills[i] = ab;
            }
            // Trailing bytes raise EOFException before size is set, so a failed load leaves size
            // at 0 even though the array holds records.
            if (rd.read() >= 0) {
                throw new EOFException();
            }
            
            this.size = len;
            return;
            
        } finally {
            rd.close();
        }
    }

    /** 
     * 读取SkillTable列表（另一种记录格式）
     */
    public void readCompactSkills(DataInput rd) throws IOException {
        
        int len = rd.readUnsignedByte();
        this.skills = new Waza[len + 4];
        this.size = 0;
        for (int i = 0; i < len; ++i) {
            // Same layout as readSkills, with each record in the format read by Waza.readCompact.
            Waza ab = Waza.readCompact(rd);
            this.skills[i] = ab;
        }
        this.size = len;
    }

    /** */
    public Waza getById(int skillId) {
        // Unlike findById, a missing id throws a RuntimeException with the message
        // "<id>:NoSuchSkillId" instead of returning null.
        Waza waza = this.findById(skillId);
        if (waza == null) {
            throw new RuntimeException(skillId + ":NoSuchSkillId");
        }
        return waza;
    }

}
