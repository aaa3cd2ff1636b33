package unnamed;

/**
 * FX スロットリスト。最大 32 スロットのエフェクトを管理し、
 * 描画・位置更新・ライフサイクルを担当する。
 * <p>
 * {@link #spawn(int, Creature)} でエフェクトを発生させ、
 * {@link #update(GameLoop)} で毎フレーム描画・更新する。
 *
 * @see FxEntry
 * @see FxRegistry
 */
public class FxList implements GameStep {
    /** FxList のシングルトンインスタンス。 */
    public static FxList instance;
    
    /** エントリ検索用レジストリ。 */
    FxRegistry registry;
    
    /** 描画時に半透明モードを強制するフラグ。 */
    boolean paused;
    
    /** カメラ参照。 */
    BaseCamera host;
    
    /** 同時描画可能な最大数。 */
    public int capacity;
    
    /** アクティブ状態。 */
    public boolean[] active;
    
    /** FxEntry 配列。 */
    public FxEntry[] entries;
    
    /** 変換行列配列。 */
    Matrix[] transforms;
    
    /** 経過時間配列。 */
    int[] elapsed;
    
    /** 追従対象クリーチャー。 */
    public Creature[] targets;
    
    /** 追従対象の状態 ID（-1 で追従なし）。 */
    public int[] bindIds;
    
    /** 残り時間配列。 */
    int[] remain;
    
    /** 位置 Vec3 配列。 */
    Vec3[] offsets;
    
    /** 追加の Y 軸回転配列。 */
    public float[] heights;
    
    /** スロット側で読み込んだリソースかどうか。 */
    boolean[] loaded;
    
    /** モデル配列。 */
    Model3D[] models;
    
    /** テクスチャ配列。 */
    TextureImage[] textures;
    
    /** アニメーション配列。 */
    Animation3D[] animations;
    
    /** アニメーション時間を使うかどうか。 */
    boolean[] scaled;
    
    /** 各リソースの時間配列。 */
    int[] durations;
    
    /**
     * FxList を構築し、スロット配列を初期化する。
     *
     * @param target カメラ
     */
    public FxList(final BaseCamera target) {
        // findById goes through this reference captured at construction, while spawnEntry reads
        // FxRegistry.instance anew for its loader.
        this.registry = FxRegistry.instance;
        this.paused = false;
        // Constructing an FxList replaces the static instance; dispose clears it again.
        FxList.instance = this;
        this.host = target;
        this.capacity = 32;
        this.active = new boolean[32];
        this.entries = new FxEntry[32];
        this.transforms = new Matrix[32];
        this.elapsed = new int[32];
        this.targets = new Creature[32];
        this.bindIds = new int[32];
        this.remain = new int[32];
        this.offsets = new Vec3[32];
        this.heights = new float[32];
        this.loaded = new boolean[32];
        this.models = new Model3D[32];
        this.textures = new TextureImage[32];
        this.animations = new Animation3D[32];
        this.scaled = new boolean[32];
        this.durations = new int[32];
        // Each slot owns one Vec3 and one Matrix, which are reused every frame rather than
        // allocated.
        for (int i = 0; i < 32; ++i) {
            this.offsets[i] = new Vec3();
            this.transforms[i] = new Matrix();
        }
    }
    
    /**
     * ID によるエフェクトの発生。レジストリから ID に一致するエントリを検索し、発生させる。
     *
     * @param n エフェクト ID
     * @param creature 対象クリーチャー
     * @return スロットインデックス（空きが無ければ -1）
     */
    public int spawn(final int n, final Creature creature) {
        // An unknown ID gives a null entry, which spawnEntry rejects with -1.
        return this.spawnEntry(this.registry.findById(n), creature);
    }

    public int spawn(final FxEntry entry, final Creature creature) {
        return this.spawnEntry(entry, creature);
    }
    
