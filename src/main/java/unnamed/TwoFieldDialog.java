/*
 * Shows a modal dialog with two editable text fields separated by a label. Nothing is built until
 * run, which creates views and so must execute on the UI thread. Both buttons go to the same
 * listener, which tells them apart by its button argument and can read the fields through
 * getFirstText and getSecondText.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TwoFieldDialog implements Runnable
{

	private String secondValue;
	private String firstValue;
	private EditText secondField;
	private Context context;
	private DialogInterface.OnClickListener listener;
	private EditText firstField;

	public TwoFieldDialog(final Activity act, final DialogInterface.OnClickListener listener, final String firstDefaultText,
			final String secondDefaultText)
	{
		context = act;
		firstValue = firstDefaultText;
		secondValue = secondDefaultText;
		this.listener = listener;
	}

	/**
	 * Throws NullPointerException before run, because run creates firstField; getSecondText has
	 * the same precondition.
	 */
	public String getFirstText()
	{
		return firstField.getText().toString();
	}

	public String getSecondText()
	{
		return secondField.getText().toString();
	}

	@Override
	public void run()
	{
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		firstField = new EditText(context);
		firstField.setText(firstValue);
		layout.addView(firstField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		final TextView tv = new TextView(context);
		tv.setText(MessageTable.getMessage(21));
		layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		secondField = new EditText(context);
		secondField.setText(secondValue);
		// The second field fills the remaining height, while the first only wraps its content.
		layout.addView(secondField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		final AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(MessageTable.getMessage(22));
		b.setView(layout);
		b.setPositiveButton(MessageTable.getMessage(23), listener);
		b.setNegativeButton(MessageTable.getMessage(24), listener);
		// Back presses and outside taps cannot dismiss the dialog, so the user must choose one of
		// the two buttons.
		b.setCancelable(false);
		b.create();
		b.show();
		// Focus goes to the second field, so typing starts there.
		secondField.requestFocus();
	}
}
