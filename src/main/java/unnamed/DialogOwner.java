package unnamed;

/**
 * Window that dialogs are opened in: it draws them and passes them input while they are open.
 */
public interface DialogOwner {
    void addChild(Object child);

    void removeChild(Object child);
}
