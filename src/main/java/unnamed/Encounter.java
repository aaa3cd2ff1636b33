package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Held poses of units: the player sits down with input 11 and stands up again on any confirm or
 * cancel, and a unit carrying a pet holds state 99. While the player's pose is held this step
 * stays on the pending stack and takes the input. The player's state goes out with the save data,
 * and other players' states come in with their packets.
 */
public class Encounter extends ConditionalStep {
    public static Encounter instance = new Encounter();
    /** State of a sitting unit. */
    static final int SITTING = 1;

    /** True while the player's pose is held. */
    public boolean active;
    /** True while the pose must not be left by input. */
    public boolean locked;
    /** The unit whose pose the battle inherits, set by attach. */
    public Creature unit;
    private final Hashtable states = new Hashtable();

    public Encounter() {
        instance = this;
    }

    public int getUnitState(Creature creature) {
        Integer state = (Integer) this.states.get(creature);
        return state == null ? 0 : state.intValue();
    }

    public void setUnitState(int state, Creature creature) {
        this.states.put(creature, new Integer(state));
    }

    public void resetUnit(Creature creature) {
        this.states.remove(creature);
    }

    /**
     * Ends the unit's pose before it acts; for the player this also leaves the held state.
     */
    public void prepare(Creature creature) {
        this.resetUnit(creature);
        if (creature == Player.instance) {
            this.active = false;
            this.locked = false;
        }
    }

    /**
     * A battle starting during a held pose takes the player over; the pose ends with it.
     */
    public void attach(Creature player) {
        this.unit = player;
        this.prepare(player);
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(this.getUnitState(Player.instance));
    }

    public void readState(DataInput in, Creature creature) throws IOException {
        int state = in.readUnsignedByte();
        if (state == 0) {
            this.resetUnit(creature);
        } else {
            this.setUnitState(state, creature);
        }
    }

    @Override
    public void update(GameLoop loop) {
        Creature player = loop.getPlayer();
        if (!this.active && !Battle.instance.isActive2() && this.getUnitState(player) == 0 && InputState.instance.isPressed(11)
                && GameLoop.instance.currentScene.getStepCount() == 0) {
            this.setUnitState(SITTING, player);
            this.active = true;
        }
    }

    @Override
    public void onActive(GameLoop loop, InputState input) {
        if (!this.locked && (input.isConfirmPressed() || input.isCancelPressed())) {
            this.prepare(loop.getPlayer());
        }
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public void dispose() {
        this.states.clear();
    }

    @Override
    public String toString() {
        return "Encounter";
    }
}
