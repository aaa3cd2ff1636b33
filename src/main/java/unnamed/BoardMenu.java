/*
 * Drives a three-level menu chain in which each new BoardMenu is built from the menu the player
 * left. With no parent it lists the non-empty names in GameConfig.instance.jobNames; from a
 * state-1 parent it shows the entries of the chosen set; from a state-2 parent it hands out the
 * chosen entry's child items and shows nothing. The loaded CoreNodeTable, its id and its entry
 * count are static, so a later menu for the same id reuses them without reloading. A fresh load
 * first shows a one-item placeholder, and update swaps in the real list once the table reports
 * hasPending.
 */
package unnamed;

public class BoardMenu extends MenuList
{
    // 1: list of non-empty sets, 2: entries of the chosen set, 3: items handed out
    private int state;
    
    private static CoreNodeTable table;
    
    /**
     * -1 means no table is loaded yet, because set ids are array indexes counted from 0.
     */
    private static int loadedId = -1;
    
    /**
     * Set only by a fresh load and cleared by the first update that fills the list, so the list is
     * filled once per load.
     */
    private static boolean pendingLoad = false;
    
    /**
     * Count of map cells holding a value of 0 or more; it sizes the list and bounds how far
     * fillEntries writes.
     */
    private static int entryCount = -1;
    
    public BoardMenu(final MenuList menuList, final int index) {
        super();
        this.state = 0;
        final BoardMenu boardMenu = (BoardMenu)((menuList == null) ? null : menuList);
        if (boardMenu == null) {
            int nonEmpty = 0;
            for (int i = 0; i < GameConfig.instance.jobNames.length; ++i) {
                if (!GameConfig.instance.jobNames[i].equals("")) {
                    ++nonEmpty;
                }
            }
            final String[] labels = new String[nonEmpty];
            final Integer[] ids = new Integer[nonEmpty];
            int pos = 0;
            for (int j = 0; j < GameConfig.instance.jobNames.length; ++j) {
                if (!GameConfig.instance.jobNames[j].equals("")) {
                    labels[pos] = GameConfig.instance.jobNames[j];
                    // Keeps the original array index, not the position in labels, so blank names
                    // leave gaps: names {A, "", B} give ids 0 and 2.
                    ids[pos] = new Integer(j);
                    ++pos;
                }
            }
            super.allocate(12, labels.length);
            for (int k = 0; k < labels.length; ++k) {
                super.items[k].data = ids[k];
                super.items[k].label = labels[k];
            }
            this.state = 1;
        }
        else if (boardMenu.state == 1) {
            final int intValue = (int)boardMenu.items[index].data;
            // Same set as last time: the static table is still loaded, so the list is built at
            // once, with 12 as the first allocate argument rather than the capped value used after
            // a fresh load.
            if (intValue == BoardMenu.loadedId) {
                super.allocate(12, BoardMenu.entryCount);
                this.fillEntries();
            }
            else {
                BoardMenu.loadedId = intValue;
                final ResourceLoader instance = ResourceLoader.getInstance();
                BoardMenu.table = new CoreNodeTable(instance, BoardMenu.loadedId);
                BoardMenu.table.init();
                BoardMenu.entryCount = 0;
                // Counts in the same column-then-row order that fillEntries uses, so the fill
                // writes exactly entryCount items; a 2x2 map holding -1, 5, 7, -1 gives 2.
                for (int x = 0; x < BoardMenu.table.width; ++x) {
                    for (int y = 0; y < BoardMenu.table.height; ++y) {
                        final int id = BoardMenu.table.getMapValue(x, y);
                        if (id >= 0) {
                            ++BoardMenu.entryCount;
                        }
                    }
                }
                BoardMenu.pendingLoad = true;
                // Placeholder until update sees the table's pending data.
                super.allocate(1, 1);
            }
            this.state = 2;
        }
        else if (boardMenu.state == 2) {
            final int entryId = (int)boardMenu.items[index].data;
            final int childTypes = BoardMenu.table.getChildCount(entryId);
            final int[] counts = BoardMenu.table.stockCounts[entryId];
            for (int child = 0; child < childTypes; ++child) {
                final ItemDef item = BoardMenu.table.getChild(entryId, child);
                // stockCounts[entryId][child] copies of each child are withdrawn one at a time; a
                // count of 0 or less withdraws none.
                for (int copy = 0; copy < counts[child]; ++copy) {
                    PlayerData.instance.withdrawItems(item, 1, -1);
                }
            }
            this.state = 3;
        }
        // The last stage has no list of its own to show.
        if (this.state != 3) {
            this.refresh();
        }
    }
    
    public void fillEntries() {
        int n = 0;
        for (int i = 0; i < BoardMenu.table.width; ++i) {
            for (int j = 0; j < BoardMenu.table.height; ++j) {
                final int id = BoardMenu.table.getMapValue(i, j);
                if (id >= 0) {
                    final ItemDef item = BoardMenu.table.getNode(id);
                    super.items[n].data = new Integer(id);
                    super.items[n].label = item.name;
                    ++n;
                }
            }
        }
    }
    
    @Override
    public void update(final GameLoop gameLoop) {
        super.update(gameLoop);
        // Acts only on a menu still at stage 2 with a load outstanding; the first argument is
        // capped at 8, so 20 entries give allocate(8, 20) and 5 give allocate(5, 5).
        if (this.state == 2 && BoardMenu.pendingLoad && BoardMenu.table.hasPending()) {
            BoardMenu.pendingLoad = false;
            super.allocate((8 > BoardMenu.entryCount) ? BoardMenu.entryCount : 8, BoardMenu.entryCount);
            this.fillEntries();
            this.refresh();
        }
    }
}
