/*
 * Top-level scene that builds a ComponentContainer holding a title menu from the module cache.
 * Each update refreshes and renders the tree, lets ViewHandler draw on the same Graphics, then
 * ticks ScreenshotTaker, so any capture runs after the frame is drawn.
 */
package unnamed;

public class GameScene extends ConditionalStep {
    private ComponentContainer mainPanel;
    private TitleMenu worldView;


    public GameScene(final GameLoop gameLoop, final GameSession gameSession) {
        GameLoop.runGc();
        this.mainPanel = new ComponentContainer();
        this.mainPanel.show();
        this.worldView = GameLoop.getModuleCache().createTitleMenu(gameLoop, gameSession);
        this.mainPanel.addChild(this.worldView);
        this.worldView.show();
    }

    @Override
    public void update(final GameLoop gl) {

        this.mainPanel.updateTree();
        this.mainPanel.render(gl.graphics);
        ViewHandler.instance.onRender(gl.graphics);
        ScreenshotTaker.instance.tick();

    }

    @Override
    public void onActive(final GameLoop gameLoop, final InputState inputState) {
        this.mainPanel.activate();
    }

    @Override
    public void dispose() {
        this.mainPanel.refresh();
        GameLoop.runGc();
    }

    @Override
    public boolean isActive() {
        // Reports whether any component is selected, copying the answer into Theme.flagSet as a
        // side effect.
        Component tmpComponent = this.mainPanel.getDeepestSelected();
        if(tmpComponent != null)
        {
            Theme.flagSet = true;
        }
        else
        {
            Theme.flagSet = false;
        }
        return Theme.flagSet;
    }

}
