package unnamed;

/**
 * 戦闘ダメージ表示リスト。
 * <p>
 * 32 個の固定スロットでダメージ数値を管理し、クリーチャーの頭上に表示する。
 * 同じ対象への連続表示では、既存の表示と重ならないよう Y オフセットをずらす。
 * <p>
 * {@link #acquire(int, Creature, boolean)} でスロットを登録し、{@link #update(GameLoop)}
 * で毎フレーム描画する。数字 0〜9 と "MISS" の Bitmap2 をフォントから生成して使う。
 * Integer.MIN_VALUE はアイコンで表示する。
 */
public class DamageList implements GameStep {
    /** DamageList のシングルトンインスタンス。 */
    public static DamageList instance = new DamageList();

    /** 描画するダメージ表示の最大数。 */
    private final int capacity;

    /** アクティブ状態フラグ。 */
    private boolean[] active;

    /** 経過時間。 */
    private int[] elapsed;

    /** 表示時間。 */
    private int[] lifetime;

    /** ダメージ値。 */
    private int[] damage;

    /** 数字スプライト配列。 */
    private Bitmap2[][] frames;

    /** 対象のクリーチャー。 */
    private Creature[] owners;

    /** 色種別。 */
    private int[] kinds;

    /** スロットごとの Y オフセット。 */
    private int[] offsets;

    /** 0 以上の値用の数字スプライト配列。 */
    private Bitmap2[] hitSprites;

    /** 負の値用の数字スプライト配列。 */
    private Bitmap2[] missSprites;

    /**
     * DamageList を構築し、スロット用の配列を初期化する。
     * フォントから数字 0〜9 と "MISS" の Bitmap2 を色違いで 2 組生成し、
     * 縁取り付きで描画する。
     */
    private DamageList() {
        // Every per-slot array has this same length of 32. acquire and update both loop to
        // capacity, so changing one size means changing all of them.
        this.capacity = 32;
        this.active = new boolean[32];
        this.elapsed = new int[32];
        this.lifetime = new int[32];
        this.damage = new int[32];
        this.frames = new Bitmap2[32][];
        this.owners = new Creature[32];
        this.kinds = new int[32];
        this.offsets = new int[32];
        int outlineColor = Graphics.paletteColor(0);
        int hitColor = Graphics.paletteColor(4);
        int missColor = Graphics.paletteColor(10);
        Font font = Font.getFont(1896940032);
        // Index 0–9 holds the digit glyph and index 10 holds "MISS". There is one set per color,
        // so both arrays have 11 entries.
        this.hitSprites = new Bitmap2[11];
        this.missSprites = new Bitmap2[11];
        Bitmap2[][] spriteSets = { this.hitSprites, this.missSprites };
        for (int i = 0; i < spriteSets.length; ++i) {
            final Bitmap2[] sprites = spriteSets[i];
            for (int j = 0; j < 11; ++j) {
                String text;
                if (j < 10) {
                    text = String.valueOf(j);
                }
                else {
                    text = "MISS";
                }
                // Width assumes each character is half the font height wide. For a height of 20,
                // "MISS" gives 40 px, and the 1 px border on each side makes the bitmap 42 by 22.
                final int width = font.getHeight() / 2 * text.length();
                final int height = font.getHeight();
                // 縁取り色と異なる背景色で塗り、透過色として扱う
                final int backgroundColor = outlineColor + 1;
                final Bitmap2 bitmap2 = Bitmap2.create(width + 2, height + 2);
                sprites[j] = bitmap2;
                // The bitmap and its Graphics are recorded in the load log only when the log is
                // open.
                if (ScratchpadStore.loadLog != null) {
                    ScratchpadStore.loadLog.addElement(new Object[] { "g_buf", bitmap2 });
                }
                final Graphics g = bitmap2.getGraphics();
                if (ScratchpadStore.loadLog != null) {
                    ScratchpadStore.loadLog.addElement(new Object[] { "g", g });
                }
                g.setColor(backgroundColor);
                g.fillRect(0, 0, 100, 100);
                g.setFont(font);
                // Moves the origin past the 1 px border and down to the baseline, so drawString
                // with y 0 lands inside the bitmap.
                g.translate(1, font.getAscent() + 1);
                g.setColor(outlineColor);
                // The outline color is drawn at four 1 px offsets and the fill color after it,
                // which leaves a one-pixel outline. The fill must be drawn last.
                g.drawString(text, -1, 0);
                g.drawString(text, 1, 0);
                g.drawString(text, 0, 1);
                g.drawString(text, 0, -1);
                if (sprites == this.hitSprites) {
                    g.setColor(hitColor);
                }
                else {
                    g.setColor(missColor);
                }
                g.drawString(text, 0, 0);
                g.dispose();
                // Every pixel still in the background color becomes see-through.
                bitmap2.setTransparentColor(backgroundColor);
                bitmap2.setTransparent(true);
            }
        }
    }
    
