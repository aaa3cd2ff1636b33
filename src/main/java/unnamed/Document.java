package unnamed;

/**
 * A document that ObjectLoader parsed.
 */
public interface Document {
}
