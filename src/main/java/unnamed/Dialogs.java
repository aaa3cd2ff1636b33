package unnamed;

/**
 * Opens the UI kit's message dialogs.
 */
public class Dialogs {
    /**
     * Shows message (a String or String[] of lines) with the given button mode in owner. tag is
     * kept on the dialog so the listener can tell dialogs apart when they close.
     */
    public static UiDialog create(int buttonMode, int tag, Object message, DialogOwner owner, UiListener listener) {
        UiDialog dialog = new UiDialog(buttonMode);
        dialog.setMessage(message instanceof String[] ? (String[]) message : new String[]{(String) message});
        dialog.tag = tag;
        dialog.setListener(listener);
        dialog.show(owner);
        return dialog;
    }
}
