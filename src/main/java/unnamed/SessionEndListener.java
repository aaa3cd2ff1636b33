/*
 * Handles the positive button of the copy dialog: it leaves the code uncopied, unpauses through
 * onOkDismissed and closes the dialog.
 */
package unnamed;

import android.content.DialogInterface;

class SessionEndListener implements DialogInterface.OnClickListener {
	final DialogManager owner;

	SessionEndListener(DialogManager aOwner) {
		owner = aOwner;
	}

	public void onClick(DialogInterface d, int code) {
		owner.onOkDismissed();
		d.dismiss();
	}
}
