/*
 * Shows a centred popup that fades in three parts one after another: a top image strip, then the
 * title and hint labels together, then a bottom image strip. It closes itself once elapsed frame
 * time passes 3000 after the last part settles. The constructor sizes and centres the panel, loads
 * icon set 18 and calls show(). Each draw both paints the parts and advances their fade state in
 * reelOffsets and stopped, so the animation only moves while the panel is being drawn. dispose()
 * unloads the same icon set.
 */
package unnamed;

/**
 * タイトルとサブタイトルを画像とともに順にフェード表示するポップアップパネル
 */
public class SlotReelPanel extends BaseScreen {
    /**
     * Grows by GameLoop.frameMs per draw, but only once every part has finished fading in.
     */
    private int elapsed; // 経過時間
    private boolean[] stopped = new boolean[3]; // 各表示要素のフェード完了フラグ
    /**
     * A value of 255 means invisible and shifted 32 pixels; 0 means fully shown in place. Each
     * part is drawn with alpha 255 - |offset| and a horizontal shift of offset*32/255, so a
     * negative value fades the part and slides it the other way.
     */
    private int[] reelOffsets = new int[3]; // 各表示要素のオフセット値
    private int layout; // 下部画像の種類 (0 またはそれ以外)
    private Bitmap2[] reelImages; // パネル用画像配列
    private TextLabel titleLabel; // タイトルテキストラベル
    private TextLabel subtitleLabel; // サブタイトルテキストラベル

    /**
     * パネルを構築する
     * @param title   中央上側に表示するタイトル文字列
     * @param hint    中央下側に表示するヒント文字列
     * @param layout  下部に表示する画像の種類 (0 またはそれ以外)
     */
    public SlotReelPanel(String title, String hint, int layout) {
        this.layout = layout;
        UiImages.loadIconSet(18);
        reelImages = UiImages.iconSets[18];
        titleLabel = new TextLabel(title, Theme.defaultFont.getWidth(title), Theme.defaultFont.getHeight(), true,
                false);
        subtitleLabel = new TextLabel(hint, Theme.defaultFont.getWidth(hint), Theme.defaultFont.getHeight(), true,
                false);
        width = TextUtil.scaleX(240);
        height = TextUtil.scaleX(90);
        baseX = (Display3.getWidth() - width) / 2;
        baseY = (Display3.getHeight() - height) / 2;
        active = true;
        drawEvenIfCovered = true;
        setLayer(1000);
        setMargins(5, 0, 6, 0);
        show();
        // Every part starts at 255, so each one is invisible until its turn comes.
        for (int idx = 0; idx < 3; idx++)
            reelOffsets[idx] = 255;
    }

