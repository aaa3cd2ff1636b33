package unnamed;

/**
 * Text label of the UI kit; the same as TextLabel.
 */
public class Label extends TextLabel {
    public Label(String text) {
        super(text);
    }

    public Label(String text, int width, int height) {
        super(text, width, height);
    }
}
