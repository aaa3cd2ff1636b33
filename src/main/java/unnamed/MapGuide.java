/*
 * Works out which NPCs and map areas offer a mission in the current quest phase. downloadArchive
 * requests quest/q<N>.zip for the quest after the current one; update, once the download finishes,
 * opens it as an archive, reloads guide.csv into mission names, locations and two condition
 * groups, applies the result to NPCs and MapArea, then chains the archive through ArcLoader.
 * isMissionUnlocked decides from missionFlags while the next quest is active, otherwise from the
 * mission list gated by level, location and globalFlags. MapArea.instance must exist when the
 * states are applied.
 */
package unnamed;

import java.io.IOException;

public class MapGuide implements GameStep {

	public static final MapGuide INSTANCE = new MapGuide();
	public static int startIndex = 9;
	public String[] missionNames;
	public int[] missionLocations;
	public int requiredLevel;
	private FileDownloadJob download = null;
	public ConditionGroup missionFlags = null;
	public ConditionGroup globalFlags = null;
	private ResourceLoader archive;
	private AliasTable aliases;
	private int lastQuest;

	public MapGuide() {
		String[][] strings = ViewStrings.getStrings(17);

		for (int i = 0; i < strings[0].length; i++) {
			if (strings[0][i].equals("START_MI")) {
				// startIndex becomes the position of "START_MI" in the first row of string set 17
				// and stays 9 when it is absent.
				startIndex = i;
				break;
			}
		}

		this.archive = null;
		this.reset();
		this.aliases = new AliasTable();
		this.lastQuest = -1;
		this.log("MapGuide Instance");
	}

	private void checkStartMi(Creature creature) {
		if (this.isMissionUnlocked(creature.displayName, -1)) {
			creature.skillName = "START_MI";
		}
	}

	public static int currentQuestId() {
		int questId = QuestManager.instance.getPhase();
		// Phase 0 reads as 5000 and 5027 as 5028; phase 0 therefore leads to q5001.zip.
		if (questId == 0) {
			questId = 5000;
		}

		return questId == 5027 ? 5028 : questId;
	}

	public void reset() {
		this.missionNames = new String[0];
		this.missionLocations = new int[0];
		this.requiredLevel = 0;
		this.missionFlags = new ConditionGroup();
		this.globalFlags = new ConditionGroup();
	}

