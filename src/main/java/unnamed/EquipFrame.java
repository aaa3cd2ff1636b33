/*
 * Paints a screen backdrop: a frame sprite stretched over the full width in a band scaleX(240) -
 * margin tall, and, for a frame built with a target, top and bottom edge strips, a status bar and
 * the target drawn above the band. The target constructor places the target through attach and
 * takes its background from icon set 1. It loads icon set 8 only when that set is not already
 * available, and prepare unloads it only in that case. layout builds frameSprite, which paint
 * draws, so layout must run before paint.
 */
package unnamed;

public class EquipFrame extends Placement {

    private static final int[] BORDER_IDS = { 35, 69, 71 };

    private Bitmap2 frameSprite;

    private Component target = null;

    private final int[] frameSlots = {
        50, 100, 103, 32, 41, 65
    };

    private final int width = Screen2.screenWidth();
    private final int height = Screen2.screenHeight();
    private final int margin = TextUtil.scaleX(14);
    private final int innerHeight = TextUtil.scaleX(240) - margin;
    /**
     * Half the height left over around the scaled 240 band, rounded up: with height 320 and
     * scaleX(240) = 240 it is (321 - 240) / 2 = 40. It is zero or below when the screen is no
     * taller than the band.
     */
    private final int edgeOffset = (height + 1 - TextUtil.scaleX(240)) / 2;
    private Bitmap2 bgSprite = null;
    private Bitmap2[] edgeSprites = null;
    private boolean ownsSprites;

    public EquipFrame() {
        layout();
    }

    public EquipFrame(Component target, int i) {
        attach(target, i);
        bgSprite = UiImages.getIconSet(1)[8];
        if (edgeOffset > 0) {
            edgeSprites = UiImages.getIconSet(8);
            if (edgeSprites == null) {
                UiImages.loadIconSet(8);
                edgeSprites = UiImages.getIconSet(8);
                // Records that this frame loaded set 8 itself, so prepare unloads only a set it
                // loaded.
                ownsSprites = true;
            }
        }
        layout();
    }

    private void layout() {
        // The first entry is the band's top, the same y that paint passes to drawPart.
        bounds = new int[]{ edgeOffset + margin, edgeOffset, 0, 0 };
        frameSprite = TextUtil.createSprite(
                innerHeight,
                frameSlots[0],
                frameSlots[1],
                frameSlots[2],
                frameSlots[3],
                frameSlots[4],
                frameSlots[5]
                );
    }

    @Override
    public void prepare() {
        frameSprite.release();
        frameSprite = null;
        if (ownsSprites) {
            UiImages.unloadIconSet(8);
        }
    }

    /**
     * Gives the owner the frame's margins, as applyBounds does: marginLeft becomes the top of the
     * content band.
     */
    public void setOwner(Component owner) {
        applyBounds(owner);
    }

    public void attach(Component target, int i) {
        this.target = target;
        target.posX = (width - target.getWidth()) / 2;
        // Places the target so that its bottom, i pixels below its top, sits one scaled pixel
        // above the band; the target constructor passes the font height as i.
        target.posY = edgeOffset + margin - i - TextUtil.scaleX(1);
    }

    @Override
    public void paint(Component component, Graphics sb1) {
        int alpha = component.getAlpha();
        drawPart(sb1, 0, edgeOffset + margin, width, innerHeight, alpha);
        // Only the two-argument constructor sets bgSprite, so a frame from the no-argument
        // constructor paints only the band.
        if (bgSprite != null) {
            if (edgeOffset > 0) {
                // edgeSprites is loaded only when edgeOffset > 0, which is the same test that
                // guards this block.
                for (int i = 0; i < edgeSprites.length; i++) {
                    edgeSprites[i].setAlpha(alpha);
                }
                TextUtil.drawScaledImage(sb1, edgeSprites[0], 0, 0, width, edgeOffset, 0, 0, 240, 40, 240, 40);
                TextUtil.drawScaledImage(sb1, edgeSprites[1], 0, height - edgeOffset, width, edgeOffset, 0, 0, 240, 40, 240, 40);
            }
            BurstRenderer.drawStatusBar(edgeOffset, margin, BORDER_IDS, 255, bgSprite, sb1, alpha);
            if (target != null) {
                target.setAlpha(alpha);
                target.render(sb1);
            }
        }
    }

    /**
     * The source region is one column wide and innerHeight tall, so that column is stretched
     * across destW.
     */
    protected void drawPart(Graphics sb1, int destX, int destY, int destW, int destH, int alpha) {
        frameSprite.setAlpha(alpha);
        sb1.drawImage(frameSprite, destX, destY, destW, destH,
                0, 0, 1, innerHeight);
    }
}
