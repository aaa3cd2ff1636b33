package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Vector;

/**
 * Form of labels, text boxes, option lists and buttons shown as a platform dialog. Pressing one
 * of its buttons closes it and wakes the listener, which waits on itself for the answer.
 */
public class Dialog {
    private String title;
    private Vector items = new Vector();
    private Object listener;
    private AlertDialog shown;

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Takes a Button, TextItem, OptionList or ItemInfo; they appear in the order added.
     */
    public void add(Object item) {
        this.items.addElement(item);
    }

    public void setListener(Object listener) {
        this.listener = listener;
    }

    /**
     * Builds the views on the platform's UI thread and shows them.
     */
    public void show() {
        AndroidDojaSystem.postToMain(new Runnable() {
            @Override
            public void run() {
                LinearLayout column = new LinearLayout(AndroidDojaSystem.activity);
                column.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < items.size(); i++) {
                    Object item = items.elementAt(i);
                    View view = null;
                    if (item instanceof Button) {
                        view = ((Button) item).createView(Dialog.this);
                    } else if (item instanceof TextItem) {
                        view = ((TextItem) item).createView();
                    } else if (item instanceof OptionList) {
                        view = ((OptionList) item).createView();
                    } else if (item instanceof ItemInfo) {
                        view = ((ItemInfo) item).createView();
                    }
                    if (view != null) {
                        column.addView(view);
                    }
                }
                ScrollView scroll = new ScrollView(AndroidDojaSystem.activity);
                scroll.addView(column);
                AlertDialog.Builder builder = new AlertDialog.Builder(AndroidDojaSystem.activity);
                builder.setTitle(title);
                builder.setView(scroll);
                builder.setCancelable(false);
                shown = builder.show();
            }
        });
    }

    /**
     * Called on the UI thread when a button is pressed.
     */
    void onButton(Button button) {
        if (this.shown != null) {
            this.shown.dismiss();
            this.shown = null;
        }
        if (this.listener != null) {
            synchronized (this.listener) {
                this.listener.notifyAll();
            }
        }
    }
}