	public void loadMissionData(ResourceLoader loader) {
		try {
			this.reset();
			if (loader.exists("guide.csv")) {
				this.log("setMissionData");
				CsvReader reader = new CsvReader(loader, "guide.csv");
				// Loads the first row before the header scan; requiredLevel comes from that row,
				// and the loop reads each row before advancing.
				reader.next();
				int start = -1;
				int lv = -1;
				int gloval = -1;
				int gchange = -1;
				int missionFlg = -1;
				int change = -1;
				int param = -1;
				int location = -1;

				// Missing headers keep index -1.
				for (int i = 0; i < reader.headers.length; i++) {
					if (reader.headers[i].equals("start")) {
						start = i;
					} else if (reader.headers[i].equals("lv")) {
						lv = i;
					} else if (reader.headers[i].equals("gloval")) {
						gloval = i;
					} else if (reader.headers[i].equals("missionflg")) {
						missionFlg = i;
					} else if (reader.headers[i].equals("change")) {
						change = i;
					} else if (reader.headers[i].equals("location")) {
						location = i;
					} else if (reader.headers[i].equals("param")) {
						param = i;
					} else if (reader.headers[i].equals("gchange")) {
						gchange = i;
					}
				}

				this.requiredLevel = reader.getInt(lv, 0);

				for (int j = 0; j < reader.rowCount; j++) {
					String missionName = reader.getString(start);
					// Rows with a start name add a mission; other rows may add a mission
					// condition, a global condition, or both.
					if (!missionName.equals("")) {
						String[] namesCopy = new String[this.missionNames.length + 1];
						ArrayUtil.copy(namesCopy, this.missionNames, 0, this.missionNames.length);
						namesCopy[namesCopy.length - 1] = missionName;
						this.missionNames = namesCopy;
						int locationId = reader.getInt(location, -1);
						// Grown only while shorter than missionNames, keeping the two arrays
						// index-aligned.
						if (this.missionLocations.length < this.missionNames.length) {
							int[] locationsCopy = new int[this.missionLocations.length + 1];
							ArrayUtil.copy(locationsCopy, this.missionLocations, 0, this.missionLocations.length);
							locationsCopy[locationsCopy.length - 1] = locationId;
							this.missionLocations = locationsCopy;
						}
					} else {
						int locationId;
						String missionFlag = reader.getString(missionFlg);
						// The param column becomes the condition's required slot, -1 when absent.
						locationId = param != -1 ? reader.getInt(param, -1) : -1;
						if (!missionFlag.equals("")) {
							// change gives the condition's name and location its level-filter
							// text.
							this.missionFlags.addCondition(missionFlag, reader.getString(change), locationId, reader.getString(location));
						}

						String globalFlag = reader.getString(gloval);
						if (!globalFlag.equals("")) {
							this.globalFlags.addCondition(globalFlag, reader.getString(gchange), locationId, "");
						}
					}

					reader.next();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void loadIconAliases(ResourceLoader loader, String path) {
		CsvReader reader = new CsvReader(loader, path, AssetReader.HEADER_KEYS);
		this.aliases = new AliasTable(reader.rowCount);

		while (reader.next()) {
			// Missing icon cells map to an empty string.
			this.aliases.put(reader.getString("識別名"), reader.getString("アイコン種別", ""));
		}
	}

	@Override
	public void update(GameLoop loop) {
		// Runs once per finished download, since finally clears download even when a step throws.
		if (this.download != null && this.download.isFinished()) {
			try {
				if (false) {
					throw (IOException) null;
				}
				this.archive = new ResourceArchive2(this.download.getData());
				this.loadMissionData(this.archive);
				this.applyMissionStates();
				GameLoop.runGc();
				// The archive is replaced by the source ArcLoader returns.
				this.archive = ArcLoader.instance.chainSource(this.archive);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				this.download = null;
			}
		}
	}

	public void log(String message) {
		System.out.println("MapGuide Log:" + message);
	}

	public boolean isMissionUnlocked(String missionName, int index) {
		boolean met = true;
		if (this.hasNextQuest()) {
			// While the next quest is active, the first mission condition matching name, slot,
			// level and state decides.
			met = this.missionFlags.anyMet(missionName, index);
		} else {
			// No mission list means nothing is unlocked.
			if (this.missionNames.length == 0) {
				return false;
			}

			boolean matched = false;

			for (int i = 0; i < this.missionNames.length; i++) {
				// A location of -1 matches every low word.
				if ((this.missionLocations[i] == -1 || this.missionLocations[i] == PacketUtil.getLowWord())
						&& this.missionNames[i].equals(missionName)) {
					// Below requiredLevel the entry is skipped, and later entries are still
					// checked.
					if (Player.instance.level < this.requiredLevel) {
						continue;
					}

					if (this.globalFlags.allMet()) {
						matched = true;
					}
				}
			}

			if (!matched) {
				// Without a list match the mission is still unlocked when the global state test
				// fails yet every global condition matches by name and level; with no global
				// conditions this gives false.
				if (!this.globalFlags.allMet() && this.globalFlags.allMetByName(missionName)) {
					met = true;
				} else {
					met = false;
				}
			} else {
				met = matched;
			}
		}

		return met;
	}

	public void refresh() {
		this.downloadArchive();
	}

	@Override
	public void dispose() {
		this.log("onDispose");
		// Drops only the archive reference; loaded mission data stays.
		this.archive = null;
	}

	public void downloadArchive() {
		// Downloads only when the target quest changed, so repeated refresh calls do not
		// re-request; lastQuest starts at -1, so the first call always downloads.
		if (this.lastQuest != currentQuestId() + 1) {
			this.download = null;
			this.download = new FileDownloadJob();
			this.lastQuest = currentQuestId() + 1;
			this.download.download("quest/q" + this.lastQuest + ".zip", true);
		} else {
			this.log("Always Download archives :" + this.lastQuest + ".zip");
		}
	}

	public boolean hasNextQuest() {
		int questId = currentQuestId();
		boolean result;
		// Phase 5026 also counts mission 5028 as next, matching the 5027 to 5028 mapping in
		// currentQuestId.
		if (questId == 5026 && QuestManager.instance.isMissionActive(5028)) {
			result = true;
		} else {
			++questId;
			result = QuestManager.instance.isMissionActive(questId);
		}

		return result;
	}

	public void applyMissionStates() {
		int i = 0;

		for (int j = 0; j < NpcSet.instance.size(); j++) {
			Creature creature = NpcSet.instance.get(j);
			if (creature.skillName != null) {
				if (creature.skillName.equals("START_MI")) {
					// The fallback is empty inside this branch, so an NPC without an alias loses
					// the marker until checkStartMi restores it.
					String skill = !creature.skillName.equals("START_MI") ? creature.skillName : "";
					creature.skillName = this.aliases.getOrDefault(creature.displayName, skill);
				}

				// Checked with index -1, which only conditions without a required slot accept.
				this.checkStartMi(creature);
			}
		}

		while (i < MapArea.instance.count) {
			// Each area is checked by its map id as text and its own index as slot; unlocked areas
			// get startIndex as their target map.
			if (this.isMissionUnlocked(Integer.toString(MapArea.instance.mapIds[i]), i)) {
				MapArea.instance.targetMaps[i] = startIndex;
			}

			i++;
		}
	}

	@Override
	public String toString() {
		return "MapGuide:";
	}
}
