package unnamed;

/**
 * The item definitions of item/ (ItemUtil2.itemBank), loaded at start-up's item stage: the post's
 * list, the debug menu's item lists and the cores' names refer to them.
 */
public class ItemCatalog {
    /**
     * Loads the item definitions from item/ unless they are loaded already.
     */
    public static void ensureLoaded() {
        ItemList bank = ItemUtil2.instance.itemBank;
        if (bank.count == 0) {
            try {
                bank.loadAll(ResourceLoader.getInstance(), "item/");
            } catch (java.io.IOException e) {
                ErrorReporter.show(e.toString());
            }
        }
    }

    public static ItemDef find(int id) {
        return ItemUtil2.instance.itemBank.findItem(id);
    }
}
