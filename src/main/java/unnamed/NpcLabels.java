package unnamed;

/**
 * Draws the nameplates of the set's units and of its player over the rendered field.
 */
public class NpcLabels implements GameStep {
    private final NpcSet npcs;

    public NpcLabels(NpcSet npcs) {
        this.npcs = npcs;
    }

    @Override
    public void update(GameLoop loop) {
        for (int i = 0; i < this.npcs.size(); ++i) {
            this.npcs.get(i).drawNameplate(loop, loop.graphics);
        }
        this.npcs.player.drawNameplate(loop, loop.graphics);
    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return "NpcLabels";
    }
}
