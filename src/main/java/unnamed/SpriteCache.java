/*
 * Caches 10-by-10 Border tiles cut from two UI icon sets and looks them up for item kinds.
 * loadTileSheets reads set 23 once, taking a normal sheet, an alternate sheet and a number sheet,
 * and cuts row, icon and number tiles from them; loadSmallTiles wraps each image of set 15 as a
 * tile. The getters index these arrays directly, so they need the matching load call first, and
 * the unload methods drop the arrays and free the icon sets. The boolean on lookups picks the
 * alternate sheet, and getTileFor takes it from the item's members field.
 */
package unnamed;

public class SpriteCache {
    private static Bitmap2 sheetNormal = null;
    private static Bitmap2 sheetAlt = null;
    private static Bitmap2 numberSheet = null;
    private static Border[] smallTiles = null;
    private static Border[] rowTiles = null;
    private static Border[] rowTilesAlt = null;
    /**
     * ROW_KINDS and ROW_CELLS are parallel: a kind found at position i uses the cell code at i,
     * whose tens and units digits set where the tile is cut from.
     */
    private static final int[] ROW_KINDS = {0, 3, 4, 5};
    private static final int[] ROW_CELLS = {0, 12, 10, 11};
    private static Border[] iconTiles = null;
    private static Border[] iconTilesAlt = null;
    /**
     * ICON_KINDS pairs with ICON_CELLS in the same way.
     */
    private static final int[] ICON_KINDS = {KindTable.KIND_ROW_1, KindTable.KIND_ROW_2, KindTable.KIND_ROW_6, KindTable.KIND_ROW_3, KindTable.KIND_ROW_4, KindTable.KIND_ROW_8, KindTable.KIND_ROW_7};
    private static final int[] ICON_CELLS = {1, 2, 6, 3, 4, 8, 7};
    /**
     * Kinds 10 to 12 reuse icon tiles: EXTRA_INDICES gives a position in iconTiles, so kind 10
     * shares the tile at index 2, cell code 6.
     */
    private static final int[] EXTRA_KINDS = {10, 11, 12};
    private static final int[] EXTRA_INDICES = {2, 6, 3};
    private static Border[] numberTiles = null;

    public static Border getSmallTile(int id) {
        return smallTiles[id];
    }

    public static Border getIconTile(int kind, boolean flag) {
        int i;
        // Kinds 10 to 12 go through the extra table and every other kind is searched in
        // ICON_KINDS; an unmatched kind yields null.
        if (10 > kind || kind > 12) {
            for (i = 0; i < ICON_KINDS.length; i++) {
                if (ICON_KINDS[i] == kind) {
                    return flag ? iconTilesAlt[i] : iconTiles[i];
                }
            }
        } else {
            for (i = 0; i < EXTRA_KINDS.length; i++) {
                if (EXTRA_KINDS[i] == kind) {
                    return flag ? iconTilesAlt[EXTRA_INDICES[i]] : iconTiles[EXTRA_INDICES[i]];
                }
            }
        }
        return null;
    }

    public static Border getTileFor(ItemDef item) {
        return item instanceof EquipItem ? getIconTile(((EquipItem) item).type, item.members) : getRowTile(KindTable.kindOf(item), item.members);
    }

    public static Border getMarkerTile(Waza waza) {
        // Only a non-negative id gets a marker, which is tile 1 of the small set.
        return waza.wazaId >= 0 ? smallTiles[1] : null;
    }

    public static void loadSmallTiles() {
        UiImages.loadIconSet(15);
        Bitmap2[] sets = UiImages.getIconSet(15);
        smallTiles = new Border[sets.length];
        for (int i = 0; i < smallTiles.length; i++) {
            smallTiles[i] = new Border(sets[i], 0, 0, 10, 10, 0, 0, 10, 10, 10, 10);
        }
    }

    public static Border getNumberTile(int index) {
        // Index 0 has no number tile and yields null; 1 to 5 index the loaded tiles.
        return index != 0 ? numberTiles[index] : null;
    }

    private static Border getRowTile(int kind, boolean flag) {
        for (int i = 0; i < ROW_KINDS.length; i++) {
            if (ROW_KINDS[i] == kind) {
                return flag ? rowTilesAlt[i] : rowTiles[i];
            }
        }
        return null;
    }

    public static void loadTileSheets() {
        // sheetNormal doubles as the loaded flag, so repeated calls do no work until unloadTiles
        // clears it.
        if (sheetNormal == null) {
            UiImages.loadIconSet(23);
            Bitmap2[] sets = UiImages.getIconSet(23);
            sheetNormal = sets[0];
            sheetAlt = sets[1];
            numberSheet = sets[2];
            rowTiles = new Border[ROW_CELLS.length];
            rowTilesAlt = new Border[ROW_CELLS.length];
            for (int i = 0; i < rowTiles.length; i++) {
                // A cell code splits into tens and units: code 12 gives row 1 and col 2, so the
                // Border is given 10 and 20 as its source offsets.
                int row = ROW_CELLS[i] / 10;
                int col = ROW_CELLS[i] % 10;
                rowTiles[i] = new Border(sheetNormal, 0, 0, 10, 10, row * 10, col * 10, 10, 10, 20, 100);
                rowTilesAlt[i] = new Border(sheetAlt, 0, 0, 10, 10, row * 10, col * 10, 10, 10, 20, 100);
            }
            iconTiles = new Border[ICON_CELLS.length];
            iconTilesAlt = new Border[ICON_CELLS.length];
            for (int i = 0; i < iconTiles.length; i++) {
                int row = ICON_CELLS[i] / 10;
                int col = ICON_CELLS[i] % 10;
                iconTiles[i] = new Border(sheetNormal, 0, 0, 10, 10, row * 10, col * 10, 10, 10, 20, 100);
                iconTilesAlt[i] = new Border(sheetAlt, 0, 0, 10, 10, row * 10, col * 10, 10, 10, 20, 100);
            }
            // Six number tiles are cut down the number sheet, one every 10 units.
            numberTiles = new Border[6];
            for (int i = 0; i < numberTiles.length; i++) {
                numberTiles[i] = new Border(numberSheet, 0, 0, 10, 10, 0, i * 10, 10, 10, 10, 60);
            }
        }
    }

    public static void unloadSmallTiles() {
        smallTiles = null;
        UiImages.unloadIconSet(15);
    }

    public static void unloadTiles() {
        rowTiles = null;
        iconTiles = null;
        rowTilesAlt = null;
        iconTilesAlt = null;
        numberTiles = null;
        if (sheetNormal != null) {
            sheetNormal = null;
            sheetAlt = null;
            numberSheet = null;
            UiImages.unloadIconSet(23);
        }
    }
}
