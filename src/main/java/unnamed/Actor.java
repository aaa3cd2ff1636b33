/*
 * Base type whose update hook does nothing until a subclass overrides it.
 */
package unnamed;

public class Actor {
    public void update() {
    }
}
