package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

/**
 * Builds the alert for a DialogRequest on the handler's thread. Types 3 and 4 need at least three
 * button labels, and type 4 needs four. Every other type uses only label 0.
 */
final class DialogTask implements Runnable {
	final DialogRequest request;
	final CountDownLatch latch;
	final String[] buttons;
	final int[] result;

	DialogTask(DialogRequest paramDialogRequest, CountDownLatch paramCountDownLatch, String[] paramArrayOfString,
			int[] paramArrayOfInt) {
		this.request = paramDialogRequest;
		this.latch = paramCountDownLatch;
		this.buttons = paramArrayOfString;
		this.result = paramArrayOfInt;
	}

	@Override
	public void run() {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(AndroidDojaSystem.activity);
		String str1 = this.request.title;
		localBuilder.setTitle(str1);
		String str2 = this.request.message;
		localBuilder.setMessage(str2);
		DialogInterface.OnCancelListener localOnCancelListener = new DialogCancelListener(this);
		localBuilder.setOnCancelListener(localOnCancelListener);
		// The preset result is what a cancelled dialog reports
		if ((this.request.type != 4) && (this.request.type != 3)) {
			this.result[0] = 1;
			String str3 = this.buttons[0];
			DefaultClickListener localDefaultClickListener = new DefaultClickListener(this);
			localBuilder.setPositiveButton(str3, localDefaultClickListener);
		} else {
			String str5 = this.buttons[1];
			PositiveClickListener localPositiveClickListener = new PositiveClickListener(this);
			localBuilder.setPositiveButton(str5, localPositiveClickListener);
			String str6 = this.buttons[2];
			NegativeClickListener localNegativeClickListener = new NegativeClickListener(this);
			localBuilder.setNegativeButton(str6, localNegativeClickListener);
			if (this.request.type == 4) {
				this.result[0] = 2;
				String str7 = this.buttons[3];
				NeutralClickListener localNeutralClickListener = new NeutralClickListener(this);
				localBuilder.setNeutralButton(str7, localNeutralClickListener);
			} else {
				this.result[0] = 8;
			}
		}
		// Only types 0, 1 and 2 set an icon.
		if (this.request.type == 2) {
			localBuilder.setIcon(android.R.drawable.ic_delete);
		}
		if (this.request.type == 1) {
			localBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		}
		if (this.request.type == 0) {
			localBuilder.setIcon(android.R.drawable.ic_dialog_info);
		}
		localBuilder.show();
	}
}
