package unnamed;

/**
 * A pet's data as a script loads it from the server for a scene: its type id and name.
 */
public class PetData {
    public int id;
    public String name = "";
}
