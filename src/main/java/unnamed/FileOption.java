package unnamed;

/**
 * An option given when a file of a FileStore is created.
 */
public interface FileOption {
}
