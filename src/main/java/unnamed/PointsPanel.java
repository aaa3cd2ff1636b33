package unnamed;

/**
 * Number of stat points still to hand out, drawn at the widget's position.
 */
public class PointsPanel extends Widget {
    private int points;

    public void setPoints(int points) {
        this.points = points;
    }

    @Override
    protected void render(Widget2 gfx) {
        Vec32 pos = getPosition();
        DigitRenderer.drawNumberPlain(this.points, 0, (int) pos.x, (int) pos.y, (Graphics) gfx);
    }

    public void dispose() {
        release();
    }
}
