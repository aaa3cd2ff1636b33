package unnamed;

/**
 * An entry of a DataBlock.
 */
public class BlockEntry {
}
