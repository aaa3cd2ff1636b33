/*
 * Draws one textured quad at the widget's aligned position and size, tinted by a colour that
 * starts as opaque white. setTextureId gives back the previous cache reference and looks up the
 * new one, and release gives back the current one.
 */
package unnamed;

public class SpriteWidget extends Widget {
    private Color color;
    private int textureId;
    private Texture texture;
    private Vec2 offset;
    private Vec2 uvSize;

    public SpriteWidget() {
        this.color = new Color(255, 255, 255, 255);
        this.textureId = 0;
        this.texture = null;
        this.offset = new Vec2(0.0F, 0.0F);
        this.uvSize = new Vec2(0.0F, 0.0F);
    }

    /**
     * These four values are passed to drawQuad after the on-screen position and size.
     */
    public void setBounds(float x, float y, float w, float h) {
        this.offset.x = x;
        this.offset.y = y;
        this.uvSize.x = w;
        this.uvSize.y = h;
    }

    @Override
    protected void render(Widget2 g) {
        Vec32 position = this.getPositionRef();
        Vec2 size = this.getSize();
        Vec2 vo = this.getOffset();
        // A texture must have been set; it is bound to unit 0 only while this quad is drawn.
        this.texture.bind(0);
        g.drawQuad(position.x + vo.x, position.y + vo.y, size.x, size.y, this.offset.x, this.offset.y, this.uvSize.x, this.uvSize.y, this.color.toPacked());
        this.texture.unbind(0);
    }

    @Override
    public void release() {
        TextureCache.getInstance().release(this.textureId);
        this.textureId = 0;
        this.texture = null;
    }

    @Override
    public void setAlpha(int alpha) {
        this.color.alpha = alpha;
    }

    public Color getColor() {
        return this.color;
    }

    protected Texture getTexture() {
        return this.texture;
    }

    public void setTexture(int id) {
        this.setTextureId(id);
    }

    public void setTextureId(int id) {
        // The new id is not retained again, so it must carry its own reference, as a
        // TextureCache.load result does; releasing id 0 changes nothing.
        TextureCache.getInstance().release(this.textureId);
        this.textureId = id;
        this.texture = TextureCache.getInstance().getTexture(this.textureId);
    }
}
