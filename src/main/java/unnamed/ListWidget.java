/*
 * Shows a list of ints in an Android ListView and keeps the index of the last tapped row. setItems
 * builds the adapter on the main thread through AndroidDojaSystem.postToMain, while the click
 * listener writes selected for other threads to read through getSelected.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * List of numbers a script places on screen; a tap selects an entry.
 */
public class ListWidget extends ListView {
    /**
     * Volatile, so a thread polling getSelected sees taps written on the main thread.
     */
    private volatile int selected = -1;

    public ListWidget() {
        super(AndroidDojaSystem.activity);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected = position;
            }
        });
    }

    /**
     * Index of the tapped entry, or -1 before any tap.
     */
    public int getSelected() {
        return this.selected;
    }

    public void setItems(final int[] items) {
        // The array is read only when the runnable runs, so changes made to it before then still
        // show.
        AndroidDojaSystem.postToMain(new Runnable() {
            @Override
            public void run() {
                Integer[] values = new Integer[items.length];
                for (int i = 0; i < items.length; i++) {
                    values[i] = Integer.valueOf(items[i]);
                }
                setAdapter(new ArrayAdapter<Integer>(getContext(), android.R.layout.simple_list_item_1, values));
                // Reset after the new adapter is set, so that a tap on the old rows is not taken
                // as a choice in the new ones.
                selected = -1;
            }
        });
    }
}
