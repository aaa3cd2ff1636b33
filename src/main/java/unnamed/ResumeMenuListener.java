/*
 * Handles the positive button of the migration prompt: it drops the typed code, unpauses through
 * onMenuDismissed and closes the prompt.
 */
package unnamed;

import android.content.DialogInterface;

class ResumeMenuListener implements DialogInterface.OnClickListener {
	final DialogManager owner;
	
	ResumeMenuListener(DialogManager aOwner) {
		owner = aOwner;
	}
	
	public void onClick(DialogInterface d, int code) {
		owner.onMenuDismissed();
		d.dismiss();
	}
}
