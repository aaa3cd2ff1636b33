/*
 * Looks up a party monster by scanning GameData's party array in order, skipping empty entries;
 * returns the first id match, else null.
 */
package unnamed;

/**
 * Finds party monsters by id.
 */
public class MonsterRegistry {
    public static final MonsterRegistry instance = new MonsterRegistry();

    public MonsterInfo find(int id) {
        MonsterInfo[] party = GameData.instance.party;
        for (int i = 0; i < party.length; i++) {
            if (party[i] != null && party[i].id == id) {
                return party[i];
            }
        }
        return null;
    }
}
