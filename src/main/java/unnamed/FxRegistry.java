/*
 * Keeps the effect definitions: master entries read from per-category CSV files, and extra entries
 * added from binary data. Both are searched by a numeric id derived from the effect name. load
 * fills masterEntries with metadata and paths only. prepareResources then loads textures into a
 * path-keyed cache and attaches models and animations to the entries matching an orientation
 * filter, and releaseResources undoes that. FxList borrows the loaded resources of entries and
 * reads source to load its own copies. renderOn and renderAt draw an entry directly, with its time
 * folded into one cycle.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * FX エフェクトリポジトリとロードユーティリティ。
 * <p>
 * 全 FX エントリの管理、カテゴリ別リソースのロード・解放、
 * およびバイナリデータからのインスタンス復元を担う。
 *
 * @see FxEntry
 * @see FxList
 */
public class FxRegistry {
    /** FxRegistry のシングルトンインスタンス。 */
    public static FxRegistry instance;

    /**
     * These are the same nine strings readParams looks up, in the same order. They name the
     * comma-separated values of a binary entry's parameter string.
     */
    private static final String[] columnKeys = { "\u6642\u9593", "\u30eb\u30fc\u30d7",
            "\u30aa\u30d5\u30bb\u30c3\u30c8\u57fa\u6e96", "\u9ad8\u3055\u30aa\u30d5\u30bb\u30c3\u30c8",
            "\u6a2a\u30b9\u30b1\u30fc\u30eb", "\u7e26\u30b9\u30b1\u30fc\u30eb", "\u6a2a\u30d3\u30eb\u30dc\u30fc\u30c9",
            "\u7e26\u30d3\u30eb\u30dc\u30fc\u30c9", "\u30d5\u30a7\u30fc\u30c9\u30d5\u30ec\u30fc\u30e0" };
    
    /** マスターエントリ数。 */
    public int count;
    
    /** マスターエントリ配列。 */
    public FxEntry[] masterEntries;

    /** エフェクトテクスチャキャッシュ。 */
    private Hashtable textureCache = new Hashtable();

    /** 個別に追加されたエントリ配列。 */
    public FxEntry[] entries = new FxEntry[0];

    /** 作業用変換行列。 */
    private Matrix scratchMatrix = new Matrix();

    /** リソースローダ。 */
    public ResourceLoader source;
    
    /**
     * 空のリポジトリを初期化する。
     */
    public FxRegistry() {
        // No master entries are loaded, so count stays 0 and findById searches only added entries.
        this.source = new ResourceArchive2();
    }

    /**
     * Reads the master CSVs immediately, keeping reader as the loader for later resource loads.
     */
    public FxRegistry(final ResourceLoader reader, final boolean extended) {
        this.load(reader, extended);
    }

    public static int hashName(final String key) {
        return GameConfig.parseEffectId(key);
    }

    /**
     * データ入力からエントリを 1 件読み込む。パラメータ文字列を列名付きの
     * CsvReader にして readParams() で FxEntry に設定する。
     *
     * @param input データ入力
     * @return 読み込まれたエントリ
     * @throws IOException IO エラー
     */
    public static FxEntry readEntry(final DataInput input) throws IOException {
        // Read order is fixed: int id, parameter string, then optional byte arrays for model,
        // texture and animation. The writer must use the same order.
        final FxEntry entry = new FxEntry();
        entry.id = input.readInt();
        final String params = PacketUtil.readString(input);
        final byte[] modelData = PacketUtil.readOptionalBytes(input);
        final byte[] textureData = PacketUtil.readOptionalBytes(input);
        final byte[] animData = PacketUtil.readOptionalBytes(input);
        final CsvReader reader = new CsvReader(columnKeys, ArrayUtil.split(params, ','));
        readParams(entry, reader);
        entry.modelData = modelData;
        entry.textureData = textureData;
        entry.animData = animData;
        return entry;
    }

    static Resource3D loadResource(final ResourceLoader reader, final String key) {
        return ScratchpadStore.loadResource(reader, key);
    }

