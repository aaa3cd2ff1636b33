/*
 * Handles a tap in the three-entry choice list by its index, moving on to the next dialog step,
 * and then dismisses the list.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

class ChoiceListener implements DialogInterface.OnClickListener {
	final DialogManager owner;
	final Context context;
	final String[] items;
	
	ChoiceListener(DialogManager aOwner, final Context b, final String[] aItems) {
		owner = aOwner;
		context = b;
		items = aItems;
	}
	
	public void onClick(DialogInterface d, int code) {
		switch (code) {
		// Index 0 passes the tapped entry's own label on as the web dialog's title.
		case 0:
			owner.showWebDialog(context, items[code]);
			break;
		case 1:
			owner.showConfirmDialog(context);
			break;
		case 2:
			owner.onMenuDismissed();
			break;
		default:
			break;
		}
		d.dismiss();
	}
}
