/*
 * Holds one fixed string and, when createView is called, wraps it in a new TextView made on the
 * shared activity.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

/**
 * Fixed text line of a Dialog.
 */
public class TextItem {
    private String text;

    public TextItem(String text) {
        this.text = text;
    }

    View createView() {
        TextView view = new TextView(AndroidDojaSystem.activity);
        view.setText(this.text);
        return view;
    }
}
