package unnamed;

/**
 * Shows the bad statuses of the field's units every frame through the loop's refreshUnit, which
 * refreshes a unit's status flags and pulses the override colour of each status it has.
 */
public class FieldEffects implements GameStep {

    @Override
    public void update(GameLoop loop) {
        FieldScene scene = FieldScene.instance;
        loop.refreshUnit(scene.player);
        for (int i = 0; i < scene.partyList.size(); ++i) {
            loop.refreshUnit(scene.partyList.get(i));
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return "FieldEffects";
    }
}
