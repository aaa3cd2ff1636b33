/*
 * Holds a Dialog's option labels with a parallel list of checked flags, and builds an Android
 * column of check boxes bound to them. Type 2 allows several options to be checked; any other type
 * clears every flag before setting one. Flags and boxes are kept in step from both sides: a box
 * change updates the flags through setChecked, and in single-choice mode it also unchecks the
 * other boxes.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.Vector;

/**
 * Options of a Dialog. Type 2 lets any number be checked; other types keep one checked at a time.
 */
public class OptionList {
    private int type;
    /**
     * labels and checked grow together in addOption, so index i of one always matches index i of
     * the other.
     */
    private Vector labels = new Vector();
    private Vector checked = new Vector();

    public OptionList(int type) {
        this.type = type;
    }

    public void addOption(String label) {
        this.labels.addElement(label);
        this.checked.addElement(Boolean.FALSE);
    }

    /**
     * The index must be below the option count, or setElementAt throws.
     */
    public synchronized void check(int index) {
        if (this.type != 2) {
            for (int i = 0; i < this.checked.size(); i++) {
                this.checked.setElementAt(Boolean.FALSE, i);
            }
        }
        this.checked.setElementAt(Boolean.TRUE, index);
    }

    private synchronized void setChecked(int index, boolean on) {
        if (on) {
            check(index);
        } else {
            this.checked.setElementAt(Boolean.FALSE, index);
        }
    }

    public synchronized boolean isChecked(int index) {
        return ((Boolean) this.checked.elementAt(index)).booleanValue();
    }

    View createView() {
        LinearLayout column = new LinearLayout(AndroidDojaSystem.activity);
        column.setOrientation(LinearLayout.VERTICAL);
        final CheckBox[] boxes = new CheckBox[this.labels.size()];
        for (int i = 0; i < boxes.length; i++) {
            final int index = i;
            boxes[i] = new CheckBox(AndroidDojaSystem.activity);
            boxes[i].setText((String) this.labels.elementAt(i));
            boxes[i].setChecked(isChecked(i));
            boxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean on) {
                    // Unchecking the other boxes below fires this listener again with on false,
                    // which clears only that box's flag, already cleared by check.
                    setChecked(index, on);
                    if (type != 2 && on) {
                        // Only one box stays checked.
                        for (int j = 0; j < boxes.length; j++) {
                            if (j != index && boxes[j].isChecked()) {
                                boxes[j].setChecked(false);
                            }
                        }
                    }
                }
            });
            column.addView(boxes[i]);
        }
        return column;
    }
}
