package unnamed;

/**
 * Monster data of the UI kit: the party and the tables of species names, rank names, kind
 * numbers and base rates. loadNames reads ui/txt/pe_names.txt, whose rows are the species names,
 * the rank names and the kind numbers; base rates come from ui/txt/pe_rate.txt, one row per
 * species. A table the resources lack leaves its lookups at their defaults.
 */
public class GameData {
    public static final GameData instance = new GameData();
    public MonsterInfo[] party = new MonsterInfo[0];
    private String[][] names;
    private String[][] rates;

    /**
     * The party is the pets the character keeps (PetManager's records): each entry shares its
     * record's id, name, species, kind, values (level, hit points, experience, the five rates),
     * stat bonuses and growth.
     */
    public void setPets(TrainingState[] pets, int count) {
        this.party = new MonsterInfo[count];
        for (int i = 0; i < count; i++) {
            MonsterInfo m = new MonsterInfo();
            m.id = (int) pets[i].timestamp;
            m.name = pets[i].name;
            m.speciesId = pets[i].stage;
            m.kind = pets[i].kind;
            m.values = pets[i].stats;
            m.statBonus = pets[i].counts;
            m.statGrowth = pets[i].weights;
            this.party[i] = m;
        }
    }

    public void loadNames(ResourceLoader source) {
        this.names = load("ui/txt/pe_names.txt", source);
        this.rates = load("ui/txt/pe_rate.txt", source);
    }

    private static String[][] load(String path, ResourceLoader source) {
        try {
            return source.exists(path) ? UiUtil.loadTextTable(path, source) : null;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static String cell(String[][] table, int row, int column) {
        if (table == null || row < 0 || row >= table.length || column < 0 || column >= table[row].length) {
            return "";
        }
        return table[row][column];
    }

    public String speciesName(int speciesId) {
        return cell(this.names, 0, speciesId);
    }

    public String rankName(int rank) {
        return cell(this.names, 1, rank);
    }

    /**
     * The number shown for a kind; the kind itself when the table has none.
     */
    public int kindNumber(int kind) {
        try {
            return Integer.parseInt(cell(this.names, 2, kind).trim());
        } catch (NumberFormatException e) {
            return kind;
        }
    }

    /**
     * Base rate number index of a species, 0 when the table has none.
     */
    public int baseRate(int speciesId, int index) {
        try {
            return Integer.parseInt(cell(this.rates, speciesId, index).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
