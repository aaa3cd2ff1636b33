package unnamed;

/**
 * First field step of a frame: party members whose parts no longer fit the stage get their
 * running action finished and their motion reset before the other steps move them.
 */
public class FieldPreUpdate implements GameStep {

    @Override
    public void update(GameLoop loop) {
        FieldScene.instance.clearDeadPlayers();
    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return "FieldPre";
    }
}
