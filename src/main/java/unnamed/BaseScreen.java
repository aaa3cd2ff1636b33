package unnamed;

/**
 * ActionWidget whose position is also kept in screenX/screenY, which Component.getX and setX use.
 * Changing screenX/screenY moves the widget there. A screen may carry marker sprites that it runs
 * while it is shown.
 */
public class BaseScreen extends ActionWidget {
    public int screenX;
    public int screenY;
    private int syncedScreenX;
    private int syncedScreenY;
    private BounceSprite[] sprites;
    /**
     * Set on screens whose content is longer than they are and can be scrolled.
     */
    public boolean scrollable;

    @Override
    protected void syncPosition() {
        if (this.screenX != this.syncedScreenX) {
            this.anchorX = this.screenX;
        }
        if (this.screenY != this.syncedScreenY) {
            this.anchorY = this.screenY;
        }
        super.syncPosition();
        this.screenX = this.syncedScreenX = this.posX;
        this.screenY = this.syncedScreenY = this.posY;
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

    public boolean isRunning() {
        return this.active && getState() != 2;
    }

    public void stop() {
        hide();
    }
}