    /**
     * 指定クリーチャーの頭上にダメージ数値を表示するスロットを登録する。
     * <p>
     * 空きスロットを先頭から検索し、ダメージ値の絶対値を保存する。
     * 0 以上と負の値で色を切り替え、間隔調整が有効なら同じ対象の
     * 既存の表示より上にずらし、表示開始も遅らせる。
     *
     * @param value ダメージ値（負の場合は別色、Integer.MIN_VALUE の場合はアイコン表示）
     * @param creature 対象クリーチャー
     * @param stack 連続表示時の間隔調整フラグ
     * @return 使用したスロットインデックス（空きが無ければ -1）
     */
    public int acquire(final int value, final Creature creature, final boolean stack) {
        // Returns -1 when no slot is free, when the creature's ownerKind differs from
        // RenderStep.instanceCount, or when an exception is caught.
        int slot = -1;
        try {
            if (creature == null || creature.ownerKind == RenderStep.instanceCount) {
                // The first free slot wins, so lower indices are reused first.
                for (int i = 0; i < this.capacity; ++i) {
                    if (!this.active[i]) {
                        // Zero and positive values use kind 1 and the hit sprites. Negative values
                        // use kind 0 and the miss sprites.
                        if (value >= 0) {
                            this.kinds[i] = 1;
                            this.frames[i] = this.hitSprites;
                        }
                        else {
                            this.kinds[i] = 0;
                            this.frames[i] = this.missSprites;
                        }
                        this.elapsed[i] = 0;
                        this.lifetime[i] = 1500;
                        // Math.abs(Integer.MIN_VALUE) overflows back to Integer.MIN_VALUE, so that
                        // value survives here and update draws the icon for it. Every other value
                        // is stored positive.
                        this.damage[i] = Math.abs(value);
                        this.owners[i] = creature;
                        this.active[i] = true;
                        this.offsets[i] = 0;
                        // Each active slot on the same creature whose offset is at least the
                        // running offset pushes this one TextUtil.scale(8) higher. A neighbour that
                        // has not started yet (elapsed at or below 0) also delays this one by 200
                        // ms, so a third hit in a row starts at -400 when scanned in order.
                        if (stack) {
                            for (int j = 0; j < this.capacity; ++j) {
                                if (this.active[j] && this.owners[j] == creature && this.offsets[j] >= this.offsets[i] && j != i) {
                                    this.offsets[i] = this.offsets[j] + TextUtil.scale(8);
                                    if (this.elapsed[j] <= 0) {
                                        // A negative elapsed hides the slot in update until it
                                        // reaches 0. The 1500 ms lifetime counts from that
                                        // negative start, so the visible time is still 1500 ms.
                                        this.elapsed[i] = this.elapsed[j] - 200;
                                    }
                                }
                            }
                        }
                        slot = i;
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return slot;
    }
    
    /**
     * 全スロットを非アクティブにしてクリーチャー参照をクリアする。
     * {@link #dispose()} から呼ばれる。
     */
    void clear() {
        // Owners are nulled so that cleared slots hold no creature reference.
        for (int i = 0; i < this.capacity; ++i) {
            this.owners[i] = null;
            this.active[i] = false;
        }
    }
    
    /**
     * アクティブな各スロットを描画する。
     * <p>
     * 経過時間に応じて数字を跳ね上げ、クリーチャーの画面座標から位置を求めて描画する。
     * 数字が画面幅をはみ出す場合は X 位置を補正し、負の X 座標は 0 に丸める。
     * 表示時間を過ぎたスロットは解放する。
     *
     * @param loop ゲームループ（描画先とフレーム時間を保持）
     */
    @Override
    public void update(final GameLoop loop) {
        final Graphics renderer = loop.graphics;
        // Each slot has its own try, so an exception in one slot is printed and the others still
        // draw.
        for (int i = 0; i < this.capacity; ++i) {
            try {
                if (this.active[i]) {
                    if (this.owners[i] == null) {
                        this.elapsed[i] += GameLoop.frameMs;
                        if (this.elapsed[i] >= this.lifetime[i]) {
                            this.active[i] = false;
                        }
                        continue;
                    }
                    final Bitmap2[] sprites = this.frames[i];
                    int x = this.owners[i].screenX;
                    // Only the height of the first sprite is used. The number is lifted by that
                    // height times TextUtil.scale(250)/100, plus the stacking offset.
                    final int baseY = this.owners[i].screenY - sprites[0].getHeight() * TextUtil.scale(250) / 100 - this.offsets[i];
                    int y;
                    // During the first 500 ms the number rises and falls once. The sine angle runs
                    // from 0 to 180 degrees, so it peaks 12 px higher at 250 ms.
                    if (this.elapsed[i] < 500) {
                        y = baseY - (int)(12.0f * MathUtil.sinDeg(this.elapsed[i] * 180 / 500));
                    }
                    else {
                        y = baseY;
                    }
                    // Slots delayed by acquire (negative elapsed) are not drawn, but their time
                    // still advances below.
                    if (this.elapsed[i] >= 0) {
                        if (x < 0) {
                            x = 0;
                        }
                        // The Integer.MIN_VALUE icon skips the right-edge and width clamps.
                        if (this.damage[i] == Integer.MIN_VALUE) {
                            DigitRenderer.drawIcon(x + TextUtil.scale(16), y + TextUtil.scale(11), renderer);
                        }
                        else {
                            // Keeps the anchor, x plus TextUtil.scale(16), within the screen width.
                            if (TextUtil.scale(16) + x > Screen2.getWidth()) {
                                x = Screen2.getWidth() - TextUtil.scale(16);
                            }
                            // left is the anchor minus the measured width of the number. When it is
                            // below zero, x is pushed right by the same amount, which brings that
                            // value to 0.
                            final int left = TextUtil.scale(16) + x - DigitRenderer.measureWidth(this.damage[i], TextUtil.scale(16), 0);
                            if (left < 0) {
                                x -= left;
                            }
                            DigitRenderer.drawPanelDigits(this.damage[i], this.kinds[i], x + TextUtil.scale(16), y + TextUtil.scale(11), renderer);
                        }
                    }
                    // Every active slot advances by one frame. The slot is freed once elapsed
                    // reaches its lifetime.
                    this.elapsed[i] += GameLoop.frameMs;
                    if (this.elapsed[i] >= this.lifetime[i]) {
                        this.active[i] = false;
                        this.owners[i] = null;
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * 全スロットをクリアする。
     */
    @Override
    public void dispose() {
        this.clear();
    }
    
    @Override
    public String toString() {
        return "DamageList";
    }
}
