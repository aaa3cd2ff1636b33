/*
 * Positive button of a confirmation dialog: records 4, the value that confirmDialog and
 * confirmWithTitle treat as yes.
 */
package unnamed;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
	final DialogTask task;

	PositiveClickListener(DialogTask paramDialogTask) {
		this.task = paramDialogTask;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		int[] arrayOfInt = this.task.result;
		arrayOfInt[0] = 4;
		this.task.latch.countDown();
	}
}
