package unnamed;

/**
 * Warps that a script orders: warpId is a row of the current map's area table, whose destination
 * map, position and facings are used as if the player had walked into that area. The same level
 * limit applies. immediate skips the fade wait, and a non-empty label is shown first.
 */
public class WarpHandler {
    public static final WarpHandler instance = new WarpHandler();

    public void warp(GameLoop loop, Creature player, int warpId, boolean immediate, String label) {
        MapArea area = MapArea.instance;
        if (area == null || warpId >= area.count) {
            GameLoop.logError("warp " + warpId);
            return;
        }
        if (player.getLevelCap() < area.levelLimits[warpId]) {
            GameLoop.showMessage(ArrayUtil.replace(MessageLog.getMessage(282), "$LEVEL", "" + area.levelLimits[warpId]));
            return;
        }
        if (label.length() > 0) {
            GameLoop.showMessage(label);
        }
        area.activateWithScale(area.mapIds[warpId], area.startDirs[warpId], area.targetPositions[warpId], area.cameraStartDirs[warpId]);
        area.pendingReset = immediate;
    }
}
