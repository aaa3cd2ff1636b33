/*
 * Keeps the set of ids that want the busy indicator and shows one indeterminate progress dialog,
 * which the user cannot cancel, while that set is not empty. show and hide change the set under
 * the class lock, then post the dialog change to the main thread.
 */
package unnamed;

import android.app.ProgressDialog;

import java.util.Vector;

/**
 * Busy indicator: shown while at least one id has been shown and not hidden again.
 */
public class Indicator {
    private static final Vector shownIds = new Vector();
    private static ProgressDialog dialog;

    public static synchronized void show(int id) {
        Integer key = Integer.valueOf(id);
        // An id shown twice is stored once, so a single hide with that id removes it.
        if (!shownIds.contains(key)) {
            shownIds.addElement(key);
        }
        update();
    }

    public static synchronized void hide(int id) {
        shownIds.removeElement(Integer.valueOf(id));
        update();
    }

    private static void update() {
        // Computed now, under the lock, so the posted runnable applies the state as of this call.
        final boolean visible = !shownIds.isEmpty();
        AndroidDojaSystem.postToMain(new Runnable() {
            @Override
            public void run() {
                // Creating the dialog only when none exists keeps repeated shows from stacking
                // dialogs.
                if (visible && dialog == null) {
                    dialog = new ProgressDialog(AndroidDojaSystem.activity);
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.show();
                } else if (!visible && dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }
}
