package unnamed;

/**
 * An item of a DataBlock.
 */
public class BlockItem {
}
