package unnamed;

import java.util.Vector;

/**
 * The battle actions now running, each held once. A running action adds itself on every update,
 * and an action whose skill has attribute flag 0 leaves when it strikes.
 */
public class ActionQueue {
    public static final ActionQueue instance = new ActionQueue();
    public final Vector actions = new Vector();

    public void add(BattleAction2 action) {
        if (!this.actions.contains(action)) {
            this.actions.addElement(action);
        }
    }

    public void remove(BattleAction2 action) {
        this.actions.removeElement(action);
    }
}
