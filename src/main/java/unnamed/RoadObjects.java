/*
 * Loads a list of placed models from a CSV and draws, in render pass 1, the ones near the camera's
 * view. The constructor reads one object per row, and rows that name the same file share one
 * loaded Model. create returns null when the CSV is absent; otherwise it attaches the scene and
 * fog state. render culls each object by depth and by a sideways band that widens with depth, then
 * draws it with its own rotation and fog setting. dispose releases each loaded model once.
 */
package unnamed;

public class RoadObjects implements GameStep, RenderPass {

    MapLayer scene;
    Overlay fogState;
    Matrix modelMatrix = new Matrix();

    int modelCount;
    Model[] models;

    int objectCount;
    Vec3[] positions;
    Model[] objectModels;
    float[] thetas;
    boolean[] billboard;
    float[] clipDist;
    float[] halfWidth;
    boolean[] fogEnabled;

    RoadObjects(ResourceLoader loader, String prefix, String name, HeightSampler heights) {
        try {
            String csvPath = prefix + "obj.csv";
            CsvReader csv = new CsvReader(loader, csvPath);
            int rows = csv.rowCount;
            modelCount = 0;
            // names and models are filled only up to modelCount, the number of distinct model
            // files, while the per-row arrays are sized to the CSV row count.
            String[] names = new String[rows];
            models = new Model[rows];
            objectCount = 0;
            positions = new Vec3[rows];
            objectModels = new Model[rows];
            thetas = new float[rows];
            billboard = new boolean[rows];
            clipDist = new float[rows];
            halfWidth = new float[rows];
            fogEnabled = new boolean[rows];
            int row = 0;
            while (csv.next()) {
                String modelName = csv.getString("\u30e2\u30c7\u30eb");
                // Search names[0..modelCount-1] for this model name
                int index = ArrayUtil.indexOf(names, 0, modelCount, modelName);
                // The first use of a name loads the model and later rows reuse it, so rows naming
                // a, b, a give modelCount 2 and objectModels [a, b, a].
                if (index < 0) {
                    index = modelCount;
                    names[index] = modelName;
                    models[index] = (Model) ScratchpadStore.loadResource(loader, prefix + modelName);
                    modelCount++;
                }
                Model model = models[index];
                positions[row] = readVector(csv, "pos_");
                thetas[row] = csv.getFloat("theta");
                billboard[row] = csv.getBoolean("bill");
                objectModels[row] = model;
                clipDist[row] = csv.getFloatOr("clip_dist", 1000.0F);
                // clip_width is stored halved, so the default of 10 becomes 5.
                halfWidth[row] = csv.getFloatOr("clip_width", 10.0F) / 2.0F;
                fogEnabled[row] = csv.getBooleanOr("fog", true);
                row++;
            }
            // objectCount is set only after the whole file is read. If a row throws, the catch
            // logs it and objectCount stays 0, so nothing is drawn, while the models already
            // loaded remain counted for dispose.
            objectCount = row;
        } catch (Exception ex) {
            ErrorReporter.log(MessageLog.getMessage(117), ex);
        }
    }

    static RoadObjects create(MapLayer scene, ResourceLoader loader, String prefix, String name, HeightSampler heights, Overlay fogState) {
        RoadObjects road = null;
        try {
            if (!loader.exists(prefix + "obj.csv")) {
                return road;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return road;
        }
        road = new RoadObjects(loader, prefix, name, heights);
        road.fogState = fogState;
        road.scene = scene;
        return road;
    }

    static Vec3 readVector(CsvReader csv, String prefix) {
        float x = csv.getFloat(prefix + "x");
        float y = csv.getFloat(prefix + "y");
        float z = csv.getFloat(prefix + "z");
        return new Vec3(x, y, z);
    }

    @Override
    public void update(GameLoop loop) {
    }

    @Override
    public void render(GameLoop loop, GlRenderer gl, int pass) {
        if (pass != 1) {
            return;
        }
        Camera camera = Camera.instance;
        Vec3 pos = new Vec3();
        float scale = MathUtil.tan(camera.fieldOfView / 2.0F);
        int centerX = Screen2.getWidth() / 2;
        int centerY = Screen2.getHeight() / 2;
        for (int idx = 0; idx < objectCount; idx++) {

            // Transform position to camera-relative coordinates
            camera.transformPoint(pos, positions[idx]);
            float side = pos.getX();
            float depth = pos.getZ();

            // Distance clip
            if (depth >= clipDist[idx]) continue;
            // Objects more than 3 units behind the camera, or at or beyond their clip distance,
            // are skipped.
            if (depth < -3.0F) continue;

            // Screen-space width culling
            float maxWidth = halfWidth[idx] + depth * scale * centerX / centerY;
            if (Math.abs(side) >= maxWidth) continue;

            objectModels[idx].setFrame(GameLoop.tickCount);
            // modelMatrix is shared by all objects and is rebuilt from identity for each one.
            modelMatrix.setIdentity();
            modelMatrix.translate(positions[idx]);
            if (!billboard[idx]) {
                modelMatrix.rotate(0.0F, 1.0F, 0.0F, thetas[idx]);
            } else {
                // Billboards ignore theta and turn with the camera yaw plus 180.
                modelMatrix.rotate(0.0F, 1.0F, 0.0F, Camera.instance.yaw + 180.0F);
            }
            if (fogEnabled[idx]) {
                gl.setFog(fogState);
            } else {
                gl.setFog((Overlay) null);
            }
            gl.draw(objectModels[idx], modelMatrix);
        }
    }

    @Override
    public void dispose() {
        for (int i = 0; i < modelCount; i++) models[i].release();
    }
}
