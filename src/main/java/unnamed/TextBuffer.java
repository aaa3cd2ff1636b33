package unnamed;

// glyph storage used by RichText
class TextBuffer {
    
    public String text;
    public Glyph[] glyphs;
    public int glyphCount;
    final RichText owner;
    
    public Color color;
    
    public TextBuffer(RichText owner) {
        this.owner = owner;
        this.color = new Color();
        
        this.reset("");
    }
    
    /**
     * Resets the buffer and allocates room for the glyphs of the new text.
     */
    public void reset(String text) {
        this.glyphs = new Glyph[text.length()];
        this.glyphCount = 0;
        this.text = text;
    }

    /**
     * Adds a glyph to the buffer.
     */
    public void addGlyph(Glyph glyph) {
        glyphs[glyphCount++] = glyph;
    }

}
