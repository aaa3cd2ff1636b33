package unnamed;

/**
 * Keeps the scene's height map and SceneConfig on the layer being shown: the battle field sub map
 * while battle rendering (RenderStep.instanceCount 1) is on, the main map otherwise.
 */
public class FieldController implements GameStep {
    private final FieldScene scene;
    private boolean onSubMap;

    public FieldController(FieldScene scene) {
        this.scene = scene;
    }

    @Override
    public void update(GameLoop loop) {
        boolean battle = RenderStep.instanceCount == 1;
        if (battle != this.onSubMap) {
            this.onSubMap = battle;
            this.scene.switchMap(battle);
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return "FieldCtrl";
    }
}
