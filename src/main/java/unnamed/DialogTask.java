/*
 * Posted to the main thread by showDialogAndWait, it builds an AlertDialog from the request's
 * title, message and type. Types 3 and 4 get positive and negative buttons, and type 4 also gets a
 * neutral one; every other type gets a single button. The listeners report 4 for positive, 8 for
 * negative, 2 for neutral and 1 for the single button, writing into the shared result before
 * releasing the latch.
 */
package unnamed;

import android.app.AlertDialog;

import java.util.concurrent.CountDownLatch;

final class DialogTask implements Runnable {
	final DialogRequest request;
	final CountDownLatch latch;
	final String[] buttons;
	final int[] result;

	DialogTask(DialogRequest request, CountDownLatch latch, String[] buttons,
			int[] result) {
		this.request = request;
		this.latch = latch;
		this.buttons = buttons;
		this.result = result;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AndroidDojaSystem.activity);
		builder.setTitle(this.request.title);
		builder.setMessage(this.request.message);
		builder.setOnCancelListener(new DialogCancelListener(this));
		// The preset result is what a cancelled dialog reports
		if ((this.request.type != 4) && (this.request.type != 3)) {
			this.result[0] = 1;
			builder.setPositiveButton(this.buttons[0], new DefaultClickListener(this));
		} else {
			builder.setPositiveButton(this.buttons[1], new PositiveClickListener(this));
			builder.setNegativeButton(this.buttons[2], new NegativeClickListener(this));
			// A cancelled type 4 dialog reports 2, the same as its neutral button; a cancelled
			// type 3 dialog reports 8, the same as its negative button.
			if (this.request.type == 4) {
				this.result[0] = 2;
				builder.setNeutralButton(this.buttons[3], new NeutralClickListener(this));
			} else {
				this.result[0] = 8;
			}
		}
		// Only types 0, 1 and 2 get an icon.
		if (this.request.type == 2) {
			builder.setIcon(android.R.drawable.ic_delete);
		}
		if (this.request.type == 1) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}
		if (this.request.type == 0) {
			builder.setIcon(android.R.drawable.ic_dialog_info);
		}
		builder.show();
	}
}