    /**
     * CSV アクセサでエントリのメタデータを設定する。
     * <p>
     * 時間、ループ、オフセット基準、高さオフセット、スケール、ビルボード、
     * フェードフレームを順に読み込む。フェードフレームは 100 倍して保持する。
     *
     * @param entry 設定対象のエントリ
     * @param reader CSV アクセサ
     */
    public static void readParams(final FxEntry entry, final CsvReader reader) {
        // Missing values fall back to defaults: duration -1, no loop, no offset name, offset 0,
        // scale 1, no billboarding.
        entry.duration = reader.getInt("\u6642\u9593", -1);
        entry.loop = reader.getBoolean("\u30eb\u30fc\u30d7", false);
        entry.offsetName = reader.getString("\u30aa\u30d5\u30bb\u30c3\u30c8\u57fa\u6e96", "");
        entry.yOffset = reader.getFloat("\u9ad8\u3055\u30aa\u30d5\u30bb\u30c3\u30c8", 0.0f);
        entry.scaleX = reader.getFloat("\u6a2a\u30b9\u30b1\u30fc\u30eb", 1.0f);
        entry.scaleY = reader.getFloat("\u7e26\u30b9\u30b1\u30fc\u30eb", 1.0f);
        entry.flipX = reader.getBoolean("\u6a2a\u30d3\u30eb\u30dc\u30fc\u30c9", false);
        entry.flipY = reader.getBoolean("\u7e26\u30d3\u30eb\u30dc\u30fc\u30c9", false);
        entry.cooldown = reader.getInt("\u30d5\u30a7\u30fc\u30c9\u30d5\u30ec\u30fc\u30e0", -1);
        // The fade value is multiplied by 100, so 5 becomes 500. A value of -1 stays as is, and
        // FxList fades only when cooldown is positive.
        if (entry.cooldown >= 0) {
            entry.cooldown *= 100;
        }
    }

    /**
     * マスターエントリ、次に個別エントリから指定 ID に一致するエントリを返す。
     *
     * @param id エフェクト ID
     * @return 見つかったエントリ、なければ null
     */
    public FxEntry findById(final int id) {
        // Master entries are searched first, so they win over an added entry with the same id. add
        // never inserts such an id anyway.
        int i = 0;
        while (i < this.count) {
            if (this.masterEntries[i].id == id) {
                return this.masterEntries[i];
            }
            ++i;
        }
        int j = 0;
        while (j < this.entries.length) {
            if (this.entries[j].id == id) {
                return this.entries[j];
            }
            ++j;
        }
        return null;
    }

    /**
     * Only added entries are released and dropped; master entries and their resources are left as
     * they are.
     */
    public void unloadAll() {
        for (int i = 0; i < this.entries.length; ++i) {
            final FxEntry entry = this.entries[i];
            GpuResources.release(entry.model);
            GpuResources.release(entry.anim);
            GpuResources.release(entry.texture);
            entry.model = null;
            entry.texture = null;
            entry.anim = null;
            this.entries[i] = null;
        }
        this.entries = new FxEntry[0];
        GameLoop.runGc();
    }

    public void add(final FxEntry entry) {
        // An id already present among either master or added entries is ignored, and its data is
        // not loaded.
        if (this.findById(entry.id) == null) {
            Model3D model = null;
            TextureImage texture = null;
            Animation3D animation = null;
            model = (Model3D)Resource3D.load(entry.modelData);
            // Missing texture or animation bytes leave that resource null.
            texture = (entry.textureData != null) ? ((TextureImage)TextureImage.load(entry.textureData)) : null;
            animation = (entry.animData != null) ? ((Animation3D)Resource3D.load(entry.animData)) : null;
            // setResources derives duration and cycleLength, so the entry counts as loaded and
            // FxList can borrow its resources.
            entry.setResources(model, texture, animation);
            // The array is grown by one element on each add.
            this.entries = (FxEntry[])ArrayUtil.append(new FxEntry[this.entries.length + 1], this.entries, entry);
            GameLoop.runGc();
        }
    }
    
    /**
     * 指定クリーチャーの位置にエントリを描画する。
     * クリーチャーの位置・オフセットとカメラの回転から変換行列を構築して
     * renderAt に委譲する。
     *
     * @param entry 描画対象のエントリ
     * @param renderer 描画先
     * @param creature 対象クリーチャー
     */
    public void renderOn(final FxEntry entry, final GlRenderer renderer, final Creature creature) {
        // Uses the same ownerKind gate as FxList, and also needs a non-null entry and creature.
        if (entry != null && creature != null && creature.ownerKind == RenderStep.instanceCount) {
            final Vec3 position = new Vec3();
            if (entry.offsetName.length() == 0) {
                position.set(creature.position);
            }
            else {
                creature.getBonePosition(position, entry.offsetName);
            }
            position.add(0.0f, entry.yOffset, 0.0f);
            final Matrix matrix = new Matrix();
            matrix.translate(position);
            // Turns the model to the current camera yaw. The entry's billboard flags and heading
            // are not consulted here.
            matrix.rotate(0.0f, 1.0f, 0.0f, Camera.instance.yaw + 0.0f);
            // Drawn fully opaque, with the global tick count as the life time.
            this.renderAt(entry, renderer, matrix, 100.0f, GameLoop.tickCount);
        }
    }
    
