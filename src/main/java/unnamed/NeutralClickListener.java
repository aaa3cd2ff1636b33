/*
 * Neutral button, present only on type 4 dialogs: records 2, then releases the waiting caller.
 */
package unnamed;

import android.content.DialogInterface;

class NeutralClickListener implements DialogInterface.OnClickListener {
	final DialogTask task;

	NeutralClickListener(DialogTask paramDialogTask) {
		this.task = paramDialogTask;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		int[] arrayOfInt = this.task.result;
		arrayOfInt[0] = 2;
		this.task.latch.countDown();
	}
}
