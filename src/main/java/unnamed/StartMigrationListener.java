/*
 * Handles the positive button of the retry dialog: it starts a MigrationCodeTask to fetch a new
 * code from the server and then closes the retry dialog.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

class StartMigrationListener implements DialogInterface.OnClickListener {
	final DialogManager owner;
	final Context context;

	StartMigrationListener(DialogManager aOwner, final Context b) {
		owner = aOwner;
		context = b;
	}

	public void onClick(DialogInterface d, int code) {
		new MigrationCodeTask(owner, context).execute();
		d.dismiss();
	}
}
