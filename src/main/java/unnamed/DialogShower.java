/*
 * Runnable that shows a dialog from the stored builder, then optionally moves input focus.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

public class DialogShower implements Runnable
{
	private AlertDialog.Builder builder;
	private View focusView;
	
	public DialogShower(AlertDialog.Builder builder)
	{
		this(builder, null);
	}
	
	public DialogShower(AlertDialog.Builder builder, View focusView)
	{
		this.builder = builder;
		this.focusView = focusView;
	}


	@Override
	public void run()
	{
		builder.create();
		builder.show();
		// Null when the one-argument constructor was used; then no focus request is made.
		if (focusView != null)
		{
			focusView.requestFocus();
		}
	}
}
