/*
 * Posted to the main thread by showChoiceDialog. It builds a titled list dialog whose click and
 * cancel listeners share this task's latch and result with the waiting caller.
 */
package unnamed;

import android.app.AlertDialog;

import java.util.concurrent.CountDownLatch;

final class ChoiceDialogTask implements Runnable {
	final String title;
	final CountDownLatch latch;
	final String[] items;
	final int[] result;

	ChoiceDialogTask(String title, CountDownLatch latch, String[] items,
			int[] result) {
		this.title = title;
		this.latch = latch;
		this.items = items;
		this.result = result;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AndroidDojaSystem.activity);
		builder.setTitle(this.title);
		builder.setOnCancelListener(new ChoiceCancelListener(this));
		builder.setItems(this.items, new ChoiceClickListener(this));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.show();
	}
}
