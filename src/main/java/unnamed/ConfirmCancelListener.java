/*
 * Handles the single button of the message dialog by unpausing through onClosed and then
 * dismissing the dialog.
 */
package unnamed;

import android.content.DialogInterface;

class ConfirmCancelListener implements DialogInterface.OnClickListener {
	final DialogManager owner;
	
	ConfirmCancelListener(final DialogManager aOwner) {
		super();
		owner = aOwner;
	}
	
	public void onClick(DialogInterface d, int code) {
		owner.onClosed();
		d.dismiss();
	}
}
