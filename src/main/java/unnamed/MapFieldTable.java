/*
 * Holds one row per map field, read by column position from a CSV into parallel arrays, with
 * lookups from key to index and from id to display name; INSTANCE is the shared table.
 */
package unnamed;

public class MapFieldTable {

	public static final MapFieldTable INSTANCE = new MapFieldTable();
	public int count;
	public int[] ids;
	public String[] names;
	public String[] keys;
	public String[] bgmPaths;
	public int[] flags;
	public int[] extraIds;

	public static String fieldPath(String mapId) {
		// For example "12" gives "map/field/12/".
		return "map/field/" + mapId + "/";
	}

	public int indexOf(String key) {
		// Searches only the first count keys.
		return ArrayUtil.indexOf(this.keys, 0, this.count, key);
	}

	public String nameOf(int id) {
		String name;
		// The first matching id wins; no match gives an empty string.
		for (int i = 0; i < this.count; i++) {
			if (this.ids[i] == id) {
				name = this.names[i];
				return name;
			}
		}

		name = "";
		return name;
	}

	public void load(ResourceLoader loader, String path) {
		try {
			CsvReader csv = new CsvReader(loader, path, 2);
			int n = csv.rowCount;
			this.ids = new int[n];
			this.keys = new String[n];
			this.names = new String[n];
			this.bgmPaths = new String[n];
			this.flags = new int[n];
			this.extraIds = new int[n];

			int i = 0;
			while (csv.next()) {
				this.ids[i] = csv.getInt(2);
				this.keys[i] = csv.getString(3);
				this.names[i] = csv.getString(1);
				this.bgmPaths[i] = "bgm/" + csv.getString(4);
				// On platform 3 flags are not read and stay 0.
				if (Platform.getId() != 3) {
					this.flags[i] = csv.getInt(5);
				}

				// Column 6 is not read.
				this.extraIds[i] = csv.getInt(7);
				i++;
			}

			this.count = i;
		} catch (Exception e) {
			// Errors are reported rather than thrown, and count is not updated.
			GameLoop.reportError(MessageLog.getMessage(116), e);
		}

	}
}
