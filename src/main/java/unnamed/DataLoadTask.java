/*
 * Loads creature appearance data on a worker thread, one creature at a time, driven by the game
 * loop. update, called each frame, first applies a finished load through finish, then waits out
 * delay, then scans NpcSet for the next creature. It starts either start (part models from skill
 * ids and tile data) or startWithArgs (a SkinSet from files under a pet directory). run executes
 * on a fresh Thread and leaves its outcome in loader and tasks, in result, or in error. finish
 * hands that outcome to the target creature, and reset releases whatever the creature did not
 * take. cancelled lets abort stop a run at its start or while it waits for downloads.
 */
package unnamed;

import java.util.Vector;

public class DataLoadTask implements GameStep, Runnable {
    public static DataLoadTask instance;
    /** Set by a running battle on each of its updates. */
    public static boolean active;
    /**
     * Changed only in run: raised on entry and lowered after the load's try block.
     */
    private static int runCount = 0;
    private boolean cancelled = false;
    /**
     * Created unstarted, so isAlive is false and the first update can schedule a load. Each start
     * replaces it because a Java Thread can be started only once.
     */
    private Thread thread = new Thread("KisekaeTask");
    /**
     * Per-part byte blocks passed to buildModel. They come from the creature's tileData, or run
     * replaces them when ultraDownload is on.
     */
    byte[][][] petData;
    /**
     * Outputs of run: the part branch fills tasks and loader, and the skin branch fills result.
     * Any non-null one keeps isDone false until finish or reset.
     */
    PartModel[] tasks;
    Model loader;
    SkinSet result;
    Throwable error;
    Creature target;
    long[] ids;
    /**
     * Null selects the part branch in run; otherwise it holds the directory prefix and skin name
     * for the skin branch.
     */
    String[] args;
    /**
     * Milliseconds left before the next scan, counted down by GameLoop.frameMs in update. Set to
     * 3000 after each start, or 750 with ultraDownload.
     */
    public int delay;
    /**
     * Creatures counted as waiting in the previous scan; compared with Creature.currentRange
     * before a stage-matching load may start.
     */
    int busyCount;
    String extraTex = null;

    /**
     * Starts the part branch. args is null, and the ids and tile data come from the creature, so
     * callers set skillIds first. Throws while a worker runs, since these fields are the worker's
     * input.
     */
    public void start(Creature c) {
        if (thread.isAlive()) {
            throw new RuntimeException("th_active");
        } else {
            Thread t = new Thread(this, "KisekaeTask");
            this.petData = c.tileData;
            this.ids = c.skillIds;
            this.args = null;
            this.target = c;
            this.error = null;
            this.thread = t;
            this.cancelled = false;
            t.start();
        }
    }

    public void startWithArgs(Creature c, String dirName, String skinName, String extraTexName, long[] ids) {
        if (thread.isAlive()) {
            throw new RuntimeException("th_active");
        } else {
            Thread t = new Thread(this, "KisekaeTask");

            this.petData = null;
            // An empty array keeps run's id loop valid when no ids are given; only the five base
            // files are then requested.
            this.ids = ids != null ? ids : new long[0];
            this.args = new String[]{dirName, skinName};
            this.target = c;
            this.error = null;
            this.thread = t;

            // extraTex is kept only from client version 13031434 on, the same check update uses
            // for the name it passes.
            if (ServerProtocol.clientVersion >= 13031434) {
                this.extraTex = extraTexName;
            } else {
                this.extraTex = null;
            }

            this.cancelled = false;
            t.start();
        }
    }

