package unnamed;

/**
 * Frame of the UI kit's message dialogs: the panel border with room for the text.
 */
public class DialogStyle extends PanelBorder {
    public DialogStyle() {
        this.setBounds(TextUtil.scaleX(8), TextUtil.scaleX(8), TextUtil.scaleX(28), TextUtil.scaleX(28));
    }
}
