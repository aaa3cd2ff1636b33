package unnamed;

/**
 * A Graphics whose drawn colors pass through a color mode: mode 0 scales each channel by
 * scale / 255, mode 1 also adds offset / 255, and mode 2 inverts the channels, scaled.
 */
public abstract class TintedGraphics extends Graphics {

    public abstract void setColorMode(int mode, int scale, int offset);

    public void setTint(int mode, int scale, int offset) {
        this.setColorMode(mode, scale, offset);
    }

    public void setBlend(int mode, int scale, int offset) {
        this.setColorMode(mode, scale, offset);
    }
}