    /**
     * エントリを指定してエフェクトを発生させる。
     * <p>
     * エントリがロード済みならそのリソースを使い、そうでなければ
     * バイトデータまたはパスからリソースを読み込んでスロットに登録する。
     *
     * @param entry エフェクトエントリ
     * @param creature 追従対象（null 可）
     * @return スロットインデックス（空きが無ければ -1）
     */
    public int spawnEntry(final FxEntry entry, final Creature creature) {
        int n = -1;
        // Nothing is spawned for a null entry or for a creature whose ownerKind differs from
        // RenderStep.instanceCount. A null creature is allowed; the effect then stays wherever
        // spawnAt puts it.
        if ((creature == null || creature.ownerKind == RenderStep.instanceCount) && entry != null) {
            final FxRegistry instance = FxRegistry.instance;
            int n2 = -1;
            // The first free slot is taken. n2 stays -1 when all 32 slots are active.
            for (int i = 0; i < this.capacity; ++i) {
                if (!this.active[i]) {
                    n2 = i;
                    break;
                }
            }
            final int n3 = n2;
            if (n3 >= 0) {
                TextureImage textures2 = null;
                Animation3D animations = null;
                if (entry.isLoaded()) {
                    // Resources are shared with the entry. loaded stays false so that remove does
                    // not release what the entry still holds.
                    this.loaded[n3] = false;
                    this.models[n3] = entry.model;
                    this.textures[n3] = entry.texture;
                    this.animations[n3] = entry.anim;
                    this.scaled[n3] = entry.hasScale;
                    this.durations[n3] = entry.duration;
                }
                else {
                    final ResourceLoader source = instance.source;
                    Model3D model;
                    // Raw bytes take precedence over paths. The same modelData test also decides
                    // the source of the texture and the animation.
                    if (entry.modelData != null) {
                        model = (Model3D)Resource3D.load(entry.modelData);
                    }
                    else {
                        model = (Model3D)ScratchpadStore.loadResource(source, entry.modelPath);
                    }
                    final Model3D effectModel = model;
                    int a = -1;
                    // A model that is not an AnimatedModel is treated as a ModelGroup, and its
                    // first Animation3D child sets the duration. With no such child, a stays -1.
                    if (!(effectModel instanceof AnimatedModel)) {
                        final ModelGroup group = (ModelGroup)effectModel;
                        int j = 0;
                        while (j < group.size()) {
                            final Resource3D child = group.getChild(j);
                            if (child instanceof Animation3D) {
                                a = ((Animation3D)child).getDuration(0);
                                break;
                            }
                            ++j;
                        }
                    }
                    else {
                        if (entry.modelData != null) {
                            textures2 = (TextureImage)Resource3D.load(entry.textureData);
                            animations = (Animation3D)Resource3D.load(entry.animData);
                        }
                        else {
                            textures2 = (TextureImage)ScratchpadStore.loadResource(source, entry.effectPath);
                            animations = (Animation3D)ScratchpadStore.loadResource(source, entry.animPath);
                        }
                        a = animations.getDuration(0);
                    }
                    this.textures[n3] = textures2;
                    this.animations[n3] = animations;
                    this.models[n3] = effectModel;
                    // An animation length is converted as length * 100 / 65536, so 131072 becomes
                    // 200. Without an animation, the entry's duration is used and time is passed
                    // unscaled.
                    if (a >= 0) {
                        this.scaled[n3] = true;
                        this.durations[n3] = a * 100 / 65536;
                    }
                    else {
                        this.scaled[n3] = false;
                        this.durations[n3] = entry.duration;
                    }
                    // Marks the resources as owned by the slot, so remove releases them.
                    this.loaded[n3] = true;
                }
                this.heights[n3] = 0.0f;
                this.entries[n3] = entry;
                this.elapsed[n3] = 0;
                this.targets[n3] = creature;
                this.remain[n3] = this.durations[n3];
                this.bindIds[n3] = -1;
                this.active[n3] = true;
                // Looping entries are tied to the creature's current state and last until that
                // state changes.
                if (entry.loop) {
                    this.bindOwner(n3);
                }
                n = n3;
            }
        }
        return n;
    }
    
