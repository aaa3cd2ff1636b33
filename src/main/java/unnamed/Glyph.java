package unnamed;

class Glyph {
    // position and size of the glyph
    public Vec2 origin;
    public Vec2 extent;
    
    // texture coordinates of the glyph
    public Vec2 uvMin;
    public Vec2 uvMax;
    
    public Color color;
    public int code;
    
    final RichText owner;
    
    public Glyph(RichText owner) {
        this.owner = owner;
        this.origin = new Vec2();
        this.extent = new Vec2();
        this.uvMin = new Vec2();
        this.uvMax = new Vec2();
        this.color = new Color();
        this.code = 0;
    }
}
