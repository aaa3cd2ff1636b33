package unnamed;

import java.util.Vector;

/**
 * The player's current job and its numbers from job/job.csv: the base value and the rate per
 * status point of the nine derived stats, the index of its class scale and the job's own skills.
 * Columns 3 to 20 of a row hold the nine pairs (base, per point) in the order HP, MP, attack,
 * magic attack, defense, magic defense, evasion, luck and speed; columns 21 to 40 the skill
 * ids, 0 for none. Also the job names that an item allows.
 */
public class IndexKeys {

	public static IndexKeys instance;

	/** The job rows, indexed by job id as GameConfig's job tables. */
	float[][] stats = new float[64][];
	int[][] skills = new int[64][];

	/** The current job id. */
	public int current;
	/** The index of the current job into the per-job tables, as current. */
	public int classIndex;
	public float baseEnergy;
	public float energyPerPoint;
	public float baseMp;
	public float mpPerPoint;
	public float baseAttack;
	public float attackPerPoint;
	public float baseMagicAttack;
	public float magicAttackPerPoint;
	public float baseDefense;
	public float defensePerPoint;
	public float baseMagicDefense;
	public float magicDefensePerPoint;
	public float baseEvasion;
	public float evasionPerPoint;
	public float baseLuck;
	public float luckPerPoint;
	public float baseSpeed;
	public float speedPerPoint;
	/** The skills that the current job brings. */
	public int skillCount;
	public int[] skillIds = ArrayUtil.EMPTY_INT_ARRAY;
	public SkillTable skillList = new SkillTable();

	/** Reads the job table and selects the job. */
	public IndexKeys(int job) {
		try {
			CsvReader csv = new CsvReader(FileSource.current, "job/job.csv");
			while (csv.next()) {
				int id = csv.getInt(0);
				float[] row = new float[18];
				for (int i = 0; i < row.length; i++) {
					row[i] = csv.getFloat(3 + i);
				}
				stats[id] = row;
				int[] ids = ArrayUtil.EMPTY_INT_ARRAY;
				for (int c = 21; c <= 40; c++) {
					if (csv.getInt(c) != 0) {
						ids = ArrayUtil.appendInt(ids, csv.getInt(c));
					}
				}
				skills[id] = ids;
			}
		} catch (Exception e) {
			ErrorReporter.report("job", e);
		}
		select(job);
	}

	/** Makes job the current one; a job without a row has zero stats and no skills. */
	public void select(int job) {
		current = job;
		float[] row = stats[job] != null ? stats[job] : new float[18];
		baseEnergy = row[0];
		energyPerPoint = row[1];
		baseMp = row[2];
		mpPerPoint = row[3];
		baseAttack = row[4];
		attackPerPoint = row[5];
		baseMagicAttack = row[6];
		magicAttackPerPoint = row[7];
		baseDefense = row[8];
		defensePerPoint = row[9];
		baseMagicDefense = row[10];
		magicDefensePerPoint = row[11];
		baseEvasion = row[12];
		evasionPerPoint = row[13];
		baseLuck = row[14];
		luckPerPoint = row[15];
		baseSpeed = row[16];
		speedPerPoint = row[17];
		classIndex = job;
		skillIds = skills[job] != null ? skills[job] : ArrayUtil.EMPTY_INT_ARRAY;
		skillCount = skillIds.length;
		// The job's skills that the base table holds; the others are loaded later as missing.
		skillList = new SkillTable();
		for (int i = 0; i < skillCount; i++) {
			Waza waza = SkillTable.base != null ? SkillTable.base.findById(skillIds[i]) : null;
			if (waza != null) {
				skillList.add(waza);
			}
		}
	}

	/** The area of the game is the job: entering an area selects its job. */
	public void setArea(int area) {
		select(area);
	}

	/** The names of the jobs whose bit the item's job mask sets, each followed by a space. */
	public static String[] describe(EquipItem item) {
		String[] names = GameConfig.instance.jobNames;
		Vector keys = new Vector();
		for (int j = 0; j < names.length; j++) {
			if (!names[j].equals("") && item.hasFlag(j)) {
				keys.addElement(names[j] + " ");
			}
		}
		String[] result = new String[keys.size()];
		keys.copyInto(result);
		return result;
	}

	public static String[] describe(Equipment equip) {
		String[] names = GameConfig.instance.jobNames;
		Vector keys = new Vector();
		for (int j = 0; j < names.length; j++) {
			if (!names[j].equals("") && equip.hasBit(j)) {
				keys.addElement(names[j] + " ");
			}
		}
		String[] result = new String[keys.size()];
		keys.copyInto(result);
		return result;
	}

	public static String[] keysOf(EquipItem item) {
		return describe(item);
	}
}
