/*
 * Draws a mirrored banner from zell_money_bag.tex stretched to the widget's width. Three text
 * labels and DigitRenderer output are placed around its centre. The numeric setters only store
 * values that render reads. The label texts go into slots that onInputEnd creates, so onInputEnd
 * must run before any text setter, render or setAlpha.
 */
package unnamed;

public class MoneyBagPanel extends SpriteWidget {

    private int firstValue;
    private int secondValue;
    private int thirdValue;
    private TextLabel2[] slots;

    public MoneyBagPanel() {
    }

    @Override
    public void onInputEnd() {
        this.setTexture(TextureCache.getInstance().load("zell_money_bag.tex"));
        this.getTexture().setFilter(0, 0);
        this.slots = new TextLabel2[3];

        for (int i = 0; i < this.slots.length; ++i) {
            TextLabel2 label = new TextLabel2();
            label.setAlignH(0);
            label.setAlignV(2);
            this.slots[i] = label;
        }

    }

    public void setFirstValue(int firstValue) {
        this.firstValue = firstValue;
    }

    public void setSecondAndThirdValues(int secondValue, int thirdValue) {
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    public void setThirdSlotText(String text) {
        this.slots[2].setText(text);
    }

    public void setFirstTwoSlotTexts(String leftText, String rightText) {
        this.slots[0].setText(leftText);
        this.slots[1].setText(rightText);
    }

    @Override
    protected void render(Widget2 renderTarget) {
        Vec32 offset = this.getPositionRef();
        Vec2 size = this.getSize();
        Texture texture = this.getTexture();
        float halfWidth = size.x * 0.5F;
        float frameStart = offset.x;
        float frameTop = offset.y;
        float eUV = 1.0F / texture.getWidth();
        float fUV = 1.0F / texture.getHeight();
        // Width beyond Theme.panelWidth is split into two side fills. The caps are 48 wide, and
        // the two middle strips take the rest of each half, so the pieces add up to size.x. For
        // example, width 400 with a panelWidth of 300 gives sides of 50, halves of 200 and middles
        // of 102: 50+48+102+102+48+50 = 400.
        float sideWidth = Math.max((size.x - Theme.panelWidth) / 2.0F, 0.0F);
        float middleWidth = halfWidth - 48.0F - sideWidth;
        float centerX = offset.x + halfWidth;
        texture.bind(0);
        // Optional side fill, left cap, two mirrored middle strips, mirrored right cap, optional side fill.
        if(sideWidth > 0.0F) {
            renderTarget.drawQuad(frameStart, frameTop, sideWidth, size.y, 0.0F, 0.0F, 56.0F * eUV, 24.0F * fUV, this.getColor().toPacked());
            frameStart += sideWidth;
        }

        renderTarget.drawQuad(frameStart, frameTop, 48.0F, size.y, 56.0F * eUV, 0.0F, 48.0F * eUV, 24.0F * fUV, this.getColor().toPacked());
        frameStart += 48.0F;
        // The left middle strip stretches texels 104 to 112. It is drawn one pixel wider than the
        // advance, so it runs one pixel under the strip drawn next.
        renderTarget.drawQuad(frameStart, frameTop, middleWidth + 1.0F, size.y, 104.0F * eUV, 0.0F, 8.0F * eUV, 24.0F * fUV, this.getColor().toPacked());
        frameStart += middleWidth;
        // A negative UV width reads the texture backwards. This strip samples 112 down to 104, and
        // the right cap samples 104 down to 56, which mirrors the left half.
        renderTarget.drawQuad(frameStart, frameTop, middleWidth, size.y, 112.0F * eUV, 0.0F, -8.0F * eUV, 24.0F * fUV, this.getColor().toPacked());
        frameStart += middleWidth;
        renderTarget.drawQuad(frameStart, frameTop, 48.0F, size.y, 104.0F * eUV, 0.0F, -48.0F * eUV, 24.0F * fUV, this.getColor().toPacked());
        frameStart += 48.0F;
        if(sideWidth > 0.0F) {
            // This mirrors the left side fill, sampling texels 56 down to 0.
            renderTarget.drawQuad(frameStart, frameTop, sideWidth, size.y, 56.0F * eUV, 0.0F, -56.0F * eUV, 24.0F * fUV, this.getColor().toPacked());
            frameStart += sideWidth;
        }

        texture.unbind(0);
        this.slots[0].setPosition(centerX - 120.0F, offset.y + 20.0F);
        this.slots[1].setPosition(centerX - 10.0F, offset.y + 20.0F);
        this.slots[2].setPosition(20.0F + centerX, offset.y + 20.0F);

        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i].draw(renderTarget);
        }

        // The first value is drawn 10 pixels left of centre, and the second and third at 98 and
        // 128 right of centre. Between them, drawCounter receives the argument 4 at 100 right of
        // centre, 10 pixels higher.
        DigitRenderer.drawTitle(this.firstValue, (int)(centerX - 10.0F), (int)(offset.y + 18.0F), renderTarget);
        DigitRenderer.drawTitle(this.secondValue, (int)(98.0F + centerX), (int)(offset.y + 18.0F), renderTarget);
        DigitRenderer.drawCounter((int)(100.0F + centerX), (int)(offset.y + 18.0F - 10.0F), 4, renderTarget);
        DigitRenderer.drawTitle(this.thirdValue, (int)(128.0F + centerX), (int)(offset.y + 18.0F), renderTarget);
    }

    @Override
    public void release() {
        // Clears each label's layout and drops the references, leaving slots null.
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i].clearLayout();
            this.slots[i] = null;
        }

        this.slots = null;
        super.release();
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);

        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i].setAlpha(alpha);
        }

    }
}