    @Override
    public void update(GameLoop gd) {

        // Checking isAlive first also makes the worker's writes visible here. The Java memory
        // model orders a thread's actions before another thread sees it terminated through
        // isAlive.
        if (!this.thread.isAlive()) {
            // A finished run with output or an error is applied before any waiting or new scan, so
            // a new load is scheduled only after the previous one has been applied.
            if (!this.isDone()) {
                this.finish();
            } else if (this.delay > 0) {
                this.delay -= GameLoop.frameMs;
            } else {
                // pick the next creature whose parts still have to be loaded
                NpcSet v = NpcSet.instance;
                if (v == null) {
                } else {
                    // Counts creatures in this scan that are still waiting for a load. It is
                    // assigned to busyCount after the loop, so a break leaves only the creatures
                    // seen before it.
                    int c = 0;

                    for (int i = 0; i < v.size(); i++) {
                        Creature n = v.get(i);

                        if (PartsManager.instance.matchesStage(n)) {
                            if (!PartsManager.instance.matchesModel(n)) {
                                c++;
                            }

                            // busyCount here comes from the previous scan, so loads for
                            // stage-matching creatures start only while fewer than currentRange
                            // were waiting last time.
                            if (n.timestamps != null && n.inRange && busyCount < 0 + Creature.currentRange) {
                                if (GameLoop.ultraDownload || n.tileData != null) {
                                    this.delay = !GameLoop.ultraDownload ? 3000 : 750;

                                    // Must be set before start(), which takes the ids from
                                    // skillIds.
                                    n.skillIds = n.timestamps;

                                    this.start(n);

                                    // start already copied tileData into petData, so clearing the
                                    // creature's reference does not affect the running load.
                                    n.tileData = null;
                                    n.timestamps = null;
                                    break;
                                }
                            }

                        } else if (n.isSpecial() || n.isLocked()) {
                            NpcBehavior en = (NpcBehavior) n;
                            // With F as the formatted pendingAction, dir is "pet/pF/pF_" and skin
                            // is "pF", so run requests files such as "pet/pF/pF_anim.mtra".
                            String dirname = "pet/p" + ArrayUtil.formatId(en.pendingAction) + "/p" + ArrayUtil.formatId(en.pendingAction) + "_";
                            String skinname = "p" + ArrayUtil.formatId(en.pendingAction);
                            String tex2 = null;
                            // A second texture name applies only from that client version on and
                            // only for a non-negative groupId.
                            if (ServerProtocol.clientVersion >= 13031434 && en.groupId >= 0) {
                                tex2 = ArrayUtil.formatId(en.groupId);
                            }

                            // With an active pet, a creature loads only while it has no motionData,
                            // and its timestamps are left in place.
                            if (PetManager.instance.activePet != null) {
                                if (en.motionData == null) {
                                    this.delay = !GameLoop.ultraDownload ? 3000 : 750;

                                    en.skillIds = en.timestamps;

                                    this.startWithArgs(en, dirname, skinname, tex2, en.timestamps);

                                    en.loadCount = en.loadCount + 1;
                                    break;
                                }
                            } else if (en.motionData != null) {
                                // When motionData exists, a reload starts only for creatures that
                                // still carry timestamps, which are then cleared.
                                if (en.timestamps != null) {
                                    this.delay = !GameLoop.ultraDownload ? 3000 : 750;

                                    en.skillIds = en.timestamps;

                                    this.startWithArgs(en, dirname, skinname, tex2, en.timestamps);

                                    en.timestamps = null;

                                    en.loadCount = en.loadCount + 1;
                                    break;
                                }
                            } else {
                                // Without motionData the load always starts; null timestamps give
                                // an empty id list in startWithArgs.
                                this.delay = !GameLoop.ultraDownload ? 3000 : 750;

                                en.skillIds = en.timestamps;

                                this.startWithArgs(en, dirname, skinname, tex2, en.timestamps);

                                en.timestamps = null;

                                en.loadCount = en.loadCount + 1;
                                break;
                            }

                            // Reached only when no load started for this creature, which is then
                            // counted as waiting.
                            c++;
                        }
                    }

                    this.busyCount = c;
                }
            }
        }
    }

    /**
     * True once the wait has run out and no load is either running or waiting to be applied.
     */
    public boolean isIdle() {
        return this.delay <= 0 && this.isDone();
    }

    /**
     * Stops the worker, releases every output still held here and clears the per-load fields;
     * delay, cancelled and extraTex are left unchanged.
     */
    public void reset() {
        ArrayUtil.stopThread(this.thread);

        if (this.tasks != null) {
            PartModels.releaseAll(this.tasks);
        }
        if (this.loader != null) {
            this.loader.release();
        }
        if (this.result != null) {
            this.result.release();
        }

        this.petData = null;
        this.error = null;
        this.result = null;
        this.tasks = null;
        this.loader = null;
        this.ids = null;
        this.target = null;
        this.args = null;

    }

    @Override
    public void dispose() {
        this.reset();
    }

    public boolean isDone() {
        return this.result == null && this.loader == null && this.error == null && !this.thread.isAlive();
    }

    /**
     * Must be called only with output or an error present, otherwise it throws. The finally block
     * clears the target's timestamps and resets on every path, including the error return.
     */
    public void finish() {
        ArrayUtil.stopThread(this.thread);

        if (this.isDone()) {
            throw new RuntimeException();
        }

        try {
            if (this.error != null) {
                ErrorReporter.report("kisekae_err", this.error);
                return;
            }

            // A removed creature gets nothing, and the outputs stay in the fields so that reset
            // releases them.
            if (!this.target.isRemoved) {
                if (this.result != null) {
                    this.target.setMotionData(this.result);
                    this.target.setMotionIndex(1);

                } else {
                    this.target.setMesh(this.loader, this.tasks);
                }

                // Handed-over objects are dropped from the fields so that reset does not release
                // what the creature now holds.
                this.loader = null;
                this.tasks = null;
                this.result = null;
            }

        } finally {
            this.target.timestamps = null;

            this.reset();
        }
    }

