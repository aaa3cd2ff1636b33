/*
 * onInputEnd loads the texture, creates the label and sets the default 304 by 56 size. render
 * stretches both halves to the current size each frame. setTitleText, render, release and setAlpha
 * all depend on onInputEnd having run.
 */
package unnamed;

/**
 * Title banner drawn from two mirrored halves of zell_title.tex with a centred text label.
 */
public class TitlePanel extends SpriteWidget {

    private TextLabel2 titleLabel;

    public TitlePanel() {
    }

    @Override
    public void onInputEnd() {
        this.setTexture(TextureCache.getInstance().load("zell_title.tex"));
        this.getTexture().setFilter(0, 0);
        this.titleLabel = new TextLabel2();
        this.titleLabel.setAlignH(1);
        this.titleLabel.setAlignV(2);
        this.setSize(304.0F, 56.0F);
    }

    public void setTitleText(String text) {
        this.titleLabel.setText(text);
    }

    @Override
    protected void render(Widget2 renderTarget) {
        Vec32 offset = this.getPositionRef();
        Vec2 size = this.getSize();
        Texture texture = this.getTexture();
        float uStep = 1.0F / texture.getWidth();
        float vStep = 1.0F / texture.getHeight();
        // Each half samples the first 152 texels across and 56 down. At the default 304 by 56
        // size, each half is 152 wide, so texels map one to one.
        float uWrap = 152.0F * uStep;
        float vWrap = 56.0F * vStep;
        float halfWidth = size.x * 0.5F;
        float halfHeight = size.y * 0.5F;
        texture.bind(0);
        // The left half is drawn one pixel wider, so it runs under the right half.
        renderTarget.drawQuad(offset.x, offset.y, halfWidth + 1.0F, size.y, 0.0F, 0.0F, uWrap, vWrap, this.getColor().toPacked());
        // The negative UV width reads texels 152 back to 0, which mirrors the left half.
        renderTarget.drawQuad(offset.x + halfWidth, offset.y, halfWidth, size.y, uWrap, 0.0F, -uWrap, vWrap, this.getColor().toPacked());
        texture.unbind(0);
        // The label is centred horizontally and placed 14 pixels below the vertical centre.
        this.titleLabel.setPosition(offset.x + halfWidth, offset.y + halfHeight + 14.0F);
        this.titleLabel.draw(renderTarget);
    }

    @Override
    public void release() {
        this.titleLabel.clearLayout();
        this.titleLabel = null;
        super.release();
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        this.titleLabel.setAlpha(alpha);
    }
}
