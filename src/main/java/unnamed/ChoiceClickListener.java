/*
 * Records the index of the tapped list item, then releases the thread blocked in showChoiceDialog.
 */
package unnamed;

import android.content.DialogInterface;

class ChoiceClickListener implements DialogInterface.OnClickListener {
	final ChoiceDialogTask task;

	ChoiceClickListener(ChoiceDialogTask paramChoiceDialogTask) {
		this.task = paramChoiceDialogTask;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		this.task.result[0] = paramInt;
		this.task.latch.countDown();
	}
}
