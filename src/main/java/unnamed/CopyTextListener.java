/*
 * Copies the code shown in the copy dialog to the system clipboard, then unpauses through
 * onOkDismissed and closes the dialog.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;

class CopyTextListener implements DialogInterface.OnClickListener {
	final DialogManager owner;
	final Context context;
	final String text;
	
	CopyTextListener(DialogManager aOwner, final Context b, final String aText) {
		owner = aOwner;
		context = b;
		text = aText;
	}
	
	public void onClick(DialogInterface d, int code) {
		// This is the android.text ClipboardManager, whose setText replaces the clipboard content
		// with plain text.
		final ClipboardManager clip = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(text);
		owner.onOkDismissed();
		d.dismiss();
	}
}
