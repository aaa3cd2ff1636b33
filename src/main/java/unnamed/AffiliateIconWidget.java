/*
 * Shows the whole of affiliate_icon.tex as a 64 by 64 sprite once onInputEnd runs; release only
 * defers to SpriteWidget.
 */
package unnamed;

public class AffiliateIconWidget extends SpriteWidget {

    public AffiliateIconWidget() {
    }

    @Override
    public void onInputEnd() {
        this.setTexture(TextureCache.getInstance().load("affiliate_icon.tex"));
        this.setSize(64.0F, 64.0F);
        this.setBounds(0.0F, 0.0F, 1.0F, 1.0F);
    }

    @Override
    public void release() {
        super.release();
    }
}
