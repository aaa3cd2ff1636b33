/*
 * Base task type whose isComplete reports true unless overridden.
 */
package unnamed;

public class Task {

    public boolean isComplete() {
        return true;
    }
}
