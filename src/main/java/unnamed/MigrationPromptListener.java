/*
 * Handles the negative button of the migration prompt: it starts a MigrationCheckTask with the
 * typed code and closes the prompt. From there, the task's own progress dialog and result dialog
 * take over.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

class MigrationPromptListener implements DialogInterface.OnClickListener {
	final DialogManager owner;
	final Context context;
	final String text;
	
	MigrationPromptListener(final DialogManager aOwner, final Context b, final String aText) {
		super();
		owner = aOwner;
		context = b;
		text = aText;
	}
	
	public void onClick(DialogInterface d, int code) {
		
		new MigrationCheckTask(owner, context, text).execute();
		
		d.dismiss();
	}
}
