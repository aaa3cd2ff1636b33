package unnamed;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Editable text box of a Dialog: name is its text, id the number of columns (also the length
 * limit) and options the number of lines. Input mode 0 takes any text, other modes digits.
 */
public class ItemInfo {
    public volatile String name;
    public int id;
    public int options;
    private int mode;

    public ItemInfo(String text, int columns, int rows, int mode) {
        this.name = text;
        this.id = columns;
        this.options = rows;
        this.mode = mode;
    }

    public String getText() {
        return this.name;
    }

    View createView() {
        EditText view = new EditText(AndroidDojaSystem.activity);
        view.setInputType(this.mode == 0 ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER);
        view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.id)});
        view.setLines(Math.max(1, this.options));
        view.setText(this.name);
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                name = s.toString();
            }
        });
        return view;
    }
}
