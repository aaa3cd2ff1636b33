package unnamed;

/**
 * A script's request for data from the server: a file archive by name, a pet or an item by id.
 * The loader fills in archive, pet or item when the data has arrived.
 */
public class LoadRequest {
    public String name;
    public int id;
    public ResourceArchive2 archive;
    public PetData pet;
    public ItemDef item;
}
