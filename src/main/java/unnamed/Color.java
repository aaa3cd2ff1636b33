/*
 * Holds an RGBA color as four public int channels, which can be multiplied channel by channel and
 * packed into a single int.
 */
package unnamed;

public class Color {
    
    public int red;
    public int green;
    public int blue;
    public int alpha;
    
    public Color() {
    }
    
    public Color(int red, int green, int blue, int alpha) {
        this.setArgb(red, green, blue, alpha);
    }
    
    public void setRgb(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
    
    public void setArgb(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }
    
    public void set(Color other) {
        this.setArgb(other.red, other.green, other.blue, other.alpha);
    }
    
    /**
     * Each channel becomes the product divided by 255, truncated: 255 leaves the other value
     * unchanged, and 128*128 gives 16384/255 = 64. Result may be colorA or colorB, because each
     * channel reads both inputs before it is written.
     */
    public static void multiply(Color colorA, Color colorB, Color result) {
        // assuming colors are between 0 and 255
        result.red = (colorA.red * colorB.red) / 255;
        result.green = (colorA.green * colorB.green) / 255;
        result.blue = (colorA.blue * colorB.blue) / 255;
        result.alpha = (colorA.alpha * colorB.alpha) / 255;
    }
    
    public void multiplyWith(Color other) {
        Color.multiply(this, other, this);
    }
    
    public int toPacked() {
        // Red goes in the lowest byte and alpha in the highest, so each channel must be 0..255 to
        // stay inside its own byte.
        return (red << 0) | (green << 8) | (blue << 16) | (alpha << 24);
    }
}
