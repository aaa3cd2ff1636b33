package unnamed;

/**
 * Last field step of a frame: once everything has moved, the player and every unit of the NPC set
 * are put back on the ground.
 */
public class FieldPostUpdate implements GameStep {

    @Override
    public void update(GameLoop loop) {
        FieldScene scene = FieldScene.instance;
        loop.snapCreatureTo(scene.player);
        for (int i = 0; i < scene.partyList.size(); ++i) {
            loop.snapCreatureTo(scene.partyList.get(i));
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return "FieldPost";
    }
}
