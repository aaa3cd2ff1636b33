/*
 * Draws a small HUD frame with a unit's level, name, HP and MP bars and numbers. The unit comes
 * from setUnit or, failing that, the game loop's active player. Unless GameLoop.ultraDownload is
 * set, the contents are rendered into an off-screen cacheImage. That image is repainted only when
 * level, name, HP, max HP, MP, max MP or the value returned by KindTable.drawTargetList differ
 * from the cached copies. Without the cache everything is drawn straight to the screen each frame.
 * setUnit clears the cached values to force a repaint, and dispose releases the off-screen bitmaps
 * and their Graphics.
 */
package unnamed;

/**
 * ユニット情報 (名前・HP/MPバー・レベル) を表示するHUD要素
 */
public class UnitInfoPanel2 extends BaseScreen {
    private Bitmap2 cacheImage; // キャッシュ用イメージ
    private Graphics cacheGraphics; // キャッシュ用Graphics
    private Bitmap2 hpBarImage; // HPバー用イメージ
    private Graphics hpBarGraphics; // HPバー用Graphics
    private Bitmap2 mpBarImage; // MPバー用イメージ
    private Graphics mpBarGraphics; // MPバー用Graphics
    private Bitmap2 frameImage; // フレーム背景画像
    private GameLoop game = null; // ゲームループ参照
    private Creature unit = null; // 表示中のユニット
    /**
     * Full bar width in scaled pixels. Fill lengths are computed against it.
     */
    private final int barWidth = TextUtil.scaleX(52); // バーの幅
    private final int barHeight = TextUtil.scaleX(3); // バーの高さ
    private String cachedName = ""; // キャッシュされたユニット名
    private int cachedLevel = -1; // キャッシュされたレベル
    private int cachedHp = -1; // キャッシュされたHP
    private int cachedMaxHp = -1; // キャッシュされた最大HP
    private int cachedMp = -1; // キャッシュされたMP
    private int cachedMaxMp = -1; // キャッシュされた最大MP
    /**
     * This value is also passed to KindTable.drawTargetList, so it is part of the state lookup as
     * well as the repaint key.
     */
    private int cachedState = -1; // キャッシュされた状態ID

    /**
     * ユニット未指定で初期化するコンストラクタ
     */
    public UnitInfoPanel2() {
        initLayers();
    }

    /**
     * ゲームループを受け取って初期化するコンストラクタ
     */
    public UnitInfoPanel2(GameLoop game) {
        this.game = game;
        initLayers();
    }

    /** UI描画に必要なイメージ・Graphicsを生成する */
    private void initLayers() {
        // The panel starts disabled on layer 300, sized 96x42, drawn at alpha 192.
        enabled = false;
        setLayer(300);
        width = 96;
        height = 42;
        setAlpha(192);
        frameImage = UiImages.getIconSet(1)[0];
        // Each bar bitmap is filled once with its gradient. draw copies only the left barFill
        // pixels of it.
        hpBarImage = Bitmap2.create(barWidth, barHeight);
        hpBarGraphics = hpBarImage.createGraphics();
        TextUtil.drawGradientStops(hpBarImage, hpBarGraphics, KindTable.defaultStops);
        mpBarImage = Bitmap2.create(barWidth, barHeight);
        mpBarGraphics = mpBarImage.createGraphics();
        TextUtil.drawGradientStops(mpBarImage, mpBarGraphics, KindTable.altStops);
        // The cache exists only without ultraDownload. It is cleared to Theme.GREEN, the same
        // colour given to setSolidColor, before every repaint.
        if (!GameLoop.ultraDownload) {
            cacheImage = Bitmap2.create(width, height - 4);
            cacheImage.setSolidColor(Theme.GREEN);
            cacheGraphics = cacheImage.createGraphics();
            cacheGraphics.setColor(Theme.GREEN);
            cacheGraphics.fillRect(0, 0, cacheImage.getWidth(), cacheImage.getHeight());
        }
    }

    /** キャッシュをリセットして次のdrawで再描画させる */
    private void resetCache() {
        // cachedState is left as it is, because it feeds the next KindTable.drawTargetList call;
        // clearing the other fields is enough to force a repaint.
        cachedName = "";
        cachedLevel = -1;
        cachedHp = -1;
        cachedMaxHp = -1;
        cachedMp = -1;
        cachedMaxMp = -1;
    }

    /** 表示対象のユニットを設定する */
    public void setUnit(Creature unit) {
        this.unit = unit;
        // Clearing the cached values makes the next draw repaint for the new unit.
        resetCache();
    }