    /**
     * 変換行列とアルファ値を指定してエントリを描画する。
     * 経過時間をループ時間で折り返してアニメーション時間に変換する。
     *
     * @param entry 描画対象のエントリ
     * @param renderer 描画先
     * @param matrix ワールド変換行列
     * @param alpha アルファ値（0-100）
     * @param lifeTimeMs 経過時間
     */
    public void renderAt(final FxEntry entry, final GlRenderer renderer, final Matrix matrix, final float alpha, final int lifeTimeMs) {
        if (entry != null && entry.isLoaded()) {
            this.scratchMatrix.set(matrix);
            this.scratchMatrix.scale(entry.scaleX, entry.scaleY, entry.scaleX);
            // With a cycleLength of 655360 and frameMs of 50, the cycle is 500, so a life time of
            // 1234 folds to 234. Without an animation length, duration is the cycle.
            final int loopTime = lifeTimeMs % ((entry.cycleLength >= 0) ? (entry.cycleLength * GameLoop.frameMs / 65536) : entry.duration);
            entry.model.setTime((int)(loopTime * 65536L / GameLoop.frameMs));
            // At alpha 100 or above the model is drawn opaque with blend mode 0. Below that,
            // AnimatedModels switch to blend mode 64 and others keep 0.
            if (alpha >= 100.0f) {
                entry.model.setBlendMode(0);
                entry.model.setAlpha(100.0f);
            }
            else {
                if (entry.model instanceof AnimatedModel) {
                    entry.model.setBlendMode(64);
                }
                else {
                    entry.model.setBlendMode(0);
                }
                entry.model.setAlpha(alpha);
            }
            renderer.draw(entry.model, this.scratchMatrix);
        }
    }
    
    /**
     * Both halves run under the registry's lock, which prepareResources also takes, so a reload
     * cannot interleave with another preparation.
     */
    public synchronized void reload(final ResourceLoader resourceManager, final int orientH, final int orientV) {
        this.releaseResources();
        this.prepareResources(resourceManager, orientH, orientV);
    }

    void load(final ResourceLoader reader, final boolean extended) {
        try {
            this.source = reader;
            final String[] categories;
            final boolean[] mirrorX;
            final boolean[] mirrorY;
            // The three arrays are parallel per category. The extended set adds two categories
            // whose entries have neither mirror flag set.
            if (extended) {
                categories = new String[] { "bat", "cmn", "fld", "eve", "mob", "pc" };
                mirrorX = new boolean[] { false, true, true, true, false, false };
                mirrorY = new boolean[] { true, true, false, false, false, false };
            }
            else {
                categories = new String[] { "bat", "cmn", "fld", "eve" };
                mirrorX = new boolean[] { false, true, true, true };
                mirrorY = new boolean[] { true, true, false, false };
            }
            final String[] prefixes = new String[categories.length];
            for (int i = 0; i < categories.length; ++i) {
                prefixes[i] = "eff/" + categories[i] + "/";
            }
            // One fixed array of 160 holds the rows of all categories together.
            this.masterEntries = new FxEntry[160];
            int total = 0;
            for (int j = 0; j < categories.length; ++j) {
                final String prefix = prefixes[j];
                final CsvReader csv = new CsvReader(reader, "eff/" + categories[j] + "_master.csv", AssetReader.encoding);
                csv.readHeader();
                while (csv.next()) {
                    String texturePath = csv.getString("\u30c6\u30af\u30b9\u30c1\u30e3", "");
                    // The prefix is added only to non-empty paths, so an empty texture path stays
                    // empty, and prepareResources skips it when caching.
                    if (texturePath.length() > 0) {
                        texturePath = prefix + texturePath;
                    }
                    final String name = csv.getString("\u540d\u524d");
                    final FxEntry entry = new FxEntry();
                    entry.id = hashName(name);
                    entry.effectPath = texturePath;
                    entry.modelPath = csv.getString("\u30e2\u30c7\u30eb", "");
                    entry.animPath = csv.getString("\u30a2\u30cb\u30e1", "");
                    if (entry.modelPath.length() > 0) {
                        entry.modelPath = prefix + entry.modelPath;
                    }
                    if (entry.animPath.length() > 0) {
                        entry.animPath = prefix + entry.animPath;
                    }
                    readParams(entry, csv);
                    entry.mirrorX = mirrorX[j];
                    entry.mirrorY = mirrorY[j];
                    // Names containing efb_005_ get both flags set, whatever their category.
                    if (name.indexOf("efb_005_") >= 0) {
                        entry.mirrorX = true;
                        entry.mirrorY = true;
                    }
                    // Rows are stored in file order across categories, and total gives the next
                    // free index.
                    this.masterEntries[total] = entry;
                    GameLoop.runGc();
                    ++total;
                }
            }
            this.count = total;
            GameLoop.runGc();
        }
        catch (Exception ex) {
            // Any failure, including more rows than the array holds, resets count to 0, so lookups
            // ignore the partly filled array.
            this.count = 0;
            GameLoop.reportError(MessageLog.getMessage(101), ex);
        }
    }

