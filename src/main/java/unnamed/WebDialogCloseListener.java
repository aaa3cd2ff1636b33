/*
 * Close button of the web dialog. As a view click listener it gets no dialog argument, so it holds
 * the dialog itself and dismisses it after onMenuDismissed.
 */
package unnamed;

import android.view.View;

class WebDialogCloseListener implements android.view.View.OnClickListener {
	final DialogManager owner;
	final WebDialog dialog;

	WebDialogCloseListener(DialogManager aOwner, final WebDialog aDialog) {
		owner = aOwner;
		dialog = aDialog;
	}

	public void onClick(View v) {
		owner.onMenuDismissed();
		dialog.dismiss();
	}
}
