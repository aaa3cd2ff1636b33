/*
 * Handles the negative button of the confirm dialog: it opens the retry dialog, which offers
 * fetching a new code or typing one in, and then closes the confirm dialog.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

class RetryDialogListener implements DialogInterface.OnClickListener {
	final DialogManager owner;
	final Context context;

	RetryDialogListener(DialogManager aOwner, final Context b) {
		owner = aOwner;
		context = b;
	}

	public void onClick(DialogInterface d, int code) {
		owner.showRetryDialog(context);
		d.dismiss();
	}
}
