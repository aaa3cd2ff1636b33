/*
 * Each frame the player and every partyList unit get their caption drawn in white with a black
 * shadow, centred on the unit's screen x.
 */
package unnamed;

/**
 * Draws the speech caption a script gives a field unit, centred above the unit's nameplate.
 */
public class FieldOverlay implements GameStep {

    @Override
    public void update(GameLoop loop) {
        FieldScene scene = FieldScene.instance;
        this.drawCaption(loop.graphics, scene.player);
        for (int i = 0; i < scene.partyList.size(); ++i) {
            this.drawCaption(loop.graphics, scene.partyList.get(i));
        }
    }

    private void drawCaption(Graphics g, Creature creature) {
        // Units with no caption or not inFullRange are skipped, so nothing is drawn for them.
        if (creature.caption == null || !creature.inFullRange) {
            return;
        }
        int x = creature.screenX - TextUtil.scaleX(Theme.defaultFont.measure(creature.caption)) / 2;
        // The baseline sits two line heights above the nameplate, which is screenY less
        // nameOffsetY.
        int y = creature.screenY - creature.nameOffsetY - Theme.getLineHeight() * 2;
        TextUtil.drawTextShadow(g, creature.caption, x, y, Graphics.rgb(255, 255, 255), Graphics.rgb(0, 0, 0));
    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return "FieldOverlay";
    }
}
