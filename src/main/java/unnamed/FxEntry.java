package unnamed;

/**
 * エフェクト管理の単一エントリ。
 * <p>
 * エフェクト ID をキーに、オフセット・スケール・ビルボード設定などの
 * メタデータとリソースを保持する。{@link FxList} のスロットから参照される。
 * <p>
 * master CSV またはバイナリデータから {@link FxRegistry} で生成される。
 * {@link #isLoaded()} でリソースロード状態を確認する。
 *
 * @see FxList
 * @see FxRegistry
 */
public class FxEntry {
    /** 登録されている固有 ID。 */
    public int id;
    
    /** 高さオフセット。 */
    public float yOffset;
    
    /** オフセット基準となる部位名。 */
    public String offsetName;
    
    /** 横スケール。 */
    public float scaleX;
    
    /** 縦スケール。 */
    public float scaleY;
    
    /** 横ビルボードフラグ。 */
    public boolean flipX;
    
    /** 縦ビルボードフラグ。 */
    public boolean flipY;
    
    /** ループフラグ。 */
    public boolean loop;
    
    /** テクスチャパス。 */
    public String effectPath;
    
    /** モデルファイルパス。 */
    public String modelPath;
    
    /** アニメーションファイルパス。 */
    public String animPath;
    
    /** {@link #matches(int, int)} の第 1 条件に対応するフラグ。 */
    public boolean mirrorX;
    
    /** {@link #matches(int, int)} の第 2 条件に対応するフラグ。 */
    public boolean mirrorY;
    
    /** フェード時間（-1 で無し）。 */
    public int cooldown;
    
    /** 3D モデル。 */
    Model3D model;
    
    /** テクスチャ。 */
    TextureImage texture;
    
    /** アニメーション。 */
    Animation3D anim;
    
    /** アニメーション時間を使うかどうか。 */
    boolean hasScale;
    
    /** 再生時間。 */
    public int duration;

    /** アニメーションから取得した長さ（無ければ -1）。 */
    public int cycleLength;

    /** モデルの生データ。 */
    public byte[] modelData;

    /** テクスチャの生データ。 */
    public byte[] textureData;

    /** アニメーションの生データ。 */
    public byte[] animData;
    
    /**
     * モデル・テクスチャ・アニメーションを設定する。アニメーションモデル以外は
     * 子リソースのアニメーションから長さを求める。
     *
     * @param model モデル
     * @param texture テクスチャ
     * @param animation アニメーション
     */
    public void setResources(final Model3D model, final TextureImage texture, final Animation3D animation) {
        // duration and hasScale change only when an animation length is found; otherwise the value
        // read from the CSV stays. A length of 65536 gives a duration of 100.
        int length = -1;
        if (!(model instanceof AnimatedModel)) {
            final ModelGroup group = (ModelGroup)model;
            for (int i = 0; i < group.size(); ++i) {
                final Resource3D child = group.getChild(i);
                if (child instanceof Animation3D) {
                    length = ((Animation3D)child).getDuration(0);
                    break;
                }
            }
        }
        else {
            // An AnimatedModel takes its length from the given animation, so that animation must
            // be present.
            length = animation.getDuration(0);
            ((AnimatedModel)model).setTexture(texture);
            ((AnimatedModel)model).setAnimation(animation, 0);
        }
        if (length >= 0) {
            this.hasScale = true;
            this.duration = length * 100 / 65536;
        }
        this.texture = texture;
        this.anim = animation;
        this.model = model;
        this.cycleLength = length;
    }
    
    /**
     * ロード済みかを返す。
     *
     * @return ロード済みなら true
     */
    public boolean isLoaded() {
        // The loaded state depends on the model alone.
        return this.model != null;
    }
    
    /**
     * 指定条件とフラグが一致するかを判定する。負の値の条件は無視する。
     *
     * @param dx 第 1 条件（負: 無視, 0: false, 正: true）
     * @param dy 第 2 条件
     * @return 一致すれば true
     */
    boolean matches(final int dx, final int dy) {
        // A negative argument accepts either flag value, 0 requires the flag to be false, and a
        // positive value requires it to be true. For example, matches(1, -1) holds for any entry
        // with mirrorX set.
        return (dx < 0 || this.mirrorX == dx > 0) && (dy < 0 || this.mirrorY == dy > 0);
    }
}
