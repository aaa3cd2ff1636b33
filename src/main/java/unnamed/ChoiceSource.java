/*
 * Exposes a selection window's current choice as its value and its index.
 */
package unnamed;

public interface ChoiceSource extends SelectWindow {

    Object getValue();
    int getIndex();
}
