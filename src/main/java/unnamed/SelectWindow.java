package unnamed;

/**
 * A window the player picks an entry from.
 */
public interface SelectWindow {
    Object getValue();

    int getIndex();

    default int getSelectedIndex() {
        return getIndex();
    }

    default Object getSelectedValue() {
        return getValue();
    }
}
