/*
 * Shows the whole texture loaded under the name 505 as a 42 by 42 sprite once onInputEnd runs.
 */
package unnamed;

public class Icon505Widget extends SpriteWidget {
    public Icon505Widget() {
    }

    @Override
    public void onInputEnd() {
        this.setTexture(TextureCache.getInstance().load("505"));
        this.setSize(42.0F, 42.0F);
        this.setBounds(0.0F, 0.0F, 1.0F, 1.0F);
    }

    @Override
    public void release() {
        super.release();
    }
}
