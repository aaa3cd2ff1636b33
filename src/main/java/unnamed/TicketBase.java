/*
 * A stretchable ticket background built from two textured quads of ticket_base.tex. onInputEnd
 * sets each part's texture region and then calls setSize. setSize lays the parts out across the
 * width, and render draws them at the widget's position and offset.
 */
package unnamed;

public class TicketBase extends SpriteWidget {

    private Frame[] parts;

    public TicketBase() {
        this.parts = new Frame[2];

        for(int i = 0; i < this.parts.length; ++i) {
            this.parts[i] = new Frame();
        }

    }

    @Override
    public void onInputEnd() {
        this.setTexture(TextureCache.getInstance().load("ticket_base.tex"));
        Texture texture = this.getTexture();
        float eIndex = 1.0F / texture.getWidth();
        float fIndex = 1.0F / texture.getHeight();

        // Left edge strip and stretchable right part of the ticket texture.
        Frame partFrame = this.parts[0];
        partFrame.size.x = 8.0F;
        partFrame.size.y = 88.0F;
        partFrame.uvOrigin.x = 0.0F * eIndex;
        partFrame.uvOrigin.y = 0.0F * fIndex;
        // The UV width is taken from the 8-pixel size before setSize stretches this part. As a
        // result, it keeps sampling 8 texels however wide it is drawn, which is why these
        // assignments must come before setSize.
        partFrame.uvSize.x = partFrame.size.x * eIndex;
        partFrame.uvSize.y = partFrame.size.y * fIndex;
        partFrame = this.parts[1];
        partFrame.size.x = 32.0F;
        partFrame.size.y = 88.0F;
        partFrame.uvOrigin.x = 8.0F * eIndex;
        partFrame.uvOrigin.y = 0.0F * fIndex;
        partFrame.uvSize.x = eIndex * partFrame.size.x;
        partFrame.uvSize.y = fIndex * partFrame.size.y;
        // 40 is 8 + 32, so at this default width both parts map texels one to one.
        this.setSize(40.0F, 88.0F);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        Frame part = this.parts[0];
        part.offset.x = 0.0F;
        part.offset.y = 0.0F;
        // The first part fills the width left of the fixed 32-pixel second part, which is pinned
        // to the right edge. For example, width 200 gives 0 to 168 and 168 to 200. Both parts stay
        // 88 high whatever height is passed.
        part.size.x = width - this.parts[1].size.x;
        part = this.parts[1];
        part.offset.x = width - part.size.x;
        part.offset.y = 0.0F;
    }

    @Override
    protected void render(Widget2 renderTarget) {
        Vec32 offset = this.getPositionRef();
        Vec2 bounds = this.getOffset();
        Texture texture = this.getTexture();
        texture.bind(0);

        for(int i = 0; i < this.parts.length; ++i) {
            Frame part = this.parts[i];
            renderTarget.drawQuad(offset.x + part.offset.x + bounds.x, offset.y + part.offset.y + bounds.y, part.size.x, part.size.y, part.uvOrigin.x, part.uvOrigin.y, part.uvSize.x, part.uvSize.y, this.getColor().toPacked());
        }

        texture.unbind(0);
    }

    @Override
    public void release() {
        super.release();
    }
}
