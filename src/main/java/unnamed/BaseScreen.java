package unnamed;

/**
 * ActionWidget that Component.getX and setX know by its screenX/screenY. A screen may carry marker
 * sprites that it runs while it is shown.
 */
public class BaseScreen extends ActionWidget {
    private BounceSprite[] sprites;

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

    /**
     * Takes the frame as this screen's renderer, which draws it behind the content.
     */
    public void addChild(EquipFrame frame) {
        setRenderer(frame);
    }

    public BounceSprite[] getSprites() {
        return this.sprites;
    }

    public boolean isRunning() {
        return this.active && getState() != 2;
    }

    /**
     * Runs the screen and its markers, shown without taking the input; stop closes it again.
     */
    @Override
    public void start() {
        startAnimation();
    }

    public void stop() {
        hide();
    }
}
