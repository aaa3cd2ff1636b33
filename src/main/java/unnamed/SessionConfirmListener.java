/*
 * Handles the button of the success notice. It marks ServerProtocol busy before unpausing, so the
 * flag is already set when the system runs again.
 */
package unnamed;

import android.content.DialogInterface;

class SessionConfirmListener implements DialogInterface.OnClickListener {
	final DialogManager owner;
	
	SessionConfirmListener(DialogManager aOwner) {
		owner = aOwner;
	}
	
	public void onClick(DialogInterface d, int code) {
		ServerProtocol.markBusy();
		owner.onOkDismissed();
		d.dismiss();
	}
}
