package unnamed;

/**
 * Thrown when a menu or label is asked for a state it does not have.
 */
public class StateException extends IllegalStateException {
    public StateException(String message) {
        super(message);
    }
}
