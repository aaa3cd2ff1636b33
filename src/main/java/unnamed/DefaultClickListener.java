/*
 * Listener for the single button of non-confirmation dialogs; it always records 1 and releases the
 * waiting caller.
 */
package unnamed;

import android.content.DialogInterface;

class DefaultClickListener implements DialogInterface.OnClickListener {
	final DialogTask task;

	DefaultClickListener(DialogTask paramDialogTask) {
		this.task = paramDialogTask;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		this.task.result[0] = 1;
		this.task.latch.countDown();
	}
}
