/*
 * Callback receiving the notifying component, an action code and one int of data.
 */
package unnamed;

public interface MenuListener {
    void onChange(Component obj, int action, int data);
}