    /**
     * 指定座標にエントリを発生させる。{@link #spawnEntry(FxEntry, Creature)} 後に座標を設定する。
     *
     * @param entry エフェクトエントリ
     * @param vec3 発生座標
     * @return スロットインデックス
     */
    public int spawnAt(final FxEntry entry, final Vec3 vec3) {
        final int spawnEntry = this.spawnEntry(entry, null);
        if (spawnEntry >= 0) {
            // The position is set only here. With no target, update never overwrites it.
            this.offsets[spawnEntry].set(vec3);
        }
        return spawnEntry;
    }
    
    /**
     * 全スロットのエフェクトを解放する。
     */
    public void clearAll() {
        for (int i = 0; i < this.capacity; ++i) {
            this.remove(i);
        }
    }
    
    /**
     * 指定スロットのエフェクトを解放する。スロット側で読み込んだリソースは破棄する。
     *
     * @param n スロットインデックス（負の値や非アクティブなら無視）
     */
    public void remove(final int n) {
        // Negative or inactive indices are ignored. Only resources owned by the slot are released;
        // those owned by the entry are just dropped.
        if (n >= 0 && this.active[n]) {
            if (this.loaded[n]) {
                GpuResources.release(this.models[n]);
                GpuResources.release(this.textures[n]);
                GpuResources.release(this.animations[n]);
            }
            this.models[n] = null;
            this.textures[n] = null;
            this.animations[n] = null;
            this.active[n] = false;
            this.targets[n] = null;
        }
    }
    
    /**
     * 残り時間を外部指定する。追従を解除して指定時間を設定する。
     *
     * @param n スロットインデックス
     * @param remain 設定する時間
     */
    public void setRemain(final int n, final int remain) {
        // Negative indices are ignored. Clearing the bind makes update count remain down and fade
        // over the entry's cooldown.
        if (n >= 0) {
            this.bindIds[n] = -1;
            this.remain[n] = remain;
        }
    }
    
