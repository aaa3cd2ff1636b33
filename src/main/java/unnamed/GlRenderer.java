package unnamed;

import javax.microedition.khronos.opengles.GL10;

/**
 * Drawing through OpenGL ES: the 3D scene (models under a view matrix, perspective and fog) and
 * the textured quads the 2D layer is built from.
 */
public interface GlRenderer {
    /** GL primitive for each drawBuffers mode. */
    int[] primitiveModes = {
            GL10.GL_POINTS, GL10.GL_LINES, GL10.GL_LINE_STRIP, GL10.GL_LINE_LOOP,
            GL10.GL_TRIANGLES, GL10.GL_TRIANGLE_STRIP, GL10.GL_TRIANGLE_FAN};
    /** GL pixel format and type for each image format. */
    int[] textureFormats = TextureConstants.FORMATS;
    int[] textureTypes = TextureConstants.TYPES;

    /**
     * Sets the projection from the near and far planes and the vertical field of view in degrees.
     */
    void setProjection(float near, float far, float fov);

    void applyModelView();

    /**
     * Sets the view matrix that models are drawn under.
     */
    void setMatrix(Matrix matrix);

    /**
     * Puts back the identity view matrix after a {@link #setMatrix}.
     */
    void popMatrix();

    void setViewport(int x, int y, int width, int height);

    void setCenteredViewport(int width, int height);

    void setProjectionClip(int x, int y, int width, int height);

    void enableScissor(int x, int y, int width, int height);

    /**
     * Sets the GL viewport to the whole surface of the given size in pixels.
     */
    void setSize(int width, int height);

    /**
     * Sets the fog laid over the models drawn next; null for none.
     */
    void setOverlay(Overlay overlay);

    /**
     * Sends the whole scene state to GL again before the next draw.
     */
    void resetState();

    /**
     * Draws a model under a transform; a null transform is the identity.
     */
    void draw(Model3D model, Matrix transform);

    void drawNode(SceneNode node, Matrix transform);

    void drawBuffers(int mode, VertexBuffer vb, IndexBuffer ib);

    void drawRegion(float dx, float dy, float dw, float dh, float sx, float sy, float sw, float sh, int tint);

    void fillQuad(float x, float y, float width, float height, int color);

    void captureRegion(int x, int y, int width, int height, int offsetX, int offsetY);

    Bitmap2 renderText(String str, int c);

    void renderTextToTexture(String text, Texture tex);

    void clearBuffers();

    /**
     * Fills the whole surface with a 0xRRGGBB colour.
     */
    void fillBackground(int color);

    void beginFrame();

    void endFrame();

    /**
     * Finishes the drawing sent so far.
     */
    void flush();

    default void setFog(Overlay fog) {
        setOverlay(fog);
    }

    default void applyCamera(Matrix view) {
        setMatrix(view);
    }

    default void loadMatrix(Matrix view) {
        setMatrix(view);
    }

    default void setTransform(Matrix view) {
        setMatrix(view);
    }

    default void setPerspective(float near, float far, float fov) {
        setProjection(near, far, fov);
    }

    default void drawModel(Model3D model, Matrix transform) {
        draw(model, transform);
    }

    default void drawMesh(Mesh mesh, Matrix transform) {
        draw(mesh, transform);
    }

    /**
     * Draws the mesh of a motion in the pose of its current frame and progress.
     */
    default void drawMotion(Motion motion, Matrix transform) {
        Mesh mesh = motion.mesh;
        if (mesh != null) {
            if (motion.skeleton != null) {
                mesh.bindSkeleton(motion.skeleton, motion.currentFrame);
                mesh.setProgress(motion.progress);
            }
            draw(mesh, transform);
        }
    }

    default void endDraw() {
        endFrame();
    }
}
