package unnamed;

/**
 * Player character in the field together with the monsters it carries; monsterIds[0] is the one
 * shown first.
 */
public class PlayerCharacter extends Player {
    public int[] monsterIds = new int[0];

    @Override
    public boolean isPlayer() {
        return true;
    }
}
