/*
 * Runs up to 32 effect instances at once, each held in one index of a set of parallel per-slot
 * arrays. spawnEntry takes the first free slot and gives it a model, texture and animation. These
 * are either borrowed from an already loaded FxEntry or loaded by the slot itself through
 * FxRegistry.instance. update is called every frame. It places each active slot at its target
 * creature or at a fixed point, advances its clock and counts down its remaining time or watches
 * its bound creature state. It then draws the slot or frees it through remove. Constructing an
 * instance makes it the shared FxList.instance, and dispose clears that reference and frees every
 * slot.
 */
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
        // The registry is captured once here, and spawn(int, Creature) searches it. spawnEntry
        // instead reads FxRegistry.instance on each call to get the resource loader.
        this.registry = FxRegistry.instance;
        this.paused = false;
        // The newest FxList becomes the shared instance; dispose sets it back to null.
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
        // Each slot owns one Vec3 and one Matrix for its whole life, so update and spawnAt write
        // into them instead of allocating new objects each frame.
        for (int i = 0; i < 32; ++i) {
            this.offsets[i] = new Vec3();
            this.transforms[i] = new Matrix();
        }
    }
    
    /**
     * ID によるエフェクトの発生。レジストリから ID に一致するエントリを検索し、発生させる。
     *
     * @param id エフェクト ID
     * @param creature 対象クリーチャー
     * @return スロットインデックス（空きが無ければ -1）
     */
    public int spawn(final int id, final Creature creature) {
        // An unknown id makes findById return null, and spawnEntry then returns -1 without
        // touching any slot.
        return this.spawnEntry(this.registry.findById(id), creature);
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
        int result = -1;
        // A null entry, or a creature whose ownerKind differs from RenderStep.instanceCount,
        // yields -1 and uses no slot; a null creature is accepted.
        if ((creature == null || creature.ownerKind == RenderStep.instanceCount) && entry != null) {
            final FxRegistry fxRegistry = FxRegistry.instance;
            int slot = -1;
            // The first free slot is taken. slot stays -1 when all 32 slots are active.
            for (int i = 0; i < this.capacity; ++i) {
                if (!this.active[i]) {
                    slot = i;
                    break;
                }
            }
            if (slot >= 0) {
                TextureImage texture = null;
                Animation3D animation = null;
                // With a loaded entry, the slot borrows the entry's own resources and sets loaded
                // to false, so remove will not release objects the entry still holds.
                if (entry.isLoaded()) {
                    this.loaded[slot] = false;
                    this.models[slot] = entry.model;
                    this.textures[slot] = entry.texture;
                    this.animations[slot] = entry.anim;
                    this.scaled[slot] = entry.hasScale;
                    this.durations[slot] = entry.duration;
                }
                else {
                    // Otherwise the slot loads private copies: the bytes carried by the entry when
                    // modelData is set, else the paths through the registry's loader.
                    final ResourceLoader source = fxRegistry.source;
                    Model3D model;
                    if (entry.modelData != null) {
                        model = (Model3D)Resource3D.load(entry.modelData);
                    }
                    else {
                        model = (Model3D)ScratchpadStore.loadResource(source, entry.modelPath);
                    }
                    int animLength = -1;
                    // A model that is not an AnimatedModel is treated as a ModelGroup, and its
                    // first Animation3D child sets the duration. With no such child, animLength stays
                    // -1.
                    if (!(model instanceof AnimatedModel)) {
                        final ModelGroup group = (ModelGroup)model;
                        int j = 0;
                        while (j < group.size()) {
                            final Resource3D child = group.getChild(j);
                            if (child instanceof Animation3D) {
                                animLength = ((Animation3D)child).getDuration(0);
                                break;
                            }
                            ++j;
                        }
                    }
                    else {
                        // The texture and animation follow the same source choice as the model:
                        // bytes when modelData is set, paths otherwise.
                        if (entry.modelData != null) {
                            texture = (TextureImage)Resource3D.load(entry.textureData);
                            animation = (Animation3D)Resource3D.load(entry.animData);
                        }
                        else {
                            texture = (TextureImage)ScratchpadStore.loadResource(source, entry.effectPath);
                            animation = (Animation3D)ScratchpadStore.loadResource(source, entry.animPath);
                        }
                        animLength = animation.getDuration(0);
                    }
                    this.textures[slot] = texture;
                    this.animations[slot] = animation;
                    this.models[slot] = model;
                    // Animation lengths are in 65536-per-100ms units, so a length of 131072
                    // becomes 200 ms. Without an animation, the entry's CSV duration is used,
                    // which may be -1.
                    if (animLength >= 0) {
                        this.scaled[slot] = true;
                        this.durations[slot] = animLength * 100 / 65536;
                    }
                    else {
                        this.scaled[slot] = false;
                        this.durations[slot] = entry.duration;
                    }
                    // Marks the resources as owned by this slot, so remove releases them.
                    this.loaded[slot] = true;
                }
                this.heights[slot] = 0.0f;
                this.entries[slot] = entry;
                this.elapsed[slot] = 0;
                this.targets[slot] = creature;
                // The countdown starts at one full cycle of the effect.
                this.remain[slot] = this.durations[slot];
                // Slots are reused, so any binding left from an earlier effect is cleared before
                // bindOwner may set a new one.
                this.bindIds[slot] = -1;
                this.active[slot] = true;
                // Looping entries stay alive while the target stays in the state it had at spawn.
                // With no target, bindOwner leaves the id at -1 and the slot simply counts down.
                if (entry.loop) {
                    this.bindOwner(slot);
                }
                result = slot;
            }
        }
        return result;
    }
    
    /**
     * 指定座標にエントリを発生させる。{@link #spawnEntry(FxEntry, Creature)} 後に座標を設定する。
     *
     * @param entry エフェクトエントリ
     * @param position 発生座標
     * @return スロットインデックス
     */
    public int spawnAt(final FxEntry entry, final Vec3 position) {
        final int slot = this.spawnEntry(entry, null);
        if (slot >= 0) {
            // The target is null here, so update never overwrites this position; the value is
            // copied into the slot's own Vec3.
            this.offsets[slot].set(position);
        }
        return slot;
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
     * @param slot スロットインデックス（負の値や非アクティブなら無視）
     */
    public void remove(final int slot) {
        // Negative indexes and inactive slots do nothing, so calling remove twice on a slot has no
        // further effect.
        if (slot >= 0 && this.active[slot]) {
            // Only resources the slot loaded itself are released; borrowed ones belong to the
            // FxEntry and its registry.
            if (this.loaded[slot]) {
                GpuResources.release(this.models[slot]);
                GpuResources.release(this.textures[slot]);
                GpuResources.release(this.animations[slot]);
            }
            this.models[slot] = null;
            this.textures[slot] = null;
            this.animations[slot] = null;
            this.active[slot] = false;
            this.targets[slot] = null;
        }
    }
    
    /**
     * 残り時間を外部指定する。追従を解除して指定時間を設定する。
     *
     * @param slot スロットインデックス
     * @param remain 設定する時間
     */
    public void setRemain(final int slot, final int remain) {
        // Clearing the binding switches the slot to countdown mode, so the new remaining time
        // actually decreases in update.
        if (slot >= 0) {
            this.bindIds[slot] = -1;
            this.remain[slot] = remain;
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
        // Pass 0 draws AnimatedModel slots and pass 1 draws the rest. Each active slot matches
        // exactly one pass, so its elapsed and remaining times advance once per frame.
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < this.capacity; ++j) {
                if (this.active[j]) {
                    final Model3D model = this.models[j];
                    final Creature creature = this.targets[j];
                    if (model instanceof AnimatedModel == (i == 0)) {
                        final FxEntry fxInfo = this.entries[j];
                        // A followed slot is re-placed every frame at the named bone, or at the
                        // creature's position when the offset name is empty, then raised by
                        // yOffset.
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
                        // With flipY the slot takes the camera yaw. Otherwise it takes the
                        // creature's heading (0 without a target) plus heights, and heights is not
                        // added in the flipY case.
                        final float yaw = fxInfo.flipY ? this.host.yaw : ((creature != null) ? creature.heading : 0.0f) + this.heights[j];
                        // flipX tilts the model by the negated camera pitch; with pitch 0 the
                        // second rotation is skipped.
                        final float pitch = (fxInfo.flipX ? (-this.host.pitch) : 0.0f);
                        final float scaleX = fxInfo.scaleX;
                        final float scaleY = fxInfo.scaleY;
                        matrix.setIdentity();
                        matrix.translate(this.offsets[j]);
                        matrix.rotate(0.0f, 1.0f, 0.0f, yaw);
                        if (pitch != 0.0f) {
                            matrix.rotate(1.0f, 0.0f, 0.0f, pitch);
                        }
                        // scaleX is applied to both X and Z, so only height scales separately.
                        matrix.scale(scaleX, scaleY, scaleX);
                        this.elapsed[j] += GameLoop.frameMs;
                        // The clock wraps past one cycle. With a duration of 200 and frameMs of 50
                        // it runs 50, 100, 150, 200, then 250 is reset to 0.
                        if (this.elapsed[j] > this.durations[j]) {
                            this.elapsed[j] = 0;
                        }
                        boolean finished = false;
                        // A bound slot ends its binding when the target is gone, changes state or
                        // is stunned. It is not removed that frame; its remaining time becomes
                        // cooldown and it counts down from the next frame. With a cooldown of -1
                        // it is removed one frame later.
                        if (this.bindIds[j] >= 0) {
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
                            // In countdown mode, a slot whose remaining time reaches 0 or below is
                            // removed in this frame without being drawn.
                            this.remain[j] -= GameLoop.frameMs;
                            if (this.remain[j] <= 0) {
                                finished = true;
                            }
                        }
                        float alpha = -1.0f;
                        // Fading only happens unbound and with a positive cooldown. For example, a
                        // cooldown of 500 with 250 remaining gives alpha 50.
                        if (this.bindIds[j] < 0 && fxInfo.cooldown > 0 && this.remain[j] < fxInfo.cooldown) {
                            alpha = Math.max(0.0f, 100.0f * this.remain[j] / fxInfo.cooldown);
                        }
                        if (finished) {
                            this.remove(j);
                        }
                        else {
                            // A borrowed AnimatedModel is the same object for every slot spawned
                            // from that entry, so texture and animation are reapplied before each
                            // draw.
                            if (model instanceof AnimatedModel) {
                                ((AnimatedModel)model).setTexture(this.textures[j]);
                                ((AnimatedModel)model).setAnimation(this.animations[j], 0);
                            }
                            // When opaque, AnimatedModels and all models when Platform.useAltBlend
                            // is false use blend mode 0, and other models use -2. When fading,
                            // AnimatedModels use 64 and others use -2 or 0.
                            if (alpha < 0.0f) {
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
                                model.setAlpha(alpha);
                            }
                            // Scaled slots convert milliseconds back into animation units, so 100
                            // ms becomes 65536; other slots pass the raw elapsed value.
                            if (this.scaled[j]) {
                                model.setTime((int)(this.elapsed[j] * 65536L / 100L));
                            }
                            else {
                                renderer.resetState();
                                model.setTime(this.elapsed[j]);
                            }
                            // The paused flag is applied last, overriding whatever blend mode was
                            // chosen above.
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
     * @param slot スロットインデックス
     */
    public void bindOwner(final int slot) {
        // Without a target the binding stays as it was.
        if (this.targets[slot] != null) {
            this.bindIds[slot] = this.targets[slot].getStateId();
        }
    }
    
    /**
     * 残り時間をスロットの時間の倍数で設定する。
     * 追従を解除して指定スロットの残り時間を再計算する。
     *
     * @param slot スロットインデックス
     * @param factor 倍率
     */
    public void scaleRemain(final int slot, final int factor) {
        // Also unbinds the slot. With a duration of 200 and a factor of 3 the slot lives 600 more
        // ms.
        if (slot >= 0) {
            this.bindIds[slot] = -1;
            this.remain[slot] = this.durations[slot] * factor;
        }
    }
    
    /**
     * シングルトンをクリアし、全スロットを解放する。
     */
    @Override
    public void dispose() {
        // The shared reference is dropped before the slots are freed.
        FxList.instance = null;
        this.clearAll();
    }
    
    @Override
    public String toString() {
        return "FxList";
    }
}