    /**
     * 名前でエントリを検索する。{@link #findByName(String)} と同じ。
     *
     * @param name エフェクト名
     * @return 見つかったエントリ、なければ null
     */
    public FxEntry find(final String name) {
        return this.findByName(name);
    }
    
    /**
     * キャッシュ済みリソースを解放する。テクスチャキャッシュを破棄し、
     * マスターエントリのリソース参照をクリアする。
     */
    public void releaseResources() {
        // Textures are released through the cache that owns them. For this reason the entries'
        // texture fields below are only cleared, not released.
        final Enumeration<Object> keys = this.textureCache.keys();
        while (keys.hasMoreElements()) {
            GpuResources.release((TextureImage)this.textureCache.get(keys.nextElement()));
        }
        this.textureCache.clear();
        // Entry models and animations are released, and the entries count as unloaded again.
        for (int i = 0; i < this.count; ++i) {
            GpuResources.release(this.masterEntries[i].model);
            GpuResources.release(this.masterEntries[i].anim);
            this.masterEntries[i].model = null;
            this.masterEntries[i].texture = null;
            this.masterEntries[i].anim = null;
        }
        GameLoop.runGc();
    }

    public synchronized void prepareResources(final ResourceLoader reader, final int orientH, final int orientV) {
        // First pass: each texture path that matches the filter is loaded once and shared by every
        // entry that names it.
        for (int i = 0; i < this.count; ++i) {
            final FxEntry entry = this.masterEntries[i];
            // matches ignores a negative argument. For example, orientH 1 with orientV -1 selects
            // every entry whose mirrorX is true.
            if (entry.matches(orientH, orientV)) {
                if (entry.effectPath.length() > 0 && !this.textureCache.containsKey(entry.effectPath)) {
                    final Resource3D resource = loadResource(reader, entry.effectPath);
                    this.textureCache.put(entry.effectPath, resource);
                }
                GameLoop.runGc();
                Thread.yield();
            }
        }
        // Second pass: models and animations are loaded, and AnimatedModels take their texture
        // from the cache filled by the first pass.
        for (int j = 0; j < this.count; ++j) {
            final FxEntry entry = this.masterEntries[j];
            if (entry.matches(orientH, orientV)) {
                Model3D model = null;
                TextureImage texture = null;
                Animation3D animation = null;
                int cycleLength = -1;
                model = (Model3D)loadResource(reader, entry.modelPath);
                // A model that is not an AnimatedModel is treated as a ModelGroup. It gets no
                // texture, and its first Animation3D child, if any, sets the cycle length.
                if (!(model instanceof AnimatedModel)) {
                    final ModelGroup group = (ModelGroup)model;
                    int k = 0;
                    while (k < group.size()) {
                        final Resource3D child = group.getChild(k);
                        if (child instanceof Animation3D) {
                            cycleLength = ((Animation3D)child).getDuration(0);
                            break;
                        }
                        ++k;
                    }
                }
                else {
                    texture = (TextureImage)this.textureCache.get(entry.effectPath);
                    animation = (Animation3D)loadResource(reader, entry.animPath);
                    cycleLength = animation.getDuration(0);
                    ((AnimatedModel)model).setTexture(texture);
                    ((AnimatedModel)model).setAnimation(animation, 0);
                }
                // The CSV duration is replaced only when an animation length was found; otherwise
                // it stays as read.
                if (cycleLength >= 0) {
                    entry.hasScale = true;
                    entry.duration = cycleLength * 100 / 65536;
                }
                entry.texture = texture;
                entry.anim = animation;
                entry.model = model;
                entry.cycleLength = cycleLength;
                GameLoop.runGc();
                // Yielding after each entry lets other threads run during a long preparation.
                Thread.yield();
            }
        }
    }

    /**
     * 名前から ID を求めてエントリを検索する。
     *
     * @param name エフェクト名
     * @return 見つかったエントリ、なければ null
     */
    public FxEntry findByName(final String name) {
        // Uses the same name-to-id conversion as load, so a name given in the CSV finds its master
        // entry.
        return this.findById(hashName(name));
    }
}
