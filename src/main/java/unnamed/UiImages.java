/*
 * Holds the game's UI bitmaps as numbered sets, each a row of iconIds naming image files under
 * ui/img. loadAll resets every set to unloaded and loads set 0, whose twelve images are also
 * published through the named fields; other sets are loaded and unloaded on demand by index. The
 * draw helpers all blit from iconSheet or panelBorder, so they need loadAll to have run first.
 */
package unnamed;

public class UiImages {
    public static Bitmap2 buttonBase;
    public static Bitmap2 buttonHover;
    public static Bitmap2 buttonPress;
    public static Bitmap2 iconSheet;
    public static Bitmap2 smallIcon;
    public static Bitmap2 selectIcon;
    public static Bitmap2 checkIcon;
    public static Bitmap2 closeIcon;
    public static Bitmap2 arrowIcon;
    public static Bitmap2 infoIcon;
    public static Bitmap2 starIcon;
    protected static Bitmap2 panelBorder;
    public static Bitmap2[][] iconSets;
    /**
     * Position j of row i holds the file number for image j of set i; -1 gives a 1 by 1
     * placeholder bitmap instead of a file, and an empty row makes an empty set.
     */
    public static final int[][] iconIds = {new int[]{400, 100, 101, 700, 1800, 1801, 907, 1607, 1608, 1100, 1200, 502}, new int[]{2000, 1900, 1901, 1802, 1301, 1300, 302, 300, 800, 2001, 2002, 303, 2001}, new int[]{600, 601, 602, 603, 604, 1802, 605, 102, 606, 607}, new int[]{1400}, new int[]{501}, new int[]{1000, 1302}, new int[]{1001, 1305}, new int[]{1303}, new int[]{804, 805}, new int[]{1700, 900, 901, 902, 701, 1500, 1501, 1600, 1601, 1602, 1607, 1606}, new int[]{1701, 903, 904, 1500, 1501, -1, 1603, 1606}, new int[]{1702, 900}, new int[]{801, 1600, 1604, 905, 701}, new int[]{801, 1600, 1604, 906, 1500, -1, 1603, 1606}, new int[]{201, 702, 802, 803, 908, 1606, 1607, 1608, 1609, 1610, 1611, 1612, 1613}, new int[]{230, 231, 232, 233, 234, 235}, new int[]{1304}, new int[]{1306, 1606}, new int[]{2100, 2101}, new int[]{803, 908, 1607, 1610, 1611, 1608, 802}, new int[0], new int[]{2200}, new int[]{803, 908, 802}, new int[]{210, 211, 220}, new int[]{11001}};

    public static void loadAll() {
        GameLoop.runGc();
        // Every set starts null, which is the mark loadIconSet and unloadIconSet test for.
        iconSets = new Bitmap2[iconIds.length][];
        for (int i = 0; i < iconSets.length; i++) {
            iconSets[i] = null;
        }
        loadIconSet(0);
        // The field order follows set 0's row: index 11 is file 502, the arrow image that
        // ToolbarSkin draws or loads by name.
        buttonBase = iconSets[0][0];
        buttonHover = iconSets[0][1];
        buttonPress = iconSets[0][2];
        iconSheet = iconSets[0][3];
        smallIcon = iconSets[0][4];
        selectIcon = iconSets[0][5];
        checkIcon = iconSets[0][6];
        closeIcon = iconSets[0][7];
        arrowIcon = iconSets[0][8];
        infoIcon = iconSets[0][9];
        starIcon = iconSets[0][10];
        panelBorder = iconSets[0][11];
    }

    public static void drawBorder(Graphics g, int x, int y) {
        // Draws the 16 by 12 border image at its scaled size, the same call ToolbarSkin uses for
        // its arrows.
        TextUtil.drawScaledImage(g, panelBorder, 0 + x, 0 + y, TextUtil.scaleX(16), TextUtil.scaleX(12), 0, 0, 16, 12, 16, 12);
    }

    public static void drawIconAt(Graphics g, int destX, int destY, int srcX, int srcY, int width, int height) {
        // Uses the source size as the destination size, which drawIconScaled then scales.
        drawIconScaled(g, destX, destY, width, height, srcX, srcY, width, height);
    }

    public static void drawIconScaled(Graphics g, int destX, int destY, int destWidth, int destHeight, int srcX, int srcY, int srcWidth, int srcHeight) {
        // Source coordinates address a 34 by 15 sheet. Only the destination size is scaled, unlike
        // drawIconRaw, which passes it through unchanged.
        TextUtil.drawScaledImage(g, iconSheet, 0 + destX, 0 + destY, TextUtil.scaleX(destWidth), TextUtil.scaleX(destHeight), srcX, srcY, srcWidth, srcHeight, 34, 15);
    }

    public static Bitmap2[] getIconSet(int index) {
        return iconSets[index];
    }

    public static void loadIconSet(int index) {
        // A loaded set is left as it is, so repeated loads do nothing until unloadIconSet clears
        // it.
        if (iconSets[index] == null) {
            iconSets[index] = new Bitmap2[iconIds[index].length];
            for (int i = 0; i < iconSets[index].length; i++) {
                iconSets[index][i] = iconIds[index][i] >= 0 ? GameLoop.instance.loadBitmap("ui/img/" + iconIds[index][i]) : Bitmap2.create(1, 1);
            }
        }
    }

    public static void drawIconRaw(Graphics g, int destX, int destY, int destWidth, int destHeight, int srcX, int srcY, int srcWidth, int srcHeight) {
        TextUtil.drawScaledImage(g, iconSheet, 0 + destX, 0 + destY, destWidth, destHeight, srcX, srcY, srcWidth, srcHeight, 34, 15);
    }

    public static void unloadIconSet(int index) {
        if (iconSets[index] != null) {
            for (int i = 0; i < iconSets[index].length; i++) {
                // Each bitmap in the set, placeholders included, is released before the set is
                // dropped.
                iconSets[index][i].release();
            }
            iconSets[index] = null;
        }
    }
}
