package unnamed;

/**
 * One-button notice shown over a container.
 */
public class ConfirmDialog {
    /**
     * id tells the dialog apart in the listener's onChange; -1 for none.
     */
    public static ChoiceWindow show(int id, ComponentContainer parent, String text) {
        return UiBuilder.newDialog(0, id, text, parent, null);
    }
}
