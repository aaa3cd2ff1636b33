package unnamed;

public class Widget2 {
    
    // holds the current scale of the texture matrix
    private static Transform transform = new Transform();
    
    /* constructor */
    protected Widget2() {
        
    }
    
    public void setBounds(int left, int top, int right, int bottom) {
    }
    
    public void fitToScreen() {
        setBounds(0, 0, Screen2.getWidth(), Screen2.getHeight());
    }
    
    // draw a textured quad onto the screen
    public void drawQuad(float startX, float startY, float x2, float y2,
            float x3, float y3, float x4, float y4, int color) {
        
    }
    
    // draw a colored rectangle onto the screen
    public void drawRect(float x, float y, float width, float height, int color) {
    }
    
    public void drawVertices(int manciplate, VertexBuffer vertexBuffer, IndexBuffer indexBuffer) {
    }
    
    public void loadTexture(String texturePath, Texture texture) {
        
    }
    
    public void setShape(Matrix4 shape) {
    }
    
    public void onUpdate() {
        
    }
    
    /**
     * Sets the scale of the texture matrix.
     * @param x the horizontal scale
     * @param y the vertical scale
     */
    public static void setScale(float x, float y) {
        transform.scale.x = x;
        transform.scale.y = y;
    }
    
    /**
     * Gets the current scale of the texture matrix.
     * @return the scale of the texture matrix
     */
    public static Vec2 getScale() {
        return transform.scale;
    }
    
    /**
     * Gets the current z-order of the widget.
     * @return the z-order of the widget.
     */
    public int getZOrder() {
        return 0;
    }
    
    /**
     * Gets the current alpha value of the widget.
     * @return the alpha value of the widget.
     */
    public float getAlpha() {
        return 1.0f;
    }

}
