package unnamed;

/**
 * Fog laid over the scene drawing. Mode 80 thickens exponentially with the density, mode 81
 * grows linearly from the near to the far distance, and any other mode tints every fragment with
 * the colour at a fixed strength: alpha (0 to 100) times scale. The colour is 0xRRGGBB.
 */
public class Overlay {
    /** Exponential fog. */
    public static final int EXPONENTIAL = 80;
    /** Linear fog. */
    public static final int LINEAR = 81;

    /** Whether the renderer applies this overlay. */
    public boolean enabled = true;
    public int mode = LINEAR;
    public int color;
    public float density = 1;
    public float near = 0, far = 1;
    public int alpha = 100;
    public float scale = 1;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setColor(int color) {
        this.color = color & 0xFFFFFF;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public void setRange(float near, float far) {
        this.near = near;
        this.far = far;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * The strength of the fixed tint, from 0 to 1.
     */
    public float getStrength() {
        return Math.max(0, Math.min(1, alpha / 100f * scale));
    }

    public void copyFrom(Overlay other) {
        enabled = other.enabled;
        mode = other.mode;
        color = other.color;
        density = other.density;
        near = other.near;
        far = other.far;
        alpha = other.alpha;
        scale = other.scale;
    }

    /**
     * Returns the settings to their defaults and switches the overlay off.
     */
    public void release() {
        enabled = false;
        mode = LINEAR;
        color = 0;
        density = 1;
        near = 0;
        far = 1;
        alpha = 100;
        scale = 1;
    }
}
