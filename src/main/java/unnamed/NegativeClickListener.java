/*
 * Negative button of a confirmation dialog: records 8, which confirmDialog reads as false, then
 * releases the waiting caller.
 */
package unnamed;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
	final DialogTask task;

	NegativeClickListener(DialogTask paramDialogTask) {
		this.task = paramDialogTask;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		int[] arrayOfInt = this.task.result;
		arrayOfInt[0] = 8;
		this.task.latch.countDown();
	}
}
