package unnamed;

/**
 * A folder of a storage device, which an ArchiveReader reads its entries from.
 */
public class Renderer {
}
