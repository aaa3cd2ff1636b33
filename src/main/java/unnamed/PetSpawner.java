package unnamed;

/**
 * Pets that scene scripts place on the field. Each spawn makes a creature with the pet type's
 * model at a point; angles[index] is the heading the spawned pet keeps while the scene runs.
 * While disabled the spawned pets are hidden.
 */
public class PetSpawner implements GameStep {
    public static final PetSpawner instance = new PetSpawner();
    public float[] angles = new float[0];
    private Creature[] pets = new Creature[0];
    private boolean enabled = true;

    /**
     * Returns the index of the new pet in angles, or -1 when the pet is not loaded.
     */
    public int spawn(PetData pet, Vec3 position) {
        if (pet == null) {
            return -1;
        }

        // The spawner runs as a step only while it has pets, so it starts with the first one.
        if (this.pets.length == 0) {
            GameLoop.instance.getStepManager().addStep(this);
        }

        Creature creature = BattleUtils.createNpc();
        creature.label = pet.name;
        creature.loadMotion(FileSource.root, "pet/" + pet.name + "/" + pet.name + "_", pet.name, true);
        creature.position.copyFrom(position);
        creature.setVisible(this.enabled);
        int index = this.pets.length;
        Creature[] grown = new Creature[index + 1];
        System.arraycopy(this.pets, 0, grown, 0, index);
        grown[index] = creature;
        this.pets = grown;
        float[] grownAngles = new float[index + 1];
        System.arraycopy(this.angles, 0, grownAngles, 0, index);
        this.angles = grownAngles;
        return index;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        for (int i = 0; i < this.pets.length; ++i) {
            this.pets[i].setVisible(enabled);
        }
    }

    @Override
    public void update(GameLoop loop) {
        for (int i = 0; i < this.pets.length; ++i) {
            this.pets[i].heading = this.angles[i];
        }
    }

    /**
     * Runs when the scene's steps end: the pets leave the field.
     */
    @Override
    public void dispose() {
        for (int i = 0; i < this.pets.length; ++i) {
            NpcSet.instance.remove(this.pets[i]);
        }
        this.pets = new Creature[0];
        this.angles = new float[0];
    }
}
