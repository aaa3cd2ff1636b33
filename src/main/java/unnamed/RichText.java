/*
 * Turns a string with inline <color=...> and </color> tags into a list of colored glyphs. It then
 * places the glyphs on a grid and draws each one as a tinted textured quad. setText builds the
 * glyph list in textBuffer and passes the text, with tags removed, to the superclass. updateLayout
 * runs after the superclass layout succeeds and fills in each glyph's geometry, and renderSprite
 * reads that geometry to draw.
 */
package unnamed;

public class RichText extends TextLabel2 {
    
    private static final String[] tagNames = new String[] {"color"};
    private static int colorTagIndex = 0; // the index in the TagNames array for <color>.
    
    private TextBuffer textBuffer = new TextBuffer(this);

    @Override
    // Sets the text of the RichText widget. If the parameter contains RichText
    // tags, it will destroy and recreate the internal glyph array.
    public void setText(String text) {
        String modifiedText = text;
        // this won't update if still the same text.
        
        if(modifiedText == null) {
            modifiedText = "";
        }
        
        // The check uses the raw text, tags included. The glyph array is sized to the raw length,
        // which is enough because every glyph uses up at least one character.
        if(!textBuffer.text.equals(modifiedText)) {
            
            textBuffer.reset(modifiedText);
            
            // opaque white
            final int WHITE = 0xFFFFFFFF;
            int colorARGB = WHITE;
            
            for(int i = 0; i < modifiedText.length(); i++) {
                char ch = modifiedText.charAt(i);
                int codePoint = ch;
                
                if(CharUtils.isWhitespace(ch)) {
                    codePoint = ch;
                }

                else if(CharUtils.isHighSurrogate(ch)) {
                    // A valid pair gives one code point and one glyph, and i++ skips the low half.
                    // An unpaired half becomes '?'.
                    if (i + 1 < modifiedText.length() && CharUtils.isLowSurrogate(modifiedText.charAt(i + 1))) {
                        codePoint = CharUtils.decodeSurrogatePair(modifiedText, i);
                        i++;
                    }
                    else {
                        codePoint = '?';
                    }
                }
                else if (CharUtils.isLowSurrogate(ch)) {
                    codePoint = '?';
                }
                
                
                if(CharUtils.isVariationSelector(codePoint)) {
                    continue;
                }
                
                // Check to see if it's the beginning of a tag...
                if (codePoint == '<') {
                    int offset = i + 1;
                    boolean closeTag = false;
                    if(offset < modifiedText.length() && modifiedText.charAt(offset) == '/') {
                        offset++;
                        closeTag = true;
                    }
                    
                    // Check which tag it is.
                    int tagType = -1;
                    for(int t = 0; t < tagNames.length; t++) {
                        // The name only has to be a prefix, so "<colorful>" also matches. It then
                        // fails the '=' check and stays as visible text.
                        if(modifiedText.startsWith(tagNames[t], offset)) {
                            tagType = t;
                            offset += tagNames[t].length();
                            break;
                        }
                    }
                    
                    if(tagType > -1) {
                        int endOfTag = modifiedText.indexOf('>', offset);
                        // If there is no '>', the '<' stays and becomes an ordinary glyph.
                        if(endOfTag > 0) {
                            boolean success = false;
                            if(tagType == colorTagIndex) {
                                if (closeTag) {
                                    colorARGB = WHITE;
                                    success = true;
                                }
                                else if (modifiedText.charAt(offset) == '=') {
                                    String hex = modifiedText.substring(offset + 1, endOfTag);
                                    colorARGB = CharUtils.parseHex(hex);
                                    success = true;
                                }
                            }
                            else {
                                success = true;
                            }
                            
                            if(success) {
                                // Only delete the tag if it was successfully processed to prevent user text loss.
                                modifiedText = modifiedText.substring(0, i) + modifiedText.substring(endOfTag + 1);
                                // Removing the tag moves the next character to index i. Stepping
                                // back makes the loop's i++ land on it: for "a<color=..>b", i=1
                                // becomes 0 and then 1, which reads 'b'.
                                i--;
                                continue;
                            }
                        }
                    }
                }

                Glyph g = new Glyph(this);
                g.code = codePoint;
                // The highest byte of colorARGB goes to red and the lowest to alpha. WHITE gives
                // 255 in every channel.
                g.color.setArgb((colorARGB >> 24) & 0xFF, (colorARGB >> 16) & 0xFF, (colorARGB >> 8) & 0xFF, (colorARGB >> 0) & 0xFF);
                
                textBuffer.addGlyph(g);
            }
            
            // The superclass gets the text with tags removed, while textBuffer.text keeps the raw
            // input.
            super.setText(modifiedText);
        }
    }
    
    @Override
    protected boolean updateLayout(Widget2 context) {
        if (super.updateLayout(context)) {
            // lineHeight is both the row step and the full-width advance. With 16, the narrow
            // advance is (1+16)*0.5 = 8.5.
            float lineHeight = getOpacity();
            Vec2 imageSize = getFullSize();
            
            // Glyphs below U+007F and in U+FF61..U+FF9F are half as wide as the others.
            float width = (1.0f + lineHeight) * 0.5f;
            
            float x = 0, y = 0;
            
            Glyph glyph;
            for(int i = 0; i < textBuffer.glyphCount; i++) {
                float advance;
                glyph = textBuffer.glyphs[i];
                if(glyph.code < 0x7F || (glyph.code > 0xFF60 && glyph.code <= 0xFF9F)) {
                    advance = width;
                }
                else {
                    advance = lineHeight;
                }
                
                // '\r' and '\n' only move the pen. They get no position, size or texture
                // coordinates.
                if(glyph.code == '\r') {
                    x = 0;
                }
                else if(glyph.code == '\n') {
                    y += lineHeight;
                    x = 0;
                }
                else {
                    glyph.origin.x = x;
                    glyph.origin.y = y;
                    glyph.extent.x = advance;
                    glyph.extent.y = lineHeight;

                    // compute and store the uv coords for drawing...
                    glyph.uvMin.x = x / imageSize.x;
                    glyph.uvMin.y = y / imageSize.y;
                    // uvMax holds the glyph's size as a fraction of the image, not its far corner.
                    // For example, 8.5 over a width of 256 gives about 0.033.
                    glyph.uvMax.x = advance / imageSize.x;
                    glyph.uvMax.y = lineHeight / imageSize.y;
                    
                    x += advance;
                }
            }

            return true;
        }
        
        return false;
    }
    
    @Override
    protected void renderSprite(Widget2 context) {
        Vec2 position = getPosition();
        Vec2 offset = getOffset();
        // Glyph origins are relative to the widget, so this base is added to each one and the sum
        // is truncated to int.
        float x = position.x + offset.x;
        float y = position.y + offset.y;
        
        Texture imageTexture = getLayout();
        // The texture is bound once for all glyphs. unbind also resets any texture-matrix scale
        // that bind applied.
        imageTexture.bind(0);
        
        for(int i = 0; i < textBuffer.glyphCount; i++) {
            Glyph glyph = textBuffer.glyphs[i];
            // The scratch color is reset to the widget color on every pass, so the glyph tints do
            // not build up.
            textBuffer.color.set(getColor());
            textBuffer.color.multiplyWith(glyph.color);
            context.drawQuad((int)(glyph.origin.x + x), (int)(glyph.origin.y + y), glyph.extent.x, glyph.extent.y,
                    glyph.uvMin.x, glyph.uvMin.y, glyph.uvMax.x, glyph.uvMax.y, textBuffer.color.toPacked());
        }
        
        imageTexture.unbind(0);
    }
}