    /** パネル・画像・タイトル・サブタイトルを描画し、フェード状態も更新する */
    @Override
    protected void draw(Graphics g) {
        int[] bounds = new int[4];
        // Only the x position and width (bounds[0], bounds[2]) are used. A width of 0 or less
        // skips all drawing and all animation steps for that frame.
        BaseScreen.computeBounds(bounds, this);
        int boundsX = bounds[0];
        boundsX += posX;
        int boundsWidth = bounds[2];
        if (boundsWidth > 0) {
            int alpha = getAlphaValue(255);
            // The backdrop is scaled to 192/255 of the panel alpha; for example, alpha 255 gives
            // 192 and alpha 128 gives 96.
            g.setColor(Graphics.rgba(0, 0, 0, alpha * 192 / 255));
            g.fillRect(boundsX, posY, boundsWidth, height);
            reelImages[1].setAlpha(alpha);
            int cornerWidth;
            // The source corner slice is 83 wide. It is capped at half the width so the left and
            // right corners never overlap; for example, a width of 120 gives 60.
            if (83 > boundsWidth / 2) {
                cornerWidth = boundsWidth / 2;
            } else {
                cornerWidth = 83;
            }
            // The same 83x32 slice is drawn four times, each with a different flip value, one per
            // corner.
            g.setFlip(3);
            TextUtil.drawScaledImage(g, reelImages[1], boundsX + boundsWidth - TextUtil.scaleX(cornerWidth),
                    baseY + height - TextUtil.scaleX(32), TextUtil.scaleX(cornerWidth), TextUtil.scaleX(32), 0, 0, 83, 32,
                    83, 32);
            g.setFlip(1);
            TextUtil.drawScaledImage(g, reelImages[1], boundsX + boundsWidth - TextUtil.scaleX(cornerWidth), baseY,
                    TextUtil.scaleX(cornerWidth), TextUtil.scaleX(32), 0, 0, 83, 32, 83, 32);
            g.setFlip(2);
            TextUtil.drawScaledImage(g, reelImages[1], boundsX, baseY + height - TextUtil.scaleX(32),
                    TextUtil.scaleX(cornerWidth), TextUtil.scaleX(32), 0, 0, 83, 32, 83, 32);
            g.setFlip(0);
            TextUtil.drawScaledImage(g, reelImages[1], boundsX, baseY, TextUtil.scaleX(cornerWidth),
                    TextUtil.scaleX(32), 0, 0, 83, 32, 83, 32);
            // Fade-in happens only in phase 0. The first part not yet stopped is advanced, so the
            // parts settle strictly in order 0, 1, 2, and stopped[2] marks the end.
            if (getPhase() == 0) {
                if (!stopped[2]) {
                    int reelOffset = 0;
                    for (int r = 0; r < 3; r++) {
                        if (!stopped[r]) {
                            reelOffset = r;
                            break;
                        }
                    }
                    // The step is proportional to the remaining offset (offset*frameMs/200), which
                    // eases the fade out. For example, offset 255 with frameMs 20 steps by 25.
                    // Small offsets round to 0, so the clamp to 1 guarantees the offset reaches 0
                    // and stopped is set.
                    int decay = reelOffsets[reelOffset] * GameLoop.frameMs * 1 / 2 / 100;
                    if (decay <= 0)
                        decay = 1;
                    reelOffsets[reelOffset] -= decay;
                    if (reelOffsets[reelOffset] <= 0)
                        stopped[reelOffset] = true;
                } else {
                    elapsed += GameLoop.frameMs;
                    if (elapsed > 3000)
                        hide();
                }
            }
            // In phase 2 every offset becomes -(255 - alpha). As alpha drops from 255 to 0, all
            // three parts fade together and slide from 0 to -32 in the top strip's direction.
            if (getPhase() == 2) {
                for (int r = 0; r < 3; r++)
                    reelOffsets[r] = -(255 - alpha);
            }
            int reelImgX = (width - TextUtil.scaleX(114)) / 2 + boundsX;
            int reelImgY = TextUtil.scaleX(10) + baseY;
            reelImages[0].setAlpha(255 - Math.abs(reelOffsets[0]));
            // Draws the 114x19 region at the origin of the 139x33 sheet. Offset 255 draws it 32
            // pixels right of its centred x.
            TextUtil.drawScaledImage(g, reelImages[0], reelOffsets[0] * 32 / 255 + reelImgX, reelImgY,
                    TextUtil.scaleX(114), TextUtil.scaleX(19), 0, 0, 114, 19, 139, 33);
            // Both labels are centred on the whole display rather than on boundsX: the title sits
            // just above the midline and the hint 3 scaled pixels below it. Both use part 1's
            // offset.
            titleLabel.posX = (Display3.getWidth() - TextUtil.scaleX(titleLabel.width)) / 2;
            titleLabel.posY = Display3.getHeight() / 2 - titleLabel.height;
            subtitleLabel.posX = (Display3.getWidth() - TextUtil.scaleX(subtitleLabel.width)) / 2;
            subtitleLabel.posY = Display3.getHeight() / 2 + TextUtil.scaleX(3);
            titleLabel.setAlpha(255 - Math.abs(reelOffsets[1]));
            subtitleLabel.setAlpha(255 - Math.abs(reelOffsets[1]));
            titleLabel.render(g);
            subtitleLabel.render(g);
            int reelOffsetY = 65;
            int reelSliceWidth = 74;
            // Layout 0 takes the 65-wide slice at source x 0 of the second row (y 19). Any other
            // value takes the 74-wide slice starting at x 65.
            if (layout == 0) {
                reelOffsetY = 0;
                reelSliceWidth = 65;
            }
            reelImgX = (width - TextUtil.scaleX(reelSliceWidth)) / 2 + boundsX;
            reelImgY = baseY + height - TextUtil.scaleX(14) - TextUtil.scaleX(8);
            reelImages[0].setAlpha(255 - Math.abs(reelOffsets[2]));
            // The shift is subtracted here, so the bottom strip slides in from the opposite side
            // to the top strip.
            TextUtil.drawScaledImage(g, reelImages[0], reelImgX - reelOffsets[2] * 32 / 255, reelImgY,
                    TextUtil.scaleX(reelSliceWidth), TextUtil.scaleX(14), reelOffsetY, 19, reelSliceWidth, 14, 139, 33);
        }
    }

    @Override
    public void dispose() {
        // Releases the two labels and unloads icon set 18, which the constructor loaded.
        super.dispose();
        titleLabel.refresh();
        subtitleLabel.refresh();
        UiImages.unloadIconSet(18);
    }

}
