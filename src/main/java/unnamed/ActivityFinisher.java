/*
 * Runnable that shows MessageTable message 0 in a confirmation dialog and finishes the given
 * activity only when the user confirms.
 */
package unnamed;

import com.celes.dojamodoki.AndroidDojaActivity;

public class ActivityFinisher implements Runnable {
	final AndroidDojaActivity activity;

	public ActivityFinisher(AndroidDojaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (AndroidDojaSystem.confirmDialog(MessageTable.getMessage(0))) {
			activity.finish();
		}
	}
}