    /**
     * Setting cancelled lets a run that is just starting return at once, or one that is polling
     * stop waiting for downloads.
     */
    public void abort() {
        this.cancelled = true;
        this.reset();
    }

    @Override
    public void run() {
        runCount++;

        if (this.cancelled) {
            return;
        }

        try {
            // Skin branch: five base files from the pet directory, then a texture URL and a config
            // URL per id; three ids give 11 URLs.
            if (this.args != null) {
                System.out.println("run_dir_name = " + this.args[0]);

                if (this.extraTex != null) {
                    System.out.println("run_extra_tex_name = " + extraTex);
                }

                System.out.println("run_dir_name = " + this.args[0]);

                String dir = this.args[0];

                Vector q = new Vector(16);

                q.addElement(dir + "anim.mtra");
                q.addElement(dir + "anim.txt");

                q.addElement(dir + "model.mbac");
                // With extraTex the texture file becomes "<dir><extraTex>_tex.bmp" instead of
                // "<dir>tex.bmp".
                if (this.extraTex != null) {
                    q.addElement(dir + this.extraTex + "_tex.bmp");
                } else {
                    q.addElement(dir + "tex.bmp");
                }

                q.addElement(dir + "config.txt");

                for (int i = 0; i < this.ids.length; i++) {
                    q.addElement(Hasher.textureUrl("pet_parts/", this.ids[i], 0));
                    q.addElement(Hasher.configUrl("pet_parts/", this.ids[i], 0));
                }

                String[] urls = new String[q.size()];
                q.copyInto(urls);

                CourseData[] data = ServerProtocol.loadAll(urls);
                MemoryResourceLoader arc = new MemoryResourceLoader();

                // wait until every file has arrived
                while (true) {
                    // Throwing here is caught below and becomes error, which finish reports.
                    if (TuusinManager.instance == null) {
                        throw new RuntimeException();
                    }

                    int c = 0;

                    for (int i = 0; i < data.length; i++) {
                        if (data[i].data != null) {
                            c++;
                        }
                    }

                    // Entries are copied into arc under their names only when every one has data;
                    // each unfinished round sleeps 1 ms.
                    if (c == data.length) {
                        for (int i = 0; i < data.length; i++) {
                            arc.put(data[i].name, data[i].data);
                            System.out.println("KisekaeTask:arc.put:" + data[i].name);
                        }

                        break;
                    }

                    ErrorReporter.sleep(1L);

                    if (this.cancelled) {
                        break;
                    }
                }

                // loadSkinSet takes the extra texture name; otherwise loadSkinPets builds the set.
                if (this.extraTex != null) {
                    System.out.println("extra_tex_name = " + extraTex);
                    this.result = SkinSet.loadSkinSet(arc, this.args[0], this.args[1], this.extraTex, this.ids);
                } else {
                    System.out.println("extra_tex_name = none");
                    this.result = SkinSet.loadSkinPets(arc, this.args[0], this.args[1], this.ids);
                }

            } else {
                // With ultraDownload, petData is all or nothing: one missing block set or an
                // exception leaves it null.
                if (GameLoop.ultraDownload) {
                    try {
                        byte[][][] petTextures = new byte[this.ids.length][3][];
                        for (int i = 0; i < this.ids.length; i++) {
                            byte[][] textures = GameLoop.instance.getLogger().loadBlocks(this.ids[i], this.target.variant);
                            if (textures == null) {
                                petTextures = null;
                                break;
                            }
                            petTextures[i] = textures;
                        }

                        this.petData = petTextures;

                    } catch (Exception e) {
                        this.petData = null;
                        e.printStackTrace();
                    }
                }

                // buildModel fills assets with one PartModel per id, build completes them, and the
                // pair is kept for finish to hand to setMesh.
                PartModel[] assets = new PartModel[this.ids.length];
                Model loader = PartsManager.instance.buildModel(assets, this.target, this.ids, this.petData);

                loader.build(assets);

                this.tasks = assets;
                this.loader = loader;
            }
        } catch (Throwable e) {
            // Any failure, errors included, is stored for finish to report instead of escaping the
            // worker thread.
            this.error = e;
        }

        runCount--;
    }
}
