/*
 * Handles the positive button of the code input dialog: it drops whatever was typed, unpauses
 * through onMenuDismissed and closes the dialog.
 */
package unnamed;

import android.content.DialogInterface;

class MenuReturnListener implements DialogInterface.OnClickListener {
	final DialogManager owner;
	
	MenuReturnListener(DialogManager aOwner) {
		owner = aOwner;
	}
	
	public void onClick(DialogInterface d, int code) {
		owner.onMenuDismissed();
		d.dismiss();
	}
}
