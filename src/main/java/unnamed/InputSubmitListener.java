/*
 * Submits the typed code by hiding the soft keyboard and then showing the migration prompt with
 * the input's current text.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class InputSubmitListener implements DialogInterface.OnClickListener {
	final DialogManager owner;
	final Context context;
	final EditText input;
	
	InputSubmitListener(final DialogManager aOwner, final Context b, final EditText c) {
		super();
		owner = aOwner;
		context = b;
		input = c;
	}
	
	public void onClick(DialogInterface d, int code) {
		//Hide Keyboard
		
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Runs before dismiss, while the EditText is still attached and its window token can be
		// passed.
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		
		// The text is passed exactly as typed, with no trimming, so an empty string is passed on
		// too.
		owner.showMigrationPrompt(context, input.getText().toString());
		d.dismiss();
	}
}
