/*
 * Keeps creatures as steps of a StepManager and answers lookups by comboCount type, id or
 * controlled unit, filtered by lock, idle and visibility flags. The latest constructed set is
 * published in the static instance field and cleared in dispose. removeStep disposes the creature
 * before removing it, while removeQuiet skips that. The npcs array and npcCount are separate from
 * the step list, and only clear and indexOfType use them.
 */
package unnamed;

public class NpcSet extends StepManager {

    public static NpcSet instance;
    public int npcCount;
    int capacity = 40;
    public Creature[] npcs = new Creature[capacity];
    public byte[] states = new byte[capacity];
    public int[] typeIds = new int[capacity];
    public int[] hitpoints = new int[capacity];
    public int[] spawnIds = new int[capacity];
    public String[] names = new String[capacity];
    public String[] tags = new String[capacity];
    public String[] titles = new String[capacity];
    public byte[] teams = new byte[capacity];
    public Creature player;

    public NpcSet(Creature player) {
        instance = this;
        this.player = player;
    }

    /**
     * Filter bits: 4 admits locked creatures, 1 admits unlocked creatures that are not idle and 2
     * admits unlocked idle ones; e.g. 3 accepts every unlocked creature and 4 only locked ones.
     */
    private boolean matchesFilter(Creature npc, int filter) {
        boolean matches = true;
        if (npc.isLocked()) {
            if ((filter & 4) == 0)
                matches = false;
        } else if ((filter & 1) == 0 || npc.isIdle) {
            if ((filter & 2) == 0 || !npc.isIdle)
                matches = false;
        }
        return matches;
    }

    public int indexOfType(int type) {
        int i;
        for (i = 0; i < npcCount; i++) {
            if (npcs[i].comboCount == type) {
                return i;
            }
        }
        i = -1;
        return i;
    }

    public Creature findByType(int type, int filter) {
        Creature npc;
        if (type == 0)
            npc = null;
        else {
            // The player is returned without a scan when the type is its own and bit 1 is set;
            // otherwise the first visible, matching, non-stunned step of that type wins.
            if (type != player.comboCount || (filter & 1) == 0) {
                for (int i = 0; i < count; i++) {
                    npc = (Creature) steps[i];
                    if (!matchesFilter(npc, filter) || !npc.isVisible)
                        continue;
                    if (npc.comboCount == type
                            && !npc.isStunned)
                        return npc;
                }
                return null;
            } else
                npc = player;
        }
        return npc;
    }

    public Creature findById(long id) {
        Creature npc;
        for (int i = 0; i < size(); i++) {
            npc = get(i);
            if (npc.isSpecial() && npc.getTimestamp() == id) {
                return npc;
            }
        }
        npc = null;
        return npc;
    }

    public Creature findControllerOf(Creature creature) {
        Creature owner;
        for (int i = 0; i < size(); i++) {
            owner = get(i);
            if (owner.isSpecial() && owner.getTargetUnit() == creature) {
                return owner;
            }
        }
        // Callers must be sure a controller exists; finding none throws rather than returning
        // null.
        throw new RuntimeException();
    }

    public void clear() {
        ArrayUtil.clearRange(npcs, 0, npcCount);
        npcCount = 0;
    }

    public void removeUnmatched(long limit, int mask) {
        for (int i = 0; i < count; i++) {
            Creature npc = (Creature) steps[i];
            // A creature is marked for removal when it is visible, matches the filter, was not
            // updated at the given time and has no controller; a special creature is also removed
            // when its target unit is already marked.
            npc.isStunned = npc.isVisible && matchesFilter(npc, mask)
                    && npc.lastUpdateTime != limit
                    && npc.controller == null;
            if (npc.isSpecial() && npc.getTargetUnit().isStunned)
                npc.isStunned = true;
            if (npc.isStunned) {
                removeStep(npc);
                // The index is stepped back so the same slot is checked again after a removal.
                i--;
            }
        }
    }

    @Override
    public void removeStep(GameStep step) {
        step.dispose();
        super.removeStep(step);
    }

    public int size() {
        return count;
    }

    public void add(Creature npc) {
        addStep(npc);
    }

    public void addNpc(NpcBehavior npc) {
        add(npc);
    }

    /**
     * Puts the NPC at the given step index; index 0 makes it update and render first.
     */
    public void insertAt(int index, Creature npc) {
        insertStep(index, npc);
    }

    public void remove(Creature npc) {
        removeStep(npc);
    }

    public void removeNpc(NpcBehavior npc) {
        remove(npc);
    }

    public Creature get(int index) {
        return (Creature) steps[index];
    }

    public Creature findIdle(int type, int filter) {
        Creature npc;
        // Same player shortcut as findByType, but visibility is not checked and the creature's
        // ownerKind must equal RenderStep.instanceCount.
        if (type != player.comboCount || (filter & 1) == 0) {
            for (int i = 0; i < count; i++) {
                npc = (Creature) steps[i];
                if (!matchesFilter(npc, filter))
                    continue;
                if (npc.comboCount == type
                        && !npc.isStunned
                        && npc.ownerKind == RenderStep.instanceCount)
                    return npc;
            }
            return null;
        } else
            npc = player;
        return npc;
    }

    public void removeQuiet(GameStep step) {
        super.removeStep(step);
    }

    @Override
    public void dispose() {
        super.dispose();
        instance = null;
    }

    public void removeAll() {
        while (count > 0) {
            Creature npc = (Creature) steps[0];
            // Always removes the first step until none remain, marking each as stunned before it
            // is disposed.
            npc.isStunned = true;
            removeStep(npc);
        }
    }

    @Override
    public String toString() {
        return "NpcSet";
    }
}
