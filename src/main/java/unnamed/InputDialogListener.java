/*
 * Handles the negative button of the retry dialog: it opens the code input dialog and then
 * dismisses the retry dialog.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

class InputDialogListener implements DialogInterface.OnClickListener {
	final DialogManager owner;
	final Context context;
	
	InputDialogListener(final DialogManager aOwner, final Context b) {
		super();
		owner = aOwner;
		context = b;
	}
	
	public void onClick(DialogInterface d, int code) {
		owner.showInputDialog(context);
		d.dismiss();
	}
}
