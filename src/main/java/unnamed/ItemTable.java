package unnamed;

/**
 * The items a preset may name: every item definition the client holds whose KindTable kind is 0,
 * the usable items, in definition order. It is built from ItemUtil2's item bank when first used.
 */
public class ItemTable {
    public static final ItemTable instance = new ItemTable(ItemUtil2.instance.itemBank);
    public int count;
    public int[] ids;
    public String[] names;

    ItemTable(ItemList bank) {
        this.ids = new int[bank.count];
        this.names = new String[bank.count];
        for (int i = 0; i < bank.count; ++i) {
            ItemDef def = bank.items[i];
            if (KindTable.kindOf(def) == 0) {
                this.ids[this.count] = def.id;
                this.names[this.count] = def.name;
                ++this.count;
            }
        }
    }

    /**
     * The name of the item with this id; the id must be in the table.
     */
    public String getName(int id) {
        return this.names[ArrayUtil.indexOf(this.ids, 0, this.count, id)];
    }
}
