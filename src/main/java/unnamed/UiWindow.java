package unnamed;

/**
 * Window of the UI kit: a framed panel with an optional title bar, opening and closing like an
 * ActionWidget. applyLayout centres it on the screen; contentTop is the screen y where the content
 * starts, below the title bar. A modal window dims the screen behind it.
 */
public class UiWindow extends ActionWidget {
    protected TitleBar titleBar;
    public boolean modal;
    protected int contentTop;

    public UiWindow() {
        this.renderer = new PanelBorder();
        this.setPadding(5, 0, 5, 0);
    }

    public void setFadeDuration(int ms) {
        this.setTransitionTime(ms);
    }

    /**
     * Centres the window and places the content below the title bar.
     */
    public void applyLayout() {
        this.setPosition((Screen2.getWidth() - this.width) / 2, (Screen2.getHeight() - this.height) / 2);
        this.contentTop = this.posY + (this.titleBar != null ? this.titleBar.height : 0);
    }

    /**
     * Dims the screen for a modal window and paints the frame at alpha.
     */
    protected void drawFrame(int alpha) {
        Graphics g = this.frameGraphics;
        if (this.modal) {
            g.setColor(Graphics.rgba(0, 0, 0, alpha / 2));
            g.fillRect(0, 0, Screen2.getWidth(), Screen2.getHeight());
        }
        this.setAlpha(alpha);
        if (this.renderer != null) {
            this.renderer.paint(this, g);
        }
    }

    // the graphics of the frame being painted, for drawFrame(int)
    private Graphics frameGraphics;

    @Override
    public void render(Graphics g) {
        this.frameGraphics = g;
        super.render(g);
    }

    @Override
    protected void paint(Graphics g) {
        this.drawFrame(this.fadeAlpha(255));
        if (this.titleBar != null) {
            this.titleBar.draw(this, g);
        }
    }
}
