/*
 * Releases the waiting showChoiceDialog caller when the list is cancelled, leaving the preset -1
 * as the answer.
 */
package unnamed;

import android.content.DialogInterface;

class ChoiceCancelListener implements DialogInterface.OnCancelListener {
	final ChoiceDialogTask task;

	ChoiceCancelListener(ChoiceDialogTask paramChoiceDialogTask) {
		this.task = paramChoiceDialogTask;
	}

	@Override
	public void onCancel(DialogInterface paramDialogInterface) {
		this.task.latch.countDown();
	}
}