    /** ユニット情報をフレーム内に描画する */
    @Override
    protected void draw(Graphics g) {
        // The active player is used only when no unit was set and a game loop exists. It is stored
        // into unit, so it stays until setUnit is called again.
        if (unit == null && this.game != null) {
            unit = this.game.getActivePlayer();
            if (unit == null)
                return;
        }
        int originX = posX;
        g.translate(originX, posY);
        // The frame takes the panel alpha; alpha is reset to 255 so inner pieces draw opaque.
        frameImage.setAlpha(getAlpha());
        TextUtil.drawBorder(g, frameImage, 0, 0, 95, 42, 0, 0, 95, 42, 95, 51);
        frameImage.setAlpha(255);
        int level = unit.level;
        String name = unit.label;
        // Names are blanked when the session hides them, unless debug is enabled.
        if (Session.instance.hideNames && !Debug.instance.enabled)
            name = "";
        int hp = unit.getHp();
        int maxHp = unit.maxHp;
        int mp = unit.mp;
        int maxMp = unit.maxMp;
        // Runs every frame with the previous state value and the HP bar bitmap. Its result is one
        // of the repaint keys.
        int stateEffect = KindTable.drawTargetList(unit, cachedState, hpBarImage, hpBarGraphics);
        // With no cache Graphics this condition is always true, so the contents are redrawn
        // directly onto g every frame.
        if (cacheGraphics == null || level != cachedLevel || !name.equals(cachedName) || hp != cachedHp
                || maxHp != cachedMaxHp || stateEffect != cachedState || mp != cachedMp || maxMp != cachedMaxMp) {
            Graphics target;
            if (cacheGraphics != null) {
                cacheGraphics.setColor(Theme.GREEN);
                cacheGraphics.fillRect(0, 0, cacheImage.getWidth(), cacheImage.getHeight());
                target = cacheGraphics;
            } else {
                target = g;
            }
            frameImage.setAlpha(255);
            // Three 14x9 icons from row 42 of the 95x51 sheet are placed at y 0, 18 and 29.
            TextUtil.drawBorder(target, frameImage, 1, 0, 14, 9, 0, 42, 14, 9, 95, 51);
            TextUtil.drawBorder(target, frameImage, 1, 18, 14, 9, 14, 42, 14, 9, 95, 51);
            TextUtil.drawBorder(target, frameImage, 1, 29, 14, 9, 28, 42, 14, 9, 95, 51);
            UiImages.arrowIcon.setAlpha(255);
            DigitRenderer.drawNumberFlagged(level, TextUtil.scaleX(12), TextUtil.scaleX(8), 4, 0, false, target);
            cachedLevel = level;
            target.setColor(Theme.WHITE);
            target.drawText(name, TextUtil.scaleX(32), TextUtil.scaleX(2) + Theme.defaultFont.getLineHeight());
            cachedName = name;
            if (maxHp > 0) {
                // Example: barWidth 52, hp 1 and maxHp 100 give 52*1/100 = 0, which is raised to 1
                // so any HP shows a sliver. hp 150 clamps to 52, and a negative hp gives 0.
                int barFill = barWidth * hp / maxHp;
                if (hp > 0 && barFill <= 0) {
                    barFill = 1;
                } else if (hp > maxHp) {
                    barFill = barWidth;
                } else if (hp < 0) {
                    barFill = 0;
                }
                target.setColor(Graphics.rgb(66, 82, 85));
                target.fillRect(TextUtil.scaleX(15), TextUtil.scaleX(24), barWidth, barHeight);
                target.drawImage(hpBarImage, TextUtil.scaleX(15), TextUtil.scaleX(24), 0, 0, barFill, barHeight);
                UiImages.arrowIcon.setAlpha(255);
                DigitRenderer.drawNumberAt(hp, TextUtil.scaleX(67), TextUtil.scaleX(24), 4, target);
                cachedHp = hp;
                cachedMaxHp = maxHp;
                cachedState = stateEffect;
            }
            if (maxMp > 0) {
                // MP uses the same fill rules as HP, drawn 11 scaled pixels lower. With maxMp 0 no
                // MP bar is drawn.
                int barFill = barWidth * mp / maxMp;
                if (mp > 0 && barFill <= 0) {
                    barFill = 1;
                } else if (mp > maxMp) {
                    barFill = barWidth;
                } else if (mp < 0) {
                    barFill = 0;
                }
                target.setColor(Graphics.rgb(66, 82, 85));
                target.fillRect(TextUtil.scaleX(15), TextUtil.scaleX(35), barWidth, barHeight);
                target.drawImage(mpBarImage, TextUtil.scaleX(15), TextUtil.scaleX(35), 0, 0, barFill, barHeight);
                UiImages.arrowIcon.setAlpha(255);
                DigitRenderer.drawNumberAt(mp, TextUtil.scaleX(67), TextUtil.scaleX(35), 4, target);
                cachedMp = mp;
                cachedMaxMp = maxMp;
            }
        }
        // The cached bitmap is drawn at the translated origin, whether or not it was repainted
        // this frame.
        if (cacheImage != null) {
            cacheImage.setVisible(true);
            g.drawComponent(cacheImage, 0, 0);
        }
        g.translate(0, 0);
    }

    @Override
    public void dispose() {
        // The cache image and Graphics exist only when created in initLayers, hence the null
        // check. The bar bitmaps always exist.
        if (cacheImage != null) {
            cacheGraphics.dispose();
            cacheGraphics = null;
            cacheImage.release();
            cacheImage = null;
        }
        hpBarGraphics.dispose();
        hpBarGraphics = null;
        hpBarImage.release();
        hpBarImage = null;
        mpBarGraphics.dispose();
        mpBarGraphics = null;
        mpBarImage.release();
        mpBarImage = null;
    }

}
