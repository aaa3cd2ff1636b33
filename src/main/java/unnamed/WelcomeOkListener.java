/*
 * Handles the button of the welcome dialog: it shows the choice list and then dismisses the
 * welcome dialog, while the pause set by DialogManager stays on.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

class WelcomeOkListener implements DialogInterface.OnClickListener {
	final DialogManager owner;
	final Context context;
	
	WelcomeOkListener(DialogManager aOwner, final Context b) {
		owner = aOwner;
		context = b;
	}
	public void onClick(DialogInterface d, int code) {
		owner.showChoiceList(context);
		d.dismiss();
	}
}
