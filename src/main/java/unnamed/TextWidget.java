package unnamed;

import android.view.View;
import android.widget.EditText;

/**
 * Text field a script places on screen; its text can be read back as text or as a number.
 */
public class TextWidget {
    private final EditText field;

    public TextWidget(String text) {
        this.field = new EditText(AndroidDojaSystem.activity);
        this.field.setText(text);
    }

    public View getView() {
        return this.field;
    }

    public String getText() {
        return this.field.getText().toString();
    }

    /**
     * The text as a number, 0 when it is not one.
     */
    public int getValue() {
        try {
            return Integer.parseInt(getText().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
