/*
 * Shows the whole texture loaded under the name 503 as a 64 by 64 sprite once onInputEnd runs.
 */
package unnamed;

public class Icon503Widget extends SpriteWidget {
    public Icon503Widget() {
    }

    @Override
    public void onInputEnd() {
        this.setTexture(TextureCache.getInstance().load("503"));
        this.setSize(64.0F, 64.0F);
        this.setBounds(0.0F, 0.0F, 1.0F, 1.0F);
    }

    @Override
    public void release() {
        super.release();
    }
}
