/*
 * An integer rectangle stored as its four edges, with width and height worked out from them.
 */
package unnamed;

public class Rect2 {

    public int left;
    public int top;
    public int right;
    public int bottom;
    
    public Rect2() {
        
    }
    
    public Rect2(int left, int top, int right, int bottom) {
        this.set(left, top, right, bottom);
    }
    
    /**
     * This is right minus left, for example 30 - 10 = 20. It is negative if right lies left of
     * left.
     */
    public int getWidth() {
        return right - left;
    }
    
    public int getHeight() {
        return bottom - top;
    }
    
    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
