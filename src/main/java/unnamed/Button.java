/*
 * Builds an Android button view showing the label whenever asked, and its click listener passes
 * this Button back to the owning dialog.
 */
package unnamed;

import android.view.View;

/**
 * Push button of a Dialog; pressing it ends the dialog.
 */
public class Button {
    private String label;

    public Button(String label) {
        this.label = label;
    }

    View createView(final Dialog owner) {
        android.widget.Button view = new android.widget.Button(AndroidDojaSystem.activity);
        view.setText(this.label);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                owner.onButton(Button.this);
            }
        });
        return view;
    }
}
