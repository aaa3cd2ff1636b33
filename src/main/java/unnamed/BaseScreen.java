package unnamed;

/**
 * ActionWidget that keeps its resting position in screenX/screenY (Component.getX and setX use
 * them). Changing screenX/screenY moves the widget there.
 */
public class BaseScreen extends ActionWidget {
    public int screenX;
    public int screenY;
    private int syncedScreenX;
    private int syncedScreenY;
    private BounceSprite[] sprites;

    @Override
    protected void syncPosition() {
        super.syncPosition();
        if (this.screenX != this.syncedScreenX) {
            this.posX = this.screenX;
            this.syncedScreenX = this.screenX;
        }
        if (this.screenY != this.syncedScreenY) {
            this.posY = this.screenY;
            this.syncedScreenY = this.screenY;
        }
    }

    @Override
    protected void update() {
        updateState();
    }

    protected void updateState() {
        refreshState();
    }

    /**
     * Markers drawn and run as children of this screen.
     */
    public void setSprites(BounceSprite[] sprites) {
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; i++) {
                removeChild(this.sprites[i]);
            }
        }
        this.sprites = sprites;
        for (int i = 0; i < sprites.length; i++) {
            addChild(sprites[i]);
        }
        layout();
    }

    public BounceSprite[] getSprites() {
        return this.sprites;
    }

    /**
     * Sizes the screen to enclose its markers, measured from its own position.
     */
    public void layout() {
        if (this.sprites != null) {
            int right = 0;
            int bottom = 0;
            for (int i = 0; i < this.sprites.length; i++) {
                right = Math.max(right, this.sprites[i].posX - this.posX + this.sprites[i].getWidth());
                bottom = Math.max(bottom, this.sprites[i].posY - this.posY + this.sprites[i].getHeight());
            }
            this.width = right;
            this.height = bottom;
        }
    }

    public boolean isRunning() {
        return this.active && getState() != 2;
    }

    public void stop() {
        hide();
    }
}