    /**
     * 毎フレームの描画。アクティブスロットの変換行列を計算して描画する。
     * 1 周目でアニメーションモデル、2 周目でそれ以外を描画する。
     * <p>
     * 追従中は対象の状態が変わった時点でフェードに移り、
     * それ以外は残り時間が尽きたスロットを解放する。
     *
     * @param loop ゲームループ
     */
    @Override
    public void update(final GameLoop loop) {
        final GlRenderer renderer = (GlRenderer)loop.graphics;
        // Pass 0 draws AnimatedModel slots and pass 1 draws the rest, so all animated effects are
        // drawn first.
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < this.capacity; ++j) {
                if (this.active[j]) {
                    final Model3D model = this.models[j];
                    final Creature creature = this.targets[j];
                    if (model instanceof AnimatedModel == (i == 0)) {
                        final FxEntry fxInfo = this.entries[j];
                        // A followed effect takes its position each frame from the attach point
                        // named by offsetName, or from the creature position when that name is
                        // empty, and then adds yOffset.
                        if (creature != null) {
                            if (fxInfo.offsetName.length() != 0) {
                                creature.getBonePosition(this.offsets[j], fxInfo.offsetName);
                            }
                            else {
                                this.offsets[j].set(creature.position);
                            }
                            this.offsets[j].add(0.0f, fxInfo.yOffset, 0.0f);
                        }
                        final Matrix matrix = this.transforms[j];
                        // With flipY the effect faces the camera yaw and heights is not added.
                        // Otherwise it turns with the creature's heading plus heights.
                        final float n = fxInfo.flipY ? this.host.yaw : ((creature != null) ? creature.heading : 0.0f) + this.heights[j];
                        final float n3;
                        final float n2 = n3 = (fxInfo.flipX ? (-this.host.pitch) : 0.0f);
                        final float scaleX = fxInfo.scaleX;
                        final float scaleY = fxInfo.scaleY;
                        matrix.setIdentity();
                        matrix.translate(this.offsets[j]);
                        matrix.rotate(0.0f, 1.0f, 0.0f, n);
                        if (n3 != 0.0f) {
                            matrix.rotate(1.0f, 0.0f, 0.0f, n2);
                        }
                        // X and Z share scaleX.
                        matrix.scale(scaleX, scaleY, scaleX);
                        final int[] elapsed = this.elapsed;
                        final int n4 = j;
                        elapsed[n4] += GameLoop.frameMs;
                        // Elapsed wraps to 0 once it passes the duration, so the animation loops
                        // for as long as the slot lives.
                        if (this.elapsed[j] > this.durations[j]) {
                            this.elapsed[j] = 0;
                        }
                        boolean finished = false;
                        if (this.bindIds[j] >= 0) {
                            // A bound slot drops its bind when the creature is gone, changes state
                            // or is stunned. remain is then set to the fade time and the slot is
                            // not removed this frame. With cooldown -1 it is removed on the next
                            // frame.
                            if (creature == null || creature.getStateId() != this.bindIds[j] || creature.isStunned) {
                                finished = true;
                            }
                            if (finished) {
                                finished = false;
                                this.bindIds[j] = -1;
                                this.remain[j] = fxInfo.cooldown;
                            }
                        }
                        else {
                            final int[] remain = this.remain;
                            final int n5 = j;
                            remain[n5] -= GameLoop.frameMs;
                            if (this.remain[j] <= 0) {
                                finished = true;
                            }
                        }
                        float n6 = -1.0f;
                        // Fade alpha is the share of the cooldown still left; cooldown 1000 with
                        // remain 250 gives 25. It applies only to unbound slots with a positive
                        // cooldown.
                        if (this.bindIds[j] < 0 && fxInfo.cooldown > 0 && this.remain[j] < fxInfo.cooldown) {
                            n6 = Math.max(0.0f, 100.0f * this.remain[j] / fxInfo.cooldown);
                        }
                        if (finished) {
                            this.remove(j);
                        }
                        else {
                            // A model taken from the entry is shared between slots, so each draw
                            // sets this slot's texture and animation first.
                            if (model instanceof AnimatedModel) {
                                ((AnimatedModel)model).setTexture(this.textures[j]);
                                ((AnimatedModel)model).setAnimation(this.animations[j], 0);
                            }
                            if (n6 < 0.0f) {
                                model.setBlendMode((model instanceof AnimatedModel || !Platform.useAltBlend()) ? 0 : -2);
                                model.setAlpha(100.0f);
                            }
                            else {
                                if (model instanceof AnimatedModel) {
                                    model.setBlendMode(64);
                                }
                                else {
                                    model.setBlendMode(Platform.useAltBlend() ? -2 : 0);
                                }
                                model.setAlpha(n6);
                            }
                            if (this.scaled[j]) {
                                // This is the inverse of the spawn conversion: 50 becomes 32768.
                                // The long arithmetic avoids int overflow.
                                model.setTime((int)(this.elapsed[j] * 65536L / 100L));
                            }
                            else {
                                renderer.resetState();
                                model.setTime(this.elapsed[j]);
                            }
                            // The paused flag overrides whichever blend mode was chosen above.
                            if (this.paused) {
                                model.setBlendMode(64);
                            }
                            renderer.draw(model, matrix);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 半透明モード強制フラグを設定する。
     *
     * @param paused 設定する状態
     */
    public void setPaused(final boolean paused) {
        this.paused = paused;
    }
    
    /**
     * 追従対象の現在の状態 ID をスロットに紐付ける。
     * 状態 ID が変わるまでエフェクトを継続する。
     *
     * @param n スロットインデックス
     */
    public void bindOwner(final int n) {
        // Without a target the bind stays -1 and the slot times out normally.
        if (this.targets[n] != null) {
            this.bindIds[n] = this.targets[n].getStateId();
        }
    }
    
    /**
     * 残り時間をスロットの時間の倍数で設定する。
     * 追従を解除して指定スロットの残り時間を再計算する。
     *
     * @param n スロットインデックス
     * @param n2 倍率
     */
    public void scaleRemain(final int n, final int n2) {
        // Duration times the factor; 200 with a factor of 3 gives 600.
        if (n >= 0) {
            this.bindIds[n] = -1;
            this.remain[n] = this.durations[n] * n2;
        }
    }
    
    /**
     * シングルトンをクリアし、全スロットを解放する。
     */
    @Override
    public void dispose() {
        // The static instance is cleared before the slots are freed.
        FxList.instance = null;
        this.clearAll();
    }
    
    @Override
    public String toString() {
        return "FxList";
    }
}
