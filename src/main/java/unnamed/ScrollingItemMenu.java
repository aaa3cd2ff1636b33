/*
 * Adds touch tab switching in fullscreen: when the keys give no tab step, each pressed touch in
 * the header band over the left or right arrow steps the tab back or forward and starts a burst
 * over that box. Two touches on the same arrow step twice, and one on each arrow cancel out.
 */
package unnamed;

// Lets touches on the left and right of the tab header switch tabs.

public class ScrollingItemMenu extends ItemMenu {

    public ScrollingItemMenu(int menuType, Object itemSource, GameLoop gameLoop, BattleScreen battleScreen, PlayerStatusBar[] statuses) {
        super(menuType, itemSource, gameLoop, battleScreen, statuses);
    }

    @Override
    protected int countItems() {
        int totalItems = super.countItems();

        boolean fullscreen = ViewHandler.instance.fullscreen;
        if (fullscreen) {
            if (!(0 == totalItems)) {
                return totalItems ;
            }
            int sw = TextUtil.scaleX(16);
            int ss = margin + TextUtil.scaleX(15);
            int ms = TextUtil.scaleX(12);
            int i3 = width - sw - ss;
            int i4 = Math.min(sw, ss);
            int bw = ms + 2 * i4;
            int bh = marginLeft + subOffsetY;
            int my = posY - subOffsetY - TextUtil.scaleX(1);
            // The left box starts sw - min(sw, ss) past posX, so when sw is not larger than ss it
            // starts at posX itself.
            int dx = (0 == i4) ? 0 : (sw - i4);
            int dy = (0 == i4) ? 0 : (ss - i4);

            for (int i5 = 0; i5 < TouchPoint.getAll().length; i5++) {
                TouchPoint point = TouchPoint.getAll()[i5];
                if (!point.pressed) {
                    continue;
                }

                int mx = point.x;
                int pointY = point.y;

                if (my > pointY || (my + bh) < pointY) {
                    continue;
                }

                if (mx >= (posX + dx) && mx <= posX + dx + bw) {
                    totalItems--;
                    BurstRenderer.addBurst(posX + dx, my, bw, bh);
                }

                if (mx >= posX + sw + i3 - ms - i4 && mx <= (posX + sw + i3 - ms - i4) + bw) {
                    totalItems++;
                    BurstRenderer.addBurst((posX + sw + i3 - ms - i4), my, bw, bh);
                }
            }   
        }
        return totalItems;
    }
}
