/*
 * A 128 by 92 start button from title_gamestart.tex with two frames. When the base input result is
 * 1, handleInput switches to the pressed frame and holds it for a countdown. Only after the
 * countdown does it pass the 1 on and reset.
 */
package unnamed;

public class GameStartTitle extends SpriteWidget {

    private int startRequested;
    private int countdown;

    public GameStartTitle() {
        this.startRequested = 0;
        this.countdown = 0;
    }

    @Override
    public int handleInput(EffectSlot ownerSlot) {
        int result;
        // After a press the pressed frame is held for a short countdown, reporting 100 meanwhile.
        if(this.startRequested != 0) {
            result = 100;
            // Subtracts the frame rate from 12 on each call. If getFrameRate returned 4, the count
            // would go 8, 4, 0, -4, so the fourth call after the press would return 1 and restore
            // frame 0.
            this.countdown -= GameLoop.getFrameRate();
            if(this.countdown < 0) {
                this.setFrame(0);
                result = this.startRequested;
                this.startRequested = 0;
                this.countdown = 0;
            }
        } else {
            result = super.handleInput(ownerSlot);
            if(result == 1) {
                this.setFrame(1);
                this.startRequested = result;
                this.countdown = 12;
            }
        }

        return result;
    }

    @Override
    public void onInputEnd() {
        this.setTexture(TextureCache.getInstance().load("title_gamestart.tex"));
        this.setSize(128.0F, 92.0F);
        this.setFrame(0);
    }

    public void setFrame(int index) {
        // Index 0 or 1 selects u 0 or 128 on a 128 by 92 region; any other index throws.
        float eCoord = (new float[]{0.0F, 128.0F})[index];
        Texture texture = this.getTexture();
        float eUV = 1.0F / texture.getWidth();
        float fUV = 1.0F / texture.getHeight();
        this.setBounds(eCoord * eUV, 0.0F * fUV, eUV * 128.0F, fUV * 92.0F);
    }

    @Override
    public void release() {
        super.release();
    }
}
