package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

/**
 * Shows a list dialog on the handler's thread. The caller's result slot keeps its preset when the
 * list is cancelled.
 */
final class ChoiceDialogTask implements Runnable {
	final String title;
	final CountDownLatch latch;
	final String[] items;
	final int[] result;

	ChoiceDialogTask(String paramString, CountDownLatch paramCountDownLatch, String[] paramArrayOfString,
			int[] paramArrayOfInt) {
		this.title = paramString;
		this.latch = paramCountDownLatch;
		this.items = paramArrayOfString;
		this.result = paramArrayOfInt;
	}

	@Override
	public void run() {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(AndroidDojaSystem.activity);
		localBuilder.setTitle(this.title);
		DialogInterface.OnCancelListener localOnCancelListener = new ChoiceCancelListener(this);
		localBuilder.setOnCancelListener(localOnCancelListener);
		localBuilder.setItems(this.items, new ChoiceClickListener(this));
		int j = android.R.drawable.ic_dialog_info;
		localBuilder.setIcon(j);
		localBuilder.show();
	}
}
