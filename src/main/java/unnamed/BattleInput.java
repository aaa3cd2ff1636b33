package unnamed;

/**
 * Battle key input on the field: while the battle runs and its screen waits for a command, the
 * key that sits down on the field (input 11) sends a plain attack instead.
 */
public class BattleInput implements GameStep {
    private final Battle2 battle;

    public BattleInput(Battle2 battle) {
        this.battle = battle;
    }

    @Override
    public void update(GameLoop loop) {
        if (this.battle.isActive2() && BattleScreen.instance != null && BattleScreen.instance.isAwaitingAction()
                && InputState.instance.isPressed(11)) {
            this.battle.sendAttack();
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return "BattleInput";
    }
}
