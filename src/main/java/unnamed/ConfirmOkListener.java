/*
 * Handles the positive button of the confirm dialog: it ends the flow through onMenuDismissed and
 * closes the dialog.
 */
package unnamed;

import android.content.DialogInterface;

class ConfirmOkListener implements DialogInterface.OnClickListener {
	final DialogManager owner;

	ConfirmOkListener(DialogManager aOwner) {
		owner = aOwner;
	}

	public void onClick(DialogInterface d, int code) {
		owner.onMenuDismissed();
		d.dismiss();
	}
}
