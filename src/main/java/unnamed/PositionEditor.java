/*
 * Lets the user type new X, Y and Z values for the active player's position and apply them with
 * the fourth item. Edits collect in the position field and reach Player.instance only on that
 * fourth confirm, right after MapFieldMenu is pushed.
 */
package unnamed;

public class PositionEditor extends Screen
{
    Vec3 position;
    Creature source;
    
    public PositionEditor() {
        super(2);
        super.frameStyle = 21;
        super.push(new MenuList(new String[] { "X=", "Y=", "Z=", MessageLog.getMessage(553) }));
        this.source = GameLoop.instance.getActivePlayer();
        this.position = new Vec3(this.source.position);
        final MenuList list = super.menus[super.depth - 1];
        list.items[0].label = "X = " + this.position.getX();
        list.items[1].label = "Y = " + this.position.getY();
        list.items[2].label = "Z = " + this.position.getZ();
        list.items[3].label = MessageLog.getMessage(553);
    }
    
    @Override
    public void handleInput(final GameLoop gameLoop, final InputState inputState) {
        super.menus[super.depth - 1].frameStyle = super.frameStyle;
        this.handleEdit(gameLoop, inputState);
    }
    
    void handleEdit(final GameLoop loop, final InputState inputState) {
        if (super.depth == 1 && inputState.isConfirmed()) {
            final MenuList list = super.menus[super.depth - 1];
            final NumberInput input = NumberInput.instance;
            final int s = list.selected;
            if (s == 0) {
                // The prompt starts from the creature's current coordinate, not from an edit still
                // pending in position.
                this.position.setX(input.prompt(this.source.position.getX()));
            }
            if (s == 1) {
                this.position.setY(input.prompt(this.source.position.getY()));
            }
            if (s == 2) {
                this.position.setZ(input.prompt(this.source.position.getZ()));
            }
            if (s == 3) {
                this.pushScreen(new MapFieldMenu());
                Player.instance.position.set(this.position);
            }
            list.items[0].label = "X = " + this.position.getX();
            list.items[1].label = "Y = " + this.position.getY();
            list.items[2].label = "Z = " + this.position.getZ();
            list.items[3].label = MessageLog.getMessage(553);
            list.refresh();
        }
        else {
            // Inputs other than a confirm at depth 1 go to the base handler; a confirm at depth 1
            // never does.
            super.handleInput(loop, inputState);
        }
    }
}
