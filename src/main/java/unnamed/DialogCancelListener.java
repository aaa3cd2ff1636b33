/*
 * Releases the waiting caller without writing, so the value preset by DialogTask.run becomes the
 * answer.
 */
package unnamed;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
	final DialogTask task;

	DialogCancelListener(DialogTask paramDialogTask) {
		this.task = paramDialogTask;
	}

	@Override
	public void onCancel(DialogInterface paramDialogInterface) {
		this.task.latch.countDown();
	}
}
