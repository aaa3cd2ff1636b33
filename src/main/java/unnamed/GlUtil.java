package unnamed;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * GL state helpers for {@link GlGraphics}.
 */
public class GlUtil {
    /** How far behind the eye the fixed tint's fog starts. */
    private static final float FAR_FOG = 10000f;

    /**
     * Sets the current colour from a 0xAARRGGBB tint for the given colour mode. The alpha is
     * multiplied by the size of scale. With a negative scale or a positive offset each channel c
     * becomes offset + c * scale, so scale -1 with offset 1 inverts; otherwise the channels are
     * kept. For example, tint -1 with scale 1 and offset 0 leaves a texture as it is.
     */
    public static void setTint(GL11 gl, int tint, float scale, float offset) {
        float a = ((tint >>> 24) & 0xFF) / 255f;
        float r = ((tint >>> 16) & 0xFF) / 255f;
        float g = ((tint >>> 8) & 0xFF) / 255f;
        float b = (tint & 0xFF) / 255f;
        if (scale < 0 || offset > 0) {
            r = Math.max(0, Math.min(1, offset + r * scale));
            g = Math.max(0, Math.min(1, offset + g * scale));
            b = Math.max(0, Math.min(1, offset + b * scale));
        }
        gl.glColor4f(r, g, b, Math.min(1, a * Math.abs(scale)));
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Sends an overlay to GL as fog. A disabled or missing overlay turns fog off. The fixed tint
     * of other modes is a linear fog so long that every fragment gets about the same share of the
     * colour.
     */
    public static void applyOverlay(GL11 gl, Overlay overlay) {
        if (overlay == null || !overlay.enabled) {
            gl.glDisable(GL10.GL_FOG);
            return;
        }
        float[] color = {
                ((overlay.color >> 16) & 0xFF) / 255f,
                ((overlay.color >> 8) & 0xFF) / 255f,
                (overlay.color & 0xFF) / 255f,
                1f};
        gl.glEnable(GL10.GL_FOG);
        gl.glFogfv(GL10.GL_FOG_COLOR, color, 0);
        if (overlay.mode == Overlay.EXPONENTIAL) {
            gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_EXP);
            gl.glFogf(GL10.GL_FOG_DENSITY, overlay.density);
        } else if (overlay.mode == Overlay.LINEAR) {
            gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
            gl.glFogf(GL10.GL_FOG_START, overlay.near);
            gl.glFogf(GL10.GL_FOG_END, overlay.far);
        } else {
            // Linear fog keeps f = (end - z) / (end - start) of the fragment. With the start far
            // behind the eye at -K and the end at K * (1 - s) / s, f stays close to 1 - s for
            // every depth much smaller than K, so the colour gets the share s everywhere.
            float s = overlay.getStrength();
            if (s <= 0) {
                gl.glDisable(GL10.GL_FOG);
                return;
            }
            gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
            gl.glFogf(GL10.GL_FOG_START, -FAR_FOG);
            gl.glFogf(GL10.GL_FOG_END, FAR_FOG * (1 - s) / s);
        }
    }

    /**
     * Draws a model item: its vertex and index buffers under the item's texture, multiplied onto
     * the given transform.
     */
    public static void drawModelItem(GlGraphics g, GL11 gl, ModelItem item, Matrix transform) {
        Matrix m = new Matrix();
        m.set(transform);
        if (item.transform != null) {
            m.multiply(item.transform);
        }
        g.setMatrix(m);
        g.projection.apply(gl, true);
        if (item.texture != null) {
            item.texture.bind(0);
        }
        gl.glColor4f(1f, 1f, 1f, item.alpha / 255f);
        if (item.alpha < 255) {
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }
        g.drawBuffers(item.mode, item.vertices, item.indices);
        if (item.alpha < 255) {
            gl.glDisable(GL10.GL_BLEND);
        }
        if (item.texture != null) {
            item.texture.unbind(0);
        }
    }
}
