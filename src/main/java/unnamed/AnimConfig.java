/*
 * Loads, for each avatar master id, the names of its idle and walk animations from a CSV table,
 * and maps an avatar to an index in the parts manager's animation name list. The constructor fills
 * three parallel arrays row by row. Each lookup scans a list of ids in order, and the first id
 * that matches a table row decides the result, so later ids are never tried even when that row's
 * name is not found.
 */
package unnamed;

public class AnimConfig {
    public static AnimConfig instance;
    public int count;
    public int[] avatarIds;
    public String[] idleAnims;
    public String[] walkAnims;

    public AnimConfig() {
        CsvReader csv = new CsvReader(ResourceLoader.instance, "pc/anim/exAnim.csv");
        count = csv.rowCount;
        avatarIds = new int[count];
        idleAnims = new String[count];
        walkAnims = new String[count];

        int row = 0;
        while (csv.hasNext()) {
            avatarIds[row] = csv.getIntByName("avatarMasID");
            idleAnims[row] = csv.getStringByName("Idle");
            walkAnims[row] = csv.getStringByName("Walk");
            row++;
        }
    }

    /**
     * Kind 0 looks up the row's walk name and kind 1 its idle name; any other kind, or a name
     * absent from animNames, gives -1.
     */
    private int findNameIndex(int kind, int row) {
        for (int i = 0; i < PartsManager.instance.animNames.length; i++) {
            String name = PartsManager.instance.animNames[i];
            if (kind == 0) {
                if (name.equals(walkAnims[row])) {
                    return i;
                }
            } else if (kind == 1 && name.equals(idleAnims[row])) {
                return i;
            }
        }

        return -1;
    }

    public int findAnimIndex(int kind) {
        // Equipped items are checked in array order, each against every table row.
        EquipItem[] equipped = PlayerData.instance.bankB.toLoadArray();

        for (int equipIndex = 0; equipIndex < equipped.length; equipIndex++) {
            for (int avatarIndex = 0; avatarIndex < count; avatarIndex++) {
                if (equipped[equipIndex].id == avatarIds[avatarIndex]) {
                    return findNameIndex(kind, avatarIndex);
                }
            }
        }

        return -1;
    }

    public int findAnimIndexForAvatar(int[] ids, int kind) {
        for (int idIndex = 0; idIndex < ids.length; idIndex++) {
            for (int avatarIndex = 0; avatarIndex < avatarIds.length; avatarIndex++) {
                if (avatarIds[avatarIndex] == ids[idIndex]) {
                    return findNameIndex(kind, avatarIndex);
                }
            }
        }

        return -1;
    }
}
