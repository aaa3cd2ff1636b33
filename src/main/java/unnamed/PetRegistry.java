package unnamed;

import java.util.Hashtable;

/**
 * Pet data loaded so far, kept by id, so that later scripts find pets an earlier one loaded.
 */
public class PetRegistry {
    public static final PetRegistry instance = new PetRegistry();
    private final Hashtable pets = new Hashtable();

    /**
     * The type id of the pet type with this name in PetManager's type table; a name that is not
     * there must be the id itself.
     */
    public static int idOf(String name) {
        PetManager manager = PetManager.instance;
        int index = manager.typeNameList == null ? -1 : ArrayUtil.indexOfString(manager.typeNameList, 0, manager.typeNameList.length, name);
        return index >= 0 ? manager.typeIds[index] : Integer.parseInt(name);
    }

    public void register(PetData pet) {
        this.pets.put(new Integer(pet.id), pet);
    }

    /** Null when no pet with this id has been loaded. */
    public PetData find(int id) {
        return (PetData) this.pets.get(new Integer(id));
    }
}
